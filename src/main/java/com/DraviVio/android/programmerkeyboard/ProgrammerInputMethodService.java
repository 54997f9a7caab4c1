package com.DraviVio.android.programmerkeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.DraviVio.android.programmerkeyboard.settings.SettingsActivity;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProgrammerInputMethodService extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
	
	public static final String SHARED_PREFS_NAME = "settings";

	static final boolean PROCESS_HARD_KEYS = true;

	private static final String TAG = "PrKb: SoftKeyboard";

	private StringBuilder mComposing = new StringBuilder();
	private KeyboardView mInputView;
	private ProgrammerKeyboard mCurKeyboard;

	private ProgrammerKeyboard mQwertyKeyboard;
	private ProgrammerKeyboard mCompact0Keyboard;
	private ProgrammerKeyboard mCompact1Keyboard;
	private ProgrammerKeyboard mNumpadKeyboard;

	private long mMetaState;
	private long mLastShiftTime;
	// used to rebuild the keyboards when the available width changes
	private int mLastDisplayWidth; 

	/**
	 * Used as an unbounded length for editor text queries and as the upper limit of the
	 * character-scanning loops.
	 */
	private int maxno = Integer.MAX_VALUE;
	private boolean mCapsLock;

	private String mWordSeparators;

	private SharedPreferences mPrefs;
	private String sett_kb_type = "compact_alpha";
	private String kb_theme = null;
	private String sett_autocomplete_list = null;
	private boolean sett_vibrate = false;
	private int sett_vibration_length = 1;
	private boolean mIsMenuOn = false;

	private CandidateView mCandidateView;
	ArrayList<String> suggestions;
	ArrayList<String> fullSgt;
	private String filter = "";
	private Vibrator vib;
	private static Context mContext;

	private ExtractedText et;
	private boolean mUndoEnabled = false;
	private UndoBuffer mUndoBuffer = new UndoBuffer();
	private UndoBuffer mRedoBuffer = new UndoBuffer();
	private boolean mUndoRedo = false;
	private boolean mCompletionOn;
	private boolean mPredictionOn;
	private CompletionInfo[] mCompletions;
	private CharSequence mUndoAppendBuffer = "";
	private CharSequence mUndoDeleteBuffer = "";
	private int mUndoAppendStart = 0;
	private int mUndoDeleteStart = 0;

	/**
	 * Returns one entry per line of the raw resource. On a read error it returns null and drops
	 * lines already read; show_ac() treats a null list as empty.
	 */
	public static ArrayList<String> readRawTextFile(Context ctx, int resId) {
		ArrayList<String> fullSgt = new ArrayList<String>();
		InputStream inputStream = ctx.getResources().openRawResource(resId);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		try {
			while (true) {
				final String line = buffreader.readLine();
				if(line == null) break;
				fullSgt.add(line);
			} 
		}
		catch (IOException e) {
			return null;
		}
		finally {
			try { buffreader.close(); } catch (IOException e) { }
		}
		return fullSgt;
	}	

	/**
	 * Main initialization of the input method component. Be sure to call to
	 * super class.
	 */
	@Override
	public void onCreate() {
		
		D.activate(this);
		D.i("D.on=" + D.on);
		super.onCreate();
		mWordSeparators = getResources().getString(R.string.word_separators);
	}

	/**
	 * This is the point where you can do all of your UI initialization. It is
	 * called after creation and any configuration change.
	 */
	@Override
	public void onInitializeInterface() {
		D.i("");
		// On the first call the keyboards are always built. After that they are rebuilt only when
		// the available width has changed.
		if (mQwertyKeyboard != null) {
			// Configuration changes can happen after the keyboard gets recreated,
			// so we need to be able to re-build the keyboards if the available
			// space has changed.
			int displayWidth = getMaxWidth();
			if (displayWidth == mLastDisplayWidth)
				return;
			mLastDisplayWidth = displayWidth;
		}
		mQwertyKeyboard = new ProgrammerKeyboard(this, R.xml.qwerty);
		mCompact0Keyboard = new ProgrammerKeyboard(this, R.xml.compact0);
		mCompact1Keyboard = new ProgrammerKeyboard(this, R.xml.compact1);
		mNumpadKeyboard = new ProgrammerKeyboard(this, R.xml.numpad);
		suggestions = new ArrayList<String>();
		vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		mContext = this;
		
		mPrefs = AH.getSettings(this);
		// Must run before initAutocomplete() and getKbView(), which use the autocomplete list and
		// theme read here without null checks.
		readSettings();

		initAutocomplete();
		
		extractText();
		enableUndo(true);
	}

	protected void initAutocomplete() {
		int list_resid = R.raw.php;
		// Any value other than "javascript" or "mysql" falls back to the php list.
		if (sett_autocomplete_list.equals("javascript")) list_resid = R.raw.javascript;
		if (sett_autocomplete_list.equals("mysql")) list_resid = R.raw.mysql;
		fullSgt = readRawTextFile(this, list_resid);
	}

	private void writeSettings() {
		D.i("writeSettings()");
	    SharedPreferences.Editor editor = mPrefs.edit();
	    editor.putString("kb_type", sett_kb_type);
	    editor.commit();
	}
	
	private void readSettings() {
		D.i("");
	    sett_kb_type = mPrefs.getString("kb_type", "compact_alpha");
		D.w("sett_kb_type=" + sett_kb_type);
	    
	    kb_theme = mPrefs.getString("kb_theme", getString(R.string.kb_theme_default));
	    D.w("kb_theme=" + kb_theme);
	    sett_autocomplete_list = mPrefs.getString("sett_autocomplete_list", getString(R.string.settings_autocomplete_default));
	    D.w("sett_autocomplete_list=" + sett_autocomplete_list);
	    sett_vibrate = mPrefs.getBoolean("sett_vibrate", false);
	    D.w("sett_vibrate=" + sett_vibrate);
	    try{
	    	// The length is stored as a string. If it fails to parse, the previous value is kept,
	    	// which is 1 until a parse succeeds.
	    	sett_vibration_length = Integer.parseInt(mPrefs.getString("sett_vibration_length", "10"));
	    }catch(Throwable e){
	    	e.printStackTrace();
	    }
	    D.w("sett_vibration_length=" + sett_vibration_length);
	}
	

	/**
	 * Called by the framework when your view for creating input needs to be
	 * generated. This will be called the first time your input method is
	 * displayed, and every time it needs to be re-created such as due to a
	 * configuration change.
	 */
	@Override
	public View onCreateInputView() {
		D.i("onCreateInputView()");
		return getKbView();
	}

	View getKbView() {
		int layout_id = R.layout.kbview_modern;
		D.w("kb_theme=" + kb_theme);
		if(kb_theme.equals("Theme_Classic")){
			layout_id = R.layout.kbview_classic;
		}
		mInputView = (KeyboardView) getLayoutInflater().inflate(layout_id, null);
		mInputView.setOnKeyboardActionListener(this);

		if (sett_kb_type.equals("full")) {
			mInputView.setKeyboard(mQwertyKeyboard);
		} else if (sett_kb_type.equals("compact_symb")) {
			mInputView.setKeyboard(mCompact1Keyboard);
		} else {
			mInputView.setKeyboard(mCompact0Keyboard);
		}

		return mInputView;
	}

	/**
	 * Creates the candidate view that shows the autocomplete suggestions.
	 */
	@Override
	public View onCreateCandidatesView() {
		D.i("onCreateCandidatesView()");
		mCandidateView = new CandidateView(this);
		mCandidateView.setService(this);
		return mCandidateView;
	}

	protected void refreshAndApplySettings() {
		String kb_theme_old = kb_theme;
		String sett_autocomplete_list_old = sett_autocomplete_list;
		
		readSettings();
		
		// The input view is rebuilt only when a view exists, a theme had been read before, and the
		// theme changed.
		if((kb_theme_old != null) && (mInputView != null)){
			if((kb_theme.equals(kb_theme_old) == false))
				setInputView(getKbView());
		}
		
		if(sett_autocomplete_list != null){
			if((sett_autocomplete_list.equals(sett_autocomplete_list_old) == false)){
				initAutocomplete();
			}
		}

		
	}

	/**
	 * This is the main point where we do our initialization of the input method
	 * to begin operating on an application. At this point we have been bound to
	 * the client, and are now receiving all of the detailed information about
	 * the target of our edits.
	 */
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		D.i("onStartInput()");
		super.onStartInput(attribute, restarting);
		// Settings are re-read on every field start, so changes made in the settings screen take
		// effect on the next field.
		refreshAndApplySettings();

		// Reset our state. We want to do this even if restarting, because
		// the underlying state of the text editor could have changed in any way.

		mComposing.setLength(0);
		updateCandidates();


		if (!restarting) {
			// Clear shift states.
			mMetaState = 0;
		}

		mPredictionOn = false;
		mCompletionOn = false;
		mCompletions = null;

		// We are now going to initialize our state based on the type of
		// text being edited.
		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
		case InputType.TYPE_CLASS_TEXT:

			if(sett_kb_type.equals("compact_alpha")){
				mCurKeyboard = mCompact0Keyboard;
			}else{
				if(sett_kb_type.equals("compact_symb")){
					mCurKeyboard = mCompact1Keyboard;
				}else{
					mCurKeyboard = mQwertyKeyboard;
				}
			}
			mPredictionOn = true;

			// We now look for a few special variations of text that will
			// modify our behavior.
			int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
			if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
					|| variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				// Do not display predictions / what the user is typing
				// when they are entering a password
				mPredictionOn = false;
			}

			if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					|| variation == InputType.TYPE_TEXT_VARIATION_URI
					|| variation == InputType.TYPE_TEXT_VARIATION_FILTER) {
				mPredictionOn = false;
			}

			if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
				mPredictionOn = false;
				// Editor-supplied completions are shown only in fullscreen mode, and our own
				// predictions are turned off.
				mCompletionOn = isFullscreenMode();
			}

			// We also want to look at the current state of the editor
			// to decide whether our alphabetic keyboard should start out
			// shifted.
			updateShiftKeyState(attribute);
			break;

		case InputType.TYPE_CLASS_NUMBER:
		case InputType.TYPE_CLASS_DATETIME:
			// Numbers and dates use the numpad keyboard, with
			// no extra features.
			mCurKeyboard = mNumpadKeyboard;
			break;

		case InputType.TYPE_CLASS_PHONE:
			// Phones also use the numpad keyboard.
			mCurKeyboard = mNumpadKeyboard;
			break;

		// Input classes other than text, number, datetime and phone get the same keyboard and
		// prediction rules as text.
		default:

			if(sett_kb_type.equals("compact_alpha")){
				mCurKeyboard = mCompact0Keyboard;
			}else{
				if(sett_kb_type.equals("compact_symb")){
					mCurKeyboard = mCompact1Keyboard;
				}else{
					mCurKeyboard = mQwertyKeyboard;
				}
			}
			
			mPredictionOn = true;

			// We now look for a few special variations of text that will
			// modify our behavior.
			int variation2 = attribute.inputType & InputType.TYPE_MASK_VARIATION;
			if (variation2 == InputType.TYPE_TEXT_VARIATION_PASSWORD
					|| variation2 == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				// Do not display predictions / what the user is typing
				// when they are entering a password
				mPredictionOn = false;
			}

			if (variation2 == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					|| variation2 == InputType.TYPE_TEXT_VARIATION_URI
					|| variation2 == InputType.TYPE_TEXT_VARIATION_FILTER) {
				mPredictionOn = false;
			}

			if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
				mPredictionOn = false;
				mCompletionOn = isFullscreenMode();
			}

			// We also want to look at the current state of the editor
			// to decide whether our alphabetic keyboard should start out
			// shifted.
			updateShiftKeyState(attribute);

			break;
		}

		D.e("kb_type=" + sett_kb_type);
		
		// Update the label on the enter key, depending on what the application
		// says it will do.
		mCurKeyboard.setImeOptions(getResources(), attribute.imeOptions);

	}

	/**
	 * This is called when the user is done editing a field. We can use this to
	 * reset our state.
	 */
	@Override
	public void onFinishInput() {
		D.i("onFinishInput()");
		super.onFinishInput();

		// Clear current composing text and candidates.
		mComposing.setLength(0);
		updateCandidates();

		// We only hide the candidates window when finishing input on
		// a particular editor, to avoid popping the underlying application
		// up and down if the user is entering text into the bottom of
		// its window.
		setCandidatesViewShown(false);

		if (mInputView != null) {
			mInputView.closing();
		}

	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		D.i("onStartInputView()");
		super.onStartInputView(attribute, restarting);
		// Apply the selected keyboard to the input view.
		mInputView.setKeyboard(mCurKeyboard);
		mInputView.closing();
	}



	/**
	 * Deal with the editor reporting movement of its cursor.
	 */
	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		D.i("onUpdateSelection()");
		if(mComposing.length() > 0){
			// Moving the cursor off the end of the composing region drops the composing text.
			if(newSelStart != candidatesEnd || newSelEnd != candidatesEnd) {
				mComposing.setLength(0);
				updateCandidates();
				InputConnection ic = getCurrentInputConnection();
				if (ic != null) {
					ic.finishComposingText();
				}
				

			}

		}

	}

	/**
	 * This tells us about completions that the editor has determined based on
	 * the current text in it. We want to use this in fullscreen mode to show
	 * the completions ourself, since the editor can not be seen in that
	 * situation.
	 */
	@Override
	public void onDisplayCompletions(CompletionInfo[] completions) {


		D.i("onDisplayCompletions()");


		if (mCompletionOn) {

			mCompletions = completions;
			if (completions == null) {
				setSuggestions(null, false, false); // clear
			} else {
				List<String> stringList = new ArrayList<String>();
				for (int i = 0; i < completions.length; i++) {
					CompletionInfo ci = completions[i];
					// Null completion entries are skipped.
					if (ci != null)
						stringList.add(ci.getText().toString());
				}
				setSuggestions(stringList, true, true);
			}
		}


	}


	/**
	 * Helper to update the shift state of our keyboard based on the initial
	 * editor state.
	 */
	private void updateShiftKeyState(EditorInfo attr) {
		D.i("updateShiftKeyState()");
		// Shift is only synced with the editor's caps mode while the full qwerty keyboard is
		// shown.
		if (attr != null && mInputView != null && mQwertyKeyboard == mInputView.getKeyboard()) {
			int caps = 0;
			EditorInfo ei = getCurrentInputEditorInfo();
			if (ei != null && ei.inputType != InputType.TYPE_NULL) {
				caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
			}
			mInputView.setShifted(mCapsLock || caps != 0);
		}
	}



	/**
	 * Helper function to commit any text being composed in to the editor.
	 */
	private void commitTyped(InputConnection inputConnection) {
		D.i("commitTyped()");
		if (mComposing.length() > 0) {
			D.i("PrKb: SoftKeyboard" + "mComposing=" + mComposing.toString());
			inputConnection.commitText(mComposing.toString(), 1);
			mComposing.setLength(0);
			updateCandidates();
		}
	}


	private void updateCandidates()
	{

		D.i("updateCandidates()");


		if(mCompletionOn) 
		{

			show_ac();

		}



	}

	public void setSuggestions(List<String> suggestions, boolean completions,
			boolean typedWordValid) {

		D.i("setSuggestions()");



		// The candidate view is shown for a non-empty list or while the extract view is up. It is
		// never hidden here.
		if (suggestions != null && suggestions.size() > 0) {

			setCandidatesViewShown(true);
		} else if (isExtractViewShown()) {

			setCandidatesViewShown(true);
		}
		if (mCandidateView != null) {
			mCandidateView.setSuggestions(suggestions, completions, typedWordValid);
		}
	}


	public void pickSuggestionManually(int index) {
		D.i("pickSuggestionManually()");

		String val = suggestions.get(index);
		// For a keyword that starts with the filter, its first filter.length() characters are
		// dropped because that many were typed already, and only the rest is committed. A keyword
		// that holds the filter further in replaces the typed filter.
		String typed = "";
		if(val.toLowerCase().indexOf(filter.toLowerCase()) == 0) val = val.substring(filter.length());
		else { typed = filter; getCurrentInputConnection().deleteSurroundingText(filter.length(), 0); }
		filter = "";
		int abs_p = curPos();
		getCurrentInputConnection().commitText(val + "()", 1);
		mComposing.setLength(0);
		updateCandidates();
		send_key(KeyEvent.KEYCODE_DPAD_LEFT); // move cursor left inside parenthesis
		// The offset is read before the commit, so the recorded change starts where the inserted
		// text begins.
		mark_change(abs_p, typed, val + "()");


	}

	public void swipeRight() {
		D.i("swipeRight()");
	}

	public void swipeLeft() {
		D.i("swipeLeft()");
	}

	public void swipeDown() {
		D.i("swipeDown()");

	}

	public void swipeUp() { 	
		D.i("swipeUp()");

	}

	public void onPress(int primaryCode) {
		D.i("onPress()");
	}

	public void onRelease(int primaryCode) {
		D.i("onRelease()");
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		D.i("onEvaluateFullscreenMode()");

		return false;
	}

	@Override
	public void onText(CharSequence text) {
		D.i("onText()");
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;

	}

	public void onKey(int primaryCode, int[] keyCodes) {

		D.i("onKey()");
		D.w("keyCodes=" + keyCodes);
		D.e("primaryCode=" + primaryCode);
		
		boolean show_ac = false;
		boolean dont_mark_buffers = false;

		InputConnection ic = getCurrentInputConnection();


		if(primaryCode == Keyboard.KEYCODE_SHIFT){

		    int through_key = KeyEvent.KEYCODE_SHIFT_LEFT; 

		    // A real SHIFT_LEFT down or up event is sent to the editor along with the on-screen
		    // shift state. The two stay in step only if every toggle passes through here.
		    if (mCurKeyboard.isShifted()) {
		        // shift is on: release it

		    	D.i("KEYCODE_SHIFT_LEFT: pressed.. raise up");
		    	mCurKeyboard.setShifted(false);
				getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, through_key));
		    } 
		    else { 
		        // shift is off: press it
				D.i("mShiftKey: up..press");
				mCurKeyboard.setShifted(true);
				getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, through_key));
		  } 		  

			dont_mark_buffers = true;


		}else{



			if (primaryCode == Keyboard.KEYCODE_ALT){
				send_key(KeyEvent.KEYCODE_ALT_LEFT);
			}
			else if (primaryCode == Keyboard.KEYCODE_DELETE){
				CharSequence cut_text = ic.getSelectedText(0);
				D.e("cut_text=" + cut_text);
				if(cut_text != null && cut_text.length() > 0){
					ic.commitText("", 1);
					// After the selection is deleted, the cursor sits where the removed text
					// began, which is the change offset.
					int abs_p = curPos();
					mark_change(abs_p, cut_text, "");
				}else{
					// The character before the cursor is recorded before DEL is sent, because it
					// can no longer be read afterwards. At the start of the text this reads empty
					// and nothing is recorded.
					int abs_p = curPos() - 1;

					if(abs_p < 0) abs_p = 0;
					mark_change(abs_p, ic.getTextBeforeCursor(1, 0), "");
					send_key(KeyEvent.KEYCODE_DEL);
				}

				dont_mark_buffers = true;

			}
			else if (primaryCode == Keyboard.KEYCODE_DONE){
				// The offset is taken before the enter key moves the cursor, so it is where the
				// line break goes.
				int abs_p = curPos();
				send_key(KeyEvent.KEYCODE_ENTER);
				mark_change(abs_p, "", "\n");
			}
			else if (primaryCode == KeyEvent.KEYCODE_MENU){


		    // mIsMenuOn is true while a MENU down has been sent without its matching up.
		    if (mIsMenuOn) {
		        // menu is held: release it

		    	D.e("KEYCODE_MENU: pressed.. raise up");
				mIsMenuOn = false;
				getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
		    } 
		    else { 
		        // menu is not held: press it
				D.i("KEYCODE_MENU: up..press");
				mIsMenuOn = true;
				getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
		  } 		  

			dont_mark_buffers = true;

			} 
			else if (primaryCode == Keyboard.KEYCODE_CANCEL){ // hide keyboard
				requestHideSelf(0);
				mInputView.closing();
			}
			else if (primaryCode == -10){

				ClipboardManager clipboard = 
						(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				CharSequence copy_text = ic.getSelectedText(0);
				if(copy_text != null)
					clipboard.setText(copy_text);

			}
			else if (primaryCode == -11){

				ClipboardManager clipboard = 
						(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				CharSequence cut_text = ic.getSelectedText(0);
				if(cut_text != null){
					clipboard.setText(cut_text);
					ic.commitText("", 1);

					int abs_p = curPos();
					mark_change(abs_p, cut_text, "");
				}

			}
			else if (primaryCode == -12){

				ClipboardManager clipboard = 
						(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				if(clipboard.hasText()){


					CharSequence selected_text = ic.getSelectedText(0);
					if(selected_text == null) 
						selected_text = "";
					D.e("selected_text=" + selected_text);

					CharSequence new_text = clipboard.getText();
					D.e("new_text=" + new_text);

					// The offset is read before the commit. The replaced selection, or "" when
					// there is none, becomes the undo's old text.
					int abs_p = curPos();
					D.e("abs_p=" + abs_p);

					ic.commitText(new_text, 1);
					mark_change(abs_p, selected_text, new_text);

				}

			}
			else if (primaryCode == -13){ // select line

				CharSequence selected_text = ic.getSelectedText(0);
				D.e("selected_text=" + selected_text);

				// deselect old selected text if it exists
				if(selected_text != null && selected_text.length() > 0){
					D.e("deselect..");
					// Re-committing the selected text over itself with cursor position 0 collapses
					// the selection to its start. The line search then starts from there.
					ic.commitText(selected_text, 0);
				}


				// find line boundaries (break on \n or \r)
				int p1 = 0;
				int p2 = 0;

				// left side
				while(true){
					if(p1 >= maxno) break;
					p1++;
					CharSequence cs = ic.getTextBeforeCursor(p1, 0);
					if(cs.length() <= 0) break;
					if(cs.length() != p1) break;
					if(isEnter(cs.charAt(0))) break;

				} 
				D.e("p1=" + p1);

				// right side
				while(true){
					if(p2 >= maxno) break;
					p2++;
					CharSequence cs = ic.getTextAfterCursor(p2, 0);
					// Fewer characters than requested, or none, means the end of the text was
					// reached. p2 is stepped back so the selection stops at the last character.
					if(cs.length() != p2){ p2--; break; };
					if(isEnter(cs.charAt(cs.length() - 1))) break;

				}
				D.e("p2=" + p2);


				int abs_p = curPos();
				D.e("abs_p=" + abs_p);

				// p1 counts back through the line break (or one past the start of the text), so +1
				// lands on the first character of the line. For "ab\ncd|ef", abs_p = 5 and p1 = 3,
				// giving start 3 (the 'c').
				int start = abs_p - p1 + 1;
				D.e("start=" + start);

				// When a line break is found, p2 includes it. For "ab\ncd|ef\n", p2 = 3 and end =
				// 8, so the trailing line break is selected too.
				int end = abs_p + p2;
				D.e("end=" + end);

				ic.setSelection(start, end);

			}
			else if (primaryCode == -14){ // start selecting text

				getCurrentInputConnection().performContextMenuAction(android.R.id.startSelectingText);

			}
			else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE){ // toggle full / compact keyboard

				Keyboard current = mInputView.getKeyboard(); 

				// The choice is written to settings so getKbView() and onStartInput() restore it
				// later.
				if (current != mQwertyKeyboard) { 
					sett_kb_type = "full";
					writeSettings();
					current = mQwertyKeyboard; 
				}else{ 
					sett_kb_type = "compact_alpha";
					writeSettings();
					current = mCompact0Keyboard; 
				}
				mInputView.setKeyboard(current);
				mCurKeyboard = (ProgrammerKeyboard) current;


			}
			else if (primaryCode == -15){ // toggle compact letters / symbols keyboard

				// From any keyboard other than compact0, including the full one, this switches to
				// compact0.
				if (mInputView.getKeyboard() == mCompact0Keyboard) { 
					sett_kb_type = "compact_symb";
					writeSettings();
					mInputView.setKeyboard(mCompact1Keyboard);
					mCurKeyboard = mCompact1Keyboard;
				}else{ 
					sett_kb_type = "compact_alpha";
					writeSettings();
					mInputView.setKeyboard(mCompact0Keyboard);
					mCurKeyboard = mCompact0Keyboard;
				}

			}
			else if (primaryCode == -16){ // undo

				// Undo is refused once 100 changes are waiting for redo. This caps how far back
				// one undo sequence can go.
				if(mRedoBuffer.length() >= 100){
					msg("This version only supports 100 undo levels");
				}else{

					// Pending typing or delete runs are pushed first so that the most recent run
					// is what gets undone.
					markUndoBuffers();
					UndoBuffer.TextChange textchange = mUndoBuffer.pop();
					D.e("textchange is null=" + (textchange == null));
					if(textchange != null){
						D.e("textchange.start=" + textchange.start);
						mUndoRedo = true;
						// Undo swaps the inserted text back for the old text: the range [start,
						// start + newtext.length) becomes oldtext.
						replace(textchange.start, textchange.start + textchange.newtext.length(), textchange.oldtext, false);
						mRedoBuffer.push(textchange);
					}else{
						msg("No more undo available");
					}
				}
			}
			else if (primaryCode == -17){ // redo

				markUndoBuffers();
				UndoBuffer.TextChange textchange = mRedoBuffer.pop();
				if(textchange != null){
					mUndoRedo = true;
					// Redo is the mirror of undo: the range [start, start + oldtext.length)
					// becomes newtext again.
					replace(textchange.start, textchange.start + textchange.oldtext.length(), textchange.newtext, false);
					mUndoBuffer.push(textchange);
				}else{
					msg("No more redo available");
				}
			}
			else  if (primaryCode == -18){ // microphone

			msg("Microphone function not yet available");

			}
			else  if (primaryCode == -19 || primaryCode == ProgrammerKeyboardView.KEYCODE_OPTIONS){ // settings button, or long-pressed hide key

				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // must be added if not called from an activity.
				startActivity(intent); 

			}
			else if (primaryCode == -20){ // Toggle mouse accuracy
				msg("Mouse accuracy toggle function not yet available");
			}
			else  if (primaryCode == -21){ // right delete

				CharSequence cut_text = ic.getSelectedText(0);
				D.e("cut_text=" + cut_text);
				if(cut_text != null && cut_text.length() > 0){
					ic.commitText("", 1);
					int abs_p = curPos();
					mark_change(abs_p, cut_text, "");
				}else{
					// The character after the cursor is recorded at the cursor offset before it is
					// deleted.
					int abs_p = curPos();
					if(abs_p < 0) abs_p = 0;
					mark_change(abs_p, ic.getTextAfterCursor(1, 0), "");
					getCurrentInputConnection().deleteSurroundingText(0, 1);
				}
				dont_mark_buffers = true;

			}
			else if (primaryCode == -22){ // move cursor to line start

				int p = 0;
				while(true){
					if(p >= maxno) break;
					p++;
					CharSequence cs = ic.getTextBeforeCursor(p, 0);
					if(cs.length() <= 0) break;
					if(cs.length() != p) break;
					if(isEnter(cs.charAt(0))) break;

				}
				// p includes the line break, so moving back p - 1 places the cursor just after it.
				// For "ab\ncd|", p = 3 and the cursor moves 2 left.
				ic.commitText("", -p + 1);

			}
			else  if (primaryCode == -23){ // move cursor to line end

				int p = 0;
				while(true){
					if(p >= maxno) break;
					p++;
					CharSequence cs = ic.getTextAfterCursor(p, 0);
					if(cs.length() <= 0) break;
					if(cs.length() != p) break;
					if(isEnter(cs.charAt(cs.length() - 1))) break;

				}

				// A positive position counts from the end of the committed (empty) text, so the
				// cursor moves p - 1 to the right. For "|ef\n", p = 3 and the cursor lands before
				// the line break.
				ic.commitText("", p);

			} 
			else if (primaryCode <= -1000){ // send key code encoded as -(1000 + keyCode)

				// For example, -1021 sends key code 21.
				int keyCode = Math.abs(primaryCode + 1000);
				send_key(keyCode);
				show_ac = true;


			}
			else{  // normal character input
				
				D.w("#directly append chars to editor#");
				
				StringBuilder sb = new StringBuilder ();
				char ch = (char) primaryCode;

				if (mCurKeyboard.isShifted()) {
					// Shift is on, capitalize char
					ch =  (char) Character.toUpperCase(primaryCode);
		    } 

		    	D.e("ch=" + ch);

				sb.append(ch);
				getCurrentInputConnection().commitText(sb, 1);
				show_ac = true;
				// The character is committed first, so the cursor is already past it; minus one
				// gives its own offset.
				int abs_p = curPos() - 1;
				mark_change(abs_p, "", sb);
			}  					
		}	


		if (sett_vibrate) {
			vib.vibrate(sett_vibration_length);
		}

		if(mPredictionOn) {

			if (show_ac == true){
				
				// collect the identifier before the cursor as autocomplete filter
				filter = "";
				int p = 0;

				// Walks back one character at a time until a non-identifier character or the start
				// of the text. For "x = str|" the filter becomes "str". If fewer characters come
				// back than were asked for, the start of the text was reached and everything read
				// is the filter.
				while(true){
					if(p >= maxno) break;
					p++;
					CharSequence cs = ic.getTextBeforeCursor(p, 0);
					if(cs == null || cs.length() <= 0) break;
					if(cs.length() != p)  {
						filter = cs.toString(); 
						break;
					}
					char ch = cs.charAt(0);
					if(isAN(ch) == false) {
						// The first character is the boundary that ended the identifier, so it is
						// dropped.
						filter = cs.subSequence(1, cs.length()).toString(); 
						break;
					}
				}

				show_ac();
			}else{
				// Any other key that is not a delete, shift or menu key closes the pending undo
				// runs. Deletes set dont_mark_buffers so consecutive backspaces stay in one run.
				// Typing sets show_ac, so letters also keep their run.
				if(dont_mark_buffers != true) markUndoBuffers();	
			}

		}


	} 

	/**
	 * Absolute cursor offset, counted as the length of all text before the cursor. Undo offsets
	 * and replace() rely on this counting from the start of the editor text.
	 */
	private int curPos() {
	
		D.i("curPos()");
		InputConnection ic = getCurrentInputConnection();
		int pos = ic.getTextBeforeCursor(maxno, 0).length();
		D.e("pos=" + pos);
		return pos;
	}

	private void send_menu_shortcut(int keyCode) {
		
		D.i("send_menu_shortcut()");
		// MENU is held down around the key press so the editor sees a menu shortcut.
		getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));

	}

	/**
	 * Sends a down/up pair. It does nothing when there is no input connection.
	 */
	private void send_key(int keyCode) {

		D.i("send_key()");
		InputConnection ic = getCurrentInputConnection();
		if(ic != null){
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));   
			ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)); 
		}
	}

	/**
	 * Selects [pos_start, pos_end) and commits over it, leaving the cursor after the new text.
	 * With select_after the new text is selected instead.
	 */
	private void replace(int pos_start, int pos_end, CharSequence new_text, boolean select_after) {

		
		InputConnection ic = getCurrentInputConnection();
		ic.setSelection(pos_start, pos_end);
		ic.commitText(new_text, 1);
		if(select_after)
			ic.setSelection(pos_start, new_text.length() + pos_start);

	}

	private boolean isAN(char c) {
		D.i("isAN()");
		// Identifier characters for the autocomplete filter and undo grouping. '$' is included for
		// PHP and JavaScript names.
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	private boolean isEnter(char c) {

		D.i("isEnter()");
		// Line feed (10) or carriage return (13).
		return c == 10 || c == 13;
	}

	/**
	 * Records one edit for undo at absolute offset pos. A single identifier character typed right
	 * after the previous one joins the pending append run. A single deleted character joins the
	 * pending delete run when it sits just before the run's start (backspace) or at it. Anything
	 * else flushes both runs and is pushed as its own change. After this method at most one of the
	 * two runs is pending.
	 */
	private void mark_change(int pos, CharSequence old_text, CharSequence new_text) {

		D.i("mark_change() pos=" + pos + "; old_text=" + old_text + "; new_text=" + new_text + ";");

		if(new_text.length() > 0){  
			D.e("isLetter=" + isAN(new_text.charAt(0)));
		}

		// Nothing is recorded when both sides are empty, for example a backspace at offset 0, or
		// when old and new text are equal.
		if(old_text.length() <= 0 && new_text.length() <= 0 ) return;
		if(equalsCharSequence(old_text, new_text)) return;
		// Changes of 524288 (1024 * 512) characters or more are not stored. Both undo and redo
		// history are dropped instead.
		if(old_text.length() >= 1024 * 512 || new_text.length() >= 1024 * 512){ // limit for large text changes
			D.e("#4#");
			mUndoBuffer.removeAll();
			mRedoBuffer.removeAll();
			return;                
		}else{

			if(old_text.length() == 0 && new_text.length() == 1 && isAN(new_text.charAt(0))){ // only letters, digits, '_' and '$' are grouped
				// Contiguity check: typing 'a' at 10 starts a run at 10. Typing 'b' at 11 == 10 +
				// 1 extends it to "ab". Typing at 15 instead flushes "ab" as one change.
				if(mUndoAppendBuffer.length() == 0 || pos == mUndoAppendStart + mUndoAppendBuffer.length()){
					D.e("#1#");
					markDeleteBuffers();
					if(mUndoAppendBuffer.length() == 0) {
						mUndoAppendStart = pos;
						D.e("mUndoAppendStart=" + mUndoAppendStart);

					}
					mUndoAppendBuffer = TextUtils.concat (mUndoAppendBuffer, new_text);
					D.d("Abuf: mUndoAppendBuffer=" + mUndoAppendBuffer);


				}else{
					// not append
					D.e("#3#");
					markUndoBuffers();
					UndoBuffer.TextChange lastChange = new UndoBuffer.TextChange();
					lastChange.start = pos;
					D.i("pos=" + pos);                        
					lastChange.oldtext = old_text;
					lastChange.newtext = new_text;
					mUndoBuffer.push(lastChange);
					mRedoBuffer.removeAll();
					D.e("mUndoBuffer.push>>> " + lastChange.start + ":" + lastChange.oldtext + ":" + lastChange.newtext);

				}



			}else{
				// Backspace example: deleting 'y' at 11 starts a run at 11. Deleting 'x' at 10 ==
				// 11 - 1 moves the start to 10 and prepends, giving "xy". A forward delete at the
				// run's start appends instead.
				if(new_text.length() == 0 && old_text.length() == 1 && 
						(mUndoDeleteBuffer.length() == 0 || pos == mUndoDeleteStart - old_text.length() || pos == mUndoDeleteStart)){

					// delete or backspace or forward del.
					D.e("#2#");
					markAppendBuffers();
					if(pos == mUndoDeleteStart) mUndoDeleteBuffer = TextUtils.concat (mUndoDeleteBuffer, old_text);
					else mUndoDeleteBuffer = TextUtils.concat (old_text, mUndoDeleteBuffer);
					mUndoDeleteStart = pos;
					D.d("Dbuf: mUndoDeleteBuffer=" + mUndoDeleteBuffer);


				}else{
					D.e("#3#");
					markUndoBuffers();
					UndoBuffer.TextChange lastChange = new UndoBuffer.TextChange();
					lastChange.start = pos;
					D.i("pos=" + pos);                        
					lastChange.oldtext = old_text;
					lastChange.newtext = new_text;
					mUndoBuffer.push(lastChange);
					mRedoBuffer.removeAll();
					D.e("mUndoBuffer.push>>> " + lastChange.start + ":" + lastChange.oldtext + ":" + lastChange.newtext);

				}
			}
		}
	}

	private void markUndoBuffers() {

		D.i("markUndoBuffers()");
			markAppendBuffers();
			markDeleteBuffers();
	}

	/**
	 * Pushes the pending typed run as a single insertion (old text "") and clears redo.
	 */
	private void markAppendBuffers() {
		
		D.i("markAppendBuffers()");
		if(mUndoAppendBuffer.length() > 0) {
			UndoBuffer.TextChange lastChange = new UndoBuffer.TextChange();
			lastChange.start = mUndoAppendStart;
			D.e("mUndoAppendStart=" + mUndoAppendStart);                        
			lastChange.oldtext = "";
			lastChange.newtext = mUndoAppendBuffer;
			mUndoBuffer.push(lastChange);
			mRedoBuffer.removeAll();
			D.e(">>> " + lastChange.start + ":" + lastChange.oldtext + ":" + lastChange.newtext);

			mUndoAppendBuffer = "";
		}

	}

	/**
	 * Pushes the pending delete run as a single deletion (new text "") and clears redo.
	 */
	private void markDeleteBuffers() {
		
		D.i("markDeleteBuffers()");
		if(mUndoDeleteBuffer.length() > 0) {
			UndoBuffer.TextChange lastChange = new UndoBuffer.TextChange();
			lastChange.start = mUndoDeleteStart;
			D.e("mUndoDeleteStart=" + mUndoDeleteStart);                        
			lastChange.oldtext = mUndoDeleteBuffer;
			lastChange.newtext = "";
			mUndoBuffer.push(lastChange);
			mRedoBuffer.removeAll();
			D.e(">>> " + lastChange.start + ":" + lastChange.oldtext + ":" + lastChange.newtext);

			mUndoDeleteBuffer = "";
		}

	}

	private void msg(String message) {
		
		D.i("msg()");
		D.i("message=" + message);
		// Uses the service context stored in onInitializeInterface().
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	private void show_ac() {
		D.i("show_ac()");

		if(filter.length() > 0) {

			suggestions.clear();
			suggestions = new ArrayList<String>();

			// The result count grows with filter length: 1 char gives 5, 2 gives 6, 3 gives 9, 4
			// gives 15, and longer filters give 30.
			int max_sgs;
			if(filter.length() <= 1)
				max_sgs = 5;
	        else if(filter.length() <= 2)
	        	max_sgs = 6;
	        else if(filter.length() <= 3)
	        	max_sgs = 9;
	        else if(filter.length() <= 4)
	        	max_sgs = 15;
	        else // over 4
	        	max_sgs = 30;

    		String filterLowercased = filter.toLowerCase();

        	// keywords starting with the filter first
        	int i;
        	for(i = 0; i < (fullSgt != null ? fullSgt.size() : 0); i++){
        		String keyword = fullSgt.get(i);
        		// Matches are case-insensitive. The first pass takes prefix matches (index 0) and
        		// the second takes matches at index > 0, so no keyword is listed twice.
        		if(keyword.toLowerCase().indexOf(filterLowercased) == 0){
        			D.w(i+":" + keyword);
        			suggestions.add(keyword);
        			if(suggestions.size() >= max_sgs) break;
        		}
        	}

        	// then keywords containing the filter elsewhere
        	if(suggestions.size() < max_sgs){
	        	for(i = 0; i < (fullSgt != null ? fullSgt.size() : 0); i++){
	        		String keyword = fullSgt.get(i);
	        		if(keyword.toLowerCase().indexOf(filterLowercased) > 0){
		        		D.w(i+":" + keyword);
		        		suggestions.add(keyword);
	        			if(suggestions.size() >= max_sgs) break;
	        		}
	        	}
        	}
    		setSuggestions(suggestions, true, true);
      	
  	} else {
      	// An empty filter clears the candidate list.
      	setSuggestions(null, false, false);

  	}


	}


	/**
	 * Changing the setting clears both histories. Passing the current value does nothing.
	 */
	public void enableUndo(boolean enable) {
		D.i("enableUndo()");
		if(enable != mUndoEnabled){
			mUndoBuffer.removeAll();
			mRedoBuffer.removeAll();
			mUndoEnabled = enable;
		}
	}

	private boolean equalsCharSequence(CharSequence s1, CharSequence s2) {

		D.i("equalsCharSequence()");
		// A null on either side compares as not equal.
		if(s1 == null || s2 == null) return false;
		if(s1.length() != s2.length()) return false;
		return s1.toString().equals(s2.toString());
	}


	public CharSequence getText() {
		D.i("getText()");
		CharSequence txt = et.text;
		D.i("txt=" + txt);
		return txt;
	}

	private void extractText() {
		
		D.i("extractText()");
		ExtractedTextRequest req = new ExtractedTextRequest();
		req.token = 0;
		req.flags = InputConnection.GET_TEXT_WITH_STYLES;
		req.hintMaxLines = maxno;
		req.hintMaxChars = maxno;
		
		et = getCurrentInputConnection().getExtractedText(req, InputConnection.GET_EXTRACTED_TEXT_MONITOR);

	}

}
