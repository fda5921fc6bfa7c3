/*
 * Hosts the friends screen: it applies the saved locale and split-install support when attaching,
 * sets a toolbar whose back arrow finishes the activity, and passes each touch-down to a
 * FriendManageFragment if one is attached.
 */
package com.app.lgt.friends;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

public class FriendsActivity extends AppCompatActivity {
    private final String Tag = getClass().getName();
    private Toolbar toolbar;
    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.v(Tag, "OnAttach", false);
        // The locale wraps the base context before super attaches it, so resources load in that
        // language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.friends_activity);

        toolbar = findViewById(com.lgt.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lgt.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume rather than once, so the title is applied again whenever the screen
        // returns.
        toolbar.setTitle(getString(R.string.my_friends));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched normally first; after that, each touch-down asks the first
        // FriendManageFragment found to handle back, and true is returned in every case.
        super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            FriendManageFragment friendManageFragment = null;
            for (Fragment fragment : getSupportFragmentManager().getFragments()){
                if (fragment instanceof FriendManageFragment) {
                    friendManageFragment = (FriendManageFragment) fragment;
                    break;
                }
            }
            if (friendManageFragment != null)
                friendManageFragment.onBackPressed();
            return true;

        }
        return true;
    }
}
