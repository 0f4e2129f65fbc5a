/*
 * Builds a two-group expandable list: an inventory group that breaks the stored petal total into
 * bouquets, flowers and loose petals, and an activity group with one entry per notification plus
 * an optional show-more entry. loadItems fills the two entry lists from AppState and
 * GameRefreshTask, and every getter maps group position 0 to the summary list and 1 to the detail
 * list. getChildView turns each MenuEntry into an icon, title and details. For inventory entries
 * it uses the entry's id as a count, and for detail entries it uses the child position as an index
 * into AppState's notifications. Changed state shows only after refresh, since the lists are
 * otherwise filled only in the constructor.
 */
package com.melvarex.games.minhato.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.android.MenuEntry;
import com.melvarex.games.minhato.android.task.GameRefreshTask;
import com.melvarex.games.minhato.api.request.ActivityTask;
import com.melvarex.games.minhato.core.AppState;

import java.util.ArrayList;

public class PetalExpandableAdapter extends BaseExpandableListAdapter {

    // Data source
    private final ArrayList<MenuEntry> summaryItems;
    /**
     * Notification entries in list order, then at most one Other entry at the end, so a child
     * position below the notification count lines up with AppState.getNotifications().
     */
    private final ArrayList<MenuEntry> detailItems;

    // What to render
    private final LayoutInflater inflater;
    private Context context;

    // Static definitions
    private static final int[] petalIcons = {
            R.drawable.petal_1,
            R.drawable.petal_2,
            R.drawable.petal_3,
            R.drawable.petal_4
    };

    /**
     * Both holders are cached on their row view's tag so the findViewById lookups run only once
     * per inflated view.
     */
    private static final class GroupViewHolder {
        public TextView title;
        public TextView details;
    }

