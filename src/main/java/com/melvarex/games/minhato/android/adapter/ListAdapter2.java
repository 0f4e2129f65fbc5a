/*
 * Backs a four-group expandable menu (your move, waiting, friends, other) with entries built from
 * a GameRepository and the shared AppState session. refresh calls rebuildLists, which sorts
 * invitations, games and users into the four lists and appends fixed menu entries keyed by
 * negative ids, then tells the list view to redraw. The list-view callbacks read those lists by
 * group and child position, and getChildView renders each MenuEntry by looking its data up again
 * in the repository. Profile images come from AppState.imageCache or are fetched on a small thread
 * pool and handed to an ImageLoadHandler. The constructor leaves all lists empty, so refresh must
 * run before anything shows.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.GameState;
import com.melvarex.games.minhato.android.CustomTypefaceSpan;
import com.melvarex.games.minhato.android.MenuEntry;
import com.melvarex.games.minhato.android.MenuEntry.MenuEntryType;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.minhato.data.model.GameInvitation;
import com.melvarex.games.minhato.data.model.User;
import com.melvarex.games.minhato.api.request.GameCheckRequest;
import com.melvarex.games.minhato.api.request.InviteCheckRequest;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Group positions map to lists in a fixed order: 0 your move, 1 waiting, 2 friends, 3 other, and
 * every switch in the class repeats that mapping.
 */
public class ListAdapter2 extends BaseExpandableListAdapter {

	/**
	 * Each list holds only a type and an id; titles, details and images are recomputed from the
	 * repository on each getChildView call.
	 */
	private final ArrayList<MenuEntry> yourMoveList;
	private final ArrayList<MenuEntry> waitingList;
	private final ArrayList<MenuEntry> friendsList;
	private final ArrayList<MenuEntry> otherList;
	
	private final Context context;
	private final LayoutInflater inflater;
	private final GameRepository repository;
	
	/**
	 * Shared by all image downloads from this adapter; created in the constructor with five
	 * threads.
	 */
	private final ThreadPoolExecutor imageExecutor;
	
	/**
	 * Downloads and decodes the bitmap on a pool thread, then posts it as a Message with "url" and
	 * "image" keys to a handler created on the calling thread. The icon is tagged with the entry
	 * id, the same id given to the handler.
	 */
	private void loadImage(final int id, ImageView view, final String url)
	{
		final Handler handler = new ImageLoadHandler(id, view);
		view.setTag(id);
		
		imageExecutor.execute(new Runnable() {public void run() {
			try {
				InputStream is = new URL(url).openStream();
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();

				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putParcelable("image", bmp);

				Message message = new Message();
				message.setData(bundle);

				handler.sendMessage(message);
			} catch (Exception ex) {
				ex.printStackTrace();
				
				// Fall back to the cached default image.
				Bundle bundle = new Bundle();
				bundle.putString("url", "default");
				bundle.putParcelable("image", AppState.imageCache.get("default"));

				Message message = new Message();
				message.setData(bundle);

				handler.sendMessage(message);
			}
		}});
	}
	
