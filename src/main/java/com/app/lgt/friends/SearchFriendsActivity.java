/*
 * Lets the user look up other users by name and send a friend invite, showing the results split
 * into current friends and new users. Typing at least four non-blank characters starts a search
 * once the field has been left alone for one second, while the keyboard search action runs it at
 * once. Both paths call SearchViewModel.searchFriends, and the users-list observer copies each
 * posted list into friendArrayList, the same list the adapter was built on. Tapping a new user
 * opens a confirm dialog that calls sendInvite, and the invite-result observer shows a toast and
 * sets the activity result to OK on code 1000.
 */
package com.app.lgt.friends;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchFriendsActivity extends AppCompatActivity {
    private final String Tag = "SearchActivity";
    private TextInputLayout searchLayout;
    private TextInputEditText searchText;
    private TextView noDataText;
    private SearchViewModel viewModel;
    private FriendManageAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<Friend> friendArrayList;
    /**
     * The one pending delayed search. It is cancelled and cleared before each edit is handled and
     * before each keyboard search, so at most one search is waiting at a time.
     */
    private Timer searchTimer;
    private ProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before the activity uses it.
        // SplitCompat.installActivity lets this activity reach code and resources from installed
        // on-demand modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.search_friends_activity_layout);
        searchLayout = findViewById(R.id.address_layout);
        searchText = findViewById(R.id.address_edit);
        recyclerView = findViewById(R.id.search_recycle);
        noDataText = findViewById(R.id.nodata_text);
        progressBar = findViewById(R.id.progress);
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        friendArrayList = new ArrayList<>();
        // The adapter keeps a reference to friendArrayList, so the observer refills this list in
        // place and then notifies the adapter. Replacing the field with a new list would leave the
        // adapter showing the old rows.
        adapter = new FriendManageAdapter(this, friendArrayList, new SparseBooleanArray());
        adapter.setFriendStatus(1);
        adapter.setGroup(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener((view, position) -> {
            // Section header rows are Friend entries named with one of the two title strings, so a
            // tap on them does nothing.
            if (friendArrayList.get(position).getName().equals(getString(R.string.my_friends)) ||
                    friendArrayList.get(position).getName().equals(getString(R.string.new_friends))) return;
            // Entries with isVisible true only get a toast with their name, and no invite is
            // offered.
            if (friendArrayList.get(position).isVisible()) {
                CustomTools.ShowToast(this, getString(R.string.user_alredy_friend, friendArrayList.get(position).getName()));
                return;
            }
            // The keyboard is hidden and focus is cleared so the dialog is not covered by the
            // keyboard.
            Commons.hideKeyboard(this);
            searchText.clearFocus();
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.add_friend_title)
                    .setMessage(getString(R.string.add_friend_message, friendArrayList.get(position).getName()))
                    .setPositiveButton(com.lgt.updater.R.string.yes, (dialogInterface, i) -> {
                        // The network is checked again when the user confirms. If the device is
                        // offline, nothing is sent and no toast appears.
                        if (CustomTools.haveNetworkConnection(SearchFriendsActivity.this, Tag)) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                            // The saved login is put into the invite description, or an empty
                            // string if none was saved.
                            String login = preferences.getString("pref_lgt_login", "");
                            viewModel.sendInvite(friendArrayList.get(position).getName(), getString(R.string.user_add_desc, login));
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the "more than 4 symbols" error set by the keyboard search.
                searchLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the search still waiting, so only text left unchanged for one
                // second is searched. For example, typing "anna" quickly schedules a single search
                // after the last letter.
                if (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }
                // When offline, the message is shown but the current rows stay in the list.
                if (!CustomTools.haveNetworkConnection(SearchFriendsActivity.this, Tag)) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_internet);
                    return;
                }
                if (s.toString().trim().length() >= 4) {
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask.run executes on the Timer's own thread, so the progress
                            // bar change is posted to the UI thread. searchFriends then starts its
                            // own worker thread for the request.
                            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
                            viewModel.searchFriends(searchText.getText().toString(),
                                    new String[] {getString(R.string.my_friends), getString(R.string.new_friends)});
                        }
                    }, 1000);
                } else {
                    // For fewer than four characters, an empty list is set at once. The observer
                    // then shows search_no_text for a blank field, or search_no_user_text for 1 to
                    // 3 characters.
                    viewModel.getUsersList().setValue(new ArrayList<>());
                }
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH: {
                        if (searchTimer != null) {
                            searchTimer.cancel();
                            searchTimer = null;
                        }
                        // The keyboard search uses the same four-character rule with no delay. For
                        // 1 to 3 characters it shows the error under the field, and a blank field
                        // only hides the keyboard.
                        if (searchText.getText().toString().trim().length() >= 4) {
                            if (!CustomTools.haveNetworkConnection(SearchFriendsActivity.this, Tag)) {
                                noDataText.setVisibility(View.VISIBLE);
                                noDataText.setText(R.string.no_internet);
                                return false;
                            }
                            progressBar.setVisibility(View.VISIBLE);
                            viewModel.searchFriends(searchText.getText().toString(),
                                    new String[] {getString(R.string.my_friends), getString(R.string.new_friends)});
                        } else if (searchText.getText().toString().trim().length() != 0) {
                            searchLayout.setError(getString(R.string.more4_symbol_error));
                        }
                        Commons.hideKeyboard(SearchFriendsActivity.this);
                        break;
                    }
                }
                // Returning false for every action also leaves the event to the default handling.
                return false;
            }
        });

        // A null value skips the copy, but the adapter is still refreshed and the progress bar is
        // hidden either way.
        viewModel.getUsersList().observe(this, usersArray -> {
            if (usersArray != null) {
                friendArrayList.clear();
                friendArrayList.addAll(usersArray);
                if (usersArray.size() != 0) {
                    noDataText.setVisibility(View.GONE);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                    if (searchText.getText().toString().trim().length() == 0)
                        noDataText.setText(R.string.search_no_text);
                    else
                        noDataText.setText(R.string.search_no_user_text);
                }
            }
            adapter.notifyDataSetChanged();
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        });

        viewModel.getInviteResult().observe(this, result -> {
            // The view model posts -1 when the invite answer is null or empty. Code 1000 is the
            // only success, and every other code gets the same failure toast.
            if (result == -1) {
                CustomTools.ShowToast(this, getString(R.string.invite_not_sended));
            } else if (result == 1000) {
                CustomTools.ShowToast(this, getString(R.string.invite_sended));
                setResult(RESULT_OK);
            } else {
                CustomTools.ShowToast(this, getString(R.string.invite_not_sended));
            }
        });

        // The result stays canceled unless an invite succeeds while this screen is open.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending search is dropped with the screen, and the timer's thread ends.
        if (searchTimer != null)
            searchTimer.cancel();
    }
}
