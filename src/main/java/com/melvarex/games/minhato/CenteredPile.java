/*
 * Lays cards edge to edge in two rows, with no overlap. The top row takes half the cards, rounded
 * up; the rest go one full card height lower. With 5 cards, maxRows is 5/2-1 = 1, then 2 because
 * the count is odd, so cards 0 to 2 go on top and 3 to 4 go below. An empty pile is skipped, and
 * an unset region throws here, because nothing catches it.
 */
package com.melvarex.games.minhato;

import com.melvarex.games.movement.Point2;

public class CenteredPile extends MeldPile {
    public CenteredPile(String name) {
        super(name);
    }

    @Override
    public void layoutCards() {
        synchronized (cards) {
            if(cards.isEmpty()) return;

            int xOffset = cards.get(0).getSpriteWidth();
            int yOffset = cards.get(0).getSpriteHeight();
            int maxRows = cards.size() / 2 - 1;
            int cardCount = cards.size();

            if(cardCount % 2 == 1) ++maxRows;

            for (int i = 0; i < cardCount; i++) {
                if(i > maxRows) {
                    cards.get(i).setPosition(region.left + (i - maxRows - 1) * xOffset, region.top + yOffset);
                }
                else {
                    cards.get(i).setPosition(region.left + i * xOffset, region.top);
                }
            }
        }
    }

    @Override
    public Point2 nextPosition() {
        synchronized (cards) {
            if(cards.isEmpty()) return new Point2(region.left, region.top);

            int xOffset = cards.get(0).getSpriteWidth();
            int yOffset = cards.get(0).getSpriteHeight();
            int cardCount = cards.size();
            int maxRows = cardCount / 2 - 1;

            if(cardCount % 2 == 1) ++maxRows;

            // For 4 cards 50 wide and 70 tall, maxRows is 1 and the result is (left + 100, top +
            // 70).
            if(cardCount > maxRows) {
                return new Point2(region.left + (cardCount - maxRows - 1) * xOffset, region.top + yOffset);
            }
            else {
                return new Point2(region.left + cardCount * xOffset, region.top);
            }
        }
    }
}
