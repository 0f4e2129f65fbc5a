/*
 * Declares the host window's operations, several with the same signatures as Game's, such as
 * repaint, markDirty, addFormation, renderFrame and startDialog; showToast here adds a duration
 * flag, and the host also supplies a stats File and its window rectangle.
 */
package com.melvarex.games.api;

import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Rect2;

import java.io.File;

public interface WindowHost {
	void repaint();
	void markDirty(Rect2 rect);
	void addFormation(Formation o);
	void renderFrame(Renderer r, Settings player, Rect2 nameSquare, boolean current);
	void onAvatarClicked(Settings player);
	void setStatusText(String text);
	void startDialog(String message, int localIndex, String[] scoreLines, PlayerHand[] wonPiles);
	void showToast(String text, boolean longTime);
	void setScoreTitle(boolean partnered, int[] scores);
	boolean isRingerMuted();
	File getStatsFile();
	Rect2 getWindowRect();
}
