package com.melvarex.games.api;

/**
 * Marker interface.
 *
 */
public interface Tag {
	
}
