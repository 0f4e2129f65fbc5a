/*
 * Runs the chat screen for one game, chosen by the launching intent's gameID extra: SmsAdapter
 * lists that game's messages from AppState.store, and the send button passes the typed body to
 * SendMessageTask. Sending shows the shared progress dialog and arms a 3-second timeout. A local
 * chat-event or message-sent broadcast cancels the timeout, closes the dialog, cancels a
 * notification and refreshes the list. The receiver is registered only between onResume and
 * onPause, so broadcasts sent while paused are not seen here.
 */
package com.melvarex.games.minhato.android.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.adapter.SmsAdapter;
import com.melvarex.games.minhato.android.task.SendMessageTask;
import com.melvarex.games.minhato.core.AppState;

public class ChatActivity extends ListActivity implements View.OnClickListener {
	private LocalBroadcastManager broadcastManager;
	private EditText messageInput;
	protected SmsAdapter adapter;
	private Button cannedButton;
	private Button sendButton;
	private int gameId;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; it is used
	 * only to post and cancel timeoutRunnable.
	 */
	private Handler timeoutHandler = new Handler();
	private NotificationManager notificationManager;
	/**
	 * Runs 3 seconds after a send unless a broadcast removed it first; it only closes the dialog
	 * and toasts, and leaves the started task alone.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AppState.dismissProgressDialog();
			Toast.makeText(ChatActivity.this, R.string.timeout_text, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Any broadcast admitted by the onResume filter counts as the reply. The notification id comes
	 * from the broadcast's own gameID extra, or -1 when it has none, not from this activity's
	 * gameId field.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removed before anything else so the timeout cannot also fire and toast after a reply
			// has arrived.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			AppState.dismissProgressDialog();
			notificationManager.cancel("MinhatoPro-Game", intent.getIntExtra("gameID", -1));
			adapter.refresh();
		}
	};
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnSendMessage) {
			EditText messageText = findViewById(R.id.textMessage);
			String body = messageText.getText().toString();
			// An empty body sends nothing and starts no timeout.
			if (body.length() > 0) {
				AppState.setProgressDialog(ProgressDialog.show(this, "Working", "Sending message...", true));
				new SendMessageTask(broadcastManager, gameId).execute(body);
				// Clearing the box also disables the send button through the text watcher set up
				// in onCreate.
				messageText.setText("");
				// Each send posts another copy; removeCallbacks in the receiver drops every
				// pending copy at once, so one reply cancels the timeouts of all earlier sends.
				this.timeoutHandler.postDelayed(this.timeoutRunnable, 3000);
			}
		}
		else if (id == R.id.btnCannedMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.canned_message_title);
			// Kept final so the item listener can index it with which, the tapped row.
			final String[] items = getResources().getStringArray(R.array.canned_messages);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText messageText = findViewById(R.id.textMessage);
					// Replaces any text already typed rather than appending, and the text watcher
					// then enables send.
					messageText.setText(items[which]);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// -1 marks a missing extra; finishing and returning here leaves the adapter and buttons
		// unset.
		gameId = getIntent().getIntExtra("gameID", -1);
		if (gameId == -1) {
			Toast.makeText(this, "Error: Invalid game!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		adapter = new SmsAdapter(AppState.store, gameId, this);
		ListView list = getListView();
		list.setAdapter(adapter);
		list.setItemsCanFocus(false);
		sendButton = findViewById(R.id.btnSendMessage);
		sendButton.setOnClickListener(this);
		// Starts disabled because the input starts empty; the watcher below enables it once the
		// text is non-empty.
		sendButton.setEnabled(false);
		cannedButton = findViewById(R.id.btnCannedMsg);
		cannedButton.setOnClickListener(this);
		messageInput = findViewById(R.id.textMessage);
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				sendButton.setEnabled(s.length() > 0);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		broadcastManager.unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both actions go to the one messageReceiver, which treats them the same way.
		IntentFilter filter = new IntentFilter("chat-event");
		filter.addAction("message-sent");
		broadcastManager.registerReceiver(messageReceiver, filter);
	}
}
