/*
 * Mutable rectangle stored as its four edges, with inclusive point containment, a corner-based
 * overlap test and symmetric inset.
 */
package com.melvarex.games.movement;

import java.util.Locale;

public class Rect2 {
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public Rect2(int left,int top,int right,int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	/**
	 * The absolute value keeps the size positive even if top and bottom are swapped.
	 */
	public int getHeight() {
		return Math.abs(bottom - top);
	}
	
	/**
	 * All four edges count as inside. When left exceeds right or top exceeds bottom, no point is
	 * contained.
	 */
	public boolean contains(int x,int y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}
	
	// True when any corner of r lies inside this rectangle
	public boolean intersects(Rect2 r) {
		return contains(r.left,r.top) || contains(r.left,r.bottom) || contains(r.right,r.top) || contains(r.right,r.bottom);
	}
	
	public int getWidth() {
		return Math.abs(right - left);
	}
	
	/**
	 * Positive values shrink both sides, so (0,0,10,10) inset by (2,3) becomes (2,3,8,7).
	 */
	public void inset(int dx,int dy) {
		left += dx;
		right -= dx;
		top += dy;
		bottom -= dy;
	}
	
	@Override
	public String toString() {
		// Gives left, top, right, bottom, so that example prints 2x3-8x7; Locale.US fixes the
		// digit format whatever the default locale is.
		return String.format(Locale.US, "%dx%d-%dx%d",left,top,right,bottom);
	}
}
