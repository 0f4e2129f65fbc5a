package com.melvarex.games.api;

/**
 * This interface represents a Command object
 * that can be synchronized with an animation.
 *
 */
public interface Sequencer {
	/**
	 * When true, AnimationQueue places the callback using getProgress divided by tickRate.
	 */
	boolean isDone();
	
	int getProgress();
	
	/**
	 * This method is fired when the sequence
	 * is complete.
	 */
	void onComplete();
}
