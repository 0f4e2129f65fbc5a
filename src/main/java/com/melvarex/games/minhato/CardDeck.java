package com.melvarex.games.minhato;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvarex.games.api.Linked;
import com.melvarex.games.minhato.android.BitmapImage;
import com.melvarex.games.movement.Piece;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the 48 cards. Decks are cached per orientation through the Linked host. A card's index in
 * this deck is its identity in saved pile strings.
 */
@SuppressWarnings({ "WeakerAccess", "unused", "RedundantSuppression" })
public class CardDeck {
	private static Resources resources;
	private static Linked host;
	private static CardDeck portraitCache;
	private static CardDeck landscapeCache;

	// Twelve groups of four. This must stay parallel to cardInfos: loadCards reads both with the
	// same index.
	private final static int[] cardImageIds = {
		R.drawable.card_1_1,
		R.drawable.card_1_2,
		R.drawable.card_1_3,
		R.drawable.card_1_4,
		R.drawable.card_2_1,
		R.drawable.card_2_2,
		R.drawable.card_2_3,
		R.drawable.card_2_4,
		R.drawable.card_3_1,
		R.drawable.card_3_2,
		R.drawable.card_3_3,
		R.drawable.card_3_4,
		R.drawable.card_4_1,
		R.drawable.card_4_2,
		R.drawable.card_4_3,
		R.drawable.card_4_4,
		R.drawable.card_5_1,
		R.drawable.card_5_2,
		R.drawable.card_5_3,
		R.drawable.card_5_4,
		R.drawable.card_6_1,
		R.drawable.card_6_2,
		R.drawable.card_6_3,
		R.drawable.card_6_4,
		R.drawable.card_7_1,
		R.drawable.card_7_2,
		R.drawable.card_7_3,
		R.drawable.card_7_4,
		R.drawable.card_8_1,
		R.drawable.card_8_2,
		R.drawable.card_8_3,
		R.drawable.card_8_4,
		R.drawable.card_9_1,
		R.drawable.card_9_2,
		R.drawable.card_9_3,
		R.drawable.card_9_4,
		R.drawable.card_10_1,
		R.drawable.card_10_2,
		R.drawable.card_10_3,
		R.drawable.card_10_4,
		R.drawable.card_11_1,
		R.drawable.card_11_2,
		R.drawable.card_11_3,
		R.drawable.card_11_4,
		R.drawable.card_12_1,
		R.drawable.card_12_2,
		R.drawable.card_12_3,
		R.drawable.card_12_4
	};

	private static int screenWidth;
	private static int screenHeight;
	private ArrayList<Piece> cards = new ArrayList<>();
	// This deck's card back, sized like its faces. getDeck makes it the shared Piece texture.
	private BitmapImage back;
	private int cardCount = 0;
	private int dealCount = 0;

	// The first argument becomes rank and the second becomes kind (0, 5, 10 or 20 here). The mask
	// bits match MeldPile.meldTypes cardMask. For example, 0x0E00 = 0x0800 | 0x0400 | 0x0200.
	@SuppressWarnings("SpellCheckingInspection")
	final static CardInfo[] cardInfos = {
		new CardInfo(1, 0, 0),
		new CardInfo(1, 0, 0),
		new CardInfo(1, 5, 0x01), // Flag for HUNG-DON
		new CardInfo(1, 20, 0x0E00), // Flag for O-GONG, IL-E-SAM and IN-HO-SKIK-KA
		new CardInfo(2, 0, 0),
		new CardInfo(2, 0, 0),
		new CardInfo(2, 5, 0x01), // Flag for HUNG-DON
		new CardInfo(2,10, 0x0440), // Flag for IL-E-SAM and GO-TO-RI
		new CardInfo(3, 0, 0),
		new CardInfo(3, 0, 0),
		new CardInfo(3, 5, 0x01), // Flag for HUNG-DON
		new CardInfo(3,20, 0x0F00), // Flag for O-GONG, IL-E-SAM, IN-HO-SKIK-KA and DAY-PO
		new CardInfo(4, 0, 0),
		new CardInfo(4, 0, 0),
		new CardInfo(4, 5, 0x04), // Flag for CHO-DON
		new CardInfo(4,10, 0x40), // Flag for GO-TO-RI
		new CardInfo(5, 0, 0x08), // Flag for CHO-SI-MA
		new CardInfo(5, 0, 0x08), // Flag for CHO-SI-MA
		new CardInfo(5, 5, 0x0C), // Flag for CHO-SI-MA and CHO-DON
		new CardInfo(5,10, 0x08), // Flag for CHO-SI-MA
		new CardInfo(6, 0, 0),
		new CardInfo(6, 0, 0),
		new CardInfo(6, 5, 0x02), // Flag for CHUNG-DON
		new CardInfo(6,10, 0x80), // Flag for SKIK-KA
		new CardInfo(7, 0, 0),
		new CardInfo(7, 0, 0),
		new CardInfo(7, 5, 0x04), // Flag for CHO-DON
		new CardInfo(7,10, 0x80), // Flag for SKIK-KA
		new CardInfo(8, 0, 0),
		new CardInfo(8, 0, 0),
		new CardInfo(8,10, 0x40), // Flag for GO-TO-RI
		new CardInfo(8,20, 0x0B00), // Flag for O-GONG, IN-HO-SKIK-KA and DAY-PO
		new CardInfo(9, 0, 0),
		new CardInfo(9, 0, 0),
		new CardInfo(9, 5, 0x02), // Flag for CHUNG-DON
		new CardInfo(9,10, 0x0300), // Flag for IN-HO-SKIK-KA and DAY-PO
		new CardInfo(10, 0, 0x10), // Flag for PUNG-SI-MA
		new CardInfo(10, 0, 0x10), // Flag for PUNG-SI-MA
		new CardInfo(10, 5, 0x12), // Flag for PUNG-SI-MA and CHUNG-DON
		new CardInfo(10,10, 0x90), // Flag for PUNG-SI-MA and SKIK-KA
		new CardInfo(11, 0, 0),
		new CardInfo(11, 0, 0),
		new CardInfo(11, 0, 0),
		new CardInfo(11,20, 0x0800), // Flag for O-GONG
		new CardInfo(12, 0, 0x20), // Flag for BE-SI-MA
		new CardInfo(12, 5, 0x20), // FLAG for BE-SI-MA
		new CardInfo(12,10, 0x20), // Flag for BE-SI-MA
		new CardInfo(12,20, 0x0820)  // Flag for both O-GONG and BE-SI-MA
	};

