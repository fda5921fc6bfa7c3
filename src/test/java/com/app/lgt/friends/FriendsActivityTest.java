package com.app.lgt.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendsActivityTest extends ServerTest {

    @Test
    public void friendsScreenShowsOneCardPerFriend() throws Exception {
        signIn("alice", "secret1");
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.friend_recycle);
        waitFor(() -> list.getChildCount() == 2);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("My friends", toolbar.getTitle());
        TextView name = list.getChildAt(0).findViewById(R.id.text);
        assertEquals("bob", name.getText().toString());
        assertTrue(((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable() instanceof AvatarDefaultDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.nodata_text).getVisibility());
    }
}
