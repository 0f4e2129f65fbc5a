/*
 * Shows an expandable list of the player's petal holdings and recent activity, built fresh by
 * PetalExpandableAdapter on each resume. Each resume registers a receiver for activity-refresh and
 * properties-refresh broadcasts and starts GameRefreshTask and PropertiesRefreshTask. A matching
 * broadcast closes the shared progress dialog and refreshes the adapter. Tapping an Other entry
 * requests a wider window of activity days, Details rows toast an activity message, and petal rows
 * show a breakdown of the stored PetalCount.
 */
package com.melvarex.games.minhato.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.MenuEntry;
import com.melvarex.games.minhato.android.adapter.PetalExpandableAdapter;
import com.melvarex.games.minhato.android.task.GameRefreshTask;
import com.melvarex.games.minhato.android.task.PropertiesRefreshTask;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.api.request.ActivityTask;

public class GameDetailsActivity extends AppCompatActivity {
	private Handler timeoutHandler = new Handler();
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AppState.dismissProgressDialog();
			Toast.makeText(GameDetailsActivity.this, R.string.timeout_text, Toast.LENGTH_SHORT).show();
		}
	};
	private LocalBroadcastManager broadcastManager;
	private PetalExpandableAdapter adapter;
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			AppState.dismissProgressDialog();
			// Refreshes the adapter made by the latest onResume.
			adapter.refresh();
		}
	};
	
	private void showItemDescription(int position) {
		// The child index is used directly as an index into AppState.getNotifications(), so
		// Details rows must be listed in that order starting at 0.
		ActivityTask.Activity activity = AppState.getNotifications().get(position);
		Toast.makeText(this, activity.message, Toast.LENGTH_SHORT).show();
	}
	
	private void showPetalSummary()
	{
		// Stays 0 when the stored value is not a number.
		int petals = 0;
		try {
			String petalCount = AppState.lookupString("PetalCount", "0");
			petals = Integer.parseInt(petalCount);
		}
		catch (NumberFormatException ex) { }
		// 50 petals make a bouquet (10 flowers of 5); for 137 petals, 137/50 = 2 bouquets, 37
		// remain, 37/5 = 7 flowers and 37%5 = 2 petals.
		int bouquets = petals / 50;
		petals -= bouquets * 50;
		int flowers = petals / 5;
		petals %= 5;
		String title = Integer.toString(bouquets) + " bouquets, " + 
			Integer.toString(flowers) + " Flowers, " + Integer.toString(petals) + " Petals";
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage("5X Petals = Flower, 10X Flower = Bouquet.  Flowers are used when sending invitations.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// OK only closes the dialog.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create()
			.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory);
		// Only the manager is set up here; the adapter, listener and receiver are rebuilt in every
		// onResume.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		broadcastManager.unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter on each resume makes the list reflect current AppState.
		ExpandableListView expandableListView = findViewById(android.R.id.list);
		adapter = new PetalExpandableAdapter(this);
		IntentFilter filter = new IntentFilter("activity-refresh");
		filter.addAction("properties-refresh");
		// Registered before the refresh tasks below are started.
		broadcastManager.registerReceiver(refreshReceiver, filter);
		expandableListView.setAdapter(adapter);
		expandableListView.setEmptyView(findViewById(android.R.id.empty));
		expandableListView.setItemsCanFocus(false);
		expandableListView.expandGroup(0);
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				MenuEntry item = (MenuEntry) adapter.getChild(groupPosition, childPosition);
				switch (item.getType()) {
				case Other:
					// Windows step up: 0 to 6 days goes to 7, 7 to 13 goes to 14, 14 to 29 goes to
					// 30, and from 30 on, 30 days are added, so 45 becomes 75.
					if (GameRefreshTask.activityDays < 7) {
						new GameRefreshTask(broadcastManager).execute(7);
					}
					else if (GameRefreshTask.activityDays < 14) {
						new GameRefreshTask(broadcastManager).execute(14);
					}
					else if (GameRefreshTask.activityDays < 30) {
						new GameRefreshTask(broadcastManager).execute(30);
					}
					else {
						new GameRefreshTask(broadcastManager).execute(GameRefreshTask.activityDays + 30);						
					}
					// Returning false leaves the list's default click handling in place.
					return false;
				case Details:
					showItemDescription(childPosition);
					return false;
				// All three petal row types show the same summary.
				case Bouquets:
				case Flowers:
				case Petals:
					showPetalSummary();
					return false;
				}
				// Reached by any entry type without a case above, since the switch has no default.
				Toast.makeText(GameDetailsActivity.this, "Unrecognized action!", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		// The first visit loads 1 day; later resumes reload the window already reached.
		if (GameRefreshTask.activityDays == 0) {
			new GameRefreshTask(broadcastManager).execute(1);
		}
		else {
			new GameRefreshTask(broadcastManager).execute(GameRefreshTask.activityDays);			
		}
		// Refreshed on every resume because showPetalSummary reads PetalCount through
		// AppState.lookupString.
		new PropertiesRefreshTask(broadcastManager).execute("PetalCount");
	}
}
