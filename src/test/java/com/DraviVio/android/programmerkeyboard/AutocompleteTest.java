/*
 * Robolectric tests that drive the keyboard service through Host and read the candidate row. They
 * cover ordering prefix matches before other matches, picking a function so it is inserted with
 * parentheses and the cursor inside, reading the list setting when the next field opens, and
 * showing no suggestions in password fields.
 */
package com.DraviVio.android.programmerkeyboard;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import com.solvelin.appsupport.helper.AH;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutocompleteTest {
    private Host host;

    @Before
    public void startKeyboard() throws Exception {
        host = new Host();
    }

    @Test
    public void typingSuggestsPrefixMatchesFirstAndPickingOneCompletesIt() {
        host.open(InputType.TYPE_CLASS_TEXT);
        host.type("x=str");
        // Only "str" after the = is matched. The five words that start with "str" come first, in
        // character order ('_' sorts before 'l'), and substr comes last because it only contains
        // "str".
        assertEquals(Arrays.asList("str_replace", "strlen", "strpos", "strtolower", "strtoupper", "substr"),
                host.suggestions());
        // Index 1 is strlen. Picking it replaces the typed "str" and leaves the cursor between the
        // parentheses, so the next word is typed as its argument.
        host.pick(1);
        assertEquals("x=strlen(|)", host.text());
        host.type("str");
        // Index 5 is substr, which is inserted inside strlen's parentheses.
        host.pick(5);
        assertEquals("x=strlen(substr(|))", host.text());
    }

    @Test
    public void theListFollowsTheSettingOnTheNextField() {
        host.open(InputType.TYPE_CLASS_TEXT);
        // commit writes synchronously, so the value is stored before the next open.
        AH.getSettings(host.service).edit().putString("sett_autocomplete_list", "mysql").commit();
        // The new list shows only after this second open, which makes the service read the
        // settings again.
        host.open(InputType.TYPE_CLASS_TEXT);
        host.type("co");
        assertEquals(Arrays.asList("CONCAT", "COUNT", "GROUP_CONCAT"), host.suggestions());
    }

    @Test
    public void passwordFieldsGetNoSuggestions() {
        host.open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        host.type("str");
        assertEquals(Collections.emptyList(), host.suggestions());
    }
}
