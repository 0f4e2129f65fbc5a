/*
 * Declares the table view's operations: press, drag and release input, per-tick updates, state
 * restore and move helpers. AnimationQueue.runNext calls only setHoverCard, passing the piece of
 * the step it is running.
 */
package com.melvarex.games.api;

import com.melvarex.games.movement.Piece;

public interface GameView {
	void layoutPiles();
	void setTickRate(int tickRate);
	void handlePress(int x, int y);
	void setHoverCard(Piece card);
	void drawTable(Renderer r);
	void setGame(Game game);
	void setSounds(Sequencer shuffle, Sequencer deal, Sequencer draw, Sequencer hand, Sequencer playerMeld, Sequencer opponentMeld, Sequencer win, Sequencer lose);
	void setDeckOnRight(boolean deckOnRight);
	boolean restoreState(String priorState, String currentState);
	void recordResult();
	void handleRelease(int x, int y);
	void startNewGame();
	void handleDrag(int x, int y);
	String playComputerMove();
	String getSubtitle();
	long getLastTouchTime();
	boolean isDeckOnRight();
	boolean isPileSpread();
	void showHint();
	void tick();
}
