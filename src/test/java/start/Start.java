/*
 * Launches one app variant's start activity under Robolectric with native graphics, against a
 * local cloud, and saves a PNG of its first screen. The variant comes from the variant system
 * property and is mapped to an activity class by activityClass. The cloud's URL is handed over
 * through the onyx.cloud.url property, and the cloud is stopped in a finally block.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.OnyxCML.UTCMLOnyxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.cloud.CloudStandIn;

/**
 * The app's start here: runs the cloud stand-in, opens the start activity of the variant named by
 * -Dvariant (base, cml, connect, lorvelix) under Robolectric and writes what the screen shows to
 * target/start-VARIANT.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Without -Dvariant the base OnyxActivity is used.
        String variant = System.getProperty("variant", "base");
        // The cloud.port property picks the port; without it 0 is passed.
        CloudStandIn cloud = CloudStandIn.start(Integer.getInteger("cloud.port", 0));
        // Set before the activity is built, so the URL is in place for anything the app reads
        // while starting.
        System.setProperty("onyx.cloud.url", cloud.url());
        try {
            Activity activity = Robolectric.buildActivity(activityClass(variant)).setup().get();
            // Runs pending main-looper work so the screen is drawn after its queued updates.
            ShadowLooper.idleMainLooper();

            View view = activity.getWindow().getDecorView();
            // Bitmap.createBitmap throws IllegalArgumentException if the decor view has zero width
            // or height.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // FileOutputStream throws FileNotFoundException when target/ does not exist; a later
            // run of the same variant overwrites the file.
            File png = new File("target/start-" + variant + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("start: " + variant + " screen written to " + png);
        } finally {
            // Stops the cloud even when building, drawing or writing fails.
            cloud.stop();
        }
    }

    private static Class<? extends Activity> activityClass(String variant) throws ClassNotFoundException {
        // String switch matching is case-sensitive, so "Connect" or any unlisted name throws
        // IllegalArgumentException, which start() reports after stopping the cloud.
        switch (variant) {
            case "base":
                return OnyxActivity.class;
            case "cml":
                return UTCMLOnyxActivity.class;
            case "connect":
                return com.zendara.Connect.OnyxCML.CCOnyxActivity.class;
            case "lorvelix":
                return com.lorvelix.FastWi7c.OnyxCML.RCCMLOnyxActivity.class;
            default:
                throw new IllegalArgumentException("unknown variant " + variant);
        }
    }
}
