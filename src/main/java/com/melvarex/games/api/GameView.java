package com.melvarex.games.api;

import com.melvarex.games.movement.Piece;

public interface GameView {
	void clear();
	void setLevel(int level);
	void handlePress(int x, int y);
	/**
	 * runNext calls this on every call for the current step's piece, so it can see the same piece
	 * many times in a row.
	 */
	void focus(Piece entity);
	void drawRect(Renderer r);
	void setGame(Game game);
	void showMessage(Sequencer message, Sequencer point, Sequencer message2, Sequencer map, Sequencer level, Sequencer time, Sequencer team, Sequencer pauseState);
	void setPaused(boolean paused);
	boolean matches(String footer, String caption);
	void refresh();
	void handleRelease(int x, int y);
	void update();
	void handleDrag(int x, int y);
	String getTitle();
	String getSubtitle();
	long getTime();
	boolean isRunning();
	boolean isReady();
	void pause();
	void resume();
}
