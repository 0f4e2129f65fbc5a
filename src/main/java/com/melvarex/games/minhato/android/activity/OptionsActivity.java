/*
 * Shows the account options screen by adding an AccountOptionsFragment into the options layout,
 * draws the action bar title in a custom typeface and turns on the up button.
 */
package com.melvarex.games.minhato.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.CustomTypefaceSpan;
import com.melvarex.games.minhato.android.settings.AccountOptionsFragment;

public class OptionsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.options);

		AccountOptionsFragment prefs = new AccountOptionsFragment();

		getFragmentManager().beginTransaction()
				.add(R.id.optionsView, prefs).commit();

		ActionBar actionBar = getSupportActionBar();
		SpannableString s = new SpannableString(actionBar.getTitle());
		// The span runs from 0 to the title's length, so the whole title takes the SF_Wasabi font;
		// exclusive ends stop it from growing if text is inserted at either edge.
		s.setSpan(
				new CustomTypefaceSpan(this, "SF_Wasabi.ttf"),
				0,
				s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (actionBar != null) {
			actionBar.setTitle(s);
		}

		// Make the up navigation button show on the action bar
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

}
