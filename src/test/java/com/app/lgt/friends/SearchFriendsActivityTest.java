/*
 * Covers the friend search screen. Searches sort users into a "My friends" and a "New friends"
 * section. Tapping a friend only shows a toast, while tapping another user asks before sending an
 * invite. A sent invite gives RESULT_OK, and passing that back to FriendsActivity makes it reload.
 * A search fired while the friend preload is blocked still lists each friend once. The own login
 * is left out, and text under four characters is refused.
 */
package com.app.lgt.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class SearchFriendsActivityTest extends ServerTest {

    /**
     * The search runs from the text change alone, since no editor action is sent. The rows count
     * includes section headers, and waitFor fails the test if the count is never reached.
     */
    private RecyclerView search(SearchFriendsActivity activity, String text, int rows) throws Exception {
        ((EditText) activity.findViewById(R.id.address_edit)).setText(text);
        RecyclerView list = activity.findViewById(R.id.search_recycle);
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void foundUserIsInvitedAndTheFriendsScreenReloads() throws Exception {
        signIn("alice", "secret1");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        RecyclerView friendList = friends.findViewById(R.id.friend_recycle);
        waitFor(() -> friendList.getChildCount() == 2);
        // Picks the second entry of the group popup. That group is empty for alice here and later
        // holds carolina once she is invited.
        friends.findViewById(R.id.group_layout).performClick();
        clickPopupItem(1);
        waitFor(() -> friendList.getChildCount() == 0 && friends.findViewById(R.id.nodata_text).getVisibility() == View.VISIBLE);
        friends.findViewById(R.id.search_button).performClick();
        // Robolectric only records the started activity, so its intent is taken to build the
        // search screen and later to hand the result back.
        Intent intent = shadowOf(friends).getNextStartedActivityForResult().intent;

        SearchFriendsActivity activity = Robolectric.buildActivity(SearchFriendsActivity.class, intent).setup().get();
        // "caro" matches carol, already a friend, and carolina, so four rows means two headers
        // plus two users.
        RecyclerView list = search(activity, "caro", 4);
        assertEquals(Arrays.asList("My friends", "carol", "New friends", "carolina"), names(list));
        list.getChildAt(1).performClick();
        assertEquals("carol is already your friend", ShadowToast.getTextOfLatestToast());
        list.getChildAt(3).performClick();
        assertEquals("Send carolina an invite to become friends?", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending the invite is a background request, so the toast must be polled for rather than
        // asserted at once.
        waitFor(() -> "The invite was sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Results are not delivered automatically under Robolectric; this call feeds one to the
        // friends screen, whose reload shows carolina.
        shadowOf(friends).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> friendList.getChildCount() == 1);
        assertEquals(Collections.singletonList("carolina"), names(friendList));
    }

    @Test
    public void searchDuringTheFriendPreloadListsEachFriendOnce() throws Exception {
        signIn("alice", "secret1");
        SearchFriendsActivity activity;
        // the stand-in answers nothing while its lock is held, so the search starts while the
        // screen's preload of the friends still waits
        synchronized (server) {
            activity = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
            EditText text = activity.findViewById(R.id.address_edit);
            text.setText("caro");
            text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Gives both the preload and the search request time to reach the server and block on
            // its lock.
            Thread.sleep(300);
        }
        RecyclerView list = activity.findViewById(R.id.search_recycle);
        // Waiting for at least four rows lets a duplicated friend row fail the list comparison
        // instead of the wait.
        waitFor(() -> list.getChildCount() >= 4);
        assertEquals(Arrays.asList("My friends", "carol", "New friends", "carolina"), names(list));
    }

    @Test
    public void ownLoginIsLeftOutAndShortTextIsRefused() throws Exception {
        signIn("alice", "secret1");
        SearchFriendsActivity activity = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        // "alic" matches alice and alicia, but alice is the signed-in user, so only the header and
        // alicia remain.
        RecyclerView list = search(activity, "alic", 2);
        assertEquals(Arrays.asList("New friends", "alicia"), names(list));

        EditText text = activity.findViewById(R.id.address_edit);
        text.setText("bob");
        // Three characters are refused when the search action is sent, and the error is asserted
        // right away with no polling.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Enter at least 4 characters", ((TextInputLayout) activity.findViewById(R.id.address_layout)).getError().toString());
    }
}
