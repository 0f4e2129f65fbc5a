package com.melvarex.games.api;

import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Rect2;

public interface Renderer {
	Rect2 getViewport();
	void drawAt(int x, int y, Bounded texture);
	/**
	 * Piece.draw passes its position plus its sprite size as the far corner.
	 */
	void drawUnit(Piece piece, int x, int y,int right, int bottom);
	void setViewport(Rect2 rect2);
	void drawGroup(Settings settings, Rect2 selectionBox,boolean tagged, int team);
}