	/**
	 * Rebuilds all four lists from scratch; clearing first keeps repeated refresh calls from
	 * duplicating entries.
	 */
	private void rebuildLists()
	{
		yourMoveList.clear();
		waitingList.clear();
		friendsList.clear();
		otherList.clear();
				
		for (GameInvitation invite : repository.getInvitations()) {
			MenuEntry entry = new MenuEntry(MenuEntryType.Invite, invite.getId());
			// For an invitation this user sent, it waits on others while they have not all
			// accepted and the game id is not -1; a declined (-1) or fully accepted invitation
			// needs this user's action.
			if (invite.getPlayer1() == AppState.session.getUserId()) {
				if (!invite.haveOthersAccepted() && invite.getGameId() != -1)
					waitingList.add(entry);
				else 
					yourMoveList.add(entry);
			}
			else { // Someone else's invitation.
				if (!invite.hasRemovedPlayer()) {
					// Starts at 1 because slot 0 is the sender; the slot matching this user
					// decides the list, accepted meaning waiting and not accepted meaning your
					// move.
					for (int i = 1; i < invite.getPlayerCount(); i++) {
						if (invite.getPlayer(i) == AppState.session.getUserId()) {
							if (invite.isAccepted(i))
								waitingList.add(entry);
							else
								yourMoveList.add(entry);
						}
					}
				} else {
					// With a removed player the slot scan is skipped and the invitation's own
					// isAcceptedByMe flag decides.
					if (!invite.isAcceptedByMe())
						yourMoveList.add(entry);
					else
						waitingList.add(entry);
				}
			}
		}
		for (Game game : repository.getGames()) {
			if (game.isPlayerToAct())
				yourMoveList.add(new MenuEntry(MenuEntryType.Game, game.getGameId()));
			else {
				// Games in the "Accepted" state whose first player is someone else are left out of
				// every list; all other games not awaiting this user go to waiting.
				if ( !(game.getCurrentState().equalsIgnoreCase("Accepted") && game.getPlayerId(0) != AppState.session.getUserId()) )
					waitingList.add(new MenuEntry(MenuEntryType.Game, game.getGameId()));
			}
		}
		for (User user : repository.getUsers()) {
			friendsList.add(new MenuEntry(MenuEntryType.Friend, user.getId()));
		}
		
		// The practice game is always offered.
		yourMoveList.add(new MenuEntry(MenuEntryType.Game, 0));

		if (AppState.session != null && !AppState.session.isRegistered()) {
			// Negative ids are menu sentinels that getChildView switches on: -5 register, -3
			// suits, -4 combos, -2 options, -7 game details, -8 daily reward, -9 support forum.
			yourMoveList.add(new MenuEntry(MenuEntryType.Other, -5));
		}

		otherList.add(new MenuEntry(MenuEntryType.Other, -3));
		otherList.add(new MenuEntry(MenuEntryType.Other, -4));
		otherList.add(new MenuEntry(MenuEntryType.Other, -2));
		
		if (AppState.session != null && AppState.session.isRegistered()) {
			otherList.add(new MenuEntry(MenuEntryType.Other, -7));
			
			// The stored "daily-reward" string is parsed as an integer, with "0" as the default;
			// any positive value adds the reward entry to your move.
			if (Integer.parseInt(AppState.lookupString("daily-reward", "0")) > 0)
				yourMoveList.add(new MenuEntry(MenuEntryType.Other, -8));
		}
		// The support forum entry is appended last, so it ends the other group whether or not the
		// session is registered.
		otherList.add(new MenuEntry(MenuEntryType.Other, -9));
	}
	

	/**
	 * The lists are rebuilt before notifyDataSetChanged, so the redraw already reads the new
	 * contents.
	 */
	public void refresh()
	{
		rebuildLists();
		this.notifyDataSetChanged();
	}
	

	public ListAdapter2(GameRepository repo, Context ctx) {
        super();

	    inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    context = ctx;  
	    repository = repo;
	    
	    // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor, which is needed
	    // to set keep-alive and core timeout below.
	    imageExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(5);
	    // Idle threads end, so the pools of the adapters made on each resume do not pile up.
	    imageExecutor.setKeepAliveTime(60, TimeUnit.SECONDS);
	    // Without this, core threads of a fixed pool never time out and the keep-alive setting
	    // would not apply to them.
	    imageExecutor.allowCoreThreadTimeOut(true);

	    yourMoveList = new ArrayList<MenuEntry>();
	    waitingList = new ArrayList<MenuEntry>();
	    friendsList = new ArrayList<MenuEntry>();
	    otherList = new ArrayList<MenuEntry>();
	}
	

