/*
 * Fills the activity's content area with a preference fragment, inflates R.xml.preferences into
 * it, and then passes the fragment and the default shared preferences to the subclass hook. The
 * steps must run in this order, because the hook expects the preferences to exist already.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

/**
 * Shows the app's preferences (res/xml/preferences) and hands them to onCreatePrefereces.
 */
public abstract class PreferenceBaseActivity extends Activity {

	public abstract void onCreatePrefereces(PreferenceFragment frag, SharedPreferences sPrefs);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceFragment frag = new PreferenceFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
		// Runs the commit at once so the fragment is created before addPreferencesFromResource,
		// which uses the preference manager that the fragment sets up in its onCreate.
		getFragmentManager().executePendingTransactions();
		frag.addPreferencesFromResource(R.xml.preferences);
		// Because the hook runs after inflation, findPreference works inside it.
		onCreatePrefereces(frag, AH.getSettings(this));
	}
}
