package com.melvarex.games.api;

/**
 * This interface represents a Command object
 * that can be synchronized with an animation.
 *
 */
public interface Sequencer {
	/**
	 * When true, AnimationQueue places the callback using getDuration divided by tickRate.
	 */
	boolean isLooping();
	
	int getDuration();
	
	/**
	 * Starts the sound; AnimationStep fires it when its step
	 * is applied.
	 */
	void play();
}
