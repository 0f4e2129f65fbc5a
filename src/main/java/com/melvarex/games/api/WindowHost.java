package com.melvarex.games.api;

import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Rect2;

import java.io.File;

/**
 * Window-side counterpart that repeats Game's formation, render and dialog calls.
 */
public interface WindowHost {
	void repaint();
	void setWindowRect(Rect2 rect2);
	void addFormation(Formation o);
	void renderFrame(Renderer r, Settings selectionBox, Rect2 properties,boolean raised);
	void addFormation(Settings f);
	void setTitle(String title);
	void startDialog(String message, int i, String[] strings, PlayerHand[] players);
	void setFullscreen(String tasteTheNa, boolean b);
	void setKeys(boolean b, int[] keys);
	boolean isFocused();
	File getStatsFile();
	Rect2 getWindowRect();
}
