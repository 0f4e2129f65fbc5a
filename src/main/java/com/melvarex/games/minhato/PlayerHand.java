package com.melvarex.games.minhato;

import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Point2;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's hand.
 */

public class PlayerHand extends MeldPile {
	/**
	 * Listener notified when melds are added to a PlayerHand.
	 */
	public interface HandListener {
		/**
		 * Called when a new meld is added to the hand.
		 * 
		 * @param meld  the Formation that represents the meld
		 */
		public void onMeldAdded(Formation meld);
	}
	
	private List<HandListener> listeners = new ArrayList<HandListener>();
	private ArrayList<Formation> melds;
	/**
	 * This is true only while restoreState runs. During that time addCard skips meld detection and
	 * listener calls for the cards being restored.
	 */
	private boolean suppressMelds = false;
	
	public PlayerHand(String name) {
		super(name);
		melds = new ArrayList<Formation>();
	}
	
	/*
	 * PlayerHand cards are right-justified in a single row, each one
	 * offset by a quarter of the card width.
	 */
	@Override
	public void layoutCards() {
		synchronized (cards) {
    		if (cards.isEmpty()) {
    			return;
    		}
    		
    		// Cards fill from right to left. The first card sits flush with region.right, and each
    		// later card shifts left by a quarter of the first card's width. For example, with
    		// width 80 the cards go at right-80, right-100 and right-120.
    		int x = region.right - cards.get(0).getSpriteWidth();
    		int dx = cards.get(0).getSpriteWidth() / 4;
    		
    		for (int i = 0; i < cards.size(); ++i) {
    			cards.get(i).setPosition(x, region.top);
    			x -= dx;
    		}
		}
	}

	/**
	 * Adds a listener to this PlayerHand.
	 * 
	 * @param listener  the listener to add
	 */
	public void addListener(HandListener listener) {
		listeners.add(listener);
	}

	@Override
	public void restoreState(String prefix, String source) {		
		// Restored cards go through addCard. Suppressing meld checks there keeps listeners silent,
		// and melds are rebuilt once below without any notification.
		suppressMelds = true;
		super.restoreState(prefix, source);
		suppressMelds = false;
		
		for (MeldType meldType : meldTypes) {
			// A meld type is held only when exactly cardCount cards carry its mask. Fewer or more
			// matching cards give no meld. Every card with the flag becomes a member.
			if (countMatching(meldType.cardMask) == meldType.cardCount) {
				Formation meld = new Formation(getName(), meldType.points,
						meldType.label, meldType.cardCount);
				
				for (int i = 0; i < getSize(); ++i) {
					if (cards.get(i).hasFlag(meldType.cardMask)) {
						meld.addMember(cards.get(i));
					}
				}
				
				melds.add(meld);
			}
		}
	}
	
	/**
	 * If a card causes the player to have a meld, a Formation is created
	 * to represent it.
	 * 
	 * @param c  the Piece to add as a card
	 * @return {@code true} if the card was added, {@code false} otherwise
	 */
	@Override
	public boolean addCard(Piece c) {
		boolean added = super.addCard(c);

		// Only a card that was actually added can complete a new meld.
		if (added && !suppressMelds) {
			for (MeldType meldType : meldTypes) {
				if (countMatching(meldType.cardMask) == meldType.cardCount) {
					boolean found = false;
					// Each meld label is stored and announced at most once per hand, because an
					// existing Formation with the same label blocks a repeat.
					for (Formation f : melds) {
						if (f.getType().equals(meldType.label)) {
							found = true;
							break;
						}
					}
					if (!found) {
						Formation meld = new Formation(getName(),
								meldType.points, meldType.label,
								meldType.cardCount);
						
						for (int i = 0; i < getSize(); ++i) {
							if (cards.get(i).hasFlag(meldType.cardMask)) {
								meld.addMember(cards.get(i));
							}
						}
						
						melds.add(meld);
						
						// Listeners run after the meld is stored, so getMelds() already includes
						// it during the callback.
						for (HandListener listener : listeners) {
							listener.onMeldAdded(meld);
						}
					}
				}
			}
		}
		
		return added;
	}

	@Override
	public Point2 nextPosition() {
		synchronized (cards) {
			if (cards.isEmpty()) {
				// With no cards to measure, the width comes from card 0 of the deck.
				int w = CardDeck.getDeck().getCard(0).getSpriteWidth();
				
				return new Point2(region.right - w, region.top);
			}
			int w = cards.get(0).getSpriteWidth();
			
			// This matches layoutCards: the next slot is one quarter-width left of the last card.
			// For example, width 80 with 3 cards gives right - 80 - 60.
			return new Point2(region.right - w - (w / 4) * cards.size(),
					region.top);
		}
	}

	@Override
	public void clear() {
		super.clear();
		
		melds.clear();
	}

	/**
	 * Adds a four-of-a-Kind meld to this hand.
	 * 
	 * @param column  the column of the four cards
	 */
	public void addFourOfAKind(int column) {
		// The meld is worth a fixed 100 points. Every card in the column joins without a count
		// check, and unlike melds found in addCard, no listener is notified.
		Formation meld = new Formation(getName(), 100, "4 of a Kind", 4);
		
		for (Piece card : cards) {
			if (card.getColumn() == column) {
				meld.addMember(card);
			}
		}
		
		melds.add(meld);
	}
	
	/**
	 * Get the melds in the player's hand.
	 *
	 * @return the melds in the player's hand
	 */
	public ArrayList<Formation> getMelds() {
		// This returns the live list, so any change the caller makes alters this hand's melds.
		return melds;
	}

	/**
	 * Gets the names of all melds in this hand as a comma-separated list.
	 * 
	 * @return the names of all melds
	 */
	public String getMeldNames() {
		StringBuilder meldList = new StringBuilder();
		
		for (Formation meld : melds) {
			if (meldList.length() > 0) {
				meldList.append(", ");
			}
			
			meldList.append(meld.getType());
		}
		
		return meldList.toString();
	}

	/**
	 * Gets the points of all the non-four-of-a-Kind melds in the player's
	 * hand.
	 * 
	 * @return the points of all non-four-of-a-Kind melds
	 */
	public int getOtherMeldPoints() {
		int points = 0;
		
		for (Formation meld : melds) {
			// Don't count four-of-a-kind melds
			if (!"4 of a Kind".equals(meld.getType())) {
				points += meld.getPriority();
			}
		}

		return points;
	}

	/**
	 * Gets the number of four-of-a-Kind melds in the player's hand.
	 * 
	 * @return the number of four-of-a-Kind melds
	 */
	public int getFourOfAKindCount() {
		int count = 0;
		
		for (Formation meld : melds) {
			if ("4 of a Kind".equals(meld.getType())) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the player's score based on the cards and melds in the hand.
	 * 
	 * @return the total score for this hand
	 */
	public int getScore() {
		// This locks the same monitor as layoutCards and nextPosition, so the card list cannot
		// change mid-sum.
		synchronized (cards) {
			int score = 0;
			
    		/*
    		 * The score for a player's hand is the sum of the card values
    		 * plus 100 for each four-of-a-Kind meld.
    		 */
			for (Piece card : cards) {
				// The row is the card's point value. For example, rows 3, 5 and 10 plus one
				// four-of-a-kind meld score 118.
				score += card.getRow();
			}
			
			for (Formation meld : melds) {
				if ("4 of a Kind".equals(meld.getType())) {
					score += 100;
				}
			}
			
			return score;
		}
	}
}
