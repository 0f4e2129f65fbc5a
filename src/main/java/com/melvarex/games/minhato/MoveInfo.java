package com.melvarex.games.minhato;

import com.melvarex.games.movement.Piece;

public class MoveInfo {
	public int rowColor;
	public int textStripColor;
	public String title;
	public int points;
	public Piece card;

	/**
	 * The constructor takes label, points, piece, row colour, text colour, an order that differs from the field order.
	 */
	public MoveInfo(String label, int points, Piece piece, int rowColor, int textStripColor) {
		this.rowColor = rowColor;
		this.textStripColor = textStripColor;
		title = label;
		this.points = points;
		card = piece;
	}
}
