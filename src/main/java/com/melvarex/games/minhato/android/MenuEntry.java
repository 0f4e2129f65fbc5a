package com.melvarex.games.minhato.android;

/**
 * The state of one menu item: its type and id. The partner and rival marks
 * both start false.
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
	
	private boolean partner = false;
	private boolean rival = false;
	private MenuEntryType type;
	private int id;
	
	public MenuEntry(MenuEntryType type, int id) {
		this.type = type;
		this.id = id;
	}

	public MenuEntryType getType() {
		return type;
	}

	public void setPartner(boolean partner) {
		this.partner = partner;
	}

	public int getId() {
		return id;
	}

	public void setRival(boolean rival) {
		this.rival = rival;
	}
	
	public boolean isPartner() {
		return partner;
	}
	
	public boolean isRival() {
		return rival;
	}
}
