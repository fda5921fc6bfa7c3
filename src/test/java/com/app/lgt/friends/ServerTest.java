package com.app.lgt.friends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.FriendServer;

/** Runs each test against a fresh stand-in server on a free port, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected FriendServer server;
    protected Application app;
    protected SharedPreferences preferences;

    @Before
    public void startServer() throws Exception {
        server = new FriendServer("stubs/server/users.txt");
        int port = server.start(0);
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString("pref_server_address", "http://127.0.0.1:" + port).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void signIn(String login, String password) {
        preferences.edit().putString("pref_lgt_login", login).putString("pref_lgt_passwd", password).commit();
    }

    /** Lets the main looper run, and background requests finish, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
