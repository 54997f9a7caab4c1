/*
 * Tests the appsupport code through the app. The first test follows the uncaught-exception handler
 * that BaseActivity installs and later replaces. The second checks that AutoPersistable values
 * survive Java serialization until they are cleared.
 */
package com.DraviVio.android.programmerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.DraviVio.android.programmerkeyboard.settings.MainActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.state.AutoPersistable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportLibraryTest {

    @Test
    public void uncaughtExceptionReachesTheActivityThenThePreviousHandler() {
        final List<Throwable> previous = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = (thread, ex) -> previous.add(ex);
        // A recording handler goes in first, so the test can see whether the activity's handler
        // passes the exception on to the handler it replaced.
        Thread.setDefaultUncaughtExceptionHandler(before);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        RuntimeException crash = new RuntimeException("boom");
        // Calling the default handler directly stands for a crash without stopping the test
        // thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // A logs under tag "A" as "event: details", so a fatal report reads "Fatal exception:
        // ex=java.lang.RuntimeException: boom".
        assertEquals("Fatal exception: ex=" + crash, ShadowLog.getLogsForTag("A").get(0).msg);
        assertSame(crash, previous.get(0));

        main.destroy();
        // Destroying the activity gives the default back to the recording handler.
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void persistedValueSurvivesSerializationUntilCleared() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        AutoPersistable<String> value = new AutoPersistable<String>(app, true, "hello");
        // A deserialized copy still reads "hello".
        assertEquals("hello", copy(value).get());
        // Clearing one copy clears what every later copy reads, so the value is kept in storage,
        // not only in the object.
        copy(value).clear();
        assertNull(copy(value).get());

        value.set("again");
        // Clearing the original after set also reaches later copies.
        value.clear();
        assertNull(copy(value).get());

        AutoPersistable<String> other = new AutoPersistable<String>(app, true, "kept");
        // Removes the stored value of every instance and leaves the persist folder empty.
        AutoPersistable.deleteAllPersistFiles(app);
        assertNull(copy(other).get());
        assertEquals(0, app.getPersistDir().listFiles().length);
    }

    @SuppressWarnings("unchecked")
    private static AutoPersistable<String> copy(AutoPersistable<String> value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(value);
        return (AutoPersistable<String>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
