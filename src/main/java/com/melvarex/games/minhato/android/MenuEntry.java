package com.melvarex.games.minhato.android;

/**
 * The state of one menu item: its type and the view id it is bound to. Selected and enabled both
 * start false.
 */
public class MenuEntry {
	public enum MenuEntryType {
		Game,
		Invite,
		Friend,
		Other,
		Random,
		Bouquets,
		Flowers,
		Petals,
		Details
	}
	
	private boolean selected = false;
	private boolean enabled = false;
	private MenuEntryType type;
	private int id;
	
	public MenuEntry(MenuEntryType type, int viewId) {
		this.type = type;
		id = viewId;
	}

	public MenuEntryType getType() {
		return type;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getId() {
		return id;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
