/*
 * Runs one stored game on screen. The game id comes from a SHOW_GAME intent, the matching Game
 * from AppState.store is drawn by a GamePanel, and raw touch events are passed to that panel as
 * tap, drag and release. The panel is started with the stored game in onResume and stopped in
 * onPause, and over the same span a "game-changed" receiver recomputes hasPendingMatch. The public
 * show and title methods post their work with runOnUiThread, so they can be called off the UI
 * thread. The options menu gives hints, sound toggling, help dialogs and links to the invite,
 * friends, options and about screens.
 */
package com.melvarex.games.minhato.android.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.api.Linked;
import com.melvarex.games.api.Settings;
import com.melvarex.games.minhato.CardDeck;
import com.melvarex.games.minhato.GameState;
import com.melvarex.games.minhato.MinhatoGame;
import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.minhato.android.BonusToast;
import com.melvarex.games.minhato.android.ScoreDialog;
import com.melvarex.games.minhato.android.dialog.HelpCombosDialog;
import com.melvarex.games.minhato.android.dialog.HelpSuitsDialog;
import com.melvarex.games.minhato.android.view.GamePanel;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.movement.Formation;

import java.util.List;

/**
 * Main game activity.
 */

@SuppressLint("ClickableViewAccessibility")
public class NetGameActivity extends AppCompatActivity implements View.OnTouchListener {

	private boolean hasPendingMatch = false;
	/**
	 * Set from the intent's "gameID" extra; -1 means none was given, and in that case onCreate
	 * finishes the activity.
	 */
	private int gameId;
	private LocalBroadcastManager broadcastManager;
	private GamePanel gameView = null;
	private List<Settings> players = null;
	protected CharSequence title;
	private Menu menu;
	/**
	 * One shared runnable reads the title field when it runs, so if setGameTitle is called twice
	 * before the UI thread gets to it, the second title is shown.
	 */
	private Runnable updateTitleRunnable = new Runnable() {

		@Override
		public void run() {
			setTitle(title);
		}
	};

	/**
	 * hasPendingMatch is recalculated on every "game-changed" broadcast. It is true when a
	 * non-local player has a move for the game's current state.
	 */
	private BroadcastReceiver gameChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Game game = AppState.store.getGame(gameId);

