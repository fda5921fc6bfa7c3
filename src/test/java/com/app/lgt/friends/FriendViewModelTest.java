/*
 * Robolectric tests of FriendViewModel against the server that ServerTest provides, using its
 * fields app, server and preferences. The model delivers its results asynchronously, so each test
 * polls with waitFor until a LiveData holds a new value before asserting. They cover loading and
 * caching the friend list and reading it back offline, the result codes of parseFriends, filtering
 * invites by status, list updates deferred to the main thread, reuse of the invite code, and the
 * initials in the default avatar.
 */
package com.app.lgt.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;

import com.lib.customtools.Country;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FriendViewModelTest extends ServerTest {

    /**
     * Encodes each friend as its name plus "+" when visible and "-" otherwise, so one list
     * comparison checks both order and flag.
     */
    private static List<String> names(List<Friend> friends) {
        List<String> names = new ArrayList<>();
        for (Friend friend : friends) names.add(friend.getName() + (friend.isVisible() ? "+" : "-"));
        return names;
    }

    @Test
    public void friendDataIsLoadedCachedAndReadBackWithoutAConnection() throws Exception {
        invite("alice", "secret1", "erin");
        FriendViewModel model = new FriendViewModel(app);
        model.setImei("356938");
        waitFor(() -> model.getFriendsData().getValue() != null);
        assertEquals(FriendViewModel.RESULT_OK, model.getResult());
        assertEquals(Arrays.asList("bob+", "carol+", "erin-"), names(model.getFriendsData().getValue()));
        assertEquals(Arrays.asList("bob+", "carol+", "erin-"), names(model.getFriendLoadedData().getValue()));
        // The raw answer is stored under "<imei>_friends"; this stored copy is what the offline
        // reload below reads.
        assertEquals("[{\"result\":1000,\"data\":{\"bob\":1,\"carol\":1,\"erin\":0}}]", preferences.getString("356938_friends", ""));

        // With no active network and the server stopped, every network route fails, so only the
        // stored answer can supply the list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.stop();
        // The wait compares references, so it ends when a new list object is posted even though
        // its contents match the old one.
        ArrayList<Friend> before = model.getFriendsData().getValue();
        model.reload();
        waitFor(() -> model.getFriendsData().getValue() != before);
        assertEquals(FriendViewModel.RESULT_BUFFER_READ, model.getResult());
        assertEquals(Arrays.asList("bob+", "carol+", "erin-"), names(model.getFriendsData().getValue()));
    }

    @Test
    public void parseFriendsReadsCodeDataAndErrors() {
        ArrayList<Friend> loaded = new ArrayList<>(), requested = new ArrayList<>();
        // Example: data {"u1":1,"u2":0} gives u1 visible and u2 not, filled into both lists in
        // answer order.
        assertEquals(FriendViewModel.RESULT_OK, FriendViewModel.parseFriends("[{\"result\":1000,\"data\":{\"u1\":1,\"u2\":0}}]", loaded, requested, "t"));
        assertEquals(Arrays.asList("u1+", "u2-"), names(loaded));
        assertEquals(Arrays.asList("u1+", "u2-"), names(requested));
        // An empty JSON array as data still counts as OK, with no entries.
        assertEquals(FriendViewModel.RESULT_OK, FriendViewModel.parseFriends("[{\"result\":1000,\"data\":[]}]", loaded = new ArrayList<>(), requested, "t"));
        assertEquals(0, loaded.size());
        // A result other than 1000 and a truncated answer both give RESULT_ERROR; "" gives
        // RESULT_EMPTY and leaves loaded empty.
        assertEquals(FriendViewModel.RESULT_ERROR, FriendViewModel.parseFriends("[{\"result\":1001}]", loaded, requested, "t"));
        assertEquals(FriendViewModel.RESULT_ERROR, FriendViewModel.parseFriends("[{\"result\":", loaded, requested, "t"));
        assertEquals(FriendViewModel.RESULT_EMPTY, FriendViewModel.parseFriends("", loaded, requested, "t"));
        assertEquals(0, loaded.size());
        // An HTML page is not a JSON array, so getRequestResult falls back to -1 and can never
        // match the success code.
        assertNotEquals(1000, Country.getRequestResult("<html>"));
    }

    @Test
    public void inviteListKeepsOnlyTheAskedStatusAndEntriesWithout() throws Exception {
        signIn("alice", "secret1");
        // Asking for status 2 keeps "a" (status 2) and "c" (no status), and drops "b" (status 1).
        answerAll("[{\"result\":1000,\"data\":{\"a\":{\"status\":2},\"b\":{\"status\":1},\"c\":{}}}]");
        FriendViewModel model = new FriendViewModel(app);
        model.getFriends(2);
        waitFor(() -> model.getFriendsList().getValue() != null);
        assertEquals(Arrays.asList("a", "c"), model.getFriendsList().getValue());
        assertEquals(2, model.getFriendStatus());
    }

    @Test
    public void shownListChangesOnlyOnTheMainThread() throws Exception {
        signIn("alice", "secret1");
        FriendViewModel model = new FriendViewModel(app);
        model.getFriends(0);
        waitFor(() -> model.getFriendsList().getValue() != null);
        // This is the same list object the LiveData holds, so the assertion below sees exactly
        // what the screen would read.
        ArrayList<String> shown = model.getFriendsList().getValue();
        model.deleteFriend("bob");
        model.deleteFriend("carol");
        // both requests are answered meanwhile, but the main thread, where the screen reads the
        // list, has not run
        Thread.sleep(500);
        // The list has not changed yet, and it empties only once waitFor gives the main thread a
        // chance to run.
        assertEquals(Arrays.asList("bob", "carol"), shown);
        waitFor(shown::isEmpty);
    }

    @Test
    public void inviteCodeIsReusedForSixtySeconds() throws Exception {
        signIn("alice", "secret1");
        FriendViewModel model = new FriendViewModel(app);
        model.getInviteQr();
        waitFor(() -> model.getQrCode().getValue() != null);
        String code = model.getQrCode().getValue().getCode();
        // The code has six characters.
        assertEquals(6, code.length());
        // With the server stopped, the second code can only come from the stored copy, within the
        // 60-second window.
        server.stop();
        model.getQrCode().setValue(null);
        model.getInviteQr();
        waitFor(() -> model.getQrCode().getValue() != null);
        assertEquals(code, model.getQrCode().getValue().getCode());

        // Moving qr_valid_time back by 61 seconds puts it past the window, so a fresh request is
        // made; with no server it fails and the result is -1.
        preferences.edit().putLong("qr_valid_time", System.currentTimeMillis() - 61 * 1000).commit();
        model.getQrCode().setValue(null);
        model.getInviteQr();
        waitFor(() -> model.getQrCode().getValue() != null);
        assertEquals(-1, model.getQrCode().getValue().getResult());
    }

    @Test
    public void avatarInitialsSkipRepeatedSpaces() {
        StringBuilder drawn = new StringBuilder();
        // This canvas records only the text drawn, so the assertion sees just the initials.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                drawn.append(text, start, end);
            }
        };
        // The name has a double space inside and a trailing space; only the first letters of the
        // non-empty words are drawn, upper-cased, which gives "AL".
        AvatarDefaultDrawable avatar = new AvatarDefaultDrawable(app.getResources(), "ann  lee ");
        avatar.setBounds(0, 0, 96, 96);
        avatar.draw(canvas);
        assertEquals("AL", drawn.toString());
    }
}
