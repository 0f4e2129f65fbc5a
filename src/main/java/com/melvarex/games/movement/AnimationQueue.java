/*
 * Builds an ordered list of AnimationSteps for piece moves, teleports and attack shakes, then
 * plays it back one tick per runNext call. Each queue method appends under a lock on the list.
 * attachCallback and attachCallbackFirst hang a Sequencer on a step that is already queued, so
 * they must follow the queueing they target. The static board and tickRate are read by queueMove
 * and by every step, so both must be set before use.
 */
package com.melvarex.games.movement;

import com.melvarex.games.api.Game;
import com.melvarex.games.api.GameView;
import com.melvarex.games.api.Sequencer;

import java.util.ArrayList;

public class AnimationQueue {
	/**
	 * Index of the step now playing; it only grows and steps are never removed, so played steps
	 * stay in the list.
	 */
	private int stepIndex = 0;
	private ArrayList<AnimationStep> steps = new ArrayList<AnimationStep>();
	public static Game board;
	/**
	 * Added to each step's elapsed time on every advance and used as a divisor for looping
	 * callbacks, so it must not be zero when one is attached.
	 */
	public static int tickRate;
	
	public void queueMove(Piece piece, int tileX, int tileY) {
		Rect2 properties = board.getBounds();
		int startPixelX = piece.getX();
		int startPixelY = piece.getY();
		int textureSize = 10;
		int x = startPixelX * textureSize;
		int y = startPixelY * textureSize;
		
		int targetPixelX = tileX * textureSize;
		int targetPixelY = tileY * textureSize;
		
		// Start minus target. Only the sizes are used below; the signs are set again afterwards by
		// comparing target with start.
		int stepX = x - targetPixelX;
		int stepY = y - targetPixelY;
		int tW = properties.getWidth();
		int tH = properties.getHeight();
		
		// The longer axis moves by the board size, the shorter one proportionally
		if(Math.abs(stepX) > Math.abs(stepY)) {
			tH = tW;
			if(Math.abs(stepX) > tH) {
				stepY = Math.abs(stepY) / (Math.abs(stepX) / tH);
			} else {
				stepY = 1;
			}
			
			stepX = tH;
		} else {
			tW = tH;
			if(Math.abs(stepY) > tW) {
				stepX = Math.abs(stepX) / (Math.abs(stepY) / tW);
			} else {
				stepX = 1;
			}
			
			stepY = tW;
		}
		
		if(targetPixelX < x) {
			stepX = -stepX;
		}
		
		if(targetPixelY < y) {
			stepY = -stepY;
		}
		
		// Example: a piece at (0,0) with target (100,0) on a board 50 wide gives stepX 50 and
		// stepY 0, so each step adds 5 to x. The count limit stops the loop after 11 steps at
		// x=55, and the final step jumps to (100,0).
		int travelCount = 0;
		int stepSize = textureSize;
		x = piece.getX();
		y = piece.getY();
		
		synchronized(steps) {
			// Stops once either axis passes its target or after 11 intermediate steps; each step
			// copies the piece's current raised and marked flags.
			do {
				x += stepX / stepSize;
				y += stepY / stepSize;
				steps.add(new AnimationStep(piece, x, y, stepSize, piece.isRaised(), piece.isMarked()));
			} while(((stepX < 0 && x >= tileX) || (stepX >= 0 && x <= tileX)) && ((stepY < 0 && y >= tileY) || (stepY >= 0 && y <= tileY)) && ++travelCount <= stepSize);
			// Always lands exactly on the target and clears the mark.
			steps.add(new AnimationStep(piece, tileX, tileY, stepSize, piece.isRaised(), false));
		}
	}
	
	/**
	 * One step straight to (x,y), held for a duration of 10 and keeping the current mark.
	 */
	public void queueTeleport(Piece u,int x,int y,boolean raised) {
		synchronized(steps) {
			steps.add(new AnimationStep(u,x,y,10,raised,u.isMarked()));
		}
	}
	
	/**
	 * Marks both pieces at once, before playback. Then it queues ten shakes that cycle diagonal
	 * offsets of one around the positions read now, with the mark blinking on odd steps, and ends
	 * with steps back to those positions that clear the marks. A lone attacker holds each of its
	 * steps twice as long.
	 */
	public void queueAttack(Piece attacker, Piece defender) {
		attacker.setMarked(true);
		if(defender != null) {
			defender.setMarked(true);
		}
		
		synchronized(steps) {
			for(int i = 0; i < 10; i++) {
				int tx = 0;
				int ty = 0;
				
				switch(i % 4) {
				case 0:
					tx = 1;
					ty = 1;
					break;
				case 1:
					tx = 1;
					ty = -1;
					break;
				case 2:
					tx = -1;
					ty = -1;
					break;
				case 3:
					tx = -1;
					ty = 1;
					break;
				}
				
				steps.add(new AnimationStep(attacker, attacker.getX() + tx, attacker.getY() + ty, defender != null ? 20 : 40, true, i % 2 == 1));
				
				if(defender != null) {
					steps.add(new AnimationStep(defender, defender.getX() + tx, defender.getY() + ty, 30, true, i % 2 == 1));
				}
			}
			
			steps.add(new AnimationStep(attacker, attacker.getX(), attacker.getY(), defender != null ? 10 : 20, true, false));
			if(defender != null) {
				steps.add(new AnimationStep(defender, defender.getX(), defender.getY(), 10, true, false));
			}
		}
	}
	
	/**
	 * By default the callback goes on the last step, replacing any callback already there. A looping
	 * callback goes duration / tickRate steps from the start, and never past the last step. For
	 * example, 10 steps, duration 60 and tickRate 20 give index 7, which is steps.get(3).
	 */
	public void attachCallback(Sequencer callback) {
		if(steps == null) {
			return;
		}
		
		synchronized(steps) {
			if(steps.size() == 0) {
				return;
			}
			
			// Counts back from the end, so 1 is the last step. A callback plays only when its step
			// first executes, so one attached to a step that has already started never plays.
			int index = 1;
			if(callback.isLooping()) {
				index = Math.max(steps.size() - callback.getDuration() / tickRate, 1);
			}
			
			steps.get(steps.size() - index).setCallback(callback);
		}
	}
	
	public boolean runNext(GameView view) {
		// Read outside the lock; true once every queued step has finished.
		if(stepIndex >= steps.size()) {
			return true;
		}
		
		synchronized(steps) {
			AnimationStep step = steps.get(stepIndex);
			if(step.unit != null) {
				step.unit.setVisible(true);
				view.setHoverCard(step.unit);
			}
			
			// The first advance applies the step's target; later calls only wait out its duration.
			if(step.advance()) {
				stepIndex++;
			}
			
			return stepIndex >= steps.size();
		}
	}
	
	/**
	 * Replaces any callback on the first step ever queued, which may already have played because
	 * steps are never removed.
	 */
	public void attachCallbackFirst(Sequencer c) {
		if(steps == null) {
			return;
		}
		
		synchronized(steps) {
			if(steps.size() == 0) {
				return;
			}
			
			steps.get(0).setCallback(c);
		}		
	}
}
