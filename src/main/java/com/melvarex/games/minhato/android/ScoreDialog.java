/*
 * Dialog on the score_grid layout. It lists special cards through a CardAdapter and fills up to
 * four score labels, putting the given player's label first.
 */
package com.melvarex.games.minhato.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.minhato.android.adapter.CardAdapter;

public class ScoreDialog extends Dialog
{
	public ScoreDialog(Context context)
	{
		super(context);
		setContentView(R.layout.score_grid);
	}

	public void showSpecials(int playerIndex, PlayerHand[] hands)
	{
		((GridView)findViewById(R.id.gridSpecials)).setAdapter(new CardAdapter(getContext(), R.layout.special, playerIndex, hands));
	}

	public void showScores(int playerIndex, String[] labels)
	{
		((TextView)findViewById(R.id.textScore1)).setText(labels[playerIndex]);
		// The other labels follow in index order, skipping playerIndex. For example, playerIndex 1
		// with four labels fills slots 1, 0, 2, 3, and playerIndex 2 fills 2, 0, 1, 3. Slots three
		// and four are hidden when there are too few labels.
		int i = (playerIndex == 0) ? 1 : 0;
		((TextView)findViewById(R.id.textScore2)).setText(labels[i]);
		i++;
		if (playerIndex == i)
			i++;
		if (labels.length > 2)
			((TextView)findViewById(R.id.textScore3)).setText(labels[i]);
		else
			findViewById(R.id.textScore3).setVisibility(View.GONE);
		i++;
		if (playerIndex == i)
			i++;
		if (labels.length > 3)
			((TextView)findViewById(R.id.textScore4)).setText(labels[i]);
		else
			findViewById(R.id.textScore4).setVisibility(View.GONE);
	}
}
