/*
 * Loads a user's friends from the server and hands them to screens through LiveData. setImei and
 * reload start GetFriendTask, which parses the full friend set with parseFriends into two Friend
 * lists. It saves the last good answer in preferences under a key built from the imei and reads
 * that copy back when a request fails. getFriends fetches logins filtered by status into
 * friendsList, which confirmFriend, cancelFriendInvite, deleteFriend, deleteFriends and
 * sendQrInvite then edit after each server answer. getInviteQr and sendQrInvite report QR invite
 * outcomes through their own LiveData, while the result and friendRequestResult ints hold the
 * outcome of the latest loads for callers to poll.
 */
package com.app.lgt.friends;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.Commons;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds friend data for the friends screens. Network calls run on plain threads and reach
 * observers through postValue. The shown friend list is changed in place only on the main thread,
 * where observers read it, so that no two requests change it at once. The paths that use setValue
 * run on the calling thread, so callers must be on the main thread.
 */
public class FriendViewModel extends AndroidViewModel {
    private final String Tag = "FriendViewModel";
    /**
     * Outcome codes that parseFriends returns and GetFriendTask stores in result;
     * RESULT_BUFFER_READ marks lists filled from the saved copy after a failed or offline request.
     */
    public final static int RESULT_OK = 0;
    public final static int RESULT_ERROR = 1;
    public final static int RESULT_EMPTY = 2;
    public final static int RESULT_NO_CONNECTION = 3;
    public final static int RESULT_BUFFER_READ = 4;

    /**
     * Outcome of the latest GetFriendTask run, written on that thread and read through getResult.
     */
    private int result = RESULT_OK;
    /**
     * Prefix of the preferences key that holds the last good friends answer.
     */
    private String imei;
    private MutableLiveData<Boolean> progress;
    /**
     * Filled from the friendRequested list of parseFriends and handed out by getFriendsData.
     */
    private MutableLiveData<ArrayList<Friend>> friendRequestData = new MutableLiveData<>();
    /**
     * Filled from the loadedFriends list, with the same entries as separate objects, and handed
     * out by getFriendLoadedData.
     */
    private MutableLiveData<ArrayList<Friend>> friendLoadedData = new MutableLiveData<>();
    /**
     * Starts with an empty SparseBooleanArray rather than null; this class only hands it out.
     */
    private final MutableLiveData<SparseBooleanArray> selectedFriends = new MutableLiveData<>(new SparseBooleanArray());
    private final MutableLiveData<ArrayList<String>> friendsList = new MutableLiveData<>();
    /**
     * Status filter of the last list load that reached the network; getFriends() with no argument
     * reuses it, and sendQrInvite adds a name only while it is 0.
     */
    private int friendStatus = 0;
    /**
     * Server code of the last list load: -1 before any load or when the answer can't be read, 0
     * when credentials or the connection are missing.
     */
    private int friendRequestResult = -1;
    /**
     * Server code of the last QR invite, or 0 when its answer was empty.
     */
    private MutableLiveData<Integer> qrInviteResult = new MutableLiveData<>();
    private MutableLiveData<QrCode> qrCode = new MutableLiveData<>();

    /**
     * Pairs the server code of a QR request with its code string; the code -1 with an empty string
     * stands for any failure on this side.
     */
    public static class QrCode{
        private final int result;
        private final String code;