    private static final class ChildViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView details;
        public CheckBox partnerCheck;
        public CheckBox rivalCheck;
    }

    public PetalExpandableAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        summaryItems = new ArrayList<>();
        detailItems = new ArrayList<>();

        loadItems();
    }

    private void loadItems() {
        int totalUnits;

        try {
            // A missing or non-numeric PetalCount counts as zero, leaving the inventory group
            // empty.
            totalUnits = Integer.parseInt(AppState.lookupString("PetalCount", "0"));
        } catch (NumberFormatException nfe) {
            totalUnits = 0;
        }

        // Splits the total into units of 50 and 5: 137 gives 2 bouquets, (137 - 100) / 5 = 7
        // flowers and 137 % 5 = 2 petals. A negative total, such as -7, gives 0, -1 and -2, so no
        // entry is added.
        int totalBouquets = (totalUnits / 50);
        int totalFlowers = (totalUnits - (totalBouquets * 50)) / 5;
        // For non-negative totals this is 0 to 4, so a Petals entry's count is 1 to 4 and
        // petalIcons[count - 1] stays within its four icons.
        int totalPetals = totalUnits % 5;

        summaryItems.clear();
        // Only positive units get a row, and the unit count is stored as the entry's id.
        if (totalBouquets > 0) {
            summaryItems.add(new MenuEntry(MenuEntry.MenuEntryType.Bouquets, totalBouquets));
        }
        if (totalFlowers > 0) {
            summaryItems.add(new MenuEntry(MenuEntry.MenuEntryType.Flowers, totalFlowers));
        }
        if (totalPetals > 0) {
            summaryItems.add(new MenuEntry(MenuEntry.MenuEntryType.Petals, totalPetals));
        }

        detailItems.clear();

        ArrayList<ActivityTask.Activity> notifications = AppState.getNotifications();
        if (notifications != null) {
            for (ActivityTask.Activity notification : notifications) {
                detailItems.add(new MenuEntry(MenuEntry.MenuEntryType.Details, notification.id));
            }
        }

        // The show-more row is added only while GameRefreshTask.activityDays is below 365.
        if (GameRefreshTask.activityDays < 365) {
            detailItems.add(new MenuEntry(MenuEntry.MenuEntryType.Other, 0));
        }
    }

    public void refresh() {
        this.loadItems();
        this.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        ArrayList<MenuEntry> data = null;

        switch (groupPosition) {
            case 0:
                data = summaryItems;
                break;
            case 1:
                data = detailItems;
                break;
        }

        if (data != null) {
            return data.get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Inventory rows get a fixed negative id per unit kind, so a row keeps its id when its
        // count changes; detail rows use the notification id, and the show-more row uses 0.
        long ret = 0l;

        switch (groupPosition) {
            case 0:
                switch (summaryItems.get(childPosition).getType()) {
                    case Bouquets:
                        ret = -3l;
                        break;
                    case Flowers:
                        ret = -2l;
                        break;
                    default:
                        ret = -1l;
                        break;
                }
                break;
            case 1:
                ret = detailItems.get(childPosition).getId();
                break;
        }

        return ret;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder holder;

        // Views are inflated without a parent; the holder is checked separately because a recycled
        // view already carries one.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.friend_invite_item, null);
        }

        holder = (ChildViewHolder)convertView.getTag();

        if (holder == null) {
            holder = new ChildViewHolder();
            holder.icon = convertView.findViewById(R.id.friend_icon);
            holder.title = convertView.findViewById(android.R.id.text1);
            holder.details = convertView.findViewById(R.id.friend_details);
            holder.partnerCheck = convertView.findViewById(R.id.check_partner);
            holder.rivalCheck = convertView.findViewById(R.id.check_rival);
            convertView.setTag(holder);
        }

        MenuEntry entry = (MenuEntry)getChild(groupPosition, childPosition);
        // For inventory entries this is the unit count; for Details it is a notification id and is
        // not used for display.
        int count = entry.getId();

        String title = "";
        String details = "";
        int image = 0;

        switch (entry.getType()) {
            case Petals:
                image = petalIcons[count - 1];
                // count is both the plural selector and the format argument, so a count of 2 picks
                // the plural form and prints 2.
                title = context.getResources().getQuantityString(R.plurals.numberOfPetals, count, count);
                details = context.getResources().getString(R.string.petal_details);
                break;
            case Flowers:
                image = R.drawable.flower;
                title = context.getResources().getQuantityString(R.plurals.numberOfFlowers, count, count);
                details = context.getResources().getString(R.string.flower_details);
                break;
            case Bouquets:
                image = R.drawable.bouquet;
                title = context.getResources().getQuantityString(R.plurals.numberOfBouquets, count, count);
                details = context.getResources().getString(R.string.bouquet_details);
                break;
            case Other:
                image = R.drawable.more_icon;
                title = context.getString(R.string.show_more_title);
                details = context.getString(R.string.show_more_details);
                break;
            case Details:
                ArrayList<ActivityTask.Activity> activities = AppState.getNotifications();
                // The child position is read as an index into the current notifications, matching
                // the order in which loadItems added them; a position past the list's end shows
                // the error text instead.
                if (activities != null && childPosition < activities.size()) {
                    ActivityTask.Activity activity = AppState.getNotifications().get(childPosition);
                    image = R.drawable.info_icon;
                    title = AppState.formatRelativeTime(activity.timestamp.getTime());
                    details = activity.message;
                } else {
                    image = R.drawable.info_icon;
                    title = "Error - Unrecognized type";
                    details = "Error - Unrecognized type";
                }
                break;
        }

        // When no case chose a drawable, the icon is hidden.
        if (image != 0) {
            holder.icon.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(
                    context.getResources(), image, null));
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.title.setText(title);
        holder.details.setText(details);
        // The friend_invite_item layout has partner and rival check boxes that this list keeps
        // hidden.
        holder.partnerCheck.setVisibility(View.GONE);
        holder.rivalCheck.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        ArrayList<MenuEntry> data = null;

        switch (groupPosition) {
            case 0:
                data = summaryItems;
                break;
            case 1:
                data = detailItems;
                break;
        }

        if (data != null) {
            return data.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object ret = null;
        switch (groupPosition) {
            case 0:
                ret = summaryItems;
                break;
            case 1:
                ret = detailItems;
                break;
        }
        return ret;
    }

    @Override
    public int getGroupCount() {
        // Fixed at two, matching the two cases every position switch handles; any other position
        // gives null or zero.
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_item, null);
        }

        holder = (GroupViewHolder)convertView.getTag();

        if (holder == null) {
            holder = new GroupViewHolder();
            holder.title = convertView.findViewById(android.R.id.text1);
            holder.details = convertView.findViewById(R.id.details);
            convertView.setTag(holder);
        }

        String title = "";
        String details = "";

        // The activity subtitle reads GameRefreshTask.activityDays at draw time, not at the last
        // refresh.
        switch (groupPosition) {
            case 0:
                title = context.getString(R.string.inventory_title);
                details = context.getString(R.string.inventory_details);
                break;
            case 1:
                title = context.getString(R.string.activity_title);
                // activityDays is used both as the plural quantity and as the formatted number.
                details = context.getResources().getQuantityString(R.plurals.activity_details, GameRefreshTask.activityDays, GameRefreshTask.activityDays);
                break;
        }

        holder.title.setText(title);
        holder.details.setText(details);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
