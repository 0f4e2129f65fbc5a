/*
 * Hosts the card game. It makes a GameView the whole content, forwards touch down, move and up
 * coordinates to it, and stops and starts its game loop in onPause and onResume. The game calls
 * back through showPopup, setGameTitle, showResultDialog and showToast, and each of these posts
 * its UI work with runOnUiThread so callers need not be on the UI thread. The options menu drives
 * hints, sound, a new-game dialog that turns the chosen row into a number for startGame, and
 * screens for friends, options, help and about. The sound item's title and icon follow the
 * SoundEnabled preference when the menu is built and on each resume.
 */
package com.melvarex.games.minhato.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.api.Linked;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.minhato.CardDeck;
import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.minhato.android.BonusToast;
import com.melvarex.games.minhato.android.ScoreDialog;
import com.melvarex.games.minhato.android.dialog.HelpCombosDialog;
import com.melvarex.games.minhato.android.dialog.HelpSuitsDialog;
import com.melvarex.games.minhato.android.view.GameView;
import com.melvarex.games.minhato.core.AppState;

@SuppressLint("ClickableViewAccessibility")
public class GameActivity extends AppCompatActivity implements View.OnTouchListener {
	/**
	 * Static, filled in each onCreate, and read by both the sound menu code paths below.
	 */
	private static String soundOnLabel;
	private static String soundOffLabel;
	private GameView gameView = null;
	private Menu menu;
	
	/**
	 * Reads the title field when it runs, so two quick setGameTitle calls both end up showing the
	 * later title.
	 */
	private Runnable titleUpdater = new Runnable() {
		@Override
		public void run() {
			setTitle(GameActivity.this.title);
		}
	};

	private void updateSoundMenuItem() {
		// The menu is null until onCreateOptionsMenu runs, which can be after onResume; that
		// method calls this again once the menu exists.
		if (menu != null)
		{
			MenuItem item = menu.findItem(R.id.toggle_sound);
			if (item != null)
			{
				boolean enabled = AppState.preferences.getBoolean("SoundEnabled", true);
				// The title names what a tap will do, so sound on shows the turn-off label, while
				// the icon shows the current state.
				item.setTitle(enabled ? soundOffLabel : soundOnLabel);
				item.setIcon(enabled ? R.drawable.ic_action_volume_on : R.drawable.ic_action_volume_muted);
			}
		}
	}

	/**
	 * Latest title passed to setGameTitle, shown by titleUpdater.
	 */
	protected CharSequence title;
	
	private void showPlayerCountDialog() {
		new AlertDialog.Builder(this)
			.setTitle("Number of Players")
			.setItems(new String[] {
				"Player v Computer",
				"Player v 2 Computers",
				"Player v 3 Computers",
				"Computer v Computer - Demo" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which + 2 gives 2, 3 and 4 for the first three rows, one player plus one to
					// three computers, and 5 for the demo row; GameView decides what each value
					// means.
					gameView.startGame(which + 2);
				}
			})
			.show();
	}
	
	public void showPopup(final Formation formation) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new toast is built for each bonus shown.
				BonusToast toast = new BonusToast(getApplicationContext(), getLayoutInflater());
				toast.showBonus(formation);
				toast.show(Toast.LENGTH_SHORT);
			}
		});
	}
	
	public void setGameTitle(String title) {
		this.title = title;
		this.runOnUiThread(titleUpdater);
	}
	
	public void showResultDialog(final String title, final int playerIndex, final String[] scoreLines, final PlayerHand[] hands) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ScoreDialog dialog = new ScoreDialog(GameActivity.this);
				// The dialog may have no title view, so the null check skips the styling; when
				// present, it may wrap onto more lines.
				TextView titleView = dialog.findViewById(android.R.id.title);
				if (titleView != null) {
					titleView.setSingleLine(false);
					titleView.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance);
				}
				dialog.setTitle(title);
				dialog.showScores(playerIndex, scoreLines);
				dialog.showSpecials(playerIndex, hands);
				Button button = dialog.findViewById(R.id.btnOK);
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						dialog.dismiss();
						// OK records the result and then restarts the game with -1, not with a count chosen
						// in the dialog.
						gameView.getGame().recordResult();
						gameView.startGame(-1);
					}
				});
				dialog.show();
			}
		});
	}
	
	public void showToast(final String prefix, final String text, final boolean longTime) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					// A non-empty prefix is joined with a colon, so "Hint" and "x" show "Hint: x";
					// an empty prefix shows the text alone.
					Toast.makeText(GameActivity.this, (prefix.length() > 0 ? prefix + ": " : "") + text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded before the menu can be built, since updateSoundMenuItem uses them.
		soundOnLabel = getResources().getString(R.string.turn_sound_on_label);
		soundOffLabel = getResources().getString(R.string.turn_sound_off_label);
		// Runs before GameView is built; the application object must implement Linked or this cast
		// throws.
		CardDeck.initialize((Linked) getApplication(), getResources());
		gameView = new GameView(getBaseContext(), this);
		gameView.setOnTouchListener(this);
		setContentView(gameView);
		// Volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gamemenu, menu);
		this.menu = menu;
		// The menu now exists, so its sound item can take the stored state.
		updateSoundMenuItem();
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			// Returns at once, so the up action never reaches the superclass.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		} else if (itemId == R.id.hint) {
			gameView.showHint();
		} else if (itemId == R.id.toggle_sound) {
			gameView.toggleSound();
			// The label is read back from gameView after the toggle, not from the preference.
			item.setTitle(gameView.isSoundEnabled() ? soundOffLabel : soundOnLabel);
			item.setIcon(gameView.isSoundEnabled() ? R.drawable.ic_action_volume_on : R.drawable.ic_action_volume_muted);
		} else if (itemId == R.id.newgame) {
			showPlayerCountDialog();
		} else if (itemId == R.id.find_friends) {
			Intent intent = new Intent(this, FindFriendsActivity.class);
			startActivity(intent);
		} else if (itemId == R.id.options) {
			Intent intent = new Intent(this, OptionsActivity.class);
			startActivity(intent);
		} else if (itemId == R.id.helpSuits) {
			HelpSuitsDialog helpSuitsDialog = new HelpSuitsDialog(this);
			helpSuitsDialog.setTitle(getString(R.string.suits_label));
			helpSuitsDialog.show();
		} else if (itemId == R.id.helpCombos) {
			HelpCombosDialog helpCombosDialog = new HelpCombosDialog(this);
			helpCombosDialog.setTitle(getString(R.string.combos_label));
			helpCombosDialog.show();
		} else if (itemId == R.id.helpAbout) {
			Intent intent = new Intent(this, AboutMinhato.class);
			startActivity(intent);
		}
		// Every other item, whether handled or not, also goes on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopped here and restarted in onResume, so the loop runs only while the activity is in
		// the foreground.
		gameView.stopGameLoop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.startGameLoop();
		// Resyncs the sound item in case the preference changed while another screen, such as
		// options, was open.
		updateSoundMenuItem();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// getAction is not masked, so secondary-pointer down and up and cancel match no case and
		// are ignored.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			gameView.handleTouch((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			gameView.handleTouchMove((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
			gameView.handleTouchEnd((int) event.getX(), (int) event.getY());
			break;
		}
		// Returning true keeps this listener receiving the move and up events of each gesture.
		return true;
	}
}