	/**
	 * An index past the end gives null; a negative index makes get throw, and the catch logs it
	 * and also returns null.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			switch (groupPosition) {
				case 0:
					return (childPosition < yourMoveList.size()) ? yourMoveList.get(childPosition) : null;

				case 1:
					return (childPosition < waitingList.size()) ? waitingList.get(childPosition) : null;

				case 2:
					return (childPosition < friendsList.size()) ? friendsList.get(childPosition) : null;

				case 3:
					return (childPosition < otherList.size()) ? otherList.get(childPosition) : null;
			}
		} catch (Exception ex) {
			Log.w(this.getClass().getSimpleName(), "Exception: " + ex.getLocalizedMessage());
		}
		return null;
	}
	

	/**
	 * Returns the entry's own id, so ids can repeat across groups and entry types; a position past
	 * the end gives 0, the same value as the practice game.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		switch (groupPosition) {
			case 0:
				return (childPosition < yourMoveList.size()) ? (yourMoveList.get(childPosition).getId()) : 0;
				
			case 1:
				return (childPosition < waitingList.size()) ? (waitingList.get(childPosition).getId()) : 0;
				
			case 2:
				return (childPosition < friendsList.size()) ? (friendsList.get(childPosition).getId()) : 0;
				
			case 3:
				return (childPosition < otherList.size()) ? (otherList.get(childPosition).getId()) : 0;
		}
		return 0;
	}
	

	/**
	 * Renders one entry by type, collecting a title, a details line and an optional user whose
	 * picture becomes the icon.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		if (view == null)
		{
			view = inflater.inflate(R.layout.friend_invite_item, null);
		}
		// The holder lives in the row's tag, so findViewById runs only once per inflated row and
		// later calls reuse the cached views.
		ChildViewHolder holder = (ChildViewHolder)view.getTag();
		if (holder == null)
		{
			holder = new ChildViewHolder();

			holder.icon = view.findViewById(R.id.friend_icon);
			holder.title = view.findViewById(android.R.id.text1);
			holder.details = view.findViewById(R.id.friend_details);
			
			holder.partnerCheck = view.findViewById(R.id.check_partner);
			holder.rivalCheck = view.findViewById(R.id.check_rival);
			
			view.setTag(holder);
		}

		String text = "";
		String details = "";
		User other = null;
		
		// Reads the entry again through getChild rather than a list directly, so the same
		// group-to-list mapping applies.
		final MenuEntry item = (MenuEntry)getChild(groupPosition, childPosition);
		switch (item.getType()) {

			case Game:
			{
				if (item.getId() == 0) {
					text = context.getString(R.string.practice_label);
					details = context.getString(R.string.practice_details);
					holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.generic_computer, null));
				} else {
					Game game = repository.getGame(item.getId());
					if (game != null) {
						text = game.getPlayersText();
						// The state returned by updateStatus is only used for the end-game check;
						// the details text is read afterwards.
						GameState state = game.updateStatus();

						details = game.getStatusText();

						for (int i = 0; i < game.getPlayerCount(); i++) {
							// Picks the first player who is not this user as the source of the
							// icon; later matches are ignored once other is set.
							if (other == null && game.getPlayerId(i) != AppState.session.getUserId())
							{
								other = repository.getUser(game.getPlayerId(i));
							}
						}

						if (state == GameState.END_GAME) {
							// Each time an ended game's row is drawn, it sends a GameCheckRequest.
							AppState.sendRequest(context, new GameCheckRequest(game.getGameId(), false));
						}
					}
				}
				
				holder.partnerCheck.setVisibility(View.GONE);
				holder.rivalCheck.setVisibility(View.GONE);

				break;
			}
			case Invite:
			{
				GameInvitation invit = repository.getInvitation(item.getId());
				if (invit != null) {
					long time = invit.getTimestamp().getTime();
					if (invit.getPlayer1() == AppState.session.getUserId()) {
						// The first name gets a single space and every later one " & ", so players
						// Ann and Bob read "Invitation to Ann & Bob".
						String sep = " ";
						text = "Invitation to ";

						for (int f = 0; f < invit.getPlayerCount(); f++) {
							if (invit.getPlayer(f) != AppState.session.getUserId())
							{
								text += sep + AppState.getPlayerName(invit.getPlayer(f));
								sep = " & ";
							}
						}
						
						if (invit.getPlayer2() > 0)
							other = repository.getUser(invit.getPlayer2());

						if (invit.getGameId() == -1)
						{
							details = "Declined.  Click to clear...";
						} else {
							int accepted = 0;
							// Counts acceptances over every slot, sender included; with three
							// players, two acceptances equal playerCount - 1 and count as all
							// accepted.
							for (int f = 0; f < invit.getPlayerCount(); f++) if (invit.isAccepted(f)) accepted++;
							if (accepted == invit.getPlayerCount() - 1) {
								details = "All accecpted.  Ready to play!";
								// A ready invitation sends an InviteCheckRequest each time its row
								// is drawn.
								AppState.sendRequest(context, new InviteCheckRequest(invit.getId(), false));
							}
							else {							
								sep = " ";
								details = AppState.formatRelativeTime(time) + ": Waiting for";
								for (int f = 0; f < invit.getPlayerCount(); f++) {
									// Lists only other players who have not accepted, and the
									// first of them becomes the icon user.
									if (invit.getPlayer(f) != AppState.session.getUserId() && !invit.isAccepted(f))
									{
										details += sep + AppState.getPlayerName(invit.getPlayer(f));
										if (other == null)
											other = repository.getUser(invit.getPlayer(f));
										sep = " & ";
									}
								}
							}
						}
					} else {
						text = "Invitation from " + AppState.getPlayerName(invit.getPlayer1());
						// For a received invitation a game id of 0 means still pending, -1
						// declined, and any other value accepted.
						if (invit.getGameId() == 0) {
							details = "Waiting for";
							String sep = " ";
							for (int f = 0; f < invit.getPlayerCount(); f++) {
								// This loop does not skip this user's own slot, so an unaccepted
								// recipient lists themselves among those awaited.
								if (!invit.isAccepted(f)) {
									if (other == null)
										other = repository.getUser(invit.getPlayer(f));
									details += sep + AppState.getPlayerName(invit.getPlayer(f));
									sep = " & ";
								}
							}
						} else {
							if (invit.getGameId() == -1)
								details = "Declined.  Click to clear...";							
							else {
								details = "Accepted.  Click to clear...";
							}
						}
					}
					// Falls back to the sender's picture when no other user was chosen above.
					if (other == null)
						other = repository.getUser(invit.getPlayer1());
				}

				holder.partnerCheck.setVisibility(View.GONE);
				holder.rivalCheck.setVisibility(View.GONE);

				break;
			}
			case Friend:
			{
				other = repository.getUser(item.getId());
				if (other != null) {
					text = other.getFirstName();
					details = other.getDetails();
				}

				// Listeners are detached before setChecked because a recycled row still carries
				// listeners bound to its previous entry, which would otherwise receive this
				// entry's checkbox states.
				holder.partnerCheck.setOnCheckedChangeListener(null);
				holder.rivalCheck.setOnCheckedChangeListener(null);

				holder.partnerCheck.setChecked(item.isPartner());
				holder.rivalCheck.setChecked(item.isRival());

				holder.partnerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// The entry is fetched again when the box is clicked, using the positions
						// captured when the row was drawn.
						MenuEntry entry = (MenuEntry)getChild(groupPosition, childPosition);
						entry.setPartner(isChecked);
					}
				});
				holder.rivalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						MenuEntry entry = (MenuEntry)getChild(groupPosition, childPosition);
						entry.setRival(isChecked);
					}
				});


				holder.partnerCheck.setVisibility(View.VISIBLE);
				holder.rivalCheck.setVisibility(View.VISIBLE);
				break;
			}
			case Other:
			{
				holder.partnerCheck.setVisibility(View.GONE);
				holder.rivalCheck.setVisibility(View.GONE);
				// Ids -1 and -6 have cases here, though rebuildLists does not add them.
				switch (item.getId())
				{
					case -2: // options
						text = context.getString(R.string.options_label);
						details = context.getString(R.string.options_details);
						holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_preferences, null));
						break;
						
					case -8: // daily reward
						text = context.getString(R.string.daily_reward_title);
						// Initialization selects the alternate details text and the flower icon
						// instead of the claim icon.
						if (AppState.isInitialized()) {
							details = context.getString(R.string.daily_reward_claim_details_pro); 
							holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.flower, null));
						}
						else {
							details = context.getString(R.string.daily_reward_claim_details); 
							holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.claim_reward, null));
						}
						break;
						
					case -5: // register
						text = context.getString(R.string.register_label);
						details = context.getString(R.string.register_details);
						holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.generic_profile, null));
						break;
						
					case -7: // game details
						text = context.getString(R.string.game_details_title);
						// Uses the registration-needed text in place of the description when the
						// session is not logged in; -1 and -6 below do the same.
						details = AppState.session.isLoggedIn() ? context.getString(R.string.game_details_description) : context.getString(R.string.registration_needed);
						holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.info_icon, null));
						break;
						
					case -3: // suits
						text = context.getString(R.string.suits_label);
						details = context.getString(R.string.suits_details);
						holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_help, null));
						break;
						
					case -9: // support forum
						text = context.getString(R.string.support_forum_title);
						details = context.getString(R.string.support_forum_details);
						holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.support_icon, null));
						break;
						
					case -4: // combos
						text = context.getString(R.string.combos_label);
						details = context.getString(R.string.combos_details);
						holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.icon_help, null));
						break;
						
					case -1: // find friend
						text = context.getString(R.string.find_friend_label);
						details = AppState.session.isLoggedIn() ? context.getString(R.string.find_friend_details) : context.getString(R.string.registration_needed);
						holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), android.R.drawable.ic_menu_search, null));
						break;
						
					case -6: // invite
						text = context.getString(R.string.invite_title);
						details = AppState.session.isLoggedIn() ? context.getString(R.string.invite_details) : context.getString(R.string.registration_needed);
						holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.generic_profile, null));
						break;
				}
			}
		}
		
		holder.title.setText(text);
		holder.details.setText(details);
		
		// Cached bitmaps are shown at once; otherwise the download is keyed by the entry id and
		// the row keeps its current drawable until the handler runs.
		if (other != null)
		{
			// An empty image URL means the user has no picture, so the generic profile icon is
			// shown.
			if (other.getImageUrl().length() > 0)
			{
				if (AppState.imageCache.contains(other.getImageUrl()))
					holder.icon.setImageBitmap(AppState.imageCache.get(other.getImageUrl()));
				else {
					loadImage(item.getId(), holder.icon, other.getImageUrl());
				}
			} else {
				holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.generic_profile, null));
			}

		}
		// Covers rows with no user and no icon set by their case, such as a game missing from the
		// repository.
		if (holder.icon.getDrawable() == null)
			holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.generic_profile, null));
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupId) {
		switch (groupId) {
			case 0:
				return yourMoveList.size();

			case 1:
				return waitingList.size();

			case 2:
				return friendsList.size();

			case 3:
				return otherList.size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupId) {
		switch (groupId) {
			case 0:
				return yourMoveList;

			case 1:
				return waitingList;

			case 2:
				return friendsList;

			case 3:
				return otherList;
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		// Must match the four cases used by every group switch in this class.
		return 4;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

		if (view == null)
		{
			view = inflater.inflate(R.layout.group_item, null);
		}

		GroupViewHolder holder = (GroupViewHolder)view.getTag();
		if (holder == null)
		{
			holder = new GroupViewHolder();

			holder.title = view.findViewById(android.R.id.text1);
			holder.details = view.findViewById(R.id.details);
			
			view.setTag(holder);
		}

		String text = "";
		String details = "";

		switch (groupPosition) {

			case 0:			
				text = context.getString(R.string.your_move);
				
				// Uses the singular word for exactly one entry and a count otherwise, so five
				// entries read "5 items" and none read "0 items".
				if (yourMoveList.size() == 1)
					details = "1 item";
				else
					details = String.format(Locale.US, "%d items", yourMoveList.size());
				break;

			case 1:
				text = context.getString(R.string.waiting);
				
				if (waitingList.size() == 1)
					details = "1 item";
				else
					details = String.format(Locale.US, "%d items", waitingList.size());
				
				break;

			case 2:
				text = context.getString(R.string.friends);
				
				if (friendsList.size() == 1)
					details = "1 friend";
				else
					details = String.format(Locale.US, "%d friends", friendsList.size());
				break;

			case 3:
				text = context.getString(R.string.group_other);
				details = context.getString(R.string.group_other_details);
				break;
		}

		SpannableString string = new SpannableString(text);
		// The span covers the whole title, 0 to its length, so the entire header uses the font
		// loaded from the named file.
		CustomTypefaceSpan span = new CustomTypefaceSpan(context, "SF_Wasabi.ttf");
		string.setSpan(span, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		holder.title.setText(string);
		holder.details.setText(details);

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Tells the list view that child ids from getChildId can be used to keep track of rows
		// across refreshes.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}


	/**
	 * Caches a child row's views so getChildView skips findViewById after the first bind.
	 */
	private static final class ChildViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView details;
		public CheckBox partnerCheck;
		public CheckBox rivalCheck;
	}
	/**
	 * Same caching for group headers, stored in the header view's tag by getGroupView.
	 */
	private static final class GroupViewHolder {
		public TextView title;
		public TextView details;
	}
}
