/*
 * Gives persisted values a folder under the app's private files and hands out ids from a
 * per-process counter that starts at 0.
 */
package com.solvelin.appsupport.activity;

import android.app.Application;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseApplication extends Application {

	/**
	 * AtomicInteger keeps the ids distinct across threads. It starts again at 0 in each process.
	 */
	private final AtomicInteger nextPersistUniqueId = new AtomicInteger();

	/**
	 * The folder in the app's private files that holds persisted values.
	 */
	public File getPersistDir() {
		// Only builds the path; the folder is not created here.
		return new File(getFilesDir(), "persist");
	}

	public int getNextPersistUniqueId() {
		return nextPersistUniqueId.getAndIncrement();
	}
}
