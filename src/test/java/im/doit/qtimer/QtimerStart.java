package im.doit.qtimer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): `mvn -q test -Dtest=QtimerStart` starts the app as the
 * phone would and writes a PNG of its first screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QtimerStart {

    @Test
    public void start() throws Exception {
        Activity activity = QtimerHost.launch().get();
        View window = activity.getWindow().getDecorView();
        // The decor view has its size after setup; a window of zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The class runs in NATIVE graphics mode, so drawing gives real pixels.
        window.draw(new Canvas(bitmap));
        // Relative to the working directory, which is the module root under mvn.
        File png = new File("target/qtimer-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + png.getAbsolutePath());
        // The service's timers are static, so they are stopped before the run ends.
        QtimerHost.stopService();
    }
}
