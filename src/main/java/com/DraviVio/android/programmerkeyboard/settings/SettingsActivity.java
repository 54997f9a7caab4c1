/*
 * Settings screen built on PreferenceBaseActivity; its preference-building hook adds nothing here.
 */
package com.DraviVio.android.programmerkeyboard.settings;

import android.content.SharedPreferences;
import android.support.v4.preference.PreferenceFragment;

import com.solvelin.appsupport.activity.PreferenceBaseActivity;

public class SettingsActivity extends PreferenceBaseActivity {

	@Override
	public void onCreatePrefereces(PreferenceFragment frag, SharedPreferences sPrefs) {

	}
}
