/*
 * One queued target state for a piece: position, raised and marked flags, and how long it holds.
 * On the first advance it applies that state, marks the board dirty around the piece and plays its
 * callback. Each advance then adds AnimationQueue.tickRate until the duration is reached.
 */
package com.melvarex.games.movement;

import com.melvarex.games.api.Sequencer;

public class AnimationStep {
	public Piece unit;
	private boolean started = false;
	private int elapsed = 0;
	private int targetX;
	private int targetY;
	private int duration;
	private boolean raised;
	private boolean marked;
	private Sequencer callback;
	
	public AnimationStep(Piece unit,int x,int y,int duration,boolean raised,boolean marked) {			
		this.unit = unit;
		this.targetX = x;
		this.targetY = y;
		this.duration = duration;
		this.raised = raised;
		this.marked = marked;
	}
	
	private void execute() {
		if(unit != null) {
			// Marking before and after the move redraws both the area left and the area entered;
			// setPosition clears the cached bounds, so the second call sees the new rectangle.
			AnimationQueue.board.markDirty(unit.getBounds());
			unit.setVisible(true);
			unit.setPosition(targetX,targetY);
			if(raised) {
				unit.raise();
			} else { 
				unit.lower();
			}
			unit.setMarked(marked);
			AnimationQueue.board.markDirty(unit.getBounds());
			if(callback != null) {
				callback.play();
			}
		} else {
			AnimationQueue.board.repaint();
		}
	}
	
	public void setCallback(Sequencer callback) {
		this.callback = callback;
	}
	
	public boolean advance() {
		if(!started) {
			execute();
			started = true;
		}
		
		elapsed += AnimationQueue.tickRate;
		return elapsed >= duration;
	}
}
