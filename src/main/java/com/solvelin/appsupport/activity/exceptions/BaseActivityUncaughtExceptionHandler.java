/*
 * Uncaught exception handler tied to a BaseActivity. It first lets the activity handle the crash,
 * then passes the same thread and exception to the handler it wraps, which by default is the one
 * installed when it was built.
 */
package com.solvelin.appsupport.activity.exceptions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;

import java.lang.ref.WeakReference;

public class BaseActivityUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	@NonNull
	private final WeakReference<BaseActivity> activityRef;
	@Nullable
	private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public BaseActivityUncaughtExceptionHandler(@NonNull BaseActivity activity) {
		this(activity, Thread.getDefaultUncaughtExceptionHandler());
	}

	public BaseActivityUncaughtExceptionHandler(@NonNull BaseActivity activity, @Nullable Thread.UncaughtExceptionHandler defaultExceptionHandler) {
		activityRef = new WeakReference<>(activity);
		this.defaultExceptionHandler = defaultExceptionHandler;
	}

	@Nullable
	public Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
		return defaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// A failure inside the activity's own handling is caught and reported as a debug event, so
		// the step below still runs.
		try {
			BaseActivity activity = activityRef.get();
			if (activity != null)
				activity.handleException(ex, true);
		} catch (Throwable e) {
			// In case crashing exception handler doesn't help, at least debug event should tip us where the error came from
			A.sendDebugEvent("Unhandled exception handling error", "e=" + e);
		}

		// With null, nothing further handles the exception.
		if (defaultExceptionHandler != null)
			defaultExceptionHandler.uncaughtException(thread, ex);
	}
}
