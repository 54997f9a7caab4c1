/*
 * Gives one way to reach the default SharedPreferences, the file that preference screens backed by
 * PreferenceManager write, so the code that reads settings sees what that screen stored.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AH {

	/**
	 * The preferences that the settings screen writes.
	 */
	public static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
