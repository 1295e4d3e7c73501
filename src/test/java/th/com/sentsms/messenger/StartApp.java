/*
 * Runs the app once on a simulated device as on a first launch and saves a picture of the launcher
 * screen. The order matters: the host state (permissions, default SMS package) must be in place
 * before the activity is built, so the screen starts as it would on a device already set up. The
 * main looper is then drained so that work posted during start-up is done before the window is
 * drawn to a bitmap and written out as a PNG.
 */
package th.com.sentsms.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import co.caldeto.messenger.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host for a first run (grants the permissions a user grants, makes the app
 * the default SMS app), starts the launcher activity and saves its window as target/start.png.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Anything the activity posted to the main thread while starting runs here, so the drawn
        // window includes its results.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; under the native graphics mode set on the class,
        // drawing yields real pixels. A window with zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The mkdirs result is ignored, since it is also false when the folder already exists; the
        // path is relative to the working directory of the test run.
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
