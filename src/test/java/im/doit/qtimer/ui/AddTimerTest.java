/*
 * Drives the add-timer screen opened from the first button of the main bar. The tests tap the time
 * buttons, swipe the sound pages, pick a sound and save, then check the digits, the page markers,
 * the preview player, the slot and seconds stored, and the new row on the main screen. They also
 * check that a restart keeps the time but resets the page and the sound, and that saving at zero
 * does nothing. Players are recorded before each test, and the static service timers are stopped
 * after it.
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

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

@RunWith(RobolectricTestRunner.class)
public class AddTimerTest {
    /**
     * Same default store that the app and QtimerHost.save use, so assertions read exactly what the
     * screen saved.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // Must run before launch so that every player the app creates is recorded and given a
        // one-minute length.
        QtimerHost.recordPlayers();
    }

    @After
    public void tearDown() {
        // The service's timers are static, so without this a timer still running would carry over
        // into the next test.
        QtimerHost.stopService();
    }

    /**
     * Each repetition is a separate performClick on the view with the given id.
     */
    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Only a down event and an up event at y 10, 50 ms apart, with no moves between. The tests
     * expect 250 to 20 to advance the flipper and 20 to 250 to go back.
     */
    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void addTimerSetsTimeAndSoundThenSavesItInTheFirstFreeSlot() throws Exception {
        save(1, 30, "ringtone/coo.mp3");
        Activity qtimer = QtimerHost.launch().get();
        Activity add = open(qtimer, mainButton(qtimer, 0), AddTimer.class);

        // The expected 12:10 shows that each digit wraps on its own: eleven taps leave the
        // ten-minute digit at 1, twelve leave the minute digit at 2, and seven leave the
        // ten-second digit at 1 because it wraps after 5.
        click(add, R.id.add_10_min, 11);
        click(add, R.id.add_min, 12);
        click(add, R.id.add_sec, 7);
        assertArrayEquals(shown(true, 1, 2, 1, 0), digits(add.getWindow().getDecorView()));

        ViewFlipper flipper = (ViewFlipper) add.findViewById(R.id.flipper);
        View ringtone1 = add.findViewById(R.id.ringtone1);
        // Three left swipes from the first page are expected to land on child 2, the third page,
        // whose marker becomes selected.
        for (int i = 0; i < 3; i++) {
            swipe(ringtone1, 250, 20);
        }
        assertEquals(2, flipper.getDisplayedChild());
        assertEquals(R.drawable.page_selected, res(add.findViewById(R.id.page3).getBackground()));

        // Selecting ringtone12 highlights it, deselects the default ringtone1, shows its name and
        // starts a preview of its asset.
        add.findViewById(R.id.ringtone12).performClick();
        assertEquals(R.drawable.alarm_btn_selected_bg,
                res(add.findViewById(R.id.ringtone12).getBackground()));
        assertEquals(R.drawable.alarm_btn_bg, res(add.findViewById(R.id.ringtone1).getBackground()));
        assertEquals(add.getString(R.string.toilet),
                ((TextView) add.findViewById(R.id.alarm_name)).getText().toString());
        MediaPlayer preview = playing("ringtone/toilet.mp3");
        assertNotNull(preview);
        // A second tap on the selected sound keeps the same player running rather than starting
        // another one.
        add.findViewById(R.id.ringtone12).performClick();
        assertSame(preview, playing("ringtone/toilet.mp3"));

        // One right swipe goes back a page and moves the selected marker from page3 to page2.
        swipe(add.findViewById(R.id.ringtone12), 20, 250);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(R.drawable.page_selected, res(add.findViewById(R.id.page2).getBackground()));
        assertEquals(R.drawable.page_normal, res(add.findViewById(R.id.page3).getBackground()));

        // Saving stores 730 seconds (12×60+10) and the chosen asset under slot 2, the first free
        // slot, starts TIMER2 and finishes the screen.
        add.findViewById(R.id.run_btn).performClick();
        assertEquals(730, prefs.getInt("prefs_timer2", -1));
        assertEquals("ringtone/toilet.mp3", prefs.getString("prefs_timer2_ringtone_uri", null));
        assertNotNull(QtimerService.TIMER2);
        assertTrue(add.isFinishing());

        QtimerApp app = (QtimerApp) qtimer.getApplication();
        // The row appears only after queued main-looper work runs, so the test idles until the
        // getter returns it.
        waitFor(() -> app.getTimerUI2() != null);
        assertEquals(qtimer.findViewById(R.id.timers_wrap), app.getTimerUI2().getParent());
        // 12:09 rather than 12:10 means one tick has already run by the time the row is checked.
        assertArrayEquals(shown(true, 1, 2, 0, 9), digits(app.getTimerUI2()));
    }

    @Test
    public void comingBackKeepsTheTimeAndStartsAgainFromTheFirstPageAndSound() throws Exception {
        Activity qtimer = QtimerHost.launch().get();
        mainButton(qtimer, 0).performClick();
        ActivityController<AddTimer> controller = Robolectric.buildActivity(AddTimer.class,
                shadowOf(qtimer).getNextStartedActivity()).setup();
        AddTimer add = controller.get();
        // Two minute taps give 02:00, which is 120 seconds. The time set here is expected to
        // survive the restart.
        click(add, R.id.add_min, 2);
        swipe(add.findViewById(R.id.ringtone1), 250, 20);
        swipe(add.findViewById(R.id.ringtone1), 250, 20);
        add.findViewById(R.id.ringtone12).performClick();

        // After the full stop-and-restart cycle, the sound is back to the default coo and the
        // flipper is back on its first page, so one left swipe reaches child 1.
        controller.pause().stop().restart().start().resume();

        assertArrayEquals(shown(true, 0, 2, 0, 0), digits(add.getWindow().getDecorView()));
        assertEquals(add.getString(R.string.coo),
                ((TextView) add.findViewById(R.id.alarm_name)).getText().toString());
        swipe(add.findViewById(R.id.ringtone1), 250, 20);
        assertEquals(1, ((ViewFlipper) add.findViewById(R.id.flipper)).getDisplayedChild());
        add.findViewById(R.id.run_btn).performClick();
        // No slot was taken, so the timer lands in slot 1 with the default sound.
        assertEquals(120, prefs.getInt("prefs_timer1", -1));
        assertEquals("ringtone/coo.mp3", prefs.getString("prefs_timer1_ringtone_uri", null));
    }

    @Test
    public void saveAtZeroSavesNothingAndStays() throws Exception {
        Activity qtimer = QtimerHost.launch().get();
        Activity add = open(qtimer, mainButton(qtimer, 0), AddTimer.class);

        // Saving at 00:00 is expected to store nothing and leave the screen open.
        add.findViewById(R.id.run_btn).performClick();

        assertFalse(prefs.contains("prefs_timer1"));
        assertFalse(add.isFinishing());
    }
}
