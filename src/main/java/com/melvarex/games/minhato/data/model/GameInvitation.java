/*
 * Holds one game invitation with four player slots, each with a player id and an accepted flag,
 * plus the game id, a timestamp and a team flag. It is built from server JSON or from an id alone,
 * and it is refreshed by update, which reports whether anything changed. getPlayerCount treats -1
 * as an empty slot, and hasRemovedPlayer treats -2 as a removed player. isAcceptedByMe and
 * isFromOtherPlayer compare slots with the session user, and getDescription names players through
 * AppState.getPlayerName.
 */
package com.melvarex.games.minhato.data.model;

import com.melvarex.games.minhato.core.AppState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInvitation {

	private int id;
	private Date timestamp;
	private int gameId;
	private int player1;
	private int player2;
	private int player3;
	private int player4;
	private boolean accepted1;
	private boolean accepted2;
	private boolean accepted3;
	private boolean accepted4;
	private boolean team;
	private String description;
	/**
	 * True after the JSON constructor runs or after setLoaded(true); false for the id-only
	 * constructor.
	 */
	private boolean loaded;
    /**
     * Set by update when values change; only setDirty clears it.
     */
    private boolean dirty;

	/**
	 * Creates an unloaded invitation that has only its id; every other field keeps its Java
	 * default (0, false or null).
	 */
	public GameInvitation(int id) {
		this.id = id;
	}
	
	public GameInvitation(JSONObject json) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			this.id = json.getInt("id");
			// loaded is set before the other fields are read. A reply missing, say, "team" still
			// gives a loaded invitation, with every field from the failing key onward left at its
			// default.
			this.loaded = true;
			this.gameId = json.getInt("gameID");
			this.timestamp = sdf.parse(json.getString("ts"));
			this.player1 = json.getInt("user1");
			this.player2 = json.getInt("user2");
			this.player3 = json.getInt("user3");
			this.player4 = json.getInt("user4");
			// "t" in any case gives true; any other string, such as "f", gives false.
			this.accepted1 = (json.getString("accepted1").equalsIgnoreCase("t")) ? true : false;
			this.accepted2 = (json.getString("accepted2").equalsIgnoreCase("t")) ? true : false;
			this.accepted3 = (json.getString("accepted3").equalsIgnoreCase("t")) ? true : false;
			this.accepted4 = (json.getString("accepted4").equalsIgnoreCase("t")) ? true : false;
			this.team = (json.getString("team").equalsIgnoreCase("t")) ? true : false;
		} catch (JSONException | ParseException e) {
			// ignore
		}
	}

    /**
     * Counts down from the last slot: if player4 is not -1 the result is 4, else if player3 is not
     * -1 it is 3, else 2. For example, player3 = 12 and player4 = -1 gives 3.
     */
    public int getPlayerCount() {
        if (player4 != -1)
            return 4;
        else if (player3 != -1)
            return 3;
        else
            return 2;
    }

    /**
     * Indexes 0 to 2 map to slots 1 to 3; any other index, including a negative one or 4, returns
     * player4.
     */
    public int getPlayer(int index) {
        switch (index) {
            case 0:
                return player1;
            case 1:
                return player2;
            case 2:
                return player3;
            default:
                return player4;
        }
    }

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setLoaded(boolean loaded) { this.loaded = loaded; }

    public boolean update(JSONObject json) throws ParseException, JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every value is read before any field changes. A bad "ts" (ParseException) or a missing
        // key (JSONException) therefore leaves the object unchanged.
        Date newts = sdf.parse(json.getString("ts"));
        boolean accepted1 = json.getString("accepted1").equalsIgnoreCase("t");
        boolean accepted2 = json.getString("accepted2").equalsIgnoreCase("t");
        boolean accepted3 = json.getString("accepted3").equalsIgnoreCase("t");
        boolean accepted4 = json.getString("accepted4").equalsIgnoreCase("t");
        int player1 = json.getInt("user1");
        int player2 = json.getInt("user2");
        int player3 = json.getInt("user3");
        int player4 = json.getInt("user4");
        // gameId is not compared, so a reply that changes only gameID returns false and keeps the
        // old gameId. A null timestamp always counts as a change.
        if (timestamp != null
                && timestamp.compareTo(newts) == 0
                && accepted1 == this.accepted1
                && accepted2 == this.accepted2
                && accepted3 == this.accepted3
                && accepted4 == this.accepted4
                && player1 == this.player1
                && player2 == this.player2
                && player3 == this.player3
                && player4 == this.player4) {
            return false;
        }

        this.timestamp = newts;
        this.gameId = json.getInt("gameID");
        this.accepted1 = accepted1;
        this.accepted2 = accepted2;
        this.accepted3 = accepted3;
        this.accepted4 = accepted4;
        this.player1 = player1;
        this.player2 = player2;
        this.player3 = player3;
        this.player4 = player4;
        this.dirty = true;
        return true;
    }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    // a removed player carries the id -2
    public boolean hasRemovedPlayer() {
        return player2 == -2 || player3 == -2 || player4 == -2;
    }

    /**
     * Uses the same index mapping as getPlayer: any index outside 0 to 2 reads accepted4.
     */
    public boolean isAccepted(int index) {
        switch (index) {
            case 0:
                return accepted1;
            case 1:
                return accepted2;
            case 2:
                return accepted3;
            default:
                return accepted4;
        }
    }

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}
	
	public void setAccepted1(boolean accepted1) {
		this.accepted1 = accepted1;
	}

	/**
	 * Checks the slots in order and returns the flag of the first one that holds the session user;
	 * a user in no slot gets false.
	 */
	public boolean isAcceptedByMe() {
		int me = AppState.session.getUserId();
		if (player1 == me)
			return accepted1;
		else if (player2 == me)
			return accepted2;
		else if (player3 == me)
			return accepted3;
		else if (player4 == me)
			return accepted4;

		return false;
	}
	
	public void setPlayer1(int player1) {
		this.player1 = player1;
	}
	
	public void setAccepted2(boolean accepted2) {
		this.accepted2 = accepted2;
	}
	
	/**
	 * Ignores slot 1 and requires all three other flags, so a two-player invitation returns true
	 * only if accepted3 and accepted4 are also set.
	 */
	public boolean haveOthersAccepted() {
		return accepted2 && accepted3 && accepted4;
	}
	
	public int getGameId() {
		return gameId;
	}

	public void setPlayer2(int player2) {
		this.player2 = player2;
	}
	
	public void setAccepted3(boolean accepted3) {
		this.accepted3 = accepted3;
	}

	public int getId() {
		return id;
	}

	public void setPlayer3(int player3) {
		this.player3 = player3;
	}

	public void setAccepted4(boolean accepted4) {
		this.accepted4 = accepted4;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setPlayer4(int player4) {
		this.player4 = player4;
	}

	public void setTeam(boolean team) {
		this.team = team;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * True when slot 1 holds someone other than the session user.
	 */
	public boolean isFromOtherPlayer() {
		return player1 != AppState.session.getUserId();
	}

	public int getPlayer1() {
		return player1;
	}

	public int getPlayer2() {
		return player2;
	}

	public int getPlayer3() {
		return player3;
	}

	public int getPlayer4() {
		return player4;
	}

	public boolean isAccepted1() {
		return accepted1;
	}

	public boolean isAccepted2() {
		return accepted2;
	}

	public boolean isAccepted3() {
		return accepted3;
	}

	public boolean isAccepted4() {
		return accepted4;
	}

	public boolean getTeam() {
		return team;
	}

	/**
	 * Built on the first call and cached in description; later changes made through update or the
	 * setters do not rebuild it.
	 */
	public String getDescription() {
		if (description == null) {
			StringBuilder builder = new StringBuilder();
			// A team game always lists all four slots as two pairs, such as "A & B v C & D".
			if (team) {
				builder.append(AppState.getPlayerName(player1));
				builder.append(" & ");
				builder.append(AppState.getPlayerName(player2));
				builder.append(" v ");
				builder.append(AppState.getPlayerName(player3));
				builder.append(" & ");
				builder.append(AppState.getPlayerName(player4));
			} else {
				builder.append(AppState.getPlayerName(player1));
				builder.append(" v ");
				builder.append(AppState.getPlayerName(player2));
				// Otherwise slots 3 and 4 are added only for positive ids, so -1 and -2 are left
				// out; for example, player4 = -1 gives "A v B v C".
				if (player3 > 0) {
					builder.append(" v ");
					builder.append(AppState.getPlayerName(player3));
				}
				if (player4 > 0) {
					builder.append(" v ");
					builder.append(AppState.getPlayerName(player4));
				}
			}
			description = builder.toString();
		}

		return description;
	}
	
}
