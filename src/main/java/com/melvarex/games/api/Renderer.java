/*
 * Drawing target for pieces: Piece.draw calls drawAt for its texture, drawUnit for a raised piece
 * and drawHighlight for a marked one.
 */
package com.melvarex.games.api;

import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Rect2;

public interface Renderer {
	Rect2 getViewport();
	void drawAt(int x, int y, Bounded texture);
	void drawUnit(Piece piece, int x, int y,int right, int bottom);
	void drawHighlight(Rect2 rect);
	void drawGroup(Settings player, Rect2 bounds, boolean selected, int style);
}
