/*
 * Declares the board-level operations the rest of the program calls, plus a plain record of
 * settings. Of the code shown, only the animation classes use it. AnimationQueue reads getBounds
 * to size its moves, and AnimationStep calls markDirty around each piece update and repaint for
 * steps with no piece.
 */
package com.melvarex.games.api;

import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Rect2;

public interface Game {
	GameInfo loadStats();
	void addEntities(int localIndex, PlayerHand... wonPiles);
	void markDirty(Rect2 rect);
	void addFormation(Formation o);
	void renderFrame(Renderer r, Settings player, Rect2 nameSquare, boolean current);
	void selectPlayer(Settings player);
	void saveStats(GameInfo stats);
	void log(String message);
	void startDialog(String message, int localIndex, String[] scoreLines, PlayerHand[] wonPiles);
	void setSoundEnabled(boolean enabled);
	void showScores(boolean partnered, PlayerHand... wonPiles);
	Rect2 getBounds();
	void showMessage(String message);
	void showToast(String text);
	boolean shouldPlaySound();
	boolean isSoundEnabled();
	void restart();
	void nextTurn();
	void repaint();
	
	/**
	 * Mutable holder with public fields and no behaviour; the integer fields start at zero and the
	 * strings at null until set.
	 */
	public class GameInfo {
		public String title;
		public String subtitle;
		public String caption;
		public String tooltip;
		public String helpText;
		public String footer;
		public String iconPath;
		public String soundPath;
		public int rows;
		public int columns;
		public int minLevel = 0;
		public int maxLevel = 0;
		public int stepCount = 0;
		public int startValue = 0;
		public int endValue = 0;
		public int fontSize = 0;
		public int spacing = 0;
	}
}
