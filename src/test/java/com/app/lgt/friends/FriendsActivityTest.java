/*
 * UI tests of FriendsActivity under Robolectric against the server that ServerTest provides. Each
 * test signs in, builds the screen, and waits until the list shows the expected number of rows and
 * the progress view is gone. It then drives clicks, popup items, dialog buttons and scanned
 * results, and checks both the rows shown and the lists the server returns through friendsOf.
 * Loading and server calls finish asynchronously, so every helper that changes the list ends in
 * waitFor on the row count rather than asserting at once.
 */
package com.app.lgt.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class FriendsActivityTest extends ServerTest {
    private ActivityController<FriendsActivity> controller;
    private FriendsActivity activity;
    private RecyclerView list;

    /**
     * rows is the number of list rows expected once loading has finished.
     */
    private void open(String login, String password, int rows) throws Exception {
        signIn(login, password);
        controller = Robolectric.buildActivity(FriendsActivity.class).setup();
        shown(rows);
    }

    /**
     * The activity is read again from the controller because recreate replaces it with a new
     * instance.
     */
    private void shown(int rows) throws Exception {
        activity = controller.get();
        list = activity.findViewById(R.id.friend_recycle);
        // The progress check matters because a row count of 0 already holds before loading has
        // finished.
        waitFor(() -> list.getChildCount() == rows && activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /**
     * Popup items as the headers show them: 0 for friends, 1 for sent invites, 2 for received
     * invites.
     */
    private void filter(int item, int rows) throws Exception {
        activity.findViewById(R.id.group_layout).performClick();
        clickPopupItem(item);
        waitFor(() -> list.getChildCount() == rows);
    }

    /**
     * Clicking a row opens a dialog, and button selects which answer is given.
     */
    private void answer(int row, int button, int rows) throws Exception {
        list.getChildAt(row).performClick();
        latestDialog().getButton(button).performClick();
        waitFor(() -> list.getChildCount() == rows);
    }

    private String header() {
        return ((TextView) activity.findViewById(R.id.my_friend)).getText().toString();
    }

    private View icon(int row) {
        return list.getChildAt(row).findViewById(R.id.icon);
    }

    @Test
    public void friendsScreenShowsOneCardPerFriend() throws Exception {
        open("alice", "secret1", 2);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("My friends", toolbar.getTitle());
        assertEquals(Arrays.asList("bob", "carol"), names(list));
        assertTrue(((ImageView) icon(1)).getDrawable() instanceof AvatarDefaultDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.nodata_text).getVisibility());
        // Child 1 of the toolbar finishes the screen when clicked.
        toolbar.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterSwitchesBetweenFriendsSentAndReceivedInvites() throws Exception {
        invite("dave", "secret6", "alice");
        invite("alice", "secret1", "erin");
        open("alice", "secret1", 2);
        filter(2, 1);
        assertEquals("Received invites", header());
        assertEquals(Collections.singletonList("dave"), names(list));
        filter(1, 1);
        assertEquals("Sent invites", header());
        assertEquals(Collections.singletonList("erin"), names(list));
        // After recreation the screen must still show the sent-invites filter and its row.
        controller.recreate();
        shown(1);
        assertEquals("Sent invites", header());
        assertEquals(Collections.singletonList("erin"), names(list));
        filter(0, 2);
        assertEquals("Friends", header());
    }

    @Test
    public void receivedInviteYesMakesAFriendAndNoDeclines() throws Exception {
        invite("dave", "secret6", "alice");
        invite("erin", "secret7", "alice");
        open("alice", "secret1", 2);
        filter(2, 2);
        list.getChildAt(0).performClick();
        // The neutral button closes the dialog without answering, so both invites stay.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(2, list.getChildCount());
        // Positive accepts dave, leaving 1 row, and negative declines erin, leaving 0; afterwards
        // the server lists dave as a friend and shows no received invites.
        answer(0, DialogInterface.BUTTON_POSITIVE, 1);
        answer(0, DialogInterface.BUTTON_NEGATIVE, 0);
        assertEquals("[{\"result\":1000,\"data\":[\"bob\",\"carol\",\"dave\"]}]", friendsOf("alice", "secret1", 0));
        assertEquals("[{\"result\":1000,\"data\":{}}]", friendsOf("alice", "secret1", 1));
    }

    @Test
    public void sentInviteIsCancelled() throws Exception {
        invite("alice", "secret1", "erin");
        open("alice", "secret1", 2);
        filter(1, 1);
        answer(0, DialogInterface.BUTTON_POSITIVE, 0);
        assertEquals("[{\"result\":1000,\"data\":{}}]", friendsOf("alice", "secret1", 2));
    }

    @Test
    public void moreButtonDeletesOneFriend() throws Exception {
        open("alice", "secret1", 2);
        list.getChildAt(0).findViewById(R.id.more_button).performClick();
        View item = clickPopupItem(0);
        // The icon is visible, although popups hide item icons unless optional icons are switched
        // on.
        assertEquals("Delete", ((TextView) item.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(R.id.icon).getVisibility());
        AlertDialog dialog = latestDialog();
        assertEquals("Delete bob from your friends?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(Collections.singletonList("carol"), names(list));
        assertEquals("[{\"result\":1000,\"data\":[\"carol\"]}]", friendsOf("alice", "secret1", 0));
    }

    @Test
    public void selectedFriendsAreDeletedTogether() throws Exception {
        open("alice", "secret1", 2);
        activity.findViewById(R.id.del_button).performClick();
        // With nothing selected, delete shows this hint and must not open a confirmation dialog.
        waitFor(() -> find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Select friends with a long press first")) != null);
        assertFalse(latestDialog() != null && latestDialog().isShowing());
        // A long press starts selection mode and swaps the first avatar for another drawable;
        // after that a plain click selects a row, which then shows ic_checked.
        list.getChildAt(0).findViewById(R.id.friend_card).performLongClick();
        waitFor(() -> !(((ImageView) icon(0)).getDrawable() instanceof AvatarDefaultDrawable));
        list.getChildAt(1).performClick();
        waitFor(() -> shadowOf(((ImageView) icon(1)).getDrawable()).getCreatedFromResId() == R.drawable.ic_checked);
        activity.findViewById(R.id.del_button).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 0);
        assertEquals("[{\"result\":1000,\"data\":[]}]", friendsOf("alice", "secret1", 0));
    }

    @Test
    public void addButtonRevealsTheSearchCardAndATouchHidesIt() throws Exception {
        open("alice", "secret1", 2);
        View card = activity.findViewById(R.id.search_card);
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A touch down on the screen hides the open search card; it becomes GONE only when its
        // exit animation ends, hence the wait.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 400, 0));
        waitFor(() -> card.getVisibility() == View.GONE);
    }

    @Test
    public void qrButtonShowsThisUsersInviteCode() throws Exception {
        open("alice", "secret1", 2);
        activity.findViewById(R.id.qr_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        signIn("alice", "secret1");
        // Alice's link must be "invite_md_alice_" followed by the code the server returns for her.
        String code = new org.json.JSONArray(com.app.LiveGPSTracker.app.Commons.getQrLink(app, "en")).getJSONObject(0).getString("code");
        assertEquals("invite_md_alice_" + code, intent.getStringExtra("link"));
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, intent).setup().get();
        assertTrue(((ImageView) qr.findViewById(R.id.qr_image)).getDrawable() != null);
        qr.findViewById(R.id.close_button).performClick();
        assertTrue(qr.isFinishing());
    }

    @Test
    public void emptyListShowsNoDataAndAFailedLoadOffersRetry() throws Exception {
        open("dave", "secret6", 0);
        waitFor(() -> activity.findViewById(R.id.nodata_text).getVisibility() == View.VISIBLE);

        // Stopping the server makes alice's load fail and brings up the retry dialog; once the
        // server is back, pressing positive loads both rows.
        server.stop();
        open("alice", "secret1", 0);
        waitFor(() -> latestDialog() != null);
        AlertDialog retry = latestDialog();
        assertEquals("The friend list could not be loaded", message(retry));
        startServer();
        signIn("alice", "secret1");
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void demoSessionAndMissingConnectionAreRefused() throws Exception {
        // Empty login and password: add is refused with a toast, the search card stays hidden, and
        // choosing the sent filter leaves the header on "Friends".
        open("", "", 0);
        activity.findViewById(R.id.add_button).performClick();
        assertEquals("Sign in to manage friends", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.search_card).getVisibility());
        activity.findViewById(R.id.group_layout).performClick();
        clickPopupItem(1);
        assertEquals("Friends", header());

        signIn("alice", "secret1");
        // Without a network, the QR button shows a toast and the received filter reports that the
        // list could not be loaded.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.qr_button).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.group_layout).performClick();
        clickPopupItem(2);
        assertEquals("The friend list could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Stands in for the scanner by returning text under the "result" extra of an OK result.
     */
    private void scanned(String text) {
        activity.findViewById(R.id.scan_button).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", text));
    }

    @Test
    public void scannedTextIsCheckedBeforeAnInviteIsSent() throws Exception {
        open("alice", "secret1", 2);
        // Alice's own invite opens a dialog, and a non-invite text shows a toast.
        scanned("invite_md_alice_123456");
        assertEquals("This is your own QR code", message(latestDialog()));
        latestDialog().dismiss();
        scanned("https://example.org");
        assertEquals("This QR code is not a friend invite", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // An invite with an extra underscore part is ignored: no toast and no dialog.
        scanned("invite_md_dave_1_2");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(latestDialog().isShowing());

        // This invite is sent, but the server refuses it, so the friend list stays unchanged.
        scanned("invite_md_dave_000000");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> latestDialog().isShowing() && "The QR invite was refused".equals(message(latestDialog())));
        assertEquals(Arrays.asList("bob", "carol"), names(list));
    }
}
