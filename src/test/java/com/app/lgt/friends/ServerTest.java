package com.app.lgt.friends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stub.FriendServer;

/** Runs each test against a fresh stand-in server on a free port, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected FriendServer server;
    protected Application app;
    protected SharedPreferences preferences;
    private HttpServer fixed;

    @Before
    public void startServer() throws Exception {
        server = new FriendServer("stubs/server/users.txt");
        int port = server.start(0);
        app = RuntimeEnvironment.getApplication();
        // lifecycle 2.2.0 keeps the first Application in a static factory; each test has a new one
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString("pref_server_address", "http://127.0.0.1:" + port).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        if (fixed != null) fixed.stop(0);
    }

    /** Replaces the stand-in with a server that gives every request the same answer. */
    protected void answerAll(String answer) throws Exception {
        server.stop();
        fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        preferences.edit().putString("pref_server_address", "http://127.0.0.1:" + fixed.getAddress().getPort()).commit();
    }

    protected void signIn(String login, String password) {
        preferences.edit().putString("pref_lgt_login", login).putString("pref_lgt_passwd", password).commit();
    }

    /** A user's friends (status 0), received (1) or sent (2) invites, as the server answers them. */
    protected String friendsOf(String login, String password, int status) {
        signIn(login, password);
        return Commons.getFriends(app, "en", status);
    }

    protected void invite(String login, String password, String user) {
        signIn(login, password);
        Commons.inviteSendFriend(app, user, "", "en");
    }

    /** Lets the main looper run, and background requests finish, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        return names;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the item at the position of the popup menu shown last, and returns its row. */
    protected View clickPopupItem(int position) {
        ListView items = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        shadowOf(Looper.getMainLooper()).idle();
        View row = items.getChildAt(position);
        items.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /** The first view in the tree under root that matches, or null. */
    protected static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }
}
