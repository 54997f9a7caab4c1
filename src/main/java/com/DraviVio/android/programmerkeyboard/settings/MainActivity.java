/*
 * Landing screen with four buttons wired in onCreate. They open the system input method settings
 * so the keyboard can be enabled, open the system picker to switch the active keyboard, start the
 * app's SettingsActivity, or close the screen. The layout, the drawer flag and the preferences
 * class come from overrides that the BaseActivity base class reads.
 */
package com.DraviVio.android.programmerkeyboard.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.DraviVio.android.programmerkeyboard.R;
import com.solvelin.appsupport.activity.BaseActivity;

public class MainActivity extends BaseActivity {


    @Override
    protected boolean hasDrawer() { return false; }

    @Override
    protected int getLayoutId() { return R.layout.activity_main; }

    @Override
    public Class<?> getPreferenceClass() {
        return SettingsActivity.class;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        findViewById(R.id.activateKbButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showLanguageAndInputSettings(); }
        });

        findViewById(R.id.changeKbButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showInputMethodPicker(); }
        });

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showSettings(); }
        });

        findViewById(R.id.exitButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
	}

	// Helpers
	protected void showLanguageAndInputSettings () {
		Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		startActivity(intent);
	}

	protected void showInputMethodPicker () {
		// The manager is fetched from the application context. If the service lookup returns null,
		// a long toast reports the error instead of a crash.
		InputMethodManager imeManager = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imeManager != null) {
			imeManager.showInputMethodPicker();
		} else {
			Toast.makeText(this, "Error getting Input Method Manager", Toast.LENGTH_LONG).show();
		}
	}

	protected void showSettings () {
		// Explicit intent to SettingsActivity, the same class that getPreferenceClass reports to
		// the base class.
		Intent intent = new Intent(this.getApplicationContext(), SettingsActivity.class);
		startActivity(intent);
	}
}
