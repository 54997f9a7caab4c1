// Stand-in for the app's analytics client: the analytics service can't be had here, so each
// debug event is written to the log instead of being sent.
package com.zalvotec.analytics;

import android.util.Log;

public final class A {
	private static final String TAG = "A";

	public static void sendDebugEvent(String event, String details) {
		Log.w(TAG, event + ": " + details);
	}
}
