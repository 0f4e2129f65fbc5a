package com.melvarex.games.api;

import com.melvarex.games.minhato.GameState;

/**
 * Passed to Game.renderFrame and Renderer.drawGroup.
 */
public interface Settings {
	String getLabel();
	String formatFor(GameView view);
	void setLabel(String localized);
	void configure(String key, int[] data, String[] items, int priority, int width, String style);
	boolean accepts(GameState state);
	boolean isEnabled();
	boolean isAllowed(String string);
	Bounded getView();
}
