/*
 * Gives an AppCompat activity the list helpers of a list activity; the view with the platform list
 * id is looked up on first use and cached, so the layout must be set before that first call.
 */
package com.melvarex.games.minhato.android;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class ActionBarListActivity extends AppCompatActivity {
	private ListView listView;

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	protected ListView getListView() {
		if (listView == null) {
			listView = (ListView)findViewById(android.R.id.list);
		}
		return listView;
	}
}
