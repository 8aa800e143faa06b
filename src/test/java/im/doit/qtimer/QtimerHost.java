package im.doit.qtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.doit.qtimer.service.QtimerService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, which Robolectric leaves out: starts the launcher activity that the manifest
 * names, builds the service that it starts, and runs the service's ticks on the main looper.
 */
public final class QtimerHost {
    /**
     * Every player created since the last recordPlayers, in order of creation.
     */
    private static final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Built once per asset path; equal to a player's source whenever that player was given the
     * same asset, through the transform set in recordPlayers.
     */
    private static final Map<String, DataSource> sources = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is resolved through the package manager, so the test follows whatever
        // activity the manifest names rather than a fixed class.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // The intent carries the resolved class, as the phone's launcher would send it.
        intent.setClassName(app, launcher.activityInfo.name);
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launcher.activityInfo.name), intent).setup();

        // Robolectric only records startService calls. Building the service here runs its onCreate
        // and onStartCommand. If the launch started no service, nothing is built.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(
                    (Class<Service>) Class.forName(service.getComponent().getClassName()), service)
                    .create().startCommand(0, 1);
        }
        return controller;
    }

    /** Saves a timer as the add screen does. */
    public static void save(int slot, int seconds, String ringtone) {
        // Seconds go under "prefs_timer" plus the slot, and the sound under the same key plus
        // "_ringtone_uri": slot 2 gives prefs_timer2 and prefs_timer2_ringtone_uri. commit writes
        // before launch reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("prefs_timer" + slot, seconds)
                .putString("prefs_timer" + slot + "_ringtone_uri", ringtone).commit();
    }

    /**
     * Gives every sound a length, as a phone's player would read it, and keeps each player. The
     * length is a minute, so that no sound ends while frames of the blink move the clock on.
     */
    public static void recordPlayers() {
        players.clear();
        // 60000 ms long and prepared without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Each asset's descriptor is named by its start offset, so two players of the same asset
        // get equal sources.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** A player that plays the given asset, or null. */
    public static MediaPlayer playing(String asset) {
        DataSource source = sources.computeIfAbsent(asset, path -> {
            try {
                AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
                return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength());
            } catch (IOException e) {
                // The lambda cannot throw a checked exception; an asset that cannot be opened
                // fails the test here.
                throw new UncheckedIOException(e);
            }
        });
        // Only a player in STARTED counts; paused, stopped or released ones are passed over. The
        // first match wins.
        for (MediaPlayer player : players) {
            if (source.equals(shadowOf(player).getDataSource())
                    && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return player;
            }
        }
        return null;
    }

    /** Lets the service's timers tick until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Runs what is already due before the first check, so a condition that already holds costs
        // no sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeping gives the service's timers real time to fire; idle then runs what they
            // posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails here rather than at some later, less clear assertion.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The resource that a drawable was loaded from. */
    public static int res(Drawable drawable) {
        // 0 for no drawable, so an empty image never matches a digit.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The four digit images of a timer row or of the add screen, as resource ids. */
    public static int[] digits(View view) {
        // Left to right: minute tens, minute ones, second tens, second ones.
        int[] ids = {R.id.min_ten, R.id.min_one, R.id.sec_ten, R.id.sec_one};
        int[] shown = new int[4];
        for (int i = 0; i < 4; i++) {
            shown[i] = res(((ImageView) view.findViewById(ids[i])).getDrawable());
        }
        return shown;
    }

    /** The digit images that show a time, lit or not: shown(true, 1, 2, 0, 9) is 12:09 lit. */
    public static int[] shown(boolean on, int... digits) {
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) {
            // Relies on on_0 to on_9 and off_0 to off_9 having consecutive ids in digit order:
            // shown(true, 1, 2, 0, 9) gives on_0 + 1, on_0 + 2, on_0, on_0 + 9.
            ids[i] = (on ? R.drawable.on_0 : R.drawable.off_0) + digits[i];
        }
        return ids;
    }

    /** The look of a timer row: running, stopped or time up. */
    public static int wrapLook(LinearLayout row) {
        return res(row.findViewById(R.id.timer_wrap).getBackground());
    }

    /** A button of the main screen's bar: 0 add, 1 stop, 2 settings. */
    public static View mainButton(Activity qtimer, int index) {
        ViewGroup main = (ViewGroup) qtimer.findViewById(R.id.main);
        // The bar is the main layout's second child, holding add, stop and settings in that order.
        return ((ViewGroup) main.getChildAt(1)).getChildAt(index);
    }

    /** Taps a control that starts another screen, and starts that screen as the phone would. */
    public static <T extends Activity> T open(Activity from, View control, Class<T> screen) {
        // The click only records the intent; the screen is built by hand below.
        control.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the control opened a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The service's timers are static and outlive one test. */
    public static void stopService() {
        // Each stop runs only for a timer that is set; one left running would tick into the next
        // test.
        if (QtimerService.TIMER1 != null) QtimerService.stopTimer1();
        if (QtimerService.TIMER2 != null) QtimerService.stopTimer2();
        if (QtimerService.TIMER3 != null) QtimerService.stopTimer3();
        if (QtimerService.TIMER4 != null) QtimerService.stopTimer4();
    }
}
