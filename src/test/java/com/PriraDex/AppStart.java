/*
 * End-to-end smoke test. It starts an IMAPS GreenMail server and delivers one unseen message,
 * stores account 1 with its login encrypted by StringCipher, then starts whichever activity the
 * manifest declares as launcher. It polls until the background sync updates the unread label, and
 * renders the window to a PNG. The server is stopped in finally whatever happens.
 */
package com.PriraDex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: a GreenMail IMAPS server on localhost with a few messages, account 1
 * pointed at it, the launcher resolved from the manifest; writes target/launcher.png.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 3993 matches the n5 value saved below, and the server must be listening before the
        // launcher's onResume starts its sync.
        GreenMail greenMail = new GreenMail(new ServerSetup(3993, "127.0.0.1", "imaps"));
        greenMail.start();
        try {
            greenMail.setUser("ala@localhost", "ala@localhost", "haslo").deliver(GreenMailUtil.createTextEmail(
                    "ala@localhost", "jan@example.pl", "Witaj", "Pierwsza wiadomość", greenMail.getImaps().getServerSetup()));
            Context context = RuntimeEnvironment.getApplication();
            StringCipher cipher = new StringCipher();
            // n2 and n3 are stored through StringCipher.encrypt; n4 is the host and n5 the port,
            // both as strings.
            context.getSharedPreferences("Login_1", Context.MODE_PRIVATE).edit()
                    .putString("n1", "Ala").putString("n2", cipher.encrypt("ala@localhost"))
                    .putString("n3", cipher.encrypt("haslo")).putString("n4", "localhost").putString("n5", "3993").apply();

            Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launcher class comes from the manifest rather than being named here, so the test
            // follows whatever activity is declared as the entry point.
            Class<? extends Activity> launcher = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, start).setup().get();
            TextView unread = activity.findViewById(R.id.unread);
            // Polls for up to 200 × 50 ms = 10 s, draining the main looper so the runOnUiThread
            // callback posted by the sync thread can run. It stops once the label ends in 1, the
            // single unseen message.
            for (int i = 0; i < 200 && !unread.getText().toString().endsWith("1"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("Launcher: " + launcher.getSimpleName() + ", " + unread.getText());

            View root = activity.getWindow().getDecorView();
            // NATIVE graphics mode is needed for real pixels, and the decor view has a size only
            // after setup() has laid it out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Stopping in finally frees port 3993 even when an assertion fails.
            greenMail.stop();
        }
    }
}
