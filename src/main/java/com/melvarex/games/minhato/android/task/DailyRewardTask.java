/*
 * Fetches the user's LastDailyReward field from the server, caches it in AppState and compares it
 * with the current time to decide whether a new daily reward is due. The decision is kept in
 * AppState as the string "1" or "0" under "daily-reward". A local "daily-reward" broadcast
 * carrying the last reward time goes out only when a reward is due and AppState is initialized.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.UserFieldRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Task to read the LastDailyReward user property, and signal whether or not a daily reward is
 * available.
 */
public class DailyRewardTask extends AsyncTask<Void, Void, Void> {
    private LocalBroadcastManager broadcastManager;

    public DailyRewardTask(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    protected Void checkDailyReward(Void... params) {
        UserFieldRequest userPropertyRequest = new UserFieldRequest("LastDailyReward");
        // If the request fails or returns a null value, nothing is stored or broadcast, so earlier
        // AppState values stay as they were.
        if (userPropertyRequest.execute() && userPropertyRequest.getValue() != null){
            AppState.putString("LastDailyReward", userPropertyRequest.getValue());
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // The stored timestamp is read as UTC in "yyyy-MM-dd HH:mm:ss" form, while the
                // current time comes from System.currentTimeMillis().
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                long now = System.currentTimeMillis();
                Date lastRewardDate;
                if (userPropertyRequest.getValue().length() > 0) {
                    lastRewardDate = dateFormat.parse(userPropertyRequest.getValue());
                } else {
                    // An empty field counts as the epoch, so the elapsed time exceeds the limit
                    // and a reward is due.
                    lastRewardDate = new Date(0L);
                }
                // 23 hours since the last reward
                if (now - lastRewardDate.getTime() > 82800000L) {
                    AppState.putString("daily-reward", "1");
                    if (AppState.isInitialized()) {
                        Intent intent = new Intent("daily-reward");
                        intent.putExtra("ts", lastRewardDate.getTime());
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    AppState.putString("daily-reward", "0");
                }
            } catch (ParseException pe) {
                // When the date string does not parse, LastDailyReward has already been updated
                // but the "daily-reward" flag keeps its previous value.
                pe.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return checkDailyReward(params);
    }
}
