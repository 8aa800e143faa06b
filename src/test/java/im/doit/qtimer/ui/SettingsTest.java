/*
 * Checks the settings screen opened from the third button of the main bar. The vibration switch
 * must be stored and read back, and the service must vibrate at time up only while the switch is
 * on. The About entry must open a screen that shows the version from the manifest.
 */
package im.doit.qtimer.ui;

import static im.doit.qtimer.QtimerHost.mainButton;
import static im.doit.qtimer.QtimerHost.open;
import static im.doit.qtimer.QtimerHost.playing;
import static im.doit.qtimer.QtimerHost.save;
import static im.doit.qtimer.QtimerHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import im.doit.qtimer.QtimerHost;
import im.doit.qtimer.R;
import im.doit.qtimer.utils.Constants;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * The app's vibrator. Its shadow records the last vibration length and whether it was
     * cancelled.
     */
    private final Vibrator vibrator =
            RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);

    @Before
    public void setUp() {
        QtimerHost.recordPlayers();
    }

    @After
    public void tearDown() {
        QtimerHost.stopService();
    }

    /**
     * Opens a fresh Settings screen on each call, so the box reflects the flag as onCreate read it
     * at that moment.
     */
    private static CheckBox vibrationSwitch(Activity qtimer) {
        Activity settings = open(qtimer, mainButton(qtimer, 2), Settings.class);
        return (CheckBox) settings.findViewById(R.id.vibration_btn);
    }

    @Test
    public void vibrationIsSavedAndMakesTheServiceVibrateWhenTimeIsUp() throws Exception {
        // Two one-second timers give each half of the test its own ring and its own sound to wait
        // for.
        save(1, 1, "ringtone/coo.mp3");
        save(2, 1, "ringtone/harp.mp3");
        Activity qtimer = QtimerHost.launch().get();
        QtimerApp app = (QtimerApp) qtimer.getApplication();

        CheckBox vibration = vibrationSwitch(qtimer);
        assertFalse(vibration.isChecked());
        // The tap stores true at once, and a newly opened screen then shows the box checked.
        vibration.performClick();
        assertTrue(prefs.getBoolean(Constants.PREFS_IS_VIBRATION, false));
        assertTrue(vibrationSwitch(qtimer).isChecked());

        app.getTimerUI1().performClick();
        // Once the coo sound plays, the vibrator must have run for VIBRATE_TIME. Stopping the row
        // must cancel it.
        waitFor(() -> playing("ringtone/coo.mp3") != null);
        assertEquals(Constants.VIBRATE_TIME, shadowOf(vibrator).getMilliseconds());
        app.getTimerUI1().performClick();
        assertTrue(shadowOf(vibrator).isCancelled());

        vibrationSwitch(qtimer).performClick();
        assertFalse(prefs.getBoolean(Constants.PREFS_IS_VIBRATION, true));
        // Clearing the recorded vibration here means the zero checked below can only come from
        // timer 2's ring.
        ShadowVibrator.reset();
        app.getTimerUI2().performClick();
        waitFor(() -> playing("ringtone/harp.mp3") != null);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void aboutShowsTheVersionFromTheManifest() throws Exception {
        Activity qtimer = QtimerHost.launch().get();
        Activity settings = open(qtimer, mainButton(qtimer, 2), Settings.class);
        ArrayList<View> about = new ArrayList<>();
        // The About entry is found by its text, the about string, and the first match is tapped.
        settings.getWindow().getDecorView().findViewsWithText(about,
                settings.getString(R.string.about), View.FIND_VIEWS_WITH_TEXT);

        Activity aboutScreen = open(settings, about.get(0), About.class);

        // The expected text joins the word Version with the manifest's version name.
        assertEquals("Version 1.0",
                ((TextView) aboutScreen.findViewById(R.id.version)).getText().toString());
    }
}
