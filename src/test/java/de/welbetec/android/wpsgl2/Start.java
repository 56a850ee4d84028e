/*
 * Starts WpsGL2 once under Robolectric with native graphics in a 640 by 400 dp landscape
 * configuration, against a DataServer on WpsGL2.PORT. If the app asked the companion app for its
 * identity, the server's first UUID and key are sent back as result 100. The main looper then runs
 * until a curve arrives or 20 s pass. After that, the decor view is drawn into target/start.png
 * and the selected customer and device are printed.
 */
package de.welbetec.android.wpsgl2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.DataServer;

/**
 * The app's start here, where Robolectric is its host: runs WpsGL2 as the launcher does, against
 * the stand-in data server, answers the companion app's GETUUID request, waits for the curve and
 * draws the window into target/start.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        DataServer server = new DataServer(new File("stubs/data"), WpsGL2.PORT);
        server.start();
        try {
            WpsGL2 act = Robolectric.buildActivity(WpsGL2.class, new Intent(Intent.ACTION_MAIN))
                    .setup().get();
            /* the companion app's answer */
            ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
            // req is null when the app started without asking for a UUID.
            if (req != null) {
                Map.Entry<String, byte[]> dev = server.keys.entrySet().iterator().next();
                Intent reply = new Intent().putExtra("UUID", dev.getKey()).putExtra("KEY", dev.getValue());
                shadowOf(act).receiveResult(req.intent, 100, reply);
            }
            GanglView gw = act.findViewById(R.id.surface);
            // Unlike AppTest.waitFor, this loop does not fail on timeout; the picture shows
            // whatever is on screen after 20 s.
            for (long end = System.currentTimeMillis() + 20000;
                 gw.json == null && System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
            View root = act.getWindow().getDecorView();
            // Sized from the laid-out decor view, so the picture covers the whole window.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream os = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("picture: " + png);
            System.out.println("customer: " + ((Spinner) act.findViewById(R.id.IDC_KUNDE)).getSelectedItem());
            System.out.println("device: " + ((Spinner) act.findViewById(R.id.IDC_GERAET)).getSelectedItem());
        } finally {
            // Closed in finally, so the port is freed even when drawing or writing the file fails.
            server.close();
        }
    }
}
