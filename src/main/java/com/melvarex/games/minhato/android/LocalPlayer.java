package com.melvarex.games.minhato.android;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.melvarex.games.api.Bounded;
import com.melvarex.games.api.Game;
import com.melvarex.games.api.Game.GameInfo;
import com.melvarex.games.api.GameView;
import com.melvarex.games.api.Settings;
import com.melvarex.games.minhato.GameState;

import java.util.Date;

/**
 * Settings for a player on this device: moves go to shared preferences, results to the Game's
 * statistics.
 */
public class LocalPlayer implements Settings
{
	private Game game;
	private SharedPreferences prefs;
	private String name;
	private BitmapImage avatar;

	/**
	 * A player on this device; its moves are saved to shared preferences and its results to the game statistics.
	 * @param game	the game holding the statistics
	 * @param prefs	where moves are saved
	 * @param label	the player's name
	 * @param image	the player's avatar
	 */
	public LocalPlayer(Game game, SharedPreferences prefs, String label, Bitmap image)
	{
		this.game = game;
		this.prefs = prefs;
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
		Log.e(this.getClass().getSimpleName(), "getMove() should not be called for local players!");
		// Always null; local moves are not read back through this call.
		return null;
	}

	@Override
	public boolean pushState(String move)
	{
		// Each move replaces the previous one under the same key. apply() writes in the
		// background.
		prefs.edit().putString("Minhato", move).apply();
		return true;
	}

	@Override
	public Bounded getAvatar()
	{
		return avatar;
	}

	@Override
	public boolean isLocal()
	{
		return true;
	}

	@Override
	public boolean hasMove(GameState state)
	{
		return false;
	}

	@Override
	public void gameOver(String text, int[] values, String[] names, int playerIndex, int indexWon, String message)
	{
		// Reads, updates and writes back the whole statistics row, so a failed load starts these
		// totals from a fresh GameInfo.
		GameInfo config = game.loadStats();

		// indexWon -1 means nobody won. Any other index that isn't playerIndex counts as another
		// player's win.
		if (playerIndex == indexWon)
		{
			config.minLevel++; // this player won
		}
		else if (indexWon != -1)
		{
			config.fontSize++; // another player won
		}
		else
		{
			config.maxLevel++; // nobody won
		}

		// Strictly greater, so a tie keeps the earlier best score, name and date.
		if (values[playerIndex] > config.spacing)
		{
			config.spacing = values[playerIndex];
			config.iconPath = names[playerIndex];
			config.tooltip = FileStatsPlayer.DATE_FORMAT.format(new Date());
		}
		// endValue totals this player's points, and stepCount totals the points of every other
		// player.
		config.endValue += values[playerIndex];

		for (int i = 0; i < values.length; i++)
		{
			if (playerIndex == i) continue;
			config.stepCount += values[i];

			if (values[i] > config.startValue)
			{
				config.startValue = values[i];
				config.title = names[i];
				config.subtitle = FileStatsPlayer.DATE_FORMAT.format(new Date());
			}
		}
		game.saveStats(config);
	}
}
