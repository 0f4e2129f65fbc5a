/*
 * Fetches the current user's profile in the background and broadcasts it as userinfo-refresh, with
 * a result flag saying whether the fetch worked.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.melvarex.games.minhato.api.request.UserInfoTask;

public class RefreshUserInfoTask extends AsyncTask<Void, Void, Void> {
	private LocalBroadcastManager broadcaster;
	
	public RefreshUserInfoTask(LocalBroadcastManager broadcaster) {
		this.broadcaster = broadcaster;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		UserInfoTask grabUserInfo = new UserInfoTask();
		boolean wasSuccessful = grabUserInfo.execute();
		Intent intentToSend = new Intent("userinfo-refresh");
		intentToSend.putExtra("result", wasSuccessful);
		// Profile extras are added only on success. On failure receivers get result false alone
		// and must not expect userid, name, random_invites or image_url.
		if (wasSuccessful) {
			intentToSend.putExtra("userid", grabUserInfo.getUserId());
			intentToSend.putExtra("name", grabUserInfo.getFirstName());
			intentToSend.putExtra("random_invites", grabUserInfo.isRandomInvites());
			intentToSend.putExtra("image_url", grabUserInfo.getImageUrl());				
		}

		broadcaster.sendBroadcast(intentToSend);

		return null;
	}
	
}
