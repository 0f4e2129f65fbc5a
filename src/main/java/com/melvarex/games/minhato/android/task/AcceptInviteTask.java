/*
 * Accepts a game invitation on a background thread and tells local receivers about both the invite
 * and the game it leads to. The invite id passed to execute drives the accept request, and the
 * game id that request reports then keys a second notification cancel and a second broadcast.
 * Receivers get invite-changed first, then game-changed.
 */
package com.melvarex.games.minhato.android.task;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvarex.games.minhato.api.request.GameCheckRequest;
import com.melvarex.games.minhato.api.request.InviteAcceptRequest;

public class AcceptInviteTask extends AsyncTask<Integer, Void, Void> {
	private NotificationManager notificationManager;
	private LocalBroadcastManager broadcaster;
	
	public AcceptInviteTask(LocalBroadcastManager broadcaster, NotificationManager notificationManager) {
		this.broadcaster = broadcaster;
		this.notificationManager = notificationManager;
	}

	@Override
	protected Void doInBackground(Integer... inviteIds) {
		// Only the first id is used. Extra arguments are ignored, and a call with no arguments
		// throws ArrayIndexOutOfBoundsException.
		InviteAcceptRequest acceptInvite = new InviteAcceptRequest(inviteIds[0]);
		Log.i(getClass().getSimpleName(),
				"Accepting invitation for id " + Integer.toString(inviteIds[0]));
		// Clears any notification posted under tag "MinhatoPro-Invitation" for this id before the result
		// is broadcast.
		notificationManager.cancel("MinhatoPro-Invitation", inviteIds[0]);
		Intent intentToSend = new Intent("invite-changed");
		intentToSend.putExtra("id", inviteIds[0].intValue());
		// The accept request runs here, inside putExtra, and its boolean outcome becomes the
		// result extra. Every getGameId call below comes after it.
		intentToSend.putExtra("result", acceptInvite.execute());
		broadcaster.sendBroadcast(intentToSend);
		
		Log.i(getClass().getSimpleName(), 
				"Requesting info for game id " + Integer.toString(acceptInvite.getGameId()));
		new GameCheckRequest(acceptInvite.getGameId(), false);
		// Game notifications are keyed by tag "MinhatoPro-Game" and the game id from the accept
		// request.
		notificationManager.cancel("MinhatoPro-Game", acceptInvite.getGameId());
		intentToSend = new Intent("game-changed");
		intentToSend.putExtra("id", acceptInvite.getGameId());
		// A game id above zero counts as success. For example, id 17 broadcasts result true, while
		// 0 or a negative id broadcasts false.
		intentToSend.putExtra("result", acceptInvite.getGameId() > 0);
		broadcaster.sendBroadcast(intentToSend);
		
		return null;
	}

}
