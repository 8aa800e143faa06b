package im.doit.qtimer.ui;

import static im.doit.qtimer.QtimerHost.digits;
import static im.doit.qtimer.QtimerHost.mainButton;
import static im.doit.qtimer.QtimerHost.playing;
import static im.doit.qtimer.QtimerHost.res;
import static im.doit.qtimer.QtimerHost.save;
import static im.doit.qtimer.QtimerHost.shown;
import static im.doit.qtimer.QtimerHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

@RunWith(RobolectricTestRunner.class)
public class AddTimerTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        QtimerHost.recordPlayers();
    }

    @After
    public void tearDown() {
        QtimerHost.stopService();
    }

    private static Activity openAddTimer(Activity qtimer) {
        mainButton(qtimer, 0).performClick();
        Intent intent = shadowOf(qtimer).getNextStartedActivity();
        assertEquals(AddTimer.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddTimer.class, intent).setup().get();
    }

    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    private static void swipeLeft(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 10, 0));
    }

    @Test
    public void addTimerSetsTimeAndSoundThenSavesItInTheFirstFreeSlot() throws Exception {
        save(1, 30, "ringtone/coo.mp3");
        Activity qtimer = QtimerHost.launch().get();
        Activity add = openAddTimer(qtimer);

        click(add, R.id.add_10_min, 11);
        click(add, R.id.add_min, 12);
        click(add, R.id.add_sec, 7);
        assertArrayEquals(shown(true, 1, 2, 1, 0), digits(add.getWindow().getDecorView()));

        ViewFlipper flipper = (ViewFlipper) add.findViewById(R.id.flipper);
        swipeLeft(add.findViewById(R.id.ringtone1));
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(R.drawable.page_selected, res(add.findViewById(R.id.page2).getBackground()));
        assertEquals(R.drawable.page_normal, res(add.findViewById(R.id.page1).getBackground()));

        add.findViewById(R.id.ringtone6).performClick();
        assertEquals(R.drawable.alarm_btn_selected_bg,
                res(add.findViewById(R.id.ringtone6).getBackground()));
        assertEquals(R.drawable.alarm_btn_bg, res(add.findViewById(R.id.ringtone1).getBackground()));
        assertEquals(add.getString(R.string.harp),
                ((TextView) add.findViewById(R.id.alarm_name)).getText().toString());
        assertNotNull(playing("ringtone/harp.mp3"));

        add.findViewById(R.id.run_btn).performClick();
        assertEquals(730, prefs.getInt("prefs_timer2", -1));
        assertEquals("ringtone/harp.mp3", prefs.getString("prefs_timer2_ringtone_uri", null));
        assertNotNull(QtimerService.TIMER2);
        assertTrue(add.isFinishing());

        QtimerApp app = (QtimerApp) qtimer.getApplication();
        waitFor(() -> app.getTimerUI2() != null);
        assertEquals(qtimer.findViewById(R.id.timers_wrap), app.getTimerUI2().getParent());
        assertArrayEquals(shown(true, 1, 2, 0, 9), digits(app.getTimerUI2()));
    }

    @Test
    public void saveAtZeroSavesNothingAndStays() throws Exception {
        Activity add = openAddTimer(QtimerHost.launch().get());

        add.findViewById(R.id.run_btn).performClick();

        assertFalse(prefs.contains("prefs_timer1"));
        assertFalse(add.isFinishing());
    }
}
