package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.ActivityTask;

/**
 * Async Task that runs the activity request for the given number of days, stores its result and
 * broadcasts "activity-refresh".
 */
public class GameRefreshTask extends AsyncTask<Integer, Void, Void> {
    /**
     * Set on the background thread each time a refresh runs, so it holds the days of the last
     * refresh to start there; overlapping tasks overwrite it.
     */
    public static int activityDays;
    private LocalBroadcastManager broadcastManager;

    public GameRefreshTask(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    protected Void refreshActivity(Integer... params) {
        activityDays = params[0];
        ActivityTask activityTask = new ActivityTask(activityDays);
        // "result" carries the request's success flag. Notifications are stored before the
        // broadcast so receivers read the new activities.
        Intent result = new Intent("activity-refresh");
        result.putExtra("result", activityTask.execute());
        AppState.setNotifications(activityTask.getActivities());
        broadcastManager.sendBroadcast(result);
        return null;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return refreshActivity(params);
    }
}
