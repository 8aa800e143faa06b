/*
 * Tests the stop dialog opened from the second button of the main bar, using a shared setup where
 * timer 1 rings and timer 2 runs. The cases are stop all, which stops both timers and keeps the
 * rows at their saved times, and stop and remove all, which clears the rows and the saved values.
 * Cancel must change nothing, and stopping after the main screen is destroyed must only close the
 * dialog. A final case checks that TimeUpDialog resolves and shows the app name.
 */
package im.doit.qtimer.ui;

import static im.doit.qtimer.QtimerHost.digits;
import static im.doit.qtimer.QtimerHost.mainButton;
import static im.doit.qtimer.QtimerHost.open;
import static im.doit.qtimer.QtimerHost.playing;
import static im.doit.qtimer.QtimerHost.res;
import static im.doit.qtimer.QtimerHost.save;
import static im.doit.qtimer.QtimerHost.shown;
import static im.doit.qtimer.QtimerHost.waitFor;
import static im.doit.qtimer.QtimerHost.wrapLook;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.doit.qtimer.QtimerHost;
import im.doit.qtimer.R;
import im.doit.qtimer.service.QtimerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StopTimersTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set fresh in setUp for each test; destroy is called on it in one case.
     */
    private ActivityController<Activity> controller;
    private Activity qtimer;
    private QtimerApp app;
    /**
     * Player for timer 1's ringing coo, used to check that it gets released.
     */
    private MediaPlayer sound;

    /** Timer 1 rings and timer 2 counts down when the stop dialog opens. */
    @Before
    public void setUp() throws Exception {
        // Runs before launch so that the ringing sound is recorded.
        QtimerHost.recordPlayers();
        save(1, 1, "ringtone/coo.mp3");
        save(2, 65, "ringtone/toll.mp3");
        controller = QtimerHost.launch();
        qtimer = controller.get();
        app = (QtimerApp) qtimer.getApplication();
        // Both rows are started. Timer 1 (1 s) soon rings, and timer 2 (65 s) keeps running
        // through every test.
        app.getTimerUI1().performClick();
        app.getTimerUI2().performClick();
        // Returns only once the sound plays, so each test begins with timer 1 already ringing.
        waitFor(() -> playing("ringtone/coo.mp3") != null);
        sound = playing("ringtone/coo.mp3");
    }

    @After
    public void tearDown() {
        QtimerHost.stopService();
    }

    @Test
    public void stopTimersStopsBothAndKeepsThem() {
        Activity dialog = open(qtimer, mainButton(qtimer, 1), StopTimers.class);
        // Stop all must clear both timers, end the player, reset the rows to unlit 00:01 and
        // 01:05, and keep the stored 65 seconds.
        dialog.findViewById(R.id.stop_all).performClick();

        assertTrue(dialog.isFinishing());
        assertNull(QtimerService.TIMER1);
        assertNull(QtimerService.TIMER2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertEquals(R.drawable.timers_bar_completed, wrapLook(app.getTimerUI1()));
        assertEquals(R.drawable.timers_bar_completed, wrapLook(app.getTimerUI2()));
        assertArrayEquals(shown(false, 0, 0, 0, 1), digits(app.getTimerUI1()));
        assertArrayEquals(shown(false, 0, 1, 0, 5), digits(app.getTimerUI2()));
        assertEquals(65, prefs.getInt("prefs_timer2", -1));
    }

    @Test
    public void stopAndRemoveAllClearsRowsAndSavedTimes() {
        LinearLayout row1 = app.getTimerUI1();
        Activity dialog = open(qtimer, mainButton(qtimer, 1), StopTimers.class);
        // row1 was taken before removal so the test can check that the old view loses its children
        // once the getters return null.
        dialog.findViewById(R.id.stop_and_remove_all).performClick();

        assertTrue(dialog.isFinishing());
        assertNull(QtimerService.TIMER1);
        assertNull(QtimerService.TIMER2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertNull(app.getTimerUI1());
        assertNull(app.getTimerUI2());
        assertEquals(0, row1.getChildCount());
        // The saved keys are removed and main falls back to the no-timer background.
        assertFalse(prefs.contains("prefs_timer1"));
        assertFalse(prefs.contains("prefs_timer2"));
        assertEquals(R.drawable.bg_no_timer, res(qtimer.findViewById(R.id.main).getBackground()));
    }

    @Test
    public void cancelChangesNothing() {
        Activity dialog = open(qtimer, mainButton(qtimer, 1), StopTimers.class);
        // Cancel closes the dialog and leaves both timers, and both looks, as they were.
        dialog.findViewById(R.id.cancel).performClick();

        assertTrue(dialog.isFinishing());
        assertNotNull(QtimerService.TIMER1);
        assertNotNull(QtimerService.TIMER2);
        assertEquals(R.drawable.timers_bar_timeup, wrapLook(app.getTimerUI1()));
        assertEquals(R.drawable.timer_bar_running, wrapLook(app.getTimerUI2()));
    }

    @Test
    public void stopWithoutTheMainScreenJustCloses() {
        Activity dialog = open(qtimer, mainButton(qtimer, 1), StopTimers.class);
        // With the main screen destroyed first, stop all only closes the dialog and TIMER1 keeps
        // running.
        controller.destroy();
        dialog.findViewById(R.id.stop_all).performClick();

        assertTrue(dialog.isFinishing());
        assertNotNull(QtimerService.TIMER1);
    }

    @Test
    public void timeUpDialogShowsItsLayout() {
        Intent intent = new Intent(qtimer, TimeUpDialog.class);
        // TimeUpDialog must be declared so that the package manager resolves it.
        assertNotNull(qtimer.getPackageManager().resolveActivity(intent, 0));

        Activity dialog = Robolectric.buildActivity(TimeUpDialog.class, intent).setup().get();

        // The first child of the content view is expected to be a TextView that shows app_name.
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        assertEquals(dialog.getString(R.string.app_name),
                ((TextView) content.getChildAt(0)).getText().toString());
    }
}
