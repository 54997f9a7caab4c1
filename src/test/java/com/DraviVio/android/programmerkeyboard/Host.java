/*
 * Plays the framework's part around the keyboard service. It creates the service through
 * Robolectric, gives the service's window a token, and opens each EditText in a new activity
 * before starting input on it. Tests send key codes straight to onKey and read the field back with
 * the cursor marked. They find the keyboard and candidate views in the service window's input and
 * candidate areas. Every key and pick drains the main looper, so work the service posts has run
 * before the test checks.
 */
package com.DraviVio.android.programmerkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part: puts a text field on screen and starts the keyboard service into it.
 */
class Host {
    /**
     * Created as the field initializer, before the constructor body, so the token step below can
     * reach this service's window.
     */
    final ProgrammerInputMethodService service = Robolectric.setupService(ProgrammerInputMethodService.class);
    final InputMethod inputMethod;
    EditText field;

    Host() throws Exception {
        // The system gives the keyboard's window a token before showing it; Robolectric can't.
        Field window = InputMethodService.class.getDeclaredField("mWindow");
        window.setAccessible(true);
        // setToken is looked up on the runtime class of the window object and called by reflection
        // with a new Binder as the token.
        Method setToken = window.get(service).getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(window.get(service), new Binder());
        // Input is later started through this InputMethod interface, the way the system would
        // start it.
        inputMethod = (InputMethod) service.onCreateInputMethodInterface();
    }

    EditText open(int inputType) {
        // IME_NULL asks for no editor action, so the enter key gets the default label.
        return open(inputType, EditorInfo.IME_NULL);
    }

    /** Focuses a new field of the given input type and action and starts the keyboard in it. */
    EditText open(int inputType, int imeOptions) {
        // Each open builds a new activity whose window has focus, so requestFocus on the new field
        // can succeed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        // Decided before field is replaced. Only the first open installs the input and candidate
        // views, and every later field reuses them.
        boolean first = field == null;
        field = new EditText(activity);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        activity.setContentView(field);
        field.requestFocus();
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info with the field's inputType and imeOptions. For a
        // multi-line field, TextView also adds IME_FLAG_NO_ENTER_ACTION. The service reads these
        // values in onStartInputView.
        inputMethod.startInput(field.onCreateInputConnection(info), info);
        if (first) {
            service.setInputView(service.onCreateInputView());
            service.setCandidatesView(service.onCreateCandidatesView());
        }
        // restarting is false, so each open counts as new input rather than a restart of the old
        // one.
        service.onStartInputView(info, false);
        return field;
    }

    /** Presses keys as the keyboard layouts send them. */
    void key(int... codes) {
        for (int code : codes) {
            // keyCodes is null, so only the primary code reaches the service.
            service.onKey(code, null);
            // Runs anything the service posted for this code before the next code is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void type(String text) {
        for (char c : text.toCharArray()) {
            // Each char is sent as its own code, so letters arrive as their character values and
            // no KeyEvent is built.
            key(c);
        }
    }

    /** The field's text, with the cursor as | or the selection in [ ]. */
    String text() {
        StringBuilder text = new StringBuilder(field.getText());
        int start = field.getSelectionStart(), end = field.getSelectionEnd();
        if (start == end) {
            // Example: "ab" with the cursor at 1 gives "a|b".
            return text.insert(start, '|').toString();
        }
        // Inserts at end first so that start still points to the right place: "abc" selected from
        // 1 to 2 gives "a[b]c".
        return text.insert(end, ']').insert(start, '[').toString();
    }

    /** The keyboard view that the service shows now. */
    ProgrammerKeyboardView view() {
        return (ProgrammerKeyboardView) shown(android.R.id.inputArea);
    }

    /** The word row of the candidate view that the service shows now. */
    ViewGroup candidates() {
        // Child 0 of the CandidateView is its LinearLayout of words.
        return (ViewGroup) ((CandidateView) shown(android.R.id.candidatesArea)).getChildAt(0);
    }

    private View shown(int area) {
        // setInputView and setCandidatesView place their views as child 0 of the frames with these
        // ids in the service's window.
        return ((ViewGroup) service.getWindow().getWindow().findViewById(area)).getChildAt(0);
    }

    /** Whether the shown keyboard is the one built from the given layout. */
    boolean shows(int layout) {
        // Compares the lists of first key codes, because the keyboard in the view is a different
        // instance. Two layouts with the same codes in the same order count as the same.
        return codes(view().getKeyboard()).equals(codes(new ProgrammerKeyboard(service, layout)));
    }

    Keyboard.Key keyWithCode(int code) {
        for (Keyboard.Key key : view().getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        // Null when no key has that first code.
        return null;
    }

    private static List<Integer> codes(Keyboard keyboard) {
        List<Integer> codes = new ArrayList<Integer>();
        for (Keyboard.Key key : keyboard.getKeys()) {
            codes.add(key.codes[0]);
        }
        return codes;
    }

    List<String> suggestions() {
        List<String> words = new ArrayList<String>();
        ViewGroup row = candidates();
        for (int i = 0; i < row.getChildCount(); i++) {
            words.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return words;
    }

    void pick(int index) {
        // Runs the word's click listener, which passes its index to pickSuggestionManually.
        candidates().getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
