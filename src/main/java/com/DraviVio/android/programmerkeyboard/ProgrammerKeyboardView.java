/*
 * Keyboard view that turns a long press on the cancel key into a KEYCODE_OPTIONS key event sent to
 * the attached action listener. Every other long press keeps the stock KeyboardView behaviour.
 */
package com.DraviVio.android.programmerkeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class ProgrammerKeyboardView extends KeyboardView {
    /**
     * Custom key code sent in place of a real key; it is negative, like the platform's special key
     * codes.
     */
    static final int KEYCODE_OPTIONS = -100;

    @SuppressWarnings("unused")
    private static final String TAG = "PrKb: LatinKeyboardView";


    public ProgrammerKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgrammerKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onLongPress(Keyboard.Key key) {
        if (key.codes [0] == Keyboard.KEYCODE_CANCEL) {
            getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
            return true;
        } else {
            return super.onLongPress(key);
        }
    }

}
