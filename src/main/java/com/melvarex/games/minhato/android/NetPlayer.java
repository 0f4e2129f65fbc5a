package com.melvarex.games.minhato.android;

import com.melvarex.games.api.Bounded;
import com.melvarex.games.api.GameView;
import com.melvarex.games.api.Settings;
import com.melvarex.games.minhato.GameState;
import com.melvarex.games.minhato.android.activity.NetGameActivity;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.data.model.User;
import com.melvarex.games.minhato.api.request.GameOverRequest;
import com.melvarex.games.minhato.api.request.GameStateRequest;

/**
 * Settings for one seat in an online game. Moves and results are sent as requests, and the last
 * state is kept in the local game directory.
 */
public class NetPlayer implements Settings
{
	private boolean newStatePending = false;
	private NetGameActivity activity;
	private int playerId;
	private int gameId;
	private int position;
	private String playerName;
	private BitmapImage avatar;
	private String description;

	/**
	 * A player in an online game.
	 * @param activity	the activity showing the game
	 * @param playerId	the player's user id
	 * @param gameId	the online game's id
	 * @param position	the player's seat in the game
	 */
	public NetPlayer(NetGameActivity activity, int playerId, int gameId, int position)
	{
		this.activity = activity;
		this.playerId = playerId;
		this.gameId = gameId;
		this.position = position;

		User player;
		// "default" is the image cache key used when no image URL is known.
		String imageUrl = "default";
		// The name comes from the signed-in user first, then the user directory, and otherwise
		// falls back to "Player-<id>".
		if (playerId == AppState.session.getUserId())
		{
			playerName = AppState.session.getDisplayName();
			if (AppState.session.getImageUrl() != null && AppState.session.getImageUrl().length() > 0)
				imageUrl = AppState.session.getImageUrl();
		}
		else if ((player = AppState.store.getUser(playerId)) != null)
		{
			playerName = player.toString();
			if (player.getImageUrl() != null && player.getImageUrl().length() > 0)
				imageUrl = player.getImageUrl();
		}
		else
			playerName = ("Player-" + playerId);
		avatar = new BitmapImage(AppState.imageCache.get(imageUrl));
		description = playerName + ", userID:" + playerId + ", gameID:" + gameId + ", position:" + position;
	}

	@Override
	public String getLabel()
	{
		return playerName;
	}

	@Override
	public void setState(String state)
	{
		// Any state other than "Accepted" marks a new state to apply, which hasMove reports once.
		if (!"Accepted".equals(state))
			newStatePending = true;
	}

	@Override
	public String getMove(GameView view)
	{
		Game game = AppState.store.getGame(gameId);
		if (game != null)
			return game.getCurrentState();
		else
			return null;
	}

	@Override
	public void gameOver(String text, int[] values, String[] names, int playerIndex, int indexWon, String message)
	{
		AppState.sendRequest(activity, new GameOverRequest(gameId, message, values, names));
	}

	@Override
	public boolean pushState(String move)
	{
		Game game = AppState.store.getGame(gameId);
		if (game != null)
		{
			// The local record is updated first, so getMove returns this move straight away. The
			// request is sent even when the game isn't in the directory.
			game.setCurrentState(move);
			AppState.store.updateGame(game);
		}
		AppState.sendRequest(activity, new GameStateRequest(gameId, move));
		activity.cancelNotification(gameId);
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
		// Only the seat of the signed-in user is local.
		return (playerId == AppState.session.getUserId());
	}

	@Override
	public boolean hasMove(GameState state)
	{
		// One-shot: the flag clears after it is reported, so later calls return false until
		// setState sets it again.
		if (newStatePending)
		{
			newStatePending = false;
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
