package com.melvarex.games.minhato;

import com.melvarex.games.movement.Piece;

public class MoveInfo {
	public int posX;
	public int posY;
	public String title;
	public int type;
	public Piece card;

	/**
	 * The constructor takes label, type, piece, x, y, an order that differs from the field order.
	 */
	public MoveInfo(String label, int moveType, Piece piece, int px, int py) {
		posX = px;
		posY = py;
		title = label;
		type = moveType;
		card = piece;
	}
}