			if (game != null && players != null) {
				hasPendingMatch = false;
				for (Settings m : players) {
					GameState state = MinhatoGame.parseState(game
							.getCurrentState());

					if (!m.isLocal() && m.hasMove(state)) {
						hasPendingMatch = true;
						break;
					}
				}
			}

		}
	};

	/**
	 * Static and filled in onCreate, so updateSoundMenuItem and the sound toggle rely on onCreate
	 * having run before a menu exists.
	 */
	private static String soundOnLabel;
	private static String soundOffLabel;

	private void updateSoundMenuItem() {
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.toggle_sound);
			if (item != null) {
				boolean sound = AppState.preferences.getBoolean(
						"SoundEnabled", true);
				// The label names the action the item will take, so while sound is on it shows the
				// turn-off label, while the icon shows the current state.
				item.setTitle(sound ? soundOffLabel : soundOnLabel);
				item.setIcon(sound ? R.drawable.ic_action_volume_on
						: R.drawable.ic_action_volume_muted);
			}
		}
	}

	public void showPopup(final Formation combo) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Built with the application context rather than the activity, and created fresh
				// for each combo shown.
				BonusToast toast = new BonusToast(getApplicationContext(),
						getLayoutInflater());

				toast.showBonus(combo);
				toast.show(Toast.LENGTH_SHORT);

			}
		});

	}

	public void setGameTitle(String title) {
		this.title = title;
		runOnUiThread(updateTitleRunnable);
	}

	public void showResultDialog(final String title, final int playerIndex,
			final String[] scoreLines, final PlayerHand[] hands) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final ScoreDialog dialog = new ScoreDialog(NetGameActivity.this);
				dialog.setTitle(title);
				dialog.showScores(playerIndex, scoreLines);
				dialog.showSpecials(playerIndex, hands);
				Button btn = dialog
						.findViewById(R.id.btnOK);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closing the score dialog records the result, which reports it to the server.
						dialog.dismiss();

						// record the result
						gameView.getGame().recordResult();

					}
				});

				// display the dialog
				dialog.show();

			}
		});

	}

	public void showToast(final String player, final String message,
			final boolean longTime) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (this) {
					String text = "";

					// An empty player name gives a message with no "name: " prefix. longTime picks
					// the long toast.
					if (player.length() > 0)
						text = player + ": ";

					text += message;

					Toast.makeText(NetGameActivity.this, text,
							(longTime) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	public void cancelNotification(int gameId) {
		// A notification is matched by both tag and id, so this cancels only the one posted with
		// the "MinhatoPro-Game" tag under this game id.
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel("MinhatoPro-Game", gameId);
	}

	public int getGameId() {
		return gameId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		soundOnLabel = getResources().getString(
				R.string.turn_sound_on_label);
		soundOffLabel = getResources().getString(
				R.string.turn_sound_off_label);

		// CardDeck is set up before any GamePanel is built below. The cast requires the
		// application object to implement Linked, or a ClassCastException is thrown.
		CardDeck.initialize((Linked) getApplication(), getResources());

		Intent intent = getIntent();

		if ("com.melvarex.games.minhato.SHOW_GAME".equals(intent.getAction())) {
			gameId = intent.getIntExtra("gameID", -1);

			// A missing extra leaves the -1 default, which ends the activity with a toast; a known
			// id with no stored game ends it without one.
			if (gameId == -1) {
				Toast.makeText(this, "Game not found!", Toast.LENGTH_LONG)
						.show();
				finish();
			} else {
				Game game = AppState.store.getGame(gameId);

				if (game != null) {
					try {
						gameView = new GamePanel(getBaseContext(), this, game);
					} catch (Exception e) {
						e.printStackTrace();
					}

					gameView.setOnTouchListener(this);
					setContentView(gameView);

					// The hardware volume keys then adjust the music stream while this screen is
					// in front.
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
				} else {
					finish();
				}
			}
		} else {
			Toast.makeText(this, "Error: No game received!", Toast.LENGTH_LONG)
					.show();
			finish();
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.netgamemenu, menu);

		// Kept so onResume can refresh the sound item later; onResume can run before the menu is
		// created, which is why updateSoundMenuItem checks for null.
		this.menu = menu;

		updateSoundMenuItem();

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		if ("com.melvarex.games.minhato.SHOW_GAME".equals(intent.getAction())) {

			int id = intent.getIntExtra("gameID", -1);

			// The same game id keeps the current panel. A different id builds a new panel, and
			// gameId is only updated after the panel is built, so a failure leaves the old game
			// showing and reports the exception's message.
			if (gameId != id) {

				try {

					Game game = AppState.store.getGame(id);

					gameView = new GamePanel(getBaseContext(), this, game);
					gameId = id;

					gameView.setOnTouchListener(this);
					setContentView(gameView);

				} catch (Exception e) {

					Toast.makeText(this, e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			super.onNewIntent(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home: {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		case R.id.hint: // Pause/Hint
			gameView.showHint();
			break;
		case R.id.toggle_sound: // Toggle sound
			gameView.toggleSound();
			// The panel flips the setting, and the label and icon are then read back from it so
			// they match the new state.
			item.setTitle(gameView.isSoundEnabled() ? soundOffLabel
					: soundOnLabel);
			item.setIcon(gameView.isSoundEnabled() ? R.drawable.ic_action_volume_on
					: R.drawable.ic_action_volume_muted);
			break;
		case R.id.invite:
			Intent intent = new Intent(this, InviteActivity.class);
			startActivity(intent);
			break;
		case R.id.find_friends:
			Intent intent1 = new Intent(this, FindFriendsActivity.class);
			startActivity(intent1);
			break;
		case R.id.options:
			Intent opts = new Intent(this, OptionsActivity.class);
			startActivity(opts);
			break;
		case R.id.helpSuits:
			HelpSuitsDialog suitsDlg = new HelpSuitsDialog(this);
			suitsDlg.setTitle(getString(R.string.suits_label));
			suitsDlg.show();
			break;
		case R.id.helpCombos:
			HelpCombosDialog helpDlg = new HelpCombosDialog(this);
			helpDlg.setTitle(getString(R.string.combos_label));
			helpDlg.show();
			break;
		case R.id.helpAbout:
			Intent about = new Intent(this, AboutMinhato.class);
			startActivity(about);
			break;
		}
		// Every other item, handled or not, still goes to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gameView != null) {
			gameView.stop();
		}

		broadcastManager.unregisterReceiver(gameChangedReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The game is looked up again on each resume, so if it has left the store the activity
		// finishes instead of starting the panel.
		Game game = AppState.store.getGame(gameId);

		if (game != null) {

			if (gameView != null) {
				gameView.start(game);
			}

			IntentFilter filter = new IntentFilter("game-changed");
			broadcastManager.registerReceiver(gameChangedReceiver, filter);
		} else {
			finish();
		}

		updateSoundMenuItem();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down, move and up map to tap, drag and release at integer pixel positions; other actions
		// such as cancel are ignored. Returning true for ACTION_DOWN is what lets the later move
		// and up events of the gesture arrive here.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			gameView.handleTap((int) event.getX(), (int) event.getY());

			break;
		}
		case MotionEvent.ACTION_MOVE: {
			gameView.handleDrag((int) event.getX(), (int) event.getY());
			break;
		}
		case MotionEvent.ACTION_UP: {
			gameView.handleRelease((int) event.getX(), (int) event.getY());
			break;
		}

		}
		return true;
	}

}