        public QrCode(int result, String code) {
            this.result = result;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * The id is stored before the load starts, because GetFriendTask builds its preferences key
     * from it.
     */
    public void setImei(String imei){
        this.imei = imei;
        //Загрузка данных по друзьям
        loadData();
    }

    public FriendViewModel(Application application) {
        super(application);
        progress = new MutableLiveData<>();
    }

    private void loadData(){
        new GetFriendTask().start();
    }

    /**
     * Each call starts another GetFriendTask; runs are not cancelled, so overlapping runs each
     * post their lists and the one finishing last sets them.
     */
    public void reload(){
        loadData();
    }

    //Получение данных об отфильтрованных друзьях и друзьях, ожидающих подтверждения
    public static int parseFriends(String result, ArrayList<Friend> loadedFriends, ArrayList<Friend> friendRequested, String Tag){
        // Returns RESULT_EMPTY for a null or empty answer, RESULT_ERROR for bad JSON or a code
        // other than 1000, else RESULT_OK. Both lists get one Friend per key of the first
        // element's data object, flagged true when its value is 1. For example, data
        // {"u1":1,"u2":0} gives u1 true and u2 false. Entries are appended, so callers pass fresh
        // lists.
        int res = RESULT_EMPTY;
        ArrayList<Friend> friendList = new ArrayList<>();
        if (result != null && result.length() != 0){
            JSONArray json = null, jsonFriends = null;
            try {
                json = new JSONArray(result);
                JSONObject friend = json.getJSONObject(0);
                int request_result = friend.getInt("result");
                if (request_result == 1000){
                    // An empty data arrives as the array [], which getJSONObject would reject, so
                    // it is compared as text and leaves jsonFriends null.
                    if (!friend.get("data").toString().equals("[]"))
                        jsonFriends = friend.getJSONObject("data").names();
                    if (jsonFriends != null){
                        for (int i=0; i<jsonFriends.length(); i++){
                            JSONObject friendData = friend.getJSONObject("data");
                            // Each key yields two distinct Friend objects, so the two lists share
                            // no instances.
                            friendList.add(new Friend(jsonFriends.getString(i), friendData.getInt(jsonFriends.getString(i)) == 1));
                            loadedFriends.add(new Friend(jsonFriends.getString(i), friendData.getInt(jsonFriends.getString(i)) == 1));
                        }
                    }
                    res = RESULT_OK;
                }
                else {
                    Logger.i(Tag, "Get friends task error loading. request code: " + request_result, true);
                    res = RESULT_ERROR;
                }
            } catch (JSONException e) {
                Logger.e(Tag, "Json error: "+e.getMessage(), true);
                e.printStackTrace();
                res = RESULT_ERROR;
            }
        }
        // This runs on every path, so after a JSON error partway through the loop both lists keep
        // the entries added before it.
        friendRequested.addAll(friendList);
        return res;
    }

    //Подтверждение/отклонение запроса добавления в друзья
    public void confirmFriend(String login, int status){
        // Without a connection nothing is posted. On code 1000 the login is removed from the
        // current list in place, on the main thread, and the same list is set again. A null or
        // empty list is set unchanged, and nothing at all is set when the answer is empty.
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            Thread thread = new Thread(() -> {
                // The status goes to the server unchanged; the local list changes the same way for
                // either value.
                String result = Commons.confirmFriend(getApplication().getApplicationContext(), login, status, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                if (result != null && result.length() != 0){
                    Logger.v(Tag, "Confirm friend " + login + ". Request answer: " + result, false);
                    int code = Country.getRequestResult(result);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ArrayList<String> friends = friendsList.getValue();
                        if (friends != null && friends.size() != 0 && code == 1000)
                            friends.remove(login);
                        friendsList.setValue(friends);
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Loads with the given status; it is stored as the current filter only when a request actually
     * goes out.
     */
    public void getFriends(int status){
        loadFriendData(status);
    }

    public void getFriends(){
        loadFriendData(friendStatus);
    }

    //Получение списка друзей по фильтру статуса
    private void loadFriendData(int status){
        // If either credential is empty, the load ends before any request with an empty list and
        // code 0, and friendStatus stays as it was.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        String login = preferences.getString("pref_lgt_login", "");
        String password = preferences.getString("pref_lgt_passwd", "");
        if (login.length() == 0 || password.length() == 0){
            friendsList.setValue(new ArrayList<>());
            friendRequestResult = 0;
            return;
        }
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            // Stored only when a request is made, so offline calls keep the previous filter.
            friendStatus = status;
            Thread thread = new Thread(() -> {
                String result = Commons.getFriends(getApplication().getApplicationContext(), Commons.getCurrentLocale(getApplication().getApplicationContext()), status);
                Logger.v(Tag, "Get friends list. Status = " + status + ". Request answer: " + result, false);
                ArrayList<String> friends = new ArrayList<>();
                try {
                    JSONArray json = new JSONArray(result);
                    JSONObject received = json.getJSONObject(0);
                    // Kept even when data is null, in which case no list is posted.
                    friendRequestResult = received.getInt("result");
                    if (!received.isNull("data")){
                        // Status 0 expects data as an array of logins, while any other status
                        // expects an object keyed by login. With status 2 and data
                        // {"u1":{"status":2},"u2":{"status":1},"u3":{}}, u1 matches, u2 is skipped
                        // and u3, having no status, is kept, giving [u1, u3].
                        if (status == 0) {
                            JSONArray array = received.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++)
                                friends.add(array.getString(i));
                        } else {
                            Iterator<String> iter = received.getJSONObject("data").keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                JSONObject obj = received.getJSONObject("data").getJSONObject(key);
                                if (!obj.isNull("status")) {
                                    if (obj.getInt("status") == status)
                                        friends.add(key);
                                }
                                else
                                    friends.add(key);
                            }
                        }

                        friendsList.postValue(friends);
                    }
                } catch (JSONException e) {
                    // When the structure doesn't fit the status, the answer is read again as an
                    // array of logins, and a failure there sets the code to -1; observers get an
                    // empty list either way.
                    e.printStackTrace();
                    try {
                        JSONArray jsonA = new JSONArray(result);
                        JSONObject jsonObjA = jsonA.getJSONObject(0);
                        JSONArray array = jsonObjA.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++)
                            friends.add(array.getString(i));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        friendRequestResult = -1;
                    }
                    friendsList.postValue(new ArrayList<>());
                }
            });
            thread.start();
        } else {
            // Offline gives an empty list and code 0 at once, on the calling thread.
            friendsList.setValue(new ArrayList<>());
            friendRequestResult = 0;
        }
    }

    //Отмена отправки приглашения в друзья (приглашение еще не принято)
    public void cancelFriendInvite(String friend){
        // Same flow as confirmFriend: nothing happens offline or on an empty answer, and the login
        // leaves the shown list only when the code is 1000.
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            Thread thread = new Thread(() -> {
                String result = Commons.inviteCancelFriend(getApplication().getApplicationContext(), friend, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                if (result != null && result.length() != 0){
                    Logger.v(Tag, "Cancel invite for friend " + friend + ". Request answer: " + result, false);
                    int code = Country.getRequestResult(result);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ArrayList<String> friends = friendsList.getValue();
                        if (friends != null && friends.size() != 0 && code == 1000)
                            friends.remove(friend);
                        friendsList.setValue(friends);
                    });
                }
            });
            thread.start();
        }
    }

