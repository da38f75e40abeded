package net.miritec.audibook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.spotify.sdk.android.authentication.AuthenticationClient;

import stubserver.StubServer;

/**
 * The start command (not a test): launches MainActivity under Robolectric with the stub server,
 * lets the worker run a few seconds, prints the texts of the visible page and writes a screenshot
 * to target/screenshot.png. With -Dsignin=true it plays the Spotify app's part and signs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        StubServer.start();
        MainActivity activity = Host.start();
        Host.run(3);
        if (Boolean.getBoolean("signin")) {
            if (shadowOf(activity).peekNextStartedActivityForResult() == null) {
                Host.view(R.id.spot_btLogin).performClick();
                Host.run(1);
            }
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("Spotify sign-in asked for: " + request.getAction());
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                    new Intent().putExtra(AuthenticationClient.EXTRA_ACCESS_TOKEN, "token"));
            Host.run(3);
        }
        System.out.println("==== " + Host.page().getClass().getSimpleName() + " ====");
        System.out.print(Host.texts(Host.page().getView()));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        Host.reset();
    }
}
