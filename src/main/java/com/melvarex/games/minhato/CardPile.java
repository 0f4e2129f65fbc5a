/*
 * Keeps an ordered list of card Pieces for one table area, places them inside a screen rectangle,
 * draws them, and saves or restores them as indices into the shared deck. Methods that read or
 * change the list lock on the list itself, so calls from different threads are serialized. The
 * region must be set through setRegion before layout or nextPosition can place cards. serialize
 * and restoreState both go through CardDeck.getDeck, so the deck for the current screen shape must
 * exist first.
 */
package com.melvarex.games.minhato;

import com.melvarex.games.api.Renderer;
import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Point2;
import com.melvarex.games.movement.Rect2;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "unused", "RedundantSuppression" })
public class CardPile {
	private String name;
	// List order is stacking order: the last card is drawn last and is the first one findCardAt
	// finds. Subclasses lay out this list directly.
	protected ArrayList<Piece> cards = new ArrayList<>();
	protected Rect2 region;

	public CardPile(String name) {
		this.setName(name);
	}

	// Counts the cards for which hasFlag returns true for the given value; an empty pile gives 0.
	public int countMatching(int matchValue) {
		synchronized (cards) {
			int matchCount = 0;

			for(Piece p : cards) {
				if(p.hasFlag(matchValue)) ++matchCount;
			}

			return matchCount;
		}
	}

	public Piece findCardAt(int touchX, int touchY) {
		synchronized (cards) {
			if(cards.isEmpty()) return null;

			// Searching from the end makes the topmost of overlapping cards win.
			for(int i=cards.size()-1; i>=0; i--) {
				if(cards.get(i).containsPoint(touchX, touchY)) return cards.get(i);
			}

			return null;
		}
	}

	// The card is only looked at, not removed; the pile keeps it as its last element.
	public Piece takeTop(boolean raise) {
		synchronized (cards) {
			if(!cards.isEmpty()) {
				if(raise) cards.get(cards.size() - 1).raise();
				return cards.get(cards.size() - 1);
			}

			return null;
		}
	}

	public String serialize(String prefix) {
		synchronized (cards) {
			// Builds the prefix, then comma-separated deck indices, then a newline. For prefix
			// "hand:" holding deck cards 3 and 17 it returns "hand:3,17\n"; an empty pile gives
			// the prefix and the newline.
			for(int i = 0; i < this.getSize(); ++i) {
				Piece p = this.getCard(i);
				prefix += (Integer.toString(CardDeck.getDeck().indexOfCard(p)));
				if(i < this.getSize() - 1) {
					prefix += (",");
				}
			}
		}

		return prefix + "\n";
	}

	// Returns the symmetric difference: first the cards found only here, then those found only in
	// rhs. Neither pile changes. Only this pile's lock is held while rhs is read.
	public List<Piece> collectFrom(CardPile rhs) {
		synchronized (cards) {
			List<Piece> difference = new ArrayList<>();

			for(Piece p : cards) {
				if(!rhs.cards.contains(p)) {
					difference.add(p);
				}
			}

			for(Piece p : rhs.cards) {
				if(!cards.contains(p)) {
					difference.add(p);
				}
			}

			return difference;
		}
	}

	public void layoutCards() {
		synchronized (cards) {
			if(cards.isEmpty()) return;

			try {
				int fitSize = region.getWidth();
				int xOffset = (cards.get(0).getSpriteWidth() / 3) * 2;
				int yOffset = cards.get(0).getSpriteHeight() / 2;
				int cardMax = CardDeck.getDeck().getCardCount();
				int cardCount = cards.size();
				// maxRows is the last index on the top row. If one row with two-thirds-width steps
				// fits the region, it is the deck size, so every card stays on top. Otherwise half
				// the cards go on top: for 7 cards 60 wide, xOffset is 40, and the row needs
				// 6*40+60 = 300; in a region 250 wide, maxRows is 7/2-1 = 2, then 3 because the
				// count is odd, so cards 0 to 3 sit on top and 4 to 6 sit below.
				int maxRows = (cardCount - 1) * xOffset + cards.get(0).getSpriteWidth() > fitSize ? cardCount / 2 - 1 : cardMax;

				if(cardCount % 2 == 1) ++maxRows;

				for (int i = 0; i < cardCount; i++) {
					// Second-row positions restart at the left edge, half a card lower.
					if(i > maxRows) {
						cards.get(i).setPosition(region.left + (i - maxRows - 1) * xOffset, region.top + yOffset);
					}
					else {
						cards.get(i).setPosition(region.left + i * xOffset, region.top);
					}
				}
			}
			catch(NullPointerException ex) {
				// Layout is skipped while the region is not set
			}
		}
	}

