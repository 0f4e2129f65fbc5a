/*
 * Wraps a MediaPlayer made from a sound resource as a Sequencer. The loop flag is kept for
 * isLooping and is not passed to the player.
 */
package com.melvarex.games.minhato.android;

import android.content.Context;
import android.media.MediaPlayer;

import com.melvarex.games.api.Sequencer;

public class SoundEffect implements Sequencer {
	private MediaPlayer player;
	private boolean looping;
	
	public SoundEffect(Context context, int soundId, boolean loop) {
		player = MediaPlayer.create(context, soundId);
		looping = loop;
	}
	
	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public boolean isLooping() {
		return looping;
	}

	@Override
	public void play() {
		player.start();
	}
}
