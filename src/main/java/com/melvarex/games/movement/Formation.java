/*
 * Named, prioritised group of pieces with a type string. Members keep insertion order and
 * duplicates are allowed. getMembers returns the list field itself, so changes made through it
 * alter the formation.
 */
package com.melvarex.games.movement;

import java.util.ArrayList;

public class Formation {
	private String name;
	private int priority;
	private ArrayList<Piece> members;
	private String type;
	
	public Formation(String name,int priority,String type,int count) {
		this.name = name;
		this.priority = priority;
		this.type = type;
		this.members = new ArrayList<Piece>(count);
	}
	
	public String getType() {
		return type;
	}
	
	public void addMember(Piece p) {
		members.add(p);
	}
	
	public ArrayList<Piece> getMembers() {
		return members;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPriority() {
		return priority;
	}
}