    //Удаление друга
    public void deleteFriend(String friend){
        // Mirrors cancelFriendInvite with the delete request; without a connection nothing is sent
        // or posted.
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            Thread thread = new Thread(() -> {
                String result = Commons.deleteFriend(getApplication().getApplicationContext(), friend, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                if (result != null && result.length() != 0){
                    Logger.v(Tag, "Confirm friend " + friend + ". Request answer: " + result, false);
                    int code = Country.getRequestResult(result);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ArrayList<String> friends = friendsList.getValue();
                        if (friends != null && friends.size() != 0 && code == 1000)
                            friends.remove(friend);
                        friendsList.setValue(friends);
                    });
                }
            });
            thread.start();
        }
    }

    //Удаление группы друзей
    public void deleteFriends(ArrayList<String> friendsToDelete){
        // Without a connection nothing is sent or posted.
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            // Requests are sent one after another on a single thread, and the list is posted once
            // after all of them finish. Removals apply, on the main thread, to the list instance
            // held at start.
            Thread thread = new Thread(() -> {
                ArrayList<String> friends = friendsList.getValue();
                // An empty answer for one login only skips that login, and the loop goes on with
                // the rest.
                for (String friend : friendsToDelete) {
                    String result = Commons.deleteFriend(getApplication().getApplicationContext(), friend, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                    if (result != null && result.length() != 0){
                        Logger.v(Tag, "Confirm friend " + friend + ". Request answer: " + result, false);
                        int code = Country.getRequestResult(result);
                        // Each removal is queued to the main thread as soon as its answer arrives,
                        // while the next request may already be under way.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (friends != null && friends.size() != 0 && code == 1000)
                                friends.remove(friend);
                        });
                    }
                }
                friendsList.postValue(friends);
            });
            thread.start();
        }
    }

    //получение QR кода и ссылки на приглашение в друзья
    public void getInviteQr(){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            Thread thread = new Thread(() -> {
                String result;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                // A missing timestamp reads as 0, so the first call always goes to the server.
                long validTime = preferences.getLong("qr_valid_time", 0);
                // An answer younger than 60 * 1000 ms is reused from preferences instead of a new
                // request; saved at t and asked again at t + 45 s, the cached text is parsed,
                // while at t + 61 s a new request is sent.
                if ((System.currentTimeMillis() - validTime) <= (60 * 1000)){
                    result = preferences.getString("qr_valid_code", "");
                    Logger.v(Tag, "Get invite QR code from cache. Reqest answer: " + result, false);
                }
                else{
                    result = Commons.getQrLink(getApplication().getApplicationContext(), Commons.getCurrentLocale(getApplication().getApplicationContext()));
                    if (result != null && result.length() != 0){
                        Logger.v(Tag, "Get invite QR code. Reqest answer: " + result, false);
                        // Only non-empty answers are cached, so a failed request is tried again on
                        // the next call; each commit blocks this thread until written.
                        preferences.edit().putString("qr_valid_code", result).commit();
                        preferences.edit().putLong("qr_valid_time", System.currentTimeMillis()).commit();
                    }
                }

                if (result != null && result.length() != 0){
                    try {
                        JSONArray jsonArray;
                        jsonArray = new JSONArray(result);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        // The server code is passed on as it is, even when it is not 1000, and a
                        // missing or null code field gives an empty string.
                        int code = jsonObject.getInt("result");
                        String qrLink = "";
                        if (!jsonObject.isNull("code"))
                            qrLink = jsonObject.getString("code");
                        qrCode.postValue(new QrCode(code, qrLink));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        qrCode.postValue(new QrCode(-1, ""));
                    }
                }
                else
                    qrCode.postValue(new QrCode(-1, ""));
            });
            thread.start();
        }
        else
            qrCode.setValue(new QrCode(-1, ""));
    }

    //Отправка приглашения в друзья
    public void sendQrInvite(String friendName, String friendCode){
        // An empty name or code, or no connection, returns without posting anything, so
        // qrInviteResult observers get no value.
        if (friendName.length() != 0 && friendCode.length() != 0 && CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            Thread thread = new Thread(() -> {
                String result = Commons.inviteSendQrFriend(getApplication().getApplicationContext(), friendName, friendCode, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                // Stays 0 when the answer is empty, and that 0 is what gets posted.
                int code = 0;
                if (result != null && result.length() != 0){
                    Logger.v(Tag, "Send invite QR code. Request answer: " + result, false);
                    code = Country.getRequestResult(result);
                    int answerCode = code;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ArrayList<String> friends = friendsList.getValue();
                        // The name is added only while the shown list is the status-0 list and the
                        // code is 1000; ArrayList accepts a name already present.
                        if (friendStatus == 0 && friends != null && answerCode == 1000)
                            friends.add(friendName);

                        friendsList.setValue(friends);
                    });
                }
                // Posted without waiting for the list update queued above.
                qrInviteResult.postValue(code);
            });
            thread.start();
        }
    }

    /**
     * Runs the full load: fetch, parse into fresh lists, save a good answer or fall back to the
     * saved one, then post both lists.
     */
    private class GetFriendTask extends Thread{
        /**
         * Created on the thread that builds the task, before start is called.
         */
        private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        @Override
        public void run() {
            super.run();
            // Refers to the outer field, since the local result string is declared a few lines
            // later.
            result = RESULT_OK;
            ArrayList<Friend> friendRequested = new ArrayList<>();
            ArrayList<Friend> loadedFriends = new ArrayList<>();
            String result = "";
            Logger.i(Tag, "Get friends task started", true);
            if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
                result = Commons.getFriends(getApplication().getApplicationContext(), Commons.getCurrentLocale(getApplication().getApplicationContext()));
                Logger.i(Tag, "Get friends task complete. Result: " + result, true);
                FriendViewModel.this.result = parseFriends(result, loadedFriends, friendRequested, Tag);
            }
            else
                FriendViewModel.this.result = RESULT_NO_CONNECTION;

            // Any outcome other than RESULT_OK, no connection included, tries the saved copy, and
            // only a good answer replaces that copy.
            if (FriendViewModel.this.result != RESULT_OK){
                String save = preferences.getString(imei + "_friends", "");
                if (save.length() != 0){
                    FriendViewModel.this.result = parseFriends(save, loadedFriends, friendRequested, Tag);
                    // The parse outcome is overwritten, so RESULT_BUFFER_READ is reported whenever
                    // a saved copy exists, even one that fails to parse.
                    FriendViewModel.this.result = RESULT_BUFFER_READ;
                }
            }
            else
                preferences.edit().putString(imei + "_friends", result).commit();
            // Both lists are posted on every path, empty or not, so observers get a value after
            // each run.
            friendLoadedData.postValue(loadedFriends);
            friendRequestData.postValue(friendRequested);
        }
    }

    public MutableLiveData<ArrayList<Friend>> getFriendLoadedData() {
        return friendLoadedData;
    }

    public int getFriendRequestResult() {
        return friendRequestResult;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    /**
     * Returns the Friend request list, not the friendsList of logins.
     */
    public MutableLiveData<ArrayList<Friend>> getFriendsData() {
        return friendRequestData;
    }

    public MutableLiveData<ArrayList<String>> getFriendsList() {
        return friendsList;
    }

    public MutableLiveData<Boolean> getProgress() {
        return progress;
    }

    public MutableLiveData<QrCode> getQrCode() {
        return qrCode;
    }

    public MutableLiveData<Integer> getQrInviteResult() {
        return qrInviteResult;
    }

    public int getResult() {
        return result;
    }

    public MutableLiveData<SparseBooleanArray> getSelectedFriends() {
        return selectedFriends;
    }
}
