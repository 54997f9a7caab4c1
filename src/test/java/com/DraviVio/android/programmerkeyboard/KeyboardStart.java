/*
 * Runs as a test to drive the app by hand. It prints the main screen's button labels and opens one
 * field whose type comes from -Dfield: number, phone, or text for anything else. It then feeds
 * each comma-separated item of -Dkeys to the keyboard. After every item it prints the field, the
 * suggestions, the layout shown and any new toast. It asserts nothing, so it passes unless
 * something throws.
 */
package com.DraviVio.android.programmerkeyboard;

import android.text.InputType;
import android.widget.Button;

import com.DraviVio.android.programmerkeyboard.settings.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the main screen, then the keyboard in a text field, and presses -Dkeys.
 * Run it by name: mvn -q test -Dtest=KeyboardStart -Dfield=text -Dkeys=s,t,r,pick:1
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Main screen buttons:");
        for (int id : new int[] {R.id.activateKbButton, R.id.changeKbButton, R.id.settingsButton, R.id.exitButton}) {
            System.out.println("  [" + ((Button) main.findViewById(id)).getText() + "]");
        }

        String field = System.getProperty("field", "text");
        Host host = new Host();
        host.open(field.equals("number") ? InputType.TYPE_CLASS_NUMBER
                : field.equals("phone") ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        System.out.println("A " + field + " field; the keyboard shows " + layout(host));

        // With no -Dkeys, split gives one empty item, which types nothing and prints the state
        // once.
        for (String item : System.getProperty("keys", "").split(",")) {
            // Counting toasts before the step means a message is printed only if this step showed
            // one.
            int toasts = ShadowToast.shownToastCount();
            // Digits with an optional minus sign are one key code, e.g. -5. "pick:1" clicks
            // suggestion 1. Anything else, e.g. "str", is typed char by char.
            if (item.matches("-?\\d+")) {
                host.key(Integer.parseInt(item));
            } else if (item.startsWith("pick:")) {
                host.pick(Integer.parseInt(item.substring(5)));
            } else {
                host.type(item);
            }
            System.out.println("key " + item + " -> field: " + host.text() + "  suggestions: " + host.suggestions()
                    + "  keyboard: " + layout(host)
                    + (ShadowToast.shownToastCount() > toasts ? "  message: " + ShadowToast.getTextOfLatestToast() : ""));
        }
    }

    private static String layout(Host host) {
        // names and layouts are parallel arrays. The first layout whose codes match gives the
        // name, so layouts with identical codes would report the earlier name.
        String[] names = {"qwerty", "compact0", "compact1", "numpad"};
        int[] layouts = {R.xml.qwerty, R.xml.compact0, R.xml.compact1, R.xml.numpad};
        for (int i = 0; i < layouts.length; i++) {
            if (host.shows(layouts[i])) {
                return names[i];
            }
        }
        // Returned when no known layout matches.
        return "none";
    }
}
