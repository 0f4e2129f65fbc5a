package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.DailyRewardTask;

/**
 * An async task we use to claim the daily reward for the given date.  The result is broadcast
 * when the request succeeds.
 */
public class RewardClaimTask extends AsyncTask<java.util.Date, Void, Void> {
    private LocalBroadcastManager broadcastManager;

    public RewardClaimTask(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    protected Void claimReward(java.util.Date... params) {
        // params[0] is the date being claimed. The app version from AppState is sent with it.
        DailyRewardTask dailyRewardTask = new DailyRewardTask(params[0], AppState.getAppVersion());
        // A failed claim sends no broadcast, so listeners waiting on "reward-claimed" get no
        // reply.
        if (dailyRewardTask.execute()) {
            Intent intent = new Intent("reward-claimed");
            intent.putExtra("result", dailyRewardTask.getResponse());
            broadcastManager.sendBroadcast(intent);
        }
        return null;
    }

    @Override
    protected Void doInBackground(java.util.Date... params) {
        return claimReward(params);
    }
}
