/*
 * Fills an ArrayAdapter of MoveInfo rows, either straight from a given list or by turning every
 * meld of every seat's hand into one row per piece. Each seat gets its own strip colour, and blank
 * entries pad each meld so it ends on a multiple of five rows. getView paints each row with its
 * entry's colours, then shows either the piece's sprite with formatted text or a shared texture
 * with the text hidden.
 */
package com.melvarex.games.minhato.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Piece;
import com.melvarex.games.minhato.MoveInfo;
import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.minhato.android.BitmapImage;

import java.util.List;

public class CardAdapter extends ArrayAdapter<MoveInfo>
{
	public CardAdapter(Context context, int layoutId, List<MoveInfo> moveInfo)
	{
		// The layout arrives as layoutId, and R.id.details is the TextView that the base
		// adapter fills. getView then overwrites that text.
		super(context, layoutId, R.id.details);

		for (MoveInfo info : moveInfo)
		{
			add(info);
		}
	}

	/**
	 * Expects at least two hands. The local player comes first, then the other of seats 0 and 1,
	 * then any further seats in rising index order, skipping the local player's own seat.
	 */
	public CardAdapter(Context context, int layoutId, int playerIndex, PlayerHand[] hands)
	{
		super(context, layoutId, R.id.details);

		// our player melds
		addFormations(hands[playerIndex], context.getResources().getColor(R.color.DkGray), 
				context.getResources().getColor(R.color.transparent_overlayLtYellow));

		// partner melds
		int partnerIndex = playerIndex == 0 ? 1 : 0;

		addFormations(hands[partnerIndex], context.getResources().getColor(R.color.DkGray), 
				context.getResources().getColor(R.color.transparent_overlayLtBlue));

		// rival melds
		if (hands.length > 2)
		{
			// Walks to the next seat after the partner, stepping over the local player. For
			// example, with playerIndex 2 and four hands, the partner is 0, the first rival is 1,
			// and the second rival skips 2 and lands on 3.
			if (++partnerIndex == playerIndex)
			{
				++partnerIndex;
			}

			addFormations(hands[partnerIndex], context.getResources().getColor(R.color.DkGray), 
					context.getResources().getColor(R.color.transparent_overlayOrange));

			if (hands.length > 3)
			{
				if (++partnerIndex == playerIndex)
				{
					++partnerIndex;
				}

				addFormations(hands[partnerIndex],context.getResources().getColor(R.color.DkGray),  
						context.getResources().getColor(R.color.transparent_overlayGreen));

			}
		}
	}

	private void addFormations(PlayerHand hand, int rowColor, int textStripColor)
	{
		// The count runs across all melds of one hand and restarts with each call, so after
		// padding every meld begins on a multiple of five.
		int count = 0;

		for (Formation group : hand.getMelds())
		{
			for (com.melvarex.games.movement.Piece piece : group.getMembers())
			{
				// Every piece of the meld gets its own entry, carrying the meld's type and
				// priority.
				add(new MoveInfo(group.getType(), group.getPriority(), piece, rowColor, textStripColor));
				count++;
			}

			// pad each meld to a full row of five
			while (count % 5 != 0)
			{
				// A padding entry has a null piece, which getView draws with the shared texture
				// and no text.
				add(new MoveInfo("", 0, null, rowColor, textStripColor));
				count++;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = super.getView(position, convertView, parent);
		MoveInfo move = getItem(position);

		// rowColor colours the whole row and textStripColor colours only the text strip.
		row.setBackgroundColor(move.rowColor);

		ImageView img = row.findViewById(R.id.image);
		TextView txt = row.findViewById(R.id.details);

		txt.setBackgroundColor(move.textStripColor);

		// Only entries built from a piece have a sprite to show; padding entries take the other
		// branch.
		if (move.card != null)
		{
			img.setImageBitmap(((BitmapImage)move.card.getSprite()).getBitmap());
			// The bonusPoints resource is used as a format template, filled with the entry's title
			// and points.
			txt.setText(String.format(getContext().getResources().getString(
					R.string.bonusPoints), move.title, move.points));

			txt.setVisibility(View.VISIBLE);
		}
		else
		{
			img.setImageBitmap(((BitmapImage)Piece.getTexture()).getBitmap());
			txt.setVisibility(View.GONE);
		}

		return row;
	}
}
