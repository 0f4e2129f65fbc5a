/*
 * Lets the player search for users and act on a result. Pressing search with text starts
 * SearchChangedTask, and tapping a row offers to add that user through AddFriendTask or to send an
 * InviteSendRequest through AppState. Search and add each show the shared progress dialog and arm
 * a 3-second timeout, and a local search-changed or add-friend broadcast cancels it and closes the
 * dialog. A search-changed broadcast rebuilds the list from AppState.getFriends(), so results are
 * read from shared state, not from the broadcast. The searching flag blocks a new search until a
 * broadcast or the timeout clears it.
 */
package com.melvarex.games.minhato.android.activity;

import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.ActionBarListActivity;
import com.melvarex.games.minhato.android.adapter.FriendListAdapter;
import com.melvarex.games.minhato.android.task.AddFriendTask;
import com.melvarex.games.minhato.android.task.SearchChangedTask;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.InviteSendRequest;
import com.melvarex.games.minhato.data.model.User;

public class FindFriendsActivity extends ActionBarListActivity {
	private FriendListAdapter friendsAdapter;
	private EditText searchInput;
	private Button searchButton;
	/**
	 * Set when the action dialog opens and read when one of its buttons is pressed, so it holds
	 * the last user tapped.
	 */
	private int selectedFriendId;
	private Handler timeoutHandler = new Handler();
	/**
	 * Set only by searchFriends; cleared by any received broadcast or by the timeout, and it never
	 * blocks adding a friend.
	 */
	private boolean searching;
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AppState.dismissProgressDialog();
			Toast.makeText(FindFriendsActivity.this, R.string.timeout_text, Toast.LENGTH_LONG).show();
			// Clearing the flag here lets the user retry a search that got no reply.
			searching = false;
		}
	};
	private BroadcastReceiver friendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			AppState.dismissProgressDialog();
			if ("add-friend".equals(intent.getAction()))
			{
				// A missing or false extra closes the dialog with no message.
				boolean isAvailable = intent.getBooleanExtra("isAvailable", false);
				if (isAvailable) {
					Toast.makeText(context, "Friend added!", Toast.LENGTH_SHORT).show();
				}
			}
			else { // action was search-changed
				// Any action other than add-friend is taken as a search result; the filter admits
				// only search-changed and add-friend.
				resetList();
			}
			searching = false;
		}
	};
	
	protected void showFriendActions(User user)
	{
		selectedFriendId = user.getId();
		new AlertDialog.Builder(this)
			.setTitle(R.string.friend_action_title)
			.setPositiveButton(R.string.add_friend_label, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppState.setProgressDialog(ProgressDialog.show(FindFriendsActivity.this, getString(R.string.add_friend_label), getString(R.string.please_wait_text), true));
					// LocalBroadcastManager.getInstance returns one shared instance, so using the
					// activity context here and the application context in searchFriends reaches
					// the same receivers.
					new AddFriendTask(LocalBroadcastManager.getInstance(FindFriendsActivity.this))
						.execute(selectedFriendId);
					// Adding does not set searching, so a search can still be started while an add
					// is pending.
					timeoutHandler.postDelayed(timeoutRunnable, 3000);
				}
			})
			.setNegativeButton(R.string.send_invitation, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendInvitation(selectedFriendId);
				}
			})
			.create()
			.show();
	}
	
	protected void searchFriends(String text)
	{
		// A search asked for while one is pending is dropped, not queued.
		if (!searching) {
			searching = true;
			AppState.setProgressDialog(ProgressDialog.show(this, getString(R.string.please_wait_text), getString(R.string.searching_text), true));
			new SearchChangedTask(LocalBroadcastManager.getInstance(getApplicationContext())).execute(text);
			timeoutHandler.postDelayed(timeoutRunnable, 3000);
		}
	}

	protected void sendInvitation(int friendId)
	{
		// Invitations go out without a progress dialog or timeout.
		AppState.sendRequest(this, new InviteSendRequest(friendId));
	}
	
	protected void resetList()
	{
		// A new adapter replaces the old one; the item click listener reads the friendsAdapter
		// field at click time, so it resolves rows from this new adapter.
		friendsAdapter = new FriendListAdapter(this, AppState.getFriends());
		getListView().setAdapter(friendsAdapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friends);
		friendsAdapter = new FriendListAdapter(this, AppState.getFriends());
		setListAdapter(friendsAdapter);
		// Cleared right after being set, so the screen opens with an empty list until a search
		// result rebuilds it.
		friendsAdapter.clear();
		ListView list = getListView();
		list.setItemsCanFocus(false);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFriendActions((User) friendsAdapter.getItem(position));
			}
		});
		searchButton = findViewById(R.id.buttonSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text starts no search.
				if (searchInput.getText().toString().length() > 0) {
					searchFriends(searchInput.getText().toString());
				}
			}
		});
		// Assigned after the button listener is set up; that works because the listener reads the
		// field only when clicked.
		searchInput = findViewById(R.id.searchText);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box only empties the list; a search already started still rebuilds
				// it when its broadcast arrives.
				if (searchInput.getText().toString().length() == 0) {
					friendsAdapter.clear();
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before,	int count) { }
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(friendReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (friendsAdapter != null) {
			// Existing results are refreshed before the receiver is registered again.
			friendsAdapter.refresh();
		}
		// A reply sent while paused is missed, but the posted timeout still runs and clears
		// searching.
		IntentFilter filter = new IntentFilter("search-changed");
		filter.addAction("add-friend");
		LocalBroadcastManager.getInstance(this).registerReceiver(friendReceiver, filter);
	}

}
