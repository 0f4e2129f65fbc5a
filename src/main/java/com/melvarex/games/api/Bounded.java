package com.melvarex.games.api;

/**
 * This interface represents an object with a width
 * and height.
 *
 */
public interface Bounded {
	
	/**
	 * Returns the width of this bounded object
	 * @return the width of the object
	 */
	int getWidth();
	
	/**
	 * Returns the height of this bounded object
	 * @return the height of the object
	 */
	int getHeight();
	
	/**
	 * 
	 * @return whether this object has no image
	 */
	boolean isEmpty();
}
