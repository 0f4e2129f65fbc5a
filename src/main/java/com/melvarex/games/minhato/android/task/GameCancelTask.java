/*
 * Cancels the game whose id is the first parameter. It removes the game's notification, reports
 * the game as over to the server with the "Game Canceled" text, and drops the game from the local
 * store. It then broadcasts "game-changed" with the id and the request result.
 */
package com.melvarex.games.minhato.android.task;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.GameOverRequest;

public class GameCancelTask extends AsyncTask<Integer, Void, Void> {
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    public GameCancelTask(LocalBroadcastManager broadcaster, NotificationManager notificationManager) {
        this.broadcastManager = broadcaster;
        this.notificationManager = notificationManager;
    }

    protected Void cancelGame(Integer... params) {
        int gameId = params[0];
        notificationManager.cancel("MinhatoPro-Game", gameId);
        GameOverRequest gameOverRequest = new GameOverRequest(gameId, "Game Canceled", new int[]{0, 0}, new String[]{"",""});
        boolean result = gameOverRequest.execute();
        Intent intent = new Intent("game-changed");
        intent.putExtra("id", gameId);
        intent.putExtra("result", result);
        // The local game is deleted whatever the server answered. Deletion happens before the
        // broadcast, so receivers that reload from the store no longer find it.
        AppState.store.deleteGame(gameId);
        broadcastManager.sendBroadcast(intent);
        return null;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return cancelGame(params);
    }
}
