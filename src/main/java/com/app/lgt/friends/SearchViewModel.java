/*
 * Holds the data for the friend search screen, runs each network request on a new thread and posts
 * the outcome to LiveData. The user's friend list is fetched at construction, and fetched again
 * before a search whenever result is still 0. Each search merges the matching friends with the
 * server's matching users into one list that has two header entries. sendInvite posts the server's
 * result code for an invite to inviteResult.
 */
package com.app.lgt.friends;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchViewModel extends AndroidViewModel {
    private final String Tag = "SearchViewModel";
    /**
     * Replaced whole by each load and never changed after, so a search may read it while the
     * preload or another search loads again.
     */
    private volatile ArrayList<Friend> friends = new ArrayList<>();
    /**
     * Written with postValue from worker threads, and also set directly by the activity on the UI
     * thread.
     */
    MutableLiveData<ArrayList<Friend>> usersList = new MutableLiveData<>();
    private int friendRequestResult = 0;
    /**
     * The result code from the last friend-list load. It is 0 before any load finishes and after a
     * parse error, which makes the next search load the list again.
     */
    private int result = 0;
    private MutableLiveData<Integer> inviteResult = new MutableLiveData<>();

    public SearchViewModel(Application application) {
        super(application);
        loadFriendData();
    }

    /**
     * texts holds the two header titles: texts[0] goes above matching friends and texts[1] above
     * new users. When offline, nothing is started and no list is posted.
     */
    public void searchFriends(String user, String[] texts) {
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag))
            new Thread(() -> {
                if (result == 0) {
                    load();
                }
                String answer = Commons.searchFriend(getApplication().getApplicationContext(), user, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                ArrayList<Friend> array = new ArrayList<>();
                // The match is a case-insensitive substring test. Because friends is sorted by
                // name, the matches keep that order.
                for (Friend friend : friends) {
                    if (friend.getName().toLowerCase().contains(user.toLowerCase())) {
                        array.add(friend);
                    }
                }
                // The friends header is added only if at least one friend matches. size marks
                // where the friend section ends and new users begin.
                if (array.size() != 0)
                    array.add(0, new Friend(texts[0], false));
                int size = array.size();
                if (answer != null && answer.length() != 0) {
                    Logger.v(Tag, "Search request answer: " + answer, false);
                    try {
                        // The expected answer is a JSON array whose first object holds an int
                        // "result" and an optional "data" array of user names.
                        JSONArray mainObject = new JSONArray(answer);
                        JSONObject object = mainObject.getJSONObject(0);
                        friendRequestResult = object.getInt("result");
                        if (!object.isNull("data")) {
                            JSONArray data = object.getJSONArray("data");
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                            String login = preferences.getString("pref_lgt_login", "");
                            for (int i = 0; i < data.length(); i++) {
                                Friend friend = new Friend(data.getString(i), false);
                                boolean find = false;
                                // Names already in the friend list, and the user's own login, are
                                // skipped so nobody appears twice or appears as a new user.
                                for (Friend item : friends) {
                                    if (item.getName().equals(friend.getName())) {
                                        find = true;
                                        break;
                                    }
                                }
                                if (!find && !friend.getName().equals(login)) {
                                    array.add(friend);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // On a parse error, the friend matches and any users added before the
                        // error are still posted.
                        e.printStackTrace();
                        friendRequestResult = 0;
                    }
                }
                // For example, friends ["anna", "bob"], query "an" and server names ["anna",
                // "anton"] give [texts[0], anna]. This makes size 2, then anton is added, and the
                // header is inserted at 2, giving [texts[0], anna, texts[1], anton].
                if (array.size() > size)
                    array.add(size, new Friend(texts[1], false));
                usersList.postValue(array);
            }).start();
    }

    public void sendInvite(String user, String text) {
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag))
            new Thread(() -> {
                String answer = Commons.inviteSendFriend(getApplication().getApplicationContext(), user, text, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                if (answer != null && answer.length() != 0) {
                    Logger.v(Tag, "Send invite for user " + user + " with description: " + text + ". Requset answer: " + answer, false);
                    // The activity treats 1000 as success, and -1 below stands for a missing
                    // answer.
                    int result = Country.getRequestResult(answer);
                    inviteResult.postValue(result);
                } else {
                    inviteResult.postValue(-1);
                }
            }).start();
    }

    /**
     * Builds the list locally, sorts it and publishes it with one assignment, so readers of
     * friends never see a list still being filled. If parsing fails partway, names read before the
     * error are kept and result becomes 0.
     */
    private void load() {
        ArrayList<Friend> friends = new ArrayList<>();
        String answer = Commons.getFriends(getApplication().getApplicationContext(), Commons.getCurrentLocale(getApplication().getApplicationContext()), 0);
        Logger.v(Tag, "Get friends list. Request answer: " + answer, false);
        try {
            JSONArray mainObject = new JSONArray(answer);
            JSONObject object = mainObject.getJSONObject(0);
            result = object.getInt("result");
            if (!object.isNull("data")) {
                JSONArray data = object.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    Friend friend = new Friend(data.getString(i), true);
                    friends.add(friend);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = 0;
        }
        sort(friends);
        this.friends = friends;
    }

    private void sort(ArrayList<Friend> friends) {
        // String.compareTo orders by character code, so uppercase names come before lowercase
        // ones, for example "Zed" before "anna".
        Collections.sort(friends, (friend, t1) -> friend.getName().compareTo(t1.getName()));
    }

    private void loadFriendData() {
        // When offline at construction, nothing is preloaded. result then stays 0, so the first
        // search loads the list itself.
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag))
            new Thread(this::load).start();
    }

    public MutableLiveData<Integer> getInviteResult() {
        return inviteResult;
    }

    public MutableLiveData<ArrayList<Friend>> getUsersList() {
        return usersList;
    }
}
