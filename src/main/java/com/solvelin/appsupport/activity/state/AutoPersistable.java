package com.solvelin.appsupport.activity.state;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.OH;
import com.zalvotec.analytics.A;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * If {@link AutoPersistable#autoPersist} is true, will auto-write value on each change
 */
public class AutoPersistable<V extends Serializable> implements Serializable {
	private static final long serialVersionUID = 1916853402553578645L;

	private static final String FILENAME_PREFIX = "autoParcel_";
	private final boolean autoPersist;
	@NonNull
	private File persistFile;
	/**
	 * Transient, so only the file path is serialized. get() reloads the value from persistFile
	 * when needed.
	 */
	@Nullable
	private transient V value;

	public static void deleteAllPersistFiles(@NonNull BaseApplication app) {
		File[] files = app.getPersistDir().listFiles();
		// listFiles returns null when the directory is missing or unreadable.
		if (files != null)
			for (File file : files)
				if (file.getName().startsWith(FILENAME_PREFIX))
					if (!file.delete())
						A.sendDebugEvent("AutoPersistable.deleteAllPersistFiles() failed delete",
								"file=" + file);
	}

	public AutoPersistable(@NonNull BaseApplication app) {
		this(app, true);
	}

	/**
	 * @param app
	 * @param autoPersist true if you want {@link #persist()} to be called automatically on single value change
	 */
	public AutoPersistable(@NonNull BaseApplication app, boolean autoPersist) {
		this(app, autoPersist, null);
	}

	/**
	 * @param app
	 * @param autoPersist    true if you want {@link #persist()} to be called automatically on single value change
	 * @param initialContent initial content (multiple {@link #persist()} or direct write if {@param autoPersist} is
	 *                       true)
	 */
	public AutoPersistable(@NonNull BaseApplication app, boolean autoPersist, @Nullable V initialContent) {
		// Generated unique id ensures no collision at this stage
		int id = app.getNextPersistUniqueId();
		// The name is the prefix plus the id; id 7 gives autoParcel_7.obj. deleteAllPersistFiles
		// matches files on the same prefix.
		persistFile = new File(app.getPersistDir(), FILENAME_PREFIX + id + ".obj");
		this.autoPersist = autoPersist;

		set(initialContent); // Write value (only if autoPersist)
	}

	@Nullable
	public V get() {
		// A null value with an existing file means it has not been loaded yet. A file that still
		// yields null is an error.
		if (value == null && persistFile.exists()) {
			readPersistFile();
			if (value == null)
				throw new IllegalStateException("Could not read persisted value");
		}

		return value;
	}

	public void set(@Nullable V value) {
		// Equal values skip the write, so a null initialContent writes nothing.
		if (!OH.equals(value, this.value)) {
			this.value = value;
			if (autoPersist)
				writePersistFile();
		}
	}

	public void persist() {
		writePersistFile();
	}

	public void clear() {
		set(null);
		// A value not loaded yet is null already, so set(null) writes nothing; the file goes here.
		if (autoPersist)
			writePersistFile();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// This deletes the file only when autoPersist is true.
			clear();
		} catch (Throwable e) { /* Don't care */ }
		super.finalize();
	}

	private void readPersistFile() {
		Parcel in = Parcel.obtain();
		try {
			FileInputStream fis = new FileInputStream(persistFile);
			byte[] array = new byte[(int) fis.getChannel().size()];
			// A read shorter than the file size aborts the load.
			if (fis.read(array, 0, array.length) != array.length)
				throw new IllegalStateException("Unexpected state file length");
			fis.close();

			in.unmarshall(array, 0, array.length);
			in.setDataPosition(0);

			Serializable serializable = in.readSerializable();
			// A Class entry means the value follows as a Parcel value read with that class's
			// loader. Otherwise the entry is the value itself.
			if (serializable instanceof Class)
				value = (V) in.readValue(((Class) serializable).getClassLoader());
			else
				value = (V) serializable;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			in.recycle();
		}
	}

	private void writePersistFile() {
		// A null value deletes the file, so a later get() returns null instead of old data.
		if (value != null) {
			Parcel out = Parcel.obtain();
			try {
				out.writeSerializable(value);

				persistFile.getParentFile().mkdirs();
				try (FileOutputStream fos = new FileOutputStream(persistFile)) {
					fos.write(out.marshall());
					fos.flush();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				out.recycle();
			}
		} else {
			//noinspection ResultOfMethodCallIgnored
			persistFile.delete();
		}
	}
}
