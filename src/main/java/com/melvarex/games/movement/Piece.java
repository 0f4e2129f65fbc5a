/*
 * Holds one piece's drawing position, fixed grid cell, sprite and raised, marked and visible
 * flags, and draws itself through a Renderer. Position and sprite setters clear a cached bounds
 * rectangle, which getBounds rebuilds, so hit tests and highlights follow moves. Pieces sort by
 * grid row, then column. Lowered pieces draw a texture shared by all pieces, so it must be set
 * through setTexture before they draw.
 */
package com.melvarex.games.movement;

import com.melvarex.games.api.Bounded;
import com.melvarex.games.api.Renderer;
import com.melvarex.games.api.Tag;

/**
 * A piece represents an actor positioned on a game board.
 *
 */
public class Piece implements Comparable {
	
	/**
	 * Shared by every piece; null until setTexture is called.
	 */
	private static Bounded texture = null;
	private static Tag camera = null;
	
	public static Bounded getTexture() {
		return Piece.texture;
	}
	
	public static void setTexture(Bounded texture) {
		Piece.texture = texture;
	}
	
	public static void setCamera(Tag camera) {
		Piece.camera = camera;
	}
	
	private boolean raised = false;
	private boolean marked = false;
	/**
	 * Cached rectangle, where null means it must be rebuilt.
	 */
	private Rect2 bounds = null;
	private Bounded sprite;
	private Point2 position = new Point2(0,0);
	private boolean visible = true;
	/**
	 * Bit set tested by hasFlag; it is fixed at construction.
	 */
	private int mask;
	
	/**
	 * Row decides first and column breaks ties, so a piece at column 5, row 1 sorts before one at
	 * column 0, row 2. Two pieces in the same cell compare as 0.
	 */
	public int compareDepth(Piece p) {
		if(getRow() < p.getRow()) {
			return -1;
		} else if(p.getRow() < getRow()) {
			return 1;
		}
		
		if(getColumn() < p.getColumn()) {
			return -1;
		} else if(p.getColumn() < getColumn()) {
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Goes through the setters so the cached bounds are cleared.
	 */
	public void moveTo(Point2 point) {
		setX(point.x);
		setY(point.y);
	}
	
	/**
	 * Raised pieces draw their own sprite and their unit. Lowered pieces draw only the shared
	 * texture. A marked piece draws a highlight around its bounds.
	 */
	public void draw(Renderer r) {
		if(!visible) {
			return;
		}
		
		int x;
		int y;
		Bounded texture;
		if(raised) {
			x = position.x;
			y = position.y;
			texture = sprite;
		} else {
			x = position.x;
			y = position.y;
			texture = Piece.texture;
		}
		
		r.drawAt(x, y,texture);
		
		if(visible && raised) {
			r.drawUnit(this,position.x,position.y,position.x + getSpriteWidth(),position.y + getSpriteHeight());
		}
		
		if(marked) {
			r.drawHighlight(getBounds());
		}
	}
	
	public void setMarked(boolean marked) {
		this.marked = marked;
	}
	
	/**
	 * Assigned only by the constructor and separate from the drawing position, which changes as
	 * the piece moves.
	 */
	private int column;
	private int row;
	
	public Piece(int column,int row,int mask) {
		this.column = column;
		this.row = row;
		this.mask = mask;
	}
	
	/**
	 * True if any bit of flag is in the mask: mask 6 with flag 3 gives true, and flag 0 always
	 * gives false.
	 */
	public boolean hasFlag(int flag) {
		return (flag & mask) != 0;
	}
	
	public boolean containsPoint(int x,int y) {
		return getBounds().contains(x, y);
	}

	public int getMask() {
		return mask;
	}
	
	public void setX(int x) {
		this.position.x = x;
		bounds = null;
	}
	
	public void setPosition(int x,int y) {
		setX(x);
		setY(y);
	}
	
	/**
	 * Bounds size comes from the sprite, so the cache has to be rebuilt.
	 */
	public void setSprite(Bounded texture) {
		bounds = null;
		this.sprite = texture;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * Zero with no sprite or an empty sprite.
	 */
	public int getSpriteHeight() {
		if(sprite == null || sprite.isEmpty()) {
			return 0;
		} else {
			return sprite.getHeight();
		}
	}
	
	public void setY(int y) {
		this.position.y = y;
		bounds = null;
	}
	
	/**
	 * Throws ClassCastException for an argument that is not a Piece.
	 */
	@Override
	public int compareTo(Object arg0) {
		return compareDepth((Piece)arg0);
	}

	public Bounded getSprite() {
		return sprite;
	}

	public int getRow() {
		return row;
	}
	
	/**
	 * Returns the internal point. Writing its fields moves the piece without clearing the cached
	 * bounds.
	 */
	public Point2 getPosition() {
		return position;
	}
	
	/**
	 * Right and bottom are position plus sprite size. With no sprite this gives a zero-size
	 * rectangle, which still contains its one corner point because contains is inclusive.
	 */
	public Rect2 getBounds() {
		if(bounds == null) {
			bounds = new Rect2(position.x,position.y,position.x + getSpriteWidth(),position.y + getSpriteHeight());
		}
		
		return bounds;
	}

	public int getColumn() {
		return column;
	}

	public int getSpriteWidth() {
		if(sprite == null || sprite.isEmpty()) {
			return 0;
		} else {
			return sprite.getWidth();
		}
	}

	public int getX() {
		return position.x;
	}
	
	public int getY() {
		return position.y;
	}

	public boolean isRaised() {
		return raised;
	}
	
	public boolean isMarked() {
		return marked;
	}

	public void lower() {
		this.raised = false;
	}
	
	public void raise() {
		this.raised = true;
	}
}
