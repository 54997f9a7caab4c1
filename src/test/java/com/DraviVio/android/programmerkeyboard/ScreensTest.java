/*
 * Robolectric tests of the app's two screens. The first checks what each of MainActivity's four
 * buttons starts or does. The second sets the theme, vibration and vibration length through
 * SettingsActivity's preference widgets, opens a new field, and checks the keyboard's background
 * color and the vibration time of the next typed key.
 */
package com.DraviVio.android.programmerkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.InputType;

import com.DraviVio.android.programmerkeyboard.settings.MainActivity;
import com.DraviVio.android.programmerkeyboard.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainScreenButtons() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.activateKbButton).performClick();
        // The activate button opens the system settings for input methods.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Only checked by absence: had this button started an activity, the next
        // getNextStartedActivity would return that one instead of SettingsActivity.
        main.findViewById(R.id.changeKbButton).performClick();
        main.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.exitButton).performClick();
        // The exit button finishes the main activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsChangedOnTheScreenTakeEffectOnTheNextField() throws Exception {
        Host host = new Host();
        host.open(InputType.TYPE_CLASS_TEXT);
        // The background color with the default theme.
        assertEquals(0xFF263238, ((ColorDrawable) host.view().getBackground()).getColor());

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // SettingsActivity puts its PreferenceFragment into android.R.id.content, as
        // PreferenceBaseActivity does.
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("kb_theme")).setValue("Theme_Classic");
        ((CheckBoxPreference) screen.findPreference("sett_vibrate")).setChecked(true);
        ((EditTextPreference) screen.findPreference("sett_vibration_length")).setText("25");
        // The autocomplete list defaults to php.
        assertEquals("php", ((ListPreference) screen.findPreference("sett_autocomplete_list")).getValue());

        // The service reads the settings again only when a field opens, so the new theme shows
        // here.
        host.open(InputType.TYPE_CLASS_TEXT);
        assertEquals(0xFFBDBDBD, ((ColorDrawable) host.view().getBackground()).getColor());
        host.type("a");
        // With vibration on, one typed key vibrates for the 25 ms set above.
        ShadowVibrator vibrator = shadowOf(host.service.getSystemService(android.os.Vibrator.class));
        assertEquals(25, vibrator.getMilliseconds());
    }
}
