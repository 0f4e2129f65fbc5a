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
	public CardAdapter(Context context, int textViewResourceId, List<MoveInfo> moveInfo)
	{
		// The layout arrives as textViewResourceId, and R.id.details is the TextView that the base
		// adapter fills. getView then overwrites that text.
		super(context, textViewResourceId, R.id.details);

		for (MoveInfo info : moveInfo)
		{
			add(info);
		}
	}

	public CardAdapter(Context context, int textViewResourceId, int playerIndex, PlayerHand[] hand)
	{
		super(context, textViewResourceId, R.id.details);

		// our player melds
		addFormations(hand[playerIndex], context.getResources().getColor(R.color.DkGray), 
				context.getResources().getColor(R.color.transparent_overlayLtYellow));

		// partner melds
		int partnerIndex = playerIndex == 0 ? 1 : 0;

		addFormations(hand[partnerIndex], context.getResources().getColor(R.color.DkGray), 
				context.getResources().getColor(R.color.transparent_overlayLtBlue));

		// rival melds
		if (hand.length > 2)
		{
			if (++partnerIndex == playerIndex)
			{
				++partnerIndex;
			}

			addFormations(hand[partnerIndex], context.getResources().getColor(R.color.DkGray), 
					context.getResources().getColor(R.color.transparent_overlayOrange));

			if (hand.length > 3)
			{
				if (++partnerIndex == playerIndex)
				{
					++partnerIndex;
				}

				addFormations(hand[partnerIndex],context.getResources().getColor(R.color.DkGray),  
						context.getResources().getColor(R.color.transparent_overlayGreen));

			}
		}
	}

	private void addFormations(PlayerHand hand, int card, int cardDetails)
	{
		int c = 0;

		for (Formation group : hand.getMelds())
		{
			for (com.melvarex.games.movement.Piece card2 : group.getMembers())
			{
				add(new MoveInfo(group.getType(), group.getPriority(), card2, card, cardDetails));
				c++;
			}

			// pad each meld to a full row of five
			while (c % 5 != 0)
			{
				add(new MoveInfo("", 0, null, card, cardDetails));
				c++;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = super.getView(position, convertView, parent);
		MoveInfo move = getItem(position);

		// rowColor colours the whole row and textColor colours only the text strip.
		row.setBackgroundColor(move.rowColor);

		ImageView img = (ImageView)row.findViewById(R.id.image);
		TextView txt = (TextView)row.findViewById(R.id.details);

		txt.setBackgroundColor(move.textColor);

		// A null card marks a padding slot. It shows the plain piece texture with no text.
		if (move.card != null)
		{
			img.setImageBitmap(((BitmapImage)move.card.getSprite()).getBitmap());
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
