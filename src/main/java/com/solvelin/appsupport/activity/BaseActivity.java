/*
 * Base for activities that installs an uncaught-exception handler bound to this activity as the
 * process-wide default, then inflates the layout that the subclass names. onDestroy gives the
 * default back to the handler that the same object returns. A subclass offers a settings screen
 * through getPreferenceClass, and handleException reports failures to A as debug events.
 */
package com.solvelin.appsupport.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.exceptions.BaseActivityUncaughtExceptionHandler;
import com.zalvotec.analytics.A;

public abstract class BaseActivity extends Activity {

	private BaseActivityUncaughtExceptionHandler exceptionHandler;

	protected abstract boolean hasDrawer();

	protected abstract int getLayoutId();

	/**
	 * The settings screen offered in the options menu; null offers none.
	 */
	public Class<?> getPreferenceClass() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		exceptionHandler = new BaseActivityUncaughtExceptionHandler(this);
		// The default handler is static and process-wide, so the activity created last wins, and
		// onDestroy relies on the exceptionHandler field still holding this object.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		setContentView(getLayoutId());
	}

	@Override
	protected void onDestroy() {
		// Puts back the handler that was there before this activity.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler.getDefaultExceptionHandler());
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item's intent starts the settings screen when it is selected.
		if (getPreferenceClass() != null)
			menu.add(R.string.settings).setIntent(new Intent(this, getPreferenceClass()));
		return super.onCreateOptionsMenu(menu);
	}

	public void handleException(Throwable ex, boolean fatal) {
		// The event name tells fatal from non-fatal. The details are the throwable's toString,
		// e.g. "ex=java.lang.RuntimeException: boom".
		A.sendDebugEvent(fatal ? "Fatal exception" : "Exception", "ex=" + ex);
	}
}
