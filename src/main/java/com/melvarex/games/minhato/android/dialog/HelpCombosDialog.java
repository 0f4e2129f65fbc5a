/*
 * A help dialog that, each time it is shown, rebuilds a grid listing every meld type's cards
 * together with that type's label and points. For each meld type it scans the whole deck for cards
 * carrying the type's flag mask, then pads the group with blank entries up to five.
 */
package com.melvarex.games.minhato.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.GridView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.CardDeck;
import com.melvarex.games.minhato.MeldPile;
import com.melvarex.games.minhato.MoveInfo;
import com.melvarex.games.minhato.android.adapter.CardAdapter;

import java.util.ArrayList;

public class HelpCombosDialog extends Dialog {
	private int 		grayColor;
	private int 		overlayColor;

	public HelpCombosDialog (Context context) {
		super (context);
		setContentView (R.layout.help_combos);
		
		grayColor = context.getResources().getColor (R.color.Gray);
		overlayColor = context.getResources().getColor (R.color.transparent_overlayWhite);
	}
	
	/**
	 * The card count is local to one meld type, so padding applies per group; a type matching five
	 * or more cards gets no blank entries.
	 */
	private void addCombos (ArrayList<MoveInfo> sources, int combo, String label, int points) {
		int 	count = 0;
		
		for (int n = 0; n < CardDeck.getDeck().getCardCount(); n += 1) {
			if (CardDeck.getDeck().getCard (n).hasFlag (combo)) {
				sources.add (new MoveInfo (label, points, CardDeck.getDeck().getCard (n), grayColor, overlayColor));
				count += 1;
			}
		}
		//	pad each combo to five cells
		for (; count < 5; count += 1) {
			sources.add (new MoveInfo ("", 0, null, grayColor, overlayColor));
		}
	}
    
	public void populate() {
		ArrayList<MoveInfo> 	sources = new ArrayList<MoveInfo>();
		MeldPile.MeldType[]		meldTypes = MeldPile.getMeldTypes();		
		
		for (MeldPile.MeldType type : meldTypes) {
			addCombos (sources, type.cardMask, type.label, type.points);
		}
		
		GridView gridview = (GridView) findViewById (R.id.gridCombos);
		
		gridview.setAdapter (new CardAdapter (getContext(), R.layout.special, sources));
	}
	
	@Override
	public void show() {		
		// Populating before super.show means the grid reflects the deck's current cards whenever
		// the dialog appears.
		populate();

		super.show();
	}
}
