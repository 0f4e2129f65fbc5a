/*
 * Runs on each broadcast from the repeating alarm and decides whether to contact the server, based
 * on how long ago the last push-message time was stored. A single static partial wake lock is
 * shared by all instances, and the class monitor guards it. The lock is reference counted, so each
 * acquireWakeLock call is meant to be paired with a releaseWakeLock call. Nothing happens until
 * AppState holds a session that reports itself registered.
 */
package com.melvarex.games.minhato.android.receiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.melvarex.games.minhato.api.request.GcmRegisterRequest;
import com.melvarex.games.minhato.api.request.GcmUnregisterRequest;
import com.melvarex.games.minhato.api.request.TrackerTask;
import com.melvarex.games.minhato.core.AppState;
import com.google.firebase.iid.FirebaseInstanceId;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Created lazily on the first acquire and never set back to null, so its tag is the app name
     * current at that moment.
     */
    private static PowerManager.WakeLock wakeLock = null;

    public synchronized static void releaseWakeLock()
    {
        // Release is skipped when the lock is not held, because releasing an unheld
        // reference-counted wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public synchronized static void acquireWakeLock(Context context)
    {
        if (wakeLock == null) {
            String appName = String.valueOf(AppState.getAppName());
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, appName);
            wakeLock.setReferenceCounted(true);
        }
        // Every call, the first included, raises the reference count by one.
        wakeLock.acquire();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppState.session == null || !AppState.session.isRegistered()) {
            return;
        }

        // Defaults to 0 when no push has ever been recorded, so the quiet period becomes the whole
        // current epoch time and passes both thresholds below.
        long gcmTimestamp = AppState.preferences.getLong("last_gcm_ts", 0);
        long quietPeriod = System.currentTimeMillis() - gcmTimestamp;
        // Example: a push stored three hours ago gives a quiet period of 3 × INTERVAL_HOUR, which
        // is over two hours, so a check runs. Anything under two hours does nothing.
        if (quietPeriod > (AlarmManager.INTERVAL_HOUR * 2)) {
            acquireWakeLock(context);
            // Example: 13 hours of quiet with a pending count of 3 takes this branch. 13 hours
            // with a count of 2, or 5 hours with any count, takes the cloud-check branch instead.
            if (quietPeriod > (AlarmManager.INTERVAL_HOUR * 12) && AppState.getPendingCount() > 2) {
                String token = FirebaseInstanceId.getInstance().getToken();
                // The current Firebase token is sent in a GcmUnregisterRequest. The reset that
                // follows stores now as the last push time and zeroes the pending count, so alarms
                // within the next two hours skip this block.
                AppState.sendRequest(context, new GcmUnregisterRequest(token));
                // Reset state
                AppState.resetSyncTimestamp();
                releaseWakeLock();
            } else {
                Log.d(getClass().getSimpleName(), "Performing cloud check");
                // sendRequest hands each of these two requests to its own new GameEventTask.
                AppState.sendRequest(context, new GcmRegisterRequest());
                AppState.sendRequest(context, new TrackerTask());
            }
            releaseWakeLock();
        }
    }
}
