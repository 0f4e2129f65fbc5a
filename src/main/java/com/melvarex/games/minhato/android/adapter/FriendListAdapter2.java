/*
 * Backs an expandable list with two fixed groups: group 0 holds four Random entries with ids 0 to
 * 3, one per match type, and group 1 holds one Friend entry per repository user, filled once at
 * construction. Rows are recycled through holder objects kept in the row's tag. Friend rows show
 * partner and rival checkboxes that write straight into their MenuEntry. Profile pictures come
 * from AppState.imageCache when present; otherwise they are fetched on a pool of five threads and
 * passed to an ImageLoadHandler for the target ImageView.
 */
package com.melvarex.games.minhato.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.CustomTypefaceSpan;
import com.melvarex.games.minhato.android.MenuEntry;
import com.melvarex.games.minhato.android.MenuEntry.MenuEntryType;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.User;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FriendListAdapter2 extends BaseExpandableListAdapter  
{
	/**
	 * Match-type entries shown under group 0, filled only while the list is empty.
	 */
	private ArrayList<MenuEntry> randomEntries;
	/**
	 * One entry per repository user, holding that friend's partner and rival flags for the list.
	 */
	private ArrayList<MenuEntry> friendEntries;

	private final Context context;

	/**
	 * Runs image downloads off the calling thread, with at most five running at once.
	 */
	private ThreadPoolExecutor executor;

	private final LayoutInflater inflater;
	
	GameRepository repository;

	public FriendListAdapter2(GameRepository repository, Context context)
	{
		this.context = context;

		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.repository = repository;

		randomEntries = new ArrayList<MenuEntry>();
		friendEntries = new ArrayList<MenuEntry>();

		populateEntries();

		// Executors.newFixedThreadPool returns a ThreadPoolExecutor, which makes the cast valid
		// and gives access to the keep-alive settings.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
		// Idle threads end, so the pools of adapters made for each screen do not pile up.
		executor.setKeepAliveTime(60, TimeUnit.SECONDS);
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * The download runs on a pool thread and hands the URL and decoded bitmap to the handler in a
	 * Bundle under the keys "url" and "image". When any step throws, the stack trace is printed
	 * and no message is sent, so the view keeps the generic icon set before the call.
	 */
	private void loadImage(final int id, final ImageView image, final String url)
	{
		final Handler handler = new ImageLoadHandler(id, image);
		// The row itself carries the holder as its tag, so the image view's own tag is free to
		// hold the entry id.
		image.setTag(id);

		Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					InputStream is = new URL(url).openStream();
					Bitmap icon = BitmapFactory.decodeStream(is);
					is.close();

					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putParcelable("image", icon);
					Message messageToParent = new Message();
					messageToParent.setData(bundle);
					handler.sendMessage(messageToParent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		executor.execute(runnable);
	}

	/**
	 * Random entries are added only when the list is empty, while users are appended without
	 * clearing. Returns true when the repository yielded at least one user.
	 */
	private boolean populateEntries()
	{
		if (randomEntries.size() == 0)
		{
			randomEntries.add(new MenuEntry(MenuEntryType.Random, 0));
			randomEntries.add(new MenuEntry(MenuEntryType.Random, 1));
			randomEntries.add(new MenuEntry(MenuEntryType.Random, 2));
			randomEntries.add(new MenuEntry(MenuEntryType.Random, 3));
		}

		boolean hasFriends = false;

		for (User user : repository.getUsers())
		{
			friendEntries.add(new MenuEntry(MenuEntryType.Friend, user.getId()));
			hasFriends = true;
		}

		return hasFriends;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// Any group other than 0 is read as the friends group.
		return groupPosition == 0 ? randomEntries.get(childPosition) : friendEntries.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return groupPosition == 0 ? randomEntries.get(childPosition).getId() : 
			friendEntries.get(childPosition).getId();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, 
			View convertView, ViewGroup parent)
	{
		View row = convertView;

		if (row == null)
		{
			row = inflater.inflate(R.layout.friend_invite_item, null);
		}

		// A freshly inflated row has no tag yet, so its holder is built once here and reused each
		// time the row is recycled.
		ChildViewHolder holder = (ChildViewHolder)row.getTag();

		if (holder == null) 
		{
			holder = new ChildViewHolder();

			holder.icon = row.findViewById(R.id.friend_icon);
			holder.title = row.findViewById(android.R.id.text1);
			holder.details = row.findViewById(R.id.friend_details);
			holder.partnerCheck = row.findViewById(R.id.check_partner);
			holder.rivalCheck = row.findViewById(R.id.check_rival);

			row.setTag(holder);
		}

		MenuEntry entry = (MenuEntry)getChild(groupPosition, childPosition);

		String name = "";
		String details= "";

		User user = null;

		// Ids 0 to 3 each pick a title and details pair. Any other id leaves both strings empty.
		if (entry.getType() == MenuEntryType.Random)
		{
			switch(entry.getId())
			{
			case 0:	// 2 player
				name = context.getResources().getString(R.string.random_2player_title);
				details = context.getResources().getString(R.string.random_2player_details);
				break;

			case 1:	// 3 player
				name = context.getResources().getString(R.string.random_3player_title);
				details = context.getResources().getString(R.string.random_3player_details);
				break;

			case 2:	// 4 player
				name = context.getResources().getString(R.string.random_4player_title);
				details = context.getResources().getString(R.string.random_4player_details);
				break;

			case 3: // 4 player team
				name = context.getResources().getString(R.string.random_team_title);
				details = context.getResources().getString(R.string.random_team_details);
				break;
			}

			// Match-type rows have no partner or rival choice, so both boxes are hidden.
			holder.partnerCheck.setVisibility(View.GONE);
			holder.rivalCheck.setVisibility(View.GONE);
		}
		else
		{
			// When the repository has no user for this id, the row keeps empty text and the
			// generic icon.
			user = repository.getUser(entry.getId());

			if (user != null)
			{
				name = user.getFirstName();
				details = user.getDetails();
			}

			// The old listeners are removed before setChecked. Otherwise a recycled row's
			// listeners would fire on the state change and write this entry's flags into the entry
			// the row showed before.
			holder.partnerCheck.setOnCheckedChangeListener(null);
			holder.rivalCheck.setOnCheckedChangeListener(null);

			holder.partnerCheck.setChecked(entry.isPartner());
			holder.rivalCheck.setChecked(entry.isRival());

			// The entry is looked up by position when the box is toggled.
			holder.partnerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				// The group and child positions are captured at bind time, so each toggle updates
				// the entry this row is now showing.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					((MenuEntry)getChild(groupPosition, childPosition)).setPartner(isChecked);
				}
			});

			holder.rivalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					((MenuEntry)getChild(groupPosition, childPosition)).setRival(isChecked);
				}
			});

			holder.partnerCheck.setVisibility(View.VISIBLE);
			holder.rivalCheck.setVisibility(View.VISIBLE);
		}

		holder.title.setText(name);
		holder.details.setText(details);

		// Only a non-empty image URL leads to the cache or a download; every other case shows the
		// generic profile drawable.
		if (user != null && user.getImageUrl().length() > 0)
		{
			// On a cache hit the bitmap is shown at once. On a miss the placeholder is shown and a
			// download is queued.
			if (!AppState.imageCache.contains(user.getImageUrl()))
			{
				// A recycled row shows the generic icon, not its last user's picture, until this one loads.
				holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.generic_profile, null));
				loadImage(entry.getId(), holder.icon, user.getImageUrl());
			}
			else
			{
				holder.icon.setImageBitmap(AppState.imageCache.get(user.getImageUrl()));
			}
		}
		else
		{
			holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.generic_profile, null));
		}

		return row;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return groupPosition == 0 ? randomEntries.size() : friendEntries.size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groupPosition == 0 ? randomEntries : friendEntries;
	}

	@Override
	public int getGroupCount()
	{
		// There are always exactly two groups: the match types and the friends.
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View row = convertView;

		if (row == null)
		{
			row = inflater.inflate(R.layout.group_item, null);
		}

		GroupViewHolder holder = (GroupViewHolder)row.getTag();

		if (holder == null) 
		{
			holder = new GroupViewHolder();

			holder.title = row.findViewById(android.R.id.text1);
			holder.details = row.findViewById(R.id.details);

			row.setTag(holder);
		}

		String title;
		String details;

		if (groupPosition == 0)
		{
			title = this.context.getString(R.string.random_group_title);
			details = this.context.getString(R.string.random_group_details);
		}
		else
		{
			title = this.context.getString(R.string.invite_friends_title);
			details = this.context.getString(R.string.invite_friends_details);
		}

		SpannableString ss = new SpannableString(title);
		// The custom typeface from SF_Wasabi.ttf covers the whole title, from 0 to its length.
		ss.setSpan(new CustomTypefaceSpan(this.context, "SF_Wasabi.ttf"), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		holder.title.setText(ss);
		holder.details.setText(details);

		return row;
	}

	@Override
	public boolean hasStableIds()
	{
		// Ids are reported as stable, with the group id being the position and the child ids
		// coming from the entries.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	private static final class GroupViewHolder
	{
		public TextView title;
		public TextView details;
	}

	/**
	 * Keeps the child row's views, found once with findViewById, so a recycled row needs no new
	 * lookups.
	 */
	private static final class ChildViewHolder
	{
		public TextView title;
		public TextView details;
		public ImageView icon;
		public CheckBox partnerCheck;
		public CheckBox rivalCheck;
	}
}
