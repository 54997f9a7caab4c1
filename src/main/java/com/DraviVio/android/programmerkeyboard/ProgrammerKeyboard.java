/*
 * A Keyboard built from an XML layout that remembers the key whose first code is KEYCODE_DONE
 * while the superclass parses the layout, then relabels that key after the editor's action.
 * createKeyFromXml runs during the superclass constructor, so mEnterKey is already set when
 * setImeOptions is called. A layout without such a key leaves mEnterKey null, and setImeOptions
 * then does nothing.
 */
package com.DraviVio.android.programmerkeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class ProgrammerKeyboard extends Keyboard {

    private Key mEnterKey;

    public ProgrammerKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = super.createKeyFromXml(res, parent, x, y, parser);
        // KEYCODE_DONE is the key that onKey treats as enter.
        if (key.codes[0] == KEYCODE_DONE) {
            // When several keys carry KEYCODE_DONE, the last one parsed is kept.
            mEnterKey = key;
        }
        return key;
    }

    /**
     * Labels the enter key after the action the editor asks for.
     */
    void setImeOptions(Resources res, int options) {
        if (mEnterKey == null) {
            return;
        }
        // The mask keeps the action bits plus IME_FLAG_NO_ENTER_ACTION, so a field with that flag
        // matches no single action and falls to the default case: IME_ACTION_SEARCH alone gives
        // Search, but IME_ACTION_SEARCH with the flag gives Enter.
        switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                mEnterKey.label = res.getText(R.string.label_go_key);
                break;
            case EditorInfo.IME_ACTION_NEXT:
                mEnterKey.label = res.getText(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                mEnterKey.label = res.getText(R.string.label_search_key);
                break;
            case EditorInfo.IME_ACTION_SEND:
                mEnterKey.label = res.getText(R.string.label_send_key);
                break;
            case EditorInfo.IME_ACTION_DONE:
                mEnterKey.label = res.getText(R.string.label_done_key);
                break;
            // Also covers IME_ACTION_UNSPECIFIED, IME_ACTION_NONE and IME_ACTION_PREVIOUS.
            default:
                mEnterKey.label = res.getText(R.string.label_enter_key);
                break;
        }
    }
}
