package com.melvarex.games.minhato.android;

import android.graphics.Bitmap;
import android.util.Log;

import com.melvarex.games.api.Bounded;
import com.melvarex.games.api.GameView;
import com.melvarex.games.api.Settings;
import com.melvarex.games.minhato.GameState;

/**
 * Settings for a computer-controlled player. isLocal is always false, hasMove is always true,
 * and no moves or results are stored.
 */
public class ComputerPlayer implements Settings
{
	private BitmapImage avatar;
	private String name;

	/**
	 * A computer-controlled player.
	 * @param label	the player's name
	 * @param image	the player's avatar
	 */
	public ComputerPlayer(String label, Bitmap image)
	{
		name = label;
		avatar = new BitmapImage(image);
	}

	@Override
	public String getLabel()
	{
		return name;
	}

	@Override
	public void setState(String state)
	{
		// server states are ignored for this seat
	}

	@Override
	public String getMove(GameView view)
	{
		return view.playComputerMove();
	}

	@Override
	public void gameOver(String text, int[] values, String[] names,
			int playerIndex, int indexWon, String message)
	{
		// Only logs; no results are recorded for this player.
		Log.e(this.getClass().getSimpleName(), "The computer player never ends the game!");
	}

	@Override
	public boolean pushState(String move)
	{
		Log.d(this.getClass().getSimpleName(), "The computer player never sends moves!");
		// Every move is refused and nothing is stored.
		return false;
	}

	@Override
	public Bounded getAvatar()
	{
		return avatar;
	}

	@Override
	public boolean isLocal()
	{
		return false;
	}

	@Override
	public boolean hasMove(GameState state)
	{
		return true;
	}
}
