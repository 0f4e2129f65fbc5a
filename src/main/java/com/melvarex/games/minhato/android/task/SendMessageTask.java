/*
 * Sends one chat message for the game fixed at construction and broadcasts message-sent with the
 * game id and a success flag.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.api.request.SendChatTask;

public class SendMessageTask extends AsyncTask<String, Void, Void> {
	/**
	 * Set once per task, so each game needs its own task instance. The message text comes in
	 * through execute, and only the first string is sent.
	 */
	private int gameId;
	private LocalBroadcastManager broadcaster;

	public SendMessageTask(LocalBroadcastManager broadcaster, int gameId) {
		this.broadcaster = broadcaster;
		this.gameId = gameId;
	}

	@Override
	protected Void doInBackground(String... messages) {
		String message = messages[0];
		SendChatTask sendChat = new SendChatTask(gameId, message);
		Intent intentToSend = new Intent("message-sent");
		// The extra key is gameID, not id as in the invite tasks, so receivers must read it under
		// that name.
		intentToSend.putExtra("gameID", gameId);
		intentToSend.putExtra("result", sendChat.execute());
		broadcaster.sendBroadcast(intentToSend);
		return null;
	}
	
}
