/*
 * Encodes a bitmap as PNG and uploads it once the shared session has an id, then broadcasts
 * upload-complete with the outcome. The polling loop gives other code a short time to set the
 * session id before the upload is attempted.
 */
package com.melvarex.games.minhato.android.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvarex.games.minhato.core.AppState;

import java.io.ByteArrayOutputStream;

public class UploadImageTask extends AsyncTask<Bitmap, Void, Boolean> {
	private LocalBroadcastManager broadcaster;
	
	public UploadImageTask(LocalBroadcastManager broadcaster) {
		this.broadcaster = broadcaster;
	}

	@Override
	protected Boolean doInBackground(Bitmap... images) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 does not change the bytes. The whole
		// encoded image is held in memory.
		images[0].compress(Bitmap.CompressFormat.PNG, 100, bos);
		com.melvarex.games.minhato.api.request.UploadImageTask uploadImageTask = new com.melvarex.games.minhato.api.request.UploadImageTask(bos.toByteArray());
		// Wait a few short intervals for the session to become valid before uploading
		int waitCount = 0;
		// The loop makes at most five 250 ms sleeps, about 1.25 s in total. An interrupt only logs
		// a warning and the loop goes on counting.
		while (waitCount < 5) {
			waitCount++;
			try {
				Thread.sleep(250);
				if (AppState.session.hasSessionId()) {
					break;
				}
			} catch (InterruptedException e) {
				Log.w(getClass().getSimpleName(), "Interrupted waiting for a valid session");
			}
		}
		if (AppState.session.hasSessionId()) {
			boolean result = uploadImageTask.execute();
			images[0].recycle();
			Intent intentToSend = new Intent("upload-complete");
			intentToSend.putExtra("okay", result);	
			broadcaster.sendBroadcast(intentToSend);
			return result;
		}
		// Without a session id no broadcast is sent and the bitmap is not recycled, so receivers
		// hear nothing and the caller still holds the image.
		return false;
	}

}
