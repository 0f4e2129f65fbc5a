/*
 * Declares per-player operations: a label and avatar, move lookup for a view or a game state,
 * state updates, and a game-over report with scores.
 */
package com.melvarex.games.api;

import com.melvarex.games.minhato.GameState;

public interface Settings {
	String getLabel();
	String getMove(GameView view);
	void setState(String state);
	void gameOver(String stateText, int[] scores, String[] scoreLines, int playerIndex, int winnerIndex, String message);
	boolean hasMove(GameState state);
	boolean isLocal();
	boolean pushState(String state);
	Bounded getAvatar();
}
