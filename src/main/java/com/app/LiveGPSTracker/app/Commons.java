/*
 * Static helpers shared by the app's screens: locale setup from the device default, ZXing QR
 * bitmaps, circular reveal and hide of views, tinted popup icons, keyboard hiding, and the friend
 * calls to the server. Each friend call passes an action name and its own name/value pairs to
 * request, which adds the login and password from the default shared preferences and the language,
 * posts them as a URL-encoded form, and returns the body text or "" on an IOException. request
 * does blocking network I/O, which Android refuses on the main thread, so callers have to run
 * these calls on a worker thread.
 */
package com.app.LiveGPSTracker.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The app's shared helpers: language, QR images, reveal animations, popups, the keyboard, and the
 * calls to the server, whose address is the preference pref_server_address.
 */
public class Commons {
    /**
     * Log tag for request's failure message.
     */
    private static final String Tag = "Commons";

    /**
     * Unlike initLocale, setLocale leaves the given context's resources untouched and returns a
     * new context built from a copy of its configuration.
     */
    public static class ContextUtils {
        /**
         * The base context with the app's language, which is the device's.
         */
        public static Context setLocale(Context base) {
            // The copy keeps the base context's own Configuration object unchanged.
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(Locale.getDefault());
            return base.createConfigurationContext(configuration);
        }
    }

    /**
     * Changes the Resources' live configuration in place, so every user of that Resources object
     * sees the new locale; as in setLocale, this only re-applies the JVM default locale.
     */
    public static void initLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.getDefault());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The context is not read; the result is the default locale's language code, for example "en",
     * which is the form the tests pass as the locale argument of the server calls.
     */
    public static String getCurrentLocale(Context context) {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Throws WriterException when ZXing cannot encode the text, and size must be positive, since
     * it is both the requested matrix side and the bitmap side.
     */
    public static Bitmap generateQrCode(String text, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // Row-major: pixel (x, y) is at y * size + x, so with size 3 the module at x 2, y 1 lands
        // at index 5.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    // The reveal's radius spans the parent, so it covers the view from any corner, even before the
    // view has been laid out.
    private static float revealRadius(View view) {
        // The view must have a View parent. Example: a 300×400 parent gives a radius of 500, which
        // reaches every corner from any start point inside it.
        View parent = (View) view.getParent();
        return (float) Math.hypot(parent.getWidth(), parent.getHeight());
    }

    /**
     * The view is made visible before the animation starts so the growing circle has something to
     * draw; x and y are in the view's own coordinates.
     */
    public static void enterReveal(View view, int x, int y) {
        view.setVisibility(View.VISIBLE);
        ViewAnimationUtils.createCircularReveal(view, x, y, 0, revealRadius(view)).start();
    }

    /**
     * The view stays visible while the circle shrinks to 0, and becomes GONE only in
     * onAnimationEnd, so it does not vanish before the animation has played.
     */
    public static void exitReveal(View view, int x, int y) {
        Animator animator = ViewAnimationUtils.createCircularReveal(view, x, y, revealRadius(view), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    public static void setPopupImage(Context context, MenuItem item, int drawableRes, int color) {
        // mutate gives this icon its own state, so the tint does not recolour other uses of the
        // same drawable resource.
        Drawable icon = ContextCompat.getDrawable(context, drawableRes).mutate();
        icon.setTint(color);
        item.setIcon(icon);
    }

    /**
     * MenuBuilder is a library-internal class, hence the lint suppression; popups hide item icons
     * unless optional icons are switched on, and the instanceof check skips menus of any other
     * type.
     */
    @SuppressLint("RestrictedApi")
    public static void showPopupWithIcons(PopupMenu popupMenu) {
        if (popupMenu.getMenu() instanceof MenuBuilder)
            ((MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
        popupMenu.show();
    }

    public static void hideKeyboard(Activity activity) {
        // With nothing focused, the decor view still supplies a window token, so the keyboard can
        // be hidden anyway.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sends the status as a string form field; the two-argument overload calls a different action
     * and sends no status.
     */
    public static String getFriends(Context context, String locale, int status) {
        return request(context, "get_friends", locale, "status", String.valueOf(status));
    }

    public static String getFriends(Context context, String locale) {
        return request(context, "get_friend_flags", locale);
    }

    public static String searchFriend(Context context, String text, String locale) {
        return request(context, "search_friend", locale, "text", text);
    }

    public static String inviteSendFriend(Context context, String user, String description, String locale) {
        return request(context, "invite_send", locale, "user", user, "description", description);
    }

    public static String confirmFriend(Context context, String login, int status, String locale) {
        return request(context, "confirm_friend", locale, "user", login, "status", String.valueOf(status));
    }

    public static String inviteCancelFriend(Context context, String login, String locale) {
        return request(context, "invite_cancel", locale, "user", login);
    }

    public static String deleteFriend(Context context, String login, String locale) {
        return request(context, "delete_friend", locale, "user", login);
    }

    public static String getQrLink(Context context, String locale) {
        return request(context, "get_qr_link", locale);
    }

    public static String inviteSendQrFriend(Context context, String login, String code, String locale) {
        return request(context, "invite_send_qr", locale, "user", login, "code", code);
    }

    /**
     * Posts the signed-in user, the language and the call's own name/value pairs as a form to
     * <server address>/<action>, and returns the answer text, or "" when the server can't be reached.
     */
    private static String request(Context context, String action, String locale, String... params) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Uri.Builder form = new Uri.Builder()
                .appendQueryParameter("login", preferences.getString("pref_lgt_login", ""))
                .appendQueryParameter("passwd", preferences.getString("pref_lgt_passwd", ""))
                .appendQueryParameter("lang", locale);
        // Parameters come in name/value pairs. The i + 1 test drops an unpaired trailing name:
        // with ("user", "bob", "status"), only user=bob is sent.
        for (int i = 0; i + 1 < params.length; i += 2)
            form.appendQueryParameter(params[i], params[i + 1]);
        // The action is appended after a "/", so an address that already ends in "/" produces a
        // double slash.
        String address = preferences.getString("pref_server_address", context.getString(R.string.server_address));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address + "/" + action).openConnection();
            // Each limit is 10 seconds. A timeout raises SocketTimeoutException, which is an
            // IOException, so request returns "".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is written and its stream is closed before getInputStream, which is what
            // sends the request and reads the status.
            try (OutputStream out = connection.getOutputStream()) {
                // getEncodedQuery is never null here, because login, passwd and lang are always
                // appended.
                out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // For HTTP error statuses (400 and above), getInputStream throws an IOException, so a
            // server error also ends as "".
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    answer.write(buffer, 0, n);
            }
            // The whole body is decoded once, so multibyte UTF-8 characters split across 4096-byte
            // reads stay intact.
            return answer.toString("UTF-8");
        } catch (IOException e) {
            Logger.e(Tag, "Request " + address + "/" + action + " failed: " + e.getMessage(), true);
            // "" is request's failure value: Country.getRequestResult gives -1 for it, and the
            // tests show parseFriends reading it as RESULT_EMPTY.
            return "";
        }
    }
}