	// Both screen dimensions must be set first, because the card size is derived from them.
	private CardDeck() throws Exception {
		if(screenWidth == 0 || screenHeight == 0) throw new Exception("You must set the screen width and height before creating a deck!");

		loadCards();
	}

	// Call initialize first, or host is null. Width > height picks the landscape slot; square or
	// taller picks portrait. A failed build is only logged, so the slot stays null and null is
	// returned.
	public static CardDeck getDeck() {
		if(screenWidth > screenHeight) {
			if(host.getLandscapeDeck() == null) {
				try {
					host.setLandscapeDeck(new CardDeck());
				}
				catch(Exception ex) {
					//noinspection ConstantConditions
					Log.e("CardDeck.getDeck", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
				}
			}
			if(host.getLandscapeDeck() != null) Piece.setTexture(host.getLandscapeDeck().back);
			return host.getLandscapeDeck();
		}
		else {
			if(host.getPortraitDeck() == null) {
				try {
					host.setPortraitDeck(new CardDeck());
				}
				catch(Exception ex) {
					//noinspection ConstantConditions
					Log.e("CardDeck.getDeck", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
				}
			}
			if(host.getPortraitDeck() != null) Piece.setTexture(host.getPortraitDeck().back);
			return host.getPortraitDeck();
		}
	}

	public static void setScreenHeight(int value) {
		screenHeight = value;
	}

	// Must run before getDeck.
	public static void initialize(Linked container, Resources res) {
		host = container;
		resources = res;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenWidth(int value) {
		screenWidth = value;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	private void loadCards() {
		if(resources == null) throw new NullPointerException("You must set CardDeck.resources first!");
		
		// The card back is decoded first. Its aspect ratio sets the size of every face.
		Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.card_back4);

		if(screenWidth > screenHeight) {
			// Landscape: 4.1 cards fit the screen height. For height 1080, ratio ≈ 263.4, so ht =
			// 263 and the width scales by the same factor.
			float ratio = (float)screenHeight / 4.1f;
			float scale = ratio / bmp.getHeight();
			
			int wd = (int)(bmp.getWidth() * scale);
			int ht = (int)ratio;
			bmp = Bitmap.createScaledBitmap(bmp, wd, ht, true);

			back = new BitmapImage(bmp);
			
			// Load and cache the bitmaps for the cards themselves
			cardCount = cardInfos.length;
			dealCount = 12;
			
			for(int i = 0; i < cardCount; i++) {
				Piece card = new Piece(cardInfos[i].rank, cardInfos[i].kind, cardInfos[i].mask);
				Bitmap image = BitmapFactory.decodeResource(resources, cardImageIds[i]);
				// Every face is scaled to the back's size, so all cards share one footprint.
				image = Bitmap.createScaledBitmap(image, wd, ht, true);
				card.setSprite(new BitmapImage(image));
				cards.add(card);
			}
		}
		else {
			// Portrait: 6.6 cards fit the screen width. For width 1080, wd = 163 and the height
			// scales by the same factor.
			float ratio = (float)screenWidth / 6.6f;
			float scale = ratio / bmp.getWidth();

			int wd = (int)ratio;
			int ht = (int)(bmp.getHeight() * scale);
			bmp = Bitmap.createScaledBitmap(bmp, wd, ht, true);

			back = new BitmapImage(bmp);
			
			// Load and cache the bitmaps for the cards themselves
			cardCount = cardInfos.length;
			dealCount = 12;
			
			for(int i = 0; i < cardCount; i++) {
				Piece card = new Piece(cardInfos[i].rank, cardInfos[i].kind, cardInfos[i].mask);
				Bitmap image = BitmapFactory.decodeResource(resources, cardImageIds[i]);
				image = Bitmap.createScaledBitmap(image, wd, ht, true);
				card.setSprite(new BitmapImage(image));
				cards.add(card);
			}
		}
	}

	public int indexOfCard(Piece card) {
		return cards.indexOf(card);
	}

	public Piece getCard(int index) {
		return cards.get(index);
	}

	public int getCardCount() {
		return this.cardCount;
	}

	// Used to create a shuffled deck of cards
	public ArrayList<Integer> shuffledIndices() {
		ArrayList<Integer> shuffle = new ArrayList<>();

		for(int i = 0; i < cardCount; i++) {
			shuffle.add(i);
		}

		Collections.shuffle(shuffle);

		return shuffle;
	}

	public void hideAll() {
		for(int i=0; i<cards.size(); i++) {
			cards.get(i).setMarked(false);
		}
	}

	private static class CardInfo {
		public int rank;
		public int kind;
		public int mask;

		public CardInfo(int rank, int kind, int mask) {
			this.rank = rank;
			this.kind = kind;
			this.mask = mask;
		}
	}
}
