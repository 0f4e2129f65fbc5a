/*
 * Shows the player's friend list and random-invite entries, and turns taps on them into invitation
 * requests. A tap on a random entry asks for confirmation and sends a random invite whose kind
 * comes from the entry's id. A tap on a friend gathers every partner and rival mark in the list,
 * checks the combination, and confirms either a group invite or a single invite to the tapped
 * friend. Requests go out through AppState, and results come back as local broadcasts that
 * resultReceiver turns into an error dialog or a success toast. The receiver is only registered
 * between onResume and onPause.
 */
package com.melvarex.games.minhato.android.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.MenuEntry;
import com.melvarex.games.minhato.android.adapter.FriendListAdapter2;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.ApiRequest;
import com.melvarex.games.minhato.api.request.InviteCheckRequest;
import com.melvarex.games.minhato.api.request.InviteGroupRequest;
import com.melvarex.games.minhato.api.request.InviteSendRequest;
import com.melvarex.games.minhato.api.request.RandomInviteTask;

import java.util.Locale;

/**
 * Invite friend activity that shows a list of friends to invite.
 */
public class InviteActivity extends ExpandableListActivity {

	/**
	 * Rebuilt from AppState.store on every onResume; selectFriend reads the partner and rival
	 * marks from its children, so it must be set before any click is handled.
	 */
	private FriendListAdapter2 adapter;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The mode is the tapped entry's id. Modes 0 to 2 mean 2, 3 or 4 player games, so the text
	 * uses mode + 2 (mode 1 gives "3 player") and the request method is that count as a string;
	 * mode 3 is a team game sent as "team".
	 */
	private void showRandomInviteDialog(final int mode) {

		String message = "";

		if (mode == 3) {
			message = "Send a random team invitation?";
		} else {
			message = "Send a random " + Integer.toString(mode + 2)
					+ " player invitation?";
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.invitation_title)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.send_invitation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								String method = "";

								switch (mode) {
								case 0:
									method = "2";
									break;
								case 1:
									method = "3";
									break;
								case 2:
									method = "4";
									break;
								case 3:
									method = "team";
									break;
								}

								AppState.sendRequest(InviteActivity.this,
										new RandomInviteTask(method));
							}
						}).create().show();

	}

	private void showInviteDialog(final int partnerId, final int rival1Id,
			final int rival2Id, final int rival3Id) {

		String title = "";
		String message = "";

		// Only a team game has a partner, so partnerId alone picks the team wording; otherwise the
		// highest filled rival slot picks the 4, 3 or 2 player text and the flower count in the
		// title.
		final boolean isTeamGame = (partnerId != -1) ? true : false;

		if (isTeamGame) {
			title = "Use 3 Flowers";
			// Team text lists the two rivals first, then the player's own session name with the
			// partner as the other side.
			message = String
					.format(Locale.US,
							"Invite %s & %s v %s & %s to a Team Game? (2X rewards)",
							AppState.getPlayerName(rival1Id),
							AppState.getPlayerName(rival2Id),
							AppState.session.getName(),
							AppState.getPlayerName(partnerId));
		} else if (rival3Id != -1) {
			title = "Use 3 Flowers";
			message = String
					.format(Locale.US,
							"Invite %s, %s and %s to a 4 player game? (3X rewards)",
							AppState.getPlayerName(rival1Id),
							AppState.getPlayerName(rival2Id),
							AppState.getPlayerName(rival3Id));
		} else if (rival2Id != -1) {
			title = "Use 2 Flowers";
			message = String
					.format(Locale.US,
							"Invite %s and %s to a 3 player game? (2X rewards)",
							AppState.getPlayerName(rival1Id),
							AppState.getPlayerName(rival2Id));
		} else {
			title = "Use 1 Flower";
			message = String.format(Locale.US, "Invite %s to a game?",
					AppState.getPlayerName(rival1Id));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.send_invitation,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// send invite
								AppState.sendRequest(InviteActivity.this,
										new InviteGroupRequest(partnerId,
												rival1Id, rival2Id, rival3Id));
							}
						}).create().show();

	}

	private void showToast(String text) {

		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Scans every child of every group, not just the tapped one, and sorts marked friends into one
	 * partner slot and three rival slots in list order. Each broken rule stores an error code, and
	 * a later one overwrites an earlier one. The id argument is used only when nothing is marked,
	 * in which case the tapped friend gets a plain single invite.
	 */
	private void selectFriend(int id) {

		int partnerId = -1;
		int rival1Id = -1;
		int rival2Id = -1;
		int rival3Id = -1;

		int errCode = 0;

		for (int i = 0; i < adapter.getGroupCount(); i++) {

			for (int j = 0; j < adapter.getChildrenCount(i); j++) {

				MenuEntry entry = (MenuEntry) adapter.getChild(i, j);

				if (entry.getType() == MenuEntry.MenuEntryType.Friend) {

					if (entry.isPartner()) {

						if (partnerId == -1) {

							// An entry marked both partner and rival fills no slot and sets error
							// 1.
							if (entry.isRival() == false)
								partnerId = entry.getId();
							else
								errCode = 1;
						} else
							errCode = 2;

					} else if (entry.isRival()) {

						// A fourth rival sets error 3 and is dropped.
						if (rival1Id == -1)
							rival1Id = entry.getId();
						else if (rival2Id == -1)
							rival2Id = entry.getId();
						else if (rival3Id == -1)
							rival3Id = entry.getId();
						else
							errCode = 3;
					}
				}
			}
		}

		if (partnerId == -1 && rival1Id == -1) {
			showSingleInviteDialog(id);
			return;
		} else {
			// After the scan only two shapes pass: a partner with exactly two rivals, or no
			// partner with one to three rivals. For example, a partner plus rivals in slots 1 and
			// 2 keeps errCode 0 and opens the team dialog, while a partner plus one rival sets 5
			// and a partner plus three rivals sets 4.
			if (partnerId != -1 && rival3Id != -1)
				errCode = 4;
			else if (partnerId != -1 && rival2Id == -1)
				errCode = 5;
		}

		switch (errCode) {
		case 0:
			showInviteDialog(partnerId, rival1Id, rival2Id, rival3Id);
			break;
		case 1:
			showToast("Partner cannot also be a rival");
			break;
		case 2:
			showToast("Only 1 partner allowed");
			break;
		case 3:
			showToast("Select 3 rivals maximum");
			break;
		case 4:
			showToast("Invalid selections. 1 Partner/2 Rivals or up to 3 Rivals only.");
			break;
		// Codes 4 and 5 share one message because both mean a partner with the wrong rival count.
		case 5:
			showToast("Invalid selections. 1 Partner/2 Rivals or up to 3 Rivals only.");
			break;
		default:
			showToast("Other error");
			break;
		}
	}

	private void showSingleInviteDialog(final int id) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.friend_action_title)
				.setMessage("Use 1 Flower to send an invitation?")
				.setPositiveButton(R.string.send_invitation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// send invite
								AppState.sendRequest(InviteActivity.this,
										new InviteSendRequest(id));
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create().show();

	}

	private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String errorMsg = null;

			// The progress dialog is closed for every matching broadcast, even one without extras.
			AppState.dismissProgressDialog();

			if (intent.getExtras() != null) {

				if (intent.getExtras().containsKey("id")) {

					// The id extra carries either one of ApiRequest's error constants or, when it
					// matches none of them, the new invitation's id.
					int id = intent.getExtras().getInt("id");

					if (id == ApiRequest.E_NO_PLAYER_FOUND) {
						errorMsg = getString(R.string.not_enough_players);
					} else if (id == ApiRequest.E_UNKNOWN) {
						errorMsg = getString(R.string.invitation_failed);
					} else if (id == ApiRequest.E_INVITATION_PENDING) {
						errorMsg = getString(R.string.invitation_pending);
					} else if (id == ApiRequest.E_NO_FLOWERS) {
						errorMsg = getString(R.string.no_flowers);
					} else {
						// Any id that is not a known error counts as success: the player sees a
						// toast, and an InviteCheckRequest is sent with that id to follow whether
						// the invitation gets accepted.
						Toast.makeText(
								InviteActivity.this,
								getString(R.string.invitation_sent_text),
								Toast.LENGTH_LONG).show();

						// check when the invitation accepted
						AppState.sendRequest(InviteActivity.this,
								new InviteCheckRequest(id, false));
					}

					if (errorMsg != null) {
						new AlertDialog.Builder(InviteActivity.this)
								.setTitle(R.string.invitation_result_title)
								.setMessage(errorMsg)
								.setPositiveButton(android.R.string.ok, null)
								.create().show();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online);
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// unregister the broadcast receiver
		broadcastManager.unregisterReceiver(resultReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ExpandableListView listView = findViewById(android.R.id.list);

		// A fresh adapter on each resume reads the store as it is now.
		adapter = new FriendListAdapter2(AppState.store, this);

		listView.setAdapter(adapter);

		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setItemsCanFocus(false);

		// Group 0 starts expanded and group 1 collapsed; selectFriend still scans collapsed groups
		// because it walks the adapter, not the visible rows.
		listView.expandGroup(0);
		listView.collapseGroup(1);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				MenuEntry entry = (MenuEntry) adapter.getChild(groupPosition,
						childPosition);

				// Entry types other than Random and Friend do nothing, but the click is still
				// reported as handled.
				switch (entry.getType()) {
				case Random:
					showRandomInviteDialog(entry.getId());
					break;
				case Friend:
					selectFriend(entry.getId());
					break;
				}

				return true;
			}
		});

		// register the broadcast receiver
		IntentFilter filter = new IntentFilter("random-result");
		filter.addAction("group-invite");

		broadcastManager.registerReceiver(resultReceiver, filter);
	}
}
