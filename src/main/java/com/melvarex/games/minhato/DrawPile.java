/*
 * Shows the draw pile as a shallow stack: each of the first four cards is shifted 3 units further
 * right and down, and every later card sits at (12, 12) from the region corner. nextPosition
 * always returns that last spot.
 */
package com.melvarex.games.minhato;

import com.melvarex.games.movement.Point2;

public class DrawPile extends MeldPile {
    public DrawPile() {
        super("Draw");
    }

    @Override
    public void layoutCards() {
        synchronized (cards) {
            for(int i=0; i< cards.size(); i++) {
                if(i < 4) {
                    cards.get(i).setPosition(region.left + (i * 3), region.top + (i * 3));
                }
                else {
                    cards.get(i).setPosition(region.left + 12, region.top + 12);
                }
            }
        }
    }

    @Override
    public Point2 nextPosition() {
        synchronized (cards) {
            return new Point2(region.left + 12, region.top + 12);
        }
    }
}
