/*
 * Holds process-wide state in static fields. Session, image cache, preferences, repository and the
 * notification target class are public and assigned from outside. Friends, notifications, the
 * pending count, a string table and the current progress dialog are reached through accessors. The
 * helpers include sendRequest, which runs an ApiRequest on a new GameEventTask;
 * resetSyncTimestamp, which records when the last push arrived; and getPlayerName, which resolves
 * display names. The public fields must be assigned before helpers that dereference them run, for
 * example preferences in resetSyncTimestamp.
 */
package com.melvarex.games.minhato.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;

import com.melvarex.games.minhato.android.ImageCache;
import com.melvarex.games.minhato.android.task.GameEventTask;
import com.melvarex.games.minhato.api.request.ActivityTask;
import com.melvarex.games.minhato.api.request.ApiRequest;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppState
{
    public static SessionManager session;
    public static ImageCache imageCache;
    public static SharedPreferences preferences;

    /**
     * Passed to every NotificationHelper that sendRequest builds, as the class targeted by the
     * intents in its notifications.
     */
    public static Class<?> onlineActivityClass;

    public static GameRepository store;


    private static List<User> friends = new ArrayList<>();
    private static ArrayList<ActivityTask.Activity> notifications;
    /**
     * Read by AlarmReceiver to decide whether to unregister. Zeroed by resetSyncTimestamp.
     */
    private static int pendingCount;
    private static String appVersion;

    private static HashMap<String, String> strings = new HashMap<>();

    private static CharSequence appName = "Minhato";
    private static ProgressDialog progressDialog;

    private static boolean initialized = false;

    public static String formatRelativeTime(long timeInMs)
    {
        long nowInMs = System.currentTimeMillis();

        // Any time less than 60 000 ms before now, including any future time since the difference
        // is then negative, returns the fixed text. Otherwise DateUtils formats at minute
        // resolution, so a time five minutes ago gives text such as "5 minutes ago".
        if (nowInMs - timeInMs < 60 * 1000L) {
            return "< 1 minute ago";
        } else {
            CharSequence relativeText =
                    DateUtils.getRelativeTimeSpanString(
                            timeInMs,
                            nowInMs,
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_NO_NOON);

            return relativeText.toString();
        }
    }

    /**
     * Because the check is containsKey, a key explicitly mapped to null returns null, not the
     * default.
     */
    public static String lookupString(String key, String defaultValue) {
        if (strings.containsKey(key)) {
            return strings.get(key);
        }
        return defaultValue;
    }

    public static void setPendingCount(int pendingCount)
    {
        AppState.pendingCount = pendingCount;
    }

    /**
     * The previous dialog is dismissed before being replaced, so at most one dialog is tracked.
     * Passing null simply dismisses the current one.
     */
    public static void setProgressDialog(ProgressDialog dialog)
    {
        if (AppState.progressDialog != null)
            AppState.progressDialog.dismiss();
        AppState.progressDialog = dialog;
    }

    public static void sendRequest(Context context, ApiRequest request)
    {
        // Each request gets its own task and its own NotificationHelper, whose constructor
        // registers the notification channel again on Android O and later. The title is fixed to
        // "Minhato" and does not use getAppName.
        GameEventTask task = new GameEventTask(context, NotificationManagerCompat.from(context), new NotificationHelper(context, "Minhato", AppState.onlineActivityClass));
        task.execute(request);
    }

    public static void setAppName(CharSequence appName) { AppState.appName = appName; }

    public static void setAppVersion(String appVersion) { AppState.appVersion = appVersion; }

    public static void setNotifications(ArrayList<ActivityTask.Activity> notifications)
    {
        AppState.notifications = notifications;
    }

    public static void setFriends(List<User> friends)
    {
        AppState.friends = friends;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Lookups run in order, and later ones override earlier ones: the session's own display name,
     * then the stored user's first name, then a fallback. Example: -2 with no stored user gives
     * "Random", and an unknown 42 gives "Player-42".
     */
    public static String getPlayerName(int playerId) {
        String name = null;
        if (AppState.session != null && playerId == AppState.session.getUserId()) {
            name = AppState.session.getDisplayName();
        }

        if (AppState.store != null) {
            User user = AppState.store.getUser(playerId);
            if (user != null) {
                name = user.getFirstName();
            }
        }

        if (name == null) {
            if (playerId == -2) {
                name = "Random";
            } else {
                name = "Player-" + Integer.toString(playerId);
            }
        }
        return name;
    }

    public static boolean hasProgressDialog()
    {
        return progressDialog != null;
    }

    public static void dismissProgressDialog()
    {
        // Set to null after dismissing, so hasProgressDialog then returns false.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static void putString(String key, String value) {
        strings.put(key, value);
    }

    public static int getPendingCount() { return pendingCount; }

    /**
     * Writes the current time under last_gcm_ts, the key from which AlarmReceiver measures its
     * quiet period.
     */
    public static void resetSyncTimestamp() {
        setPendingCount(0);
        AppState.preferences.edit().putLong("last_gcm_ts", System.currentTimeMillis()).apply();
    }

    public static List<User> getFriends() { return friends; }

    public static ArrayList<ActivityTask.Activity> getNotifications() { return notifications; }

    public static CharSequence getAppName() { return appName; }

    public static String getAppVersion()
    {
        return appVersion;
    }
}
