package com.melvarex.games.api;

import com.melvarex.games.minhato.CardDeck;

/**
 * Links a CardDeck to its neighbours in both directions.
 */
public interface Linked {
	CardDeck getPrevious();
	void setPrevious(CardDeck previous);
	CardDeck getNext();
	void setNext(CardDeck next);
}
