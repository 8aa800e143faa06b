/*
 * Exercises the main screen through QtimerHost. The tests cover launching with no timers or with
 * saved ones, a row counting down to time up with its notification and sound, tapping rows to stop
 * and start them, rebuilding the screen from the notification, and the add button when all four
 * slots are full. Rows come from QtimerApp's getters. The service's static TIMER and TIME fields
 * are read or written directly, and waitFor idles the main looper while the service ticks.
 */
package im.doit.qtimer.ui;

import static im.doit.qtimer.QtimerHost.digits;
import static im.doit.qtimer.QtimerHost.mainButton;
import static im.doit.qtimer.QtimerHost.playing;
import static im.doit.qtimer.QtimerHost.res;
import static im.doit.qtimer.QtimerHost.save;
import static im.doit.qtimer.QtimerHost.shown;
import static im.doit.qtimer.QtimerHost.waitFor;
import static im.doit.qtimer.QtimerHost.wrapLook;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import im.doit.qtimer.QtimerHost;
import im.doit.qtimer.R;
import im.doit.qtimer.service.QtimerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QtimerTest {
    /**
     * Application context, used to reach the notification service and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before launch so that sounds the service starts are recorded.
        QtimerHost.recordPlayers();
    }

    @After
    public void tearDown() {
        QtimerHost.stopService();
    }

    @Test
    public void launchWithNoTimerShowsNoTimerBackground() throws Exception {
        Activity qtimer = QtimerHost.launch().get();

        // With nothing saved, main gets the no-timer background and no row is added.
        assertEquals(R.drawable.bg_no_timer, res(qtimer.findViewById(R.id.main).getBackground()));
        assertEquals(0, ((ViewGroup) qtimer.findViewById(R.id.timers_wrap)).getChildCount());
    }

    @Test
    public void launchShowsEachSavedTimerStopped() throws Exception {
        // Only slots 1 and 3 are saved, so two rows are expected and row 2 is null. 65 seconds
        // displays as 01:05.
        save(1, 65, "ringtone/coo.mp3");
        save(3, 30, "ringtone/toll.mp3");

        Activity qtimer = QtimerHost.launch().get();
        QtimerApp app = (QtimerApp) qtimer.getApplication();

        assertEquals(R.drawable.bg, res(qtimer.findViewById(R.id.main).getBackground()));
        assertEquals(2, ((ViewGroup) qtimer.findViewById(R.id.timers_wrap)).getChildCount());
        assertNull(app.getTimerUI2());
        LinearLayout row = app.getTimerUI1();
        assertArrayEquals(shown(false, 0, 1, 0, 5), digits(row));
        // A row that is not running uses the completed look, hides its progress bar and shows
        // unlit digits.
        assertEquals(R.drawable.timers_bar_completed, wrapLook(row));
        assertEquals(R.drawable.coo, res(((ImageView) row.findViewById(R.id.alarm_icon)).getDrawable()));
        assertEquals(View.GONE, row.findViewById(R.id.timer_progress).getVisibility());
        assertArrayEquals(shown(false, 0, 0, 3, 0), digits(app.getTimerUI3()));
    }

    @Test
    public void runningRowCountsDownThenRingsWithNotificationAndSound() throws Exception {
        save(1, 65, "ringtone/toll.mp3");
        Activity qtimer = QtimerHost.launch().get();
        LinearLayout row = ((QtimerApp) qtimer.getApplication()).getTimerUI1();
        SeekBar progress = (SeekBar) row.findViewById(R.id.timer_progress);

        // The tap starts the row. After one tick the progress is 1 and the digits read 01:04, lit,
        // with the running look.
        row.performClick();
        waitFor(() -> progress.getProgress() == 1);
        assertArrayEquals(shown(true, 0, 1, 0, 4), digits(row));
        assertEquals(R.drawable.timer_bar_running, wrapLook(row));

        // Writing the static remaining time directly spares the test a full 65-second wait.
        QtimerService.TIME1 = 1; // skips ahead to the last second
        // At time up the row takes the timeup look, shows 00:00 and the sound's icon, and starts
        // playing the saved asset.
        waitFor(() -> wrapLook(row) == R.drawable.timers_bar_timeup);
        assertArrayEquals(shown(true, 0, 0, 0, 0), digits(row));
        assertEquals(R.drawable.toll, res(((ImageView) row.findViewById(R.id.alarm_icon)).getDrawable()));
        waitFor(() -> playing("ringtone/toll.mp3") != null);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Exactly one notification is posted. Its title gives the timer's full length, 65 s as "1
        // min 5 sec", not the time left.
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Time is up: 1 min 5 sec",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The sound is still playing because every recorded player was given a one-minute length.
        assertNotNull(playing("ringtone/toll.mp3"));
    }

    @Test
    public void tapStopsARunningOrRingingRowAndStartsAStoppedOne() throws Exception {
        // A one-second timer rings at its first run-out, so the same row covers both the running
        // and the ringing case.
        save(2, 1, "ringtone/harp.mp3");
        Activity qtimer = QtimerHost.launch().get();
        LinearLayout row = ((QtimerApp) qtimer.getApplication()).getTimerUI2();

        row.performClick();
        assertNotNull(QtimerService.TIMER2);
        assertEquals(R.drawable.timer_bar_running, wrapLook(row));
        waitFor(() -> playing("ringtone/harp.mp3") != null);
        MediaPlayer sound = playing("ringtone/harp.mp3");

        // A tap while ringing clears TIMER2, restores the completed look and the full 00:01 unlit,
        // drops the blink animation from time_wrap and ends the player.
        row.performClick();
        assertNull(QtimerService.TIMER2);
        assertEquals(R.drawable.timers_bar_completed, wrapLook(row));
        assertArrayEquals(shown(false, 0, 0, 0, 1), digits(row));
        assertNull(row.findViewById(R.id.time_wrap).getAnimation());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());

        // A third tap on the now-stopped row starts it again.
        row.performClick();
        assertNotNull(QtimerService.TIMER2);
    }

    @Test
    public void notificationBringsBackMainScreenWithRowsRebuilt() throws Exception {
        // Timer 1 (1 s) rings while timer 2 (65 s) still runs. The expected title "1 sec" shows a
        // length under a minute with no minutes part.
        save(1, 1, "ringtone/coo.mp3");
        save(2, 65, "ringtone/coo.mp3");
        ActivityController<Activity> controller = QtimerHost.launch();
        QtimerApp app = (QtimerApp) controller.get().getApplication();
        LinearLayout oldRow = app.getTimerUI1();
        oldRow.performClick();
        app.getTimerUI2().performClick();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        waitFor(() -> playing("ringtone/coo.mp3") != null);
        assertEquals("Time is up: 1 sec", shadowOf(manager).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());

        // The notification's pending intent is read back, must target Qtimer, and is then
        // delivered to the open screen through newIntent.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent)
                .getSavedIntent();
        assertEquals(Qtimer.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);

        ViewGroup timers = (ViewGroup) controller.get().findViewById(R.id.timers_wrap);
        assertEquals(2, timers.getChildCount());
        // Row 1 is expected to be a new view in the same container, and both rows keep their
        // state: ringing and running.
        assertTrue(app.getTimerUI1() != oldRow && app.getTimerUI1().getParent() == timers);
        assertEquals(R.drawable.timers_bar_timeup, wrapLook(app.getTimerUI1()));
        assertEquals(R.drawable.timer_bar_running, wrapLook(app.getTimerUI2()));
    }

    @Test
    public void addWithFourTimersShowsTimeFullAndNoAddScreen() throws Exception {
        // All four slots are filled, so no slot is left for a new timer.
        for (int slot = 1; slot <= 4; slot++) {
            save(slot, 30, "ringtone/coo.mp3");
        }
        Activity qtimer = QtimerHost.launch().get();

        mainButton(qtimer, 0).performClick();

        // With every slot used, the add button only shows the time_full toast and starts no
        // activity.
        assertEquals(context.getString(R.string.time_full), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(qtimer).getNextStartedActivity());
    }
}
