/*
 * A help dialog that, when shown, fills a grid with one entry per deck card, labelled by the month
 * named for the card's column and carrying the card's row value.
 */
package com.melvarex.games.minhato.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.GridView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.CardDeck;
import com.melvarex.games.minhato.MoveInfo;
import com.melvarex.games.minhato.android.adapter.CardAdapter;
import com.melvarex.games.movement.Piece;

import java.util.ArrayList;

public class HelpSuitsDialog extends Dialog {
	int 		grayColor;
	int 		overlayColor;
	
	public HelpSuitsDialog (Context context) {
		super (context);
		setContentView (R.layout.help_suits);
		
		grayColor = context.getResources().getColor (R.color.Gray);
		overlayColor = context.getResources().getColor (R.color.transparent_overlayWhite);
	}
    
	private void populate() {
		// Index 0 is blank so a column maps straight to its month, e.g. column 3 gives
		// "SA-KU-RA/Mar".
		String [] 				months = {"", "SOL/Jan", "MAE-JO/Feb", "SA-KU-RA/Mar", "HUK-SA-RI/Apr", "NAN-CHO/May", "MOK-DAN/Jun", "HUNG-SA-RI/Jul", "PAL-GONG/Aug", "GUK-HA/Sep", "PUNG/Oct", "DUNG/Nov", "BE/Dec"};
		ArrayList<MoveInfo> 	sources = new ArrayList<MoveInfo>();
		Piece 					card;
		int						month;
		
		for (int n = 0; n < CardDeck.getDeck().getCardCount(); n += 1) {
			card = CardDeck.getDeck().getCard (n);
			month = card.getColumn();
			// Columns outside 1–12 get an empty label instead of indexing past the array; the
			// card's row fills the slot the combos dialog uses for points.
			sources.add (new MoveInfo (month > 0 && month < months.length ? months[month] : "", card.getRow(), card, grayColor, overlayColor));
		}
		
		GridView gridview = (GridView) findViewById (R.id.gridSuits);
		
		gridview.setAdapter (new CardAdapter (getContext(), R.layout.special, sources));
	}
	
	@Override
	public void show() {
		populate();

		super.show();
	}
}
