package im.doit.qtimer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import im.doit.qtimer.service.QtimerService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, which Robolectric leaves out: starts the launcher activity that the manifest
 * names, builds the service that it starts, and runs the service's ticks on the main looper.
 */
public final class QtimerHost {

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launcher.activityInfo.name), intent).setup();

        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(
                    (Class<Service>) Class.forName(service.getComponent().getClassName()), service)
                    .create().startCommand(0, 1);
        }
        return controller;
    }

    /** Lets the service's timers tick until the condition holds, for at most five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The service's timers are static and outlive one test. */
    public static void stopService() {
        if (QtimerService.TIMER1 != null) QtimerService.stopTimer1();
        if (QtimerService.TIMER2 != null) QtimerService.stopTimer2();
        if (QtimerService.TIMER3 != null) QtimerService.stopTimer3();
        if (QtimerService.TIMER4 != null) QtimerService.stopTimer4();
    }
}
