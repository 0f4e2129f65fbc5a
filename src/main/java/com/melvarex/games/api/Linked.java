package com.melvarex.games.api;

import com.melvarex.games.minhato.CardDeck;

/**
 * Keeps the deck built for each screen orientation, landscape and portrait.
 */
public interface Linked {
	CardDeck getLandscapeDeck();
	void setLandscapeDeck(CardDeck deck);
	CardDeck getPortraitDeck();
	void setPortraitDeck(CardDeck deck);
}
