/*
 * Shows a formation bonus as a centered toast built from one layout that is inflated once and
 * reused. showBonus writes the bonus text and the piece images into that shared view, and show
 * wraps it in a new Toast, so showBonus has to run first for the toast to show the current bonus.
 */
package com.melvarex.games.minhato.android;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Piece;

public class BonusToast
{
	private Context context;
	private View view;

	public BonusToast(Context context, LayoutInflater inflater)
	{
		this.context = context;
		view = inflater.inflate(R.layout.bonus_toast, null);
	}

	/**
	 * A new Toast is built on each call around the same view. The length is passed straight to
	 * setDuration.
	 */
	public void show(int length)
	{
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(length);
		toast.setView(view);
		toast.show();
	}

	public void showBonus(Formation formation)
	{
		String text = "";
		// A nonzero priority picks the format with points and passes the priority as its third
		// argument. Zero uses the format without points and passes only the name and type.
		if (formation.getPriority() != 0)
		{
			text = context.getResources().getString(R.string.bonusWithPoints);
			text = String.format(text, formation.getName(), formation.getType(), formation.getPriority());
		}
		else
		{
			text = context.getResources().getString(R.string.bonusWithoutPoints);
			text = String.format(text, formation.getName(), formation.getType());
		}
		((TextView)view.findViewById(R.id.textBonus)).setText(text);
		((ImageView)view.findViewById(R.id.imageBonus1)).setImageBitmap(((BitmapImage)((Piece)formation.getMembers().get(0)).getSprite()).getBitmap());
		((ImageView)view.findViewById(R.id.imageBonus2)).setImageBitmap(((BitmapImage)((Piece)formation.getMembers().get(1)).getSprite()).getBitmap());
		((ImageView)view.findViewById(R.id.imageBonus3)).setImageBitmap(((BitmapImage)((Piece)formation.getMembers().get(2)).getSprite()).getBitmap());
		// The first three members are read without a check, so a formation needs at least three.
		// Slots 4 and 5 are set to GONE when their member is absent. Because the view is reused,
		// this also hides images left over from an earlier, larger bonus.
		if (formation.getMembers().size() > 3)
		{
			((ImageView)view.findViewById(R.id.imageBonus4)).setImageBitmap(((BitmapImage)((Piece)formation.getMembers().get(3)).getSprite()).getBitmap());
			view.findViewById(R.id.imageBonus4).setVisibility(View.VISIBLE);
		}
		else
			view.findViewById(R.id.imageBonus4).setVisibility(View.GONE);
		if (formation.getMembers().size() > 4)
		{
			((ImageView)view.findViewById(R.id.imageBonus5)).setImageBitmap(((BitmapImage)((Piece)formation.getMembers().get(4)).getSprite()).getBitmap());
			view.findViewById(R.id.imageBonus5).setVisibility(View.VISIBLE);
		}
		else
			view.findViewById(R.id.imageBonus5).setVisibility(View.GONE);
	}
}
