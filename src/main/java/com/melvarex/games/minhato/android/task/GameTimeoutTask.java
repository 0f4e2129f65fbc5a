/*
 * Handles a game timeout for the given id. It drops the game and its notification, asks the server
 * for the game's state, and broadcasts "game-changed" with the id, the request result and the
 * error code. If the server confirms the timeout, the game is put back into the store marked
 * "Timed out".
 */
package com.melvarex.games.minhato.android.task;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.api.request.ApiRequest;
import com.melvarex.games.minhato.api.request.GameCheckRequest;

public class GameTimeoutTask extends AsyncTask<Integer, Void, Void> {
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    public GameTimeoutTask(LocalBroadcastManager broadcaster, NotificationManager notificationManager) {
        this.broadcastManager = broadcaster;
        this.notificationManager = notificationManager;
    }

    protected Void timeOutGame(Integer... params) {
        int gameId = params[0];
        // The game is read before deletion so that a copy remains for reinsertion.
        Game game = AppState.store.getGame(gameId);
        AppState.store.deleteGame(gameId);
        notificationManager.cancel("MinhatoPro-Game", gameId);
        GameCheckRequest gameCheckRequest = new GameCheckRequest(gameId, false);
        Intent intent = new Intent("game-changed");
        intent.putExtra("id", gameId);
        // execute() runs here, before getError() on the next line reads its code. Swapping the two
        // lines would read the code before the request ran.
        intent.putExtra("result", gameCheckRequest.execute());
        intent.putExtra("failureReason", gameCheckRequest.getError());
        // Any other error, or a game that was not in the store, leaves the game deleted.
        if (gameCheckRequest.getError() == ApiRequest.E_TIMED_OUT && game != null) {
            game.setStatusText("Timed out");
            AppState.store.insertGame(game);
        }
        broadcastManager.sendBroadcast(intent);
        return null;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return timeOutGame(params);
    }
}