	public void setRegion(Rect2 rect) {
		synchronized (cards) {
			region = rect;
			layoutCards();
		}
	}

	@SuppressWarnings("UnnecessaryInitCause")
	public void dispatchEvent(Renderer renderer) {
		synchronized (cards) {
			try {
				Rect2 viewport = renderer.getViewport();

				for (Piece p : cards) {
					if(viewport.intersects(p.getBounds())) {
						p.draw(renderer);
					}
				}
			}
			catch(Exception ex) {
			}
		}
	}

	public void restoreState(String prefix, String source) {
		synchronized (cards) {
			try {
				// Skips as many characters as the prefix has, without checking that they match it,
				// then adds the deck card for each comma-separated index. Cards are appended to
				// those already here. A bad index ends the loop and keeps the cards added so far.
				String toParse = source.substring(prefix.length());

				if(toParse.length() > 0) {
					String[] indices = toParse.split(",");

					for (String index : indices) {
						addCard(CardDeck.getDeck().getCard(Integer.parseInt(index)));
					}
				}
			}
			catch(Exception ignore) {
			}
		}
	}

	public void setAllFlags(boolean visibility, boolean raised) {
		synchronized (cards) {
			for(int i = 0; i < getSize(); ++i) {
				Piece p = this.getCard(i);
				p.setVisible(visibility);
				if(raised) {
					p.raise();
				} else {
					p.lower();
				}
			}
		}
	}

	public boolean addCard(Piece c) {
		synchronized (cards) {
			// Duplicates are refused and give false. The lock is re-entered through contains.
			if(!contains(c)) {
				cards.add(c);

				return true;
			}

			return false;
		}
	}

	public int countByValue(int column) {
		synchronized (cards) {
			int courtCount = 0;

			for(Piece p : cards) {
				if(p.getColumn() == column) ++courtCount;
			}

			return courtCount;
		}
	}

	public Point2 nextPosition() {
		synchronized (cards) {
			if(cards.isEmpty()) return new Point2(region.left, region.top);

			// The spot just right of the last card in a single row: with 3 cards 60 wide, xOffset
			// is 40, and this gives left + 120. An empty pile gives the region's top-left corner.
			int xOffset = (cards.get(0).getSpriteWidth() / 3) * 2;
			return new Point2(region.left + cards.size() * xOffset, region.top);
		}
	}

	public void setName(String label) {
		this.name = label;
	}

	public boolean containsPoint(int x, int y) {
		synchronized (cards) {
			return region.contains(x, y);
		}
	}

	public boolean contains(Piece card) {
		synchronized (cards) {
			return cards.contains(card);
		}
	}

	public Piece getCard(int index) {
		synchronized (cards) {
			return cards.get(index);
		}
	}

	public void clear() {
		synchronized (cards) {
			cards.clear();
		}
	}

	public boolean removeCard(Piece c) {
		synchronized (cards) {
			int index = this.cards.indexOf(c);
			if(index != -1) {
				this.cards.remove(index);
				return true;
			}
			return false;
		}
	}

	public int getSize() {
		synchronized (cards) {
			return cards.size();
		}
	}

	public Rect2 getRegion() {
		synchronized (cards) {
			if(region == null) throw new NullPointerException();
			return region;
		}
	}

	public String getName() {
		return name;
	}

	public boolean isEmpty() {
		synchronized (cards) {
			return this.cards.isEmpty();
		}
	}
}
