/*
 * Robolectric tests of the keyboard service through Host. They cover choosing the layout by field
 * class, the enter-key label, typing and deleting, the clipboard, line selection and moves,
 * grouping and limits of undo and redo, a keyboard switch that is saved in settings, a long press
 * on the hide key, and keys that only show a message. Each test starts a new Host and opens fields
 * in it; toasts are read through ShadowToast.
 */
package com.DraviVio.android.programmerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.DraviVio.android.programmerkeyboard.settings.SettingsActivity;
import com.solvelin.appsupport.helper.AH;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardServiceTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    private Host host;

    @Before
    public void startKeyboard() throws Exception {
        host = new Host();
    }

    @Test
    public void fieldTypeChoosesTheKeyboard() {
        host.open(TEXT);
        // With no kb_type saved, a text field starts on compact0.
        assertTrue(host.shows(R.xml.compact0));
        host.open(InputType.TYPE_CLASS_NUMBER);
        assertTrue(host.shows(R.xml.numpad));
        host.open(InputType.TYPE_CLASS_PHONE);
        assertTrue(host.shows(R.xml.numpad));
    }

    @Test
    public void enterKeyIsLabelledAfterTheFieldsAction() {
        host.open(TEXT, EditorInfo.IME_ACTION_SEARCH);
        // -4 is Keyboard.KEYCODE_DONE, the key that ProgrammerKeyboard relabels.
        assertEquals("Search", host.keyWithCode(-4).label.toString());
        host.open(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // A multi-line field carries IME_FLAG_NO_ENTER_ACTION, which setImeOptions turns into the
        // default Enter label.
        assertEquals("Enter", host.keyWithCode(-4).label.toString());
    }

    @Test
    public void typingWithShiftDeleteAndForwardDelete() {
        host.open(TEXT);
        host.type("ab");
        // Only c is typed between the two shift presses, so the result is "C" followed by a
        // lower-case d.
        host.key(Keyboard.KEYCODE_SHIFT, 'c', Keyboard.KEYCODE_SHIFT, 'd');
        assertEquals("abCd|", host.text());
        // -5 deletes the d, giving "abC|". -1000 - KEYCODE_DPAD_LEFT is -1021, and it moves the
        // cursor one place left.
        host.key(-5, -1000 - android.view.KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("ab|C", host.text());
        host.field.setSelection(0);
        // At position 0, -21 removes the character after the cursor: "abC" becomes "bC".
        host.key(-21);
        assertEquals("|bC", host.text());
        host.field.setSelection(0, 2);
        // With a selection, -5 removes the whole selection. Here 0 to 2 covers all of "bC".
        host.key(-5);
        assertEquals("|", host.text());
    }

    @Test
    public void copyCutAndPaste() {
        host.open(TEXT).setText("hello world");
        host.field.setSelection(0, 5);
        // -10 takes "hello". After the cursor moves to the end (11), -12 appends it.
        host.key(-10);
        host.field.setSelection(11);
        host.key(-12);
        assertEquals("hello worldhello|", host.text());
        host.field.setSelection(0, 6);
        // -11 removes "hello " and leaves "|worldhello". Each -12 then inserts it at the cursor,
        // so two of them give "hello hello |worldhello".
        host.key(-11, -12, -12);
        assertEquals("hello hello |worldhello", host.text());
    }

    @Test
    public void selectLineAndMoveToLineStartAndEnd() {
        host.open(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE).setText("ab\ncd\nef");
        host.field.setSelection(4);
        // Inside "cd", -13 selects the line with its newline. On the last line there is no
        // newline, so it selects only "ef".
        host.key(-13);
        assertEquals("ab\n[cd\n]ef", host.text());
        host.field.setSelection(8);
        host.key(-13);
        assertEquals("ab\ncd\n[ef]", host.text());
        host.field.setSelection(4);
        // -22 moves the cursor to the start of its line, and -23 moves it to the end, just before
        // the newline.
        host.key(-22);
        assertEquals("ab\n|cd\nef", host.text());
        host.key(-23);
        assertEquals("ab\ncd|\nef", host.text());
    }

    @Test
    public void undoAndRedoGoByTypedAndDeletedRuns() {
        host.open(TEXT);
        host.type("ab cd");
        // After two deletes the field reads "ab ". One undo brings back both deleted characters as
        // a single run.
        host.key(-5, -5);
        host.key(-16);
        assertEquals("ab cd|", host.text());
        // Two more undos from "ab cd" end at "ab", so the typed text was split into separate runs
        // at the space.
        host.key(-16, -16);
        assertEquals("ab|", host.text());
        host.key(-16, -16);
        assertEquals("|", host.text());
        assertEquals("No more undo available", ShadowToast.getTextOfLatestToast());
        // -17 redoes the last undone run, "ab".
        host.key(-17);
        assertEquals("ab|", host.text());
        host.field.setSelection(0);
        // Two forward deletes empty the field, and one -16 restores both characters, so forward
        // deletes also group into one run.
        host.key(-21, -21, -16);
        assertEquals("ab|", host.text());
    }

    @Test
    public void undoStopsAtOneHundredLevels() {
        host.open(TEXT);
        // Each space is pushed as its own undo level, which gives 101 levels.
        for (int i = 0; i < 101; i++) {
            host.key(' ');
        }
        for (int i = 0; i < 101; i++) {
            host.key(-16);
        }
        // Only 100 undos succeed. The 101st shows the limit toast and leaves one space in the
        // field.
        assertEquals("This version only supports 100 undo levels", ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.field.length());
    }

    @Test
    public void switchingKeyboardsIsSavedForTheNextField() {
        host.open(TEXT);
        // -2 switches to the full layout and saves "full" under kb_type, and the next open reads
        // that value back.
        host.key(-2);
        assertEquals("full", AH.getSettings(host.service).getString("kb_type", null));
        host.open(TEXT);
        assertTrue(host.shows(R.xml.qwerty));
        host.key(Keyboard.KEYCODE_SHIFT, 'a');
        assertEquals("A|", host.text());
        // -15 steps from qwerty to compact0 and then to compact1, and the choice carries over to
        // the next field.
        host.key(-15);
        assertTrue(host.shows(R.xml.compact0));
        host.key(-15);
        assertTrue(host.shows(R.xml.compact1));
        host.open(TEXT);
        assertTrue(host.shows(R.xml.compact1));
        // Going from compact1 to full and back ends on compact0, not compact1.
        host.key(-2, -2);
        assertTrue(host.shows(R.xml.compact0));
    }

    @Test
    public void longPressingHideOpensTheSettingsScreen() {
        host.open(TEXT);
        // Calls onLongPress on the view directly with the -3 key. It should start SettingsActivity
        // and leave the field untouched.
        host.view().onLongPress(host.keyWithCode(-3));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("|", host.text());
    }

    @Test
    public void keysNotYetAvailableSaySo() {
        host.open(TEXT);
        // These codes only show a toast.
        host.key(-18);
        assertEquals("Microphone function not yet available", ShadowToast.getTextOfLatestToast());
        host.key(-20);
        assertEquals("Mouse accuracy toggle function not yet available", ShadowToast.getTextOfLatestToast());
    }
}
