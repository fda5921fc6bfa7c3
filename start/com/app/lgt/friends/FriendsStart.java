/*
 * Loading goes through background requests whose results return on the main looper. The run
 * therefore alternates real sleeps with idling Robolectric's looper until rows or the no-data text
 * appear. It then reads the views and draws the window. The NATIVE graphics mode is what lets
 * drawing to a Canvas produce real pixels for the saved picture.
 */
package com.app.lgt.friends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stub.FriendServer;

/**
 * The module's start, with Robolectric as the Android host: it runs the stand-in server, signs in
 * the user given as -Dlogin and -Dpassword (as the app's sign-in screen would), opens
 * FriendsActivity, prints the rows the screen shows and saves a picture of it. Not a test:
 * surefire runs it only when asked for by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsStart {

    @Test
    public void start() throws Exception {
        FriendServer server = new FriendServer("stubs/server/users.txt");
        int port = server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // A missing -Dlogin or -Dpassword becomes an empty string, not null.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_server_address", "http://127.0.0.1:" + port)
                .putString("pref_lgt_login", System.getProperty("login", ""))
                .putString("pref_lgt_passwd", System.getProperty("password", ""))
                .commit();
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.friend_recycle);
        View noData = activity.findViewById(R.id.nodata_text);
        // This waits at most 100 rounds of 50 ms sleep plus 100 ms of looper time. After that it
        // carries on and prints whatever is shown instead of failing.
        for (int i = 0; i < 100 && list.getChildCount() == 0 && noData.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // One more second of looper time lets work posted after the first rows arrive run before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println(((TextView) activity.findViewById(R.id.my_friend)).getText());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.text)).getText());
        // The no-data text is printed only when visible, so an empty list still gives a line under
        // the header.
        if (noData.getVisibility() == View.VISIBLE)
            System.out.println("  " + ((TextView) noData).getText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws if either
        // side is zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/friends-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value for this format.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
        server.stop();
    }
}
