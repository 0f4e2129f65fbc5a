/*
 * Holds one game as the signed-in user sees it: the player id in each of four seats, each seat's
 * over flag, the current and previous state strings, start and last-move times, and the derived
 * turn flag and status text. A game is built from a server JSON object or from an id alone, and
 * updateFromJson later applies a newer server copy. Turn and status come from the state string,
 * parsed by MinhatoGame.parseState, compared with the user id from AppState.session. The players
 * line is cached until a seat changes.
 */
package com.melvarex.games.minhato.data.model;

import com.melvarex.games.minhato.GameState;
import com.melvarex.games.minhato.MinhatoGame;
import com.melvarex.games.minhato.core.AppState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Game {
    /**
     * Seats 0 to 3; getPlayerCount treats -1 as an empty seat.
     */
    private int[] playerIds = new int[4];
    private boolean[] playerOver = new boolean[4];
    private int gameId;
    private Date startedAt = null;
    private String currentState;
    /**
     * State string before the last update, set by updateFromJson or setPriorState; null until
     * then.
     */
    private String priorState = null;
    private Date lastMoveAt = null;
    private boolean myTurn = false;
    private String statusText = null ;
    /**
     * Cache for getPlayersText; null means it is rebuilt on the next call.
     */
    private String playersText = null;
    private boolean team = false ;

    public Game(int gameId)
    {
        this.gameId = gameId;
    }

    /**
     * A missing key or unparsable time stops the constructor there, with no error for the caller;
     * fields already set keep their values and the rest stay at their defaults, so a bad started
     * value leaves currentState null.
     */
    public Game(JSONObject ject)
    {
        GameState state ;
        SimpleDateFormat formatDateRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatDateRead.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {


            this.gameId = ject.getInt("id");
            setPlayerId(0, ject.getInt("user1"));
            setPlayerId(1, ject.getInt("user2"));
            setPlayerId(2, ject.getInt("user3"));
            setPlayerId(3, ject.getInt("user4"));
            setPlayerOver(0, ject.getString("user1_over").equalsIgnoreCase("t"));
            setPlayerOver(1, ject.getString("user2_over").equalsIgnoreCase("t"));
            setPlayerOver(2, ject.getString("user3_over").equalsIgnoreCase("t"));
            setPlayerOver(3, ject.getString("user4_over").equalsIgnoreCase("t"));

            // Times arrive as UTC "yyyy-MM-dd HH:mm:ss" text.
            setStartedAt(formatDateRead.parse(ject.getString("started")));
            this.currentState = ject.getString("currentState");

            setLastMoveAt(formatDateRead.parse(ject.getString("lastMove")));
            setTeam(ject.getString("team").equalsIgnoreCase("t"));

            // Runs after lastMoveAt is set, so the status text gets its relative-time prefix.
            updateStatus();
            state = MinhatoGame.parseState(this.currentState);
            assert state != null;

            this.myTurn = false;
            // myTurn is true when the session user sits in the seat whose hand or draw it is, and
            // is always true at END_GAME; every other state leaves it false.
            switch (state) {
                case HAND1:
                case DRAW1:
                    this.myTurn = (this.playerIds[0] == AppState.session.getUserId());
                    break;
                case HAND2:
                case DRAW2:
                    this.myTurn = (this.playerIds[1] == AppState.session.getUserId());
                    break;
                case HAND3:
                case DRAW3:
                    this.myTurn = (this.playerIds[2] == AppState.session.getUserId());
                    break;
                case HAND4:
                case DRAW4:
                    this.myTurn = (this.playerIds[3] == AppState.session.getUserId());
                    break;
                case END_GAME:
                    this.myTurn = true;
                    break;
            }
        }
        catch (JSONException | ParseException err){}
    }

    private String format(String spec, String value)
    {
        return String.format(spec, value);
    }

    // Parses twice and retries up to two more times until both parses agree
    private Date parseDate(String value) throws ParseException {
        Date dt;
        int i;
        SimpleDateFormat formatDateRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatDateRead.setTimeZone(TimeZone.getTimeZone("UTC"));

        dt = formatDateRead.parse(value);
        // A fresh formatter parsing the same text gives equal Dates, so this branch is normally
        // skipped; if the retries never agree, dt from the first parse is returned.
        if (formatDateRead.parse(value).compareTo(dt) != 0) {
            for (i = 0; i < 2; ++i) {
                Date retry = formatDateRead.parse(value);
                if (formatDateRead.parse(value).compareTo(retry) == 0)
                    return retry;
            }
        }
        return dt;
    }

    public String getCurrentState()
    {
        return this.currentState ;
    }

    public void setPlayerId(int index, int playerId)
    {
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException; clearing the cache makes
        // getPlayersText use the new seat.
        this.playerIds[index] = playerId;
        this.playersText = null ;
    }

    public void setPlayerOver(int index, boolean value)
    {
        this.playerOver[index] = value ;

    }
    public void setCurrentState(String value)
    {
        this.currentState = value ;
        // Keeps statusText in step with the new state, using whatever lastMoveAt holds at this
        // moment.
        updateStatus();
    }


    public void setLastMoveAt(Date value)
    {
        this.lastMoveAt = value ;
    }
    public void setMyTurn(boolean value)
    {
        this.myTurn = value ;
    }
    public boolean isPlayerOver(int index)
    {
        return this.playerOver[index] ;
    }
    public boolean updateFromJson(JSONObject ject)
            throws ParseException, JSONException {

        GameState state ;
        // A missing or unparsable lastMove throws here, before anything has changed.
        Date at = parseDate(ject.getString("lastMove"));

        // The update is skipped only when the stored move time is at or after the incoming one and
        // the state string is the same; equal times with states H1 and H2 still update. lastMoveAt
        // must be non-null here.
        if (this.getLastMoveAt().compareTo(at) >= 0)
            if (this.currentState.equals(ject.getString("currentState")))
                return false;

        // Order matters here. lastMoveAt is set before setCurrentState, whose updateStatus reads
        // it, and priorState copies the old state before it is overwritten.
        this  .setLastMoveAt                (at);
        this  .setPriorState                (this.getCurrentState());
        this  .setCurrentState              (ject.getString("currentState"));
        // A missing team or userN_over key throws from here, after lastMoveAt, priorState and
        // currentState have already changed.
        this  .setTeam                      (ject.getString("team").equalsIgnoreCase("t"));
        this  .setPlayerOver                (0, ject.getString("user1_over").equalsIgnoreCase("t"));
        this  .setPlayerOver                (1, ject.getString("user2_over").equalsIgnoreCase("t"));
        this  .setPlayerOver                (2, ject.getString("user3_over").equalsIgnoreCase("t"));
        this  .setPlayerOver                (3, ject.getString("user4_over").equalsIgnoreCase("t"));

        // The text depends only on state, seats, session user and lastMoveAt.
        this  .updateStatus();

        state = MinhatoGame.parseState(this.currentState);
        assert state != null;

        // As in the constructor, states other than the hand and draw states and END_GAME leave
        // myTurn false.
        this.myTurn = false;
        switch (state) {
            case HAND1:
            case DRAW1:
                this.myTurn = AppState.session.getUserId() == this.playerIds[0];
                break;
            case HAND2:
            case DRAW2:
                this.myTurn = AppState.session.getUserId() == this.playerIds[1];
                break;
            case HAND3:
            case DRAW3:
                this.myTurn = AppState.session.getUserId() == this.playerIds[2];
                break;
            case HAND4:
            case DRAW4:
                this.myTurn = AppState.session.getUserId() == this.playerIds[3];
                break;
            case END_GAME:
                this.myTurn = true;
                break;
        }

        // True tells the caller the game changed.
        return true ;
    }

    public int getPlayerId(int index)
    {
        return this.playerIds[index];
    }

    public int getGameId()
    {
        return this.gameId ;
    }

    public void setStartedAt(Date value)
    {
        this.startedAt = value ;
    }

    public void setPriorState(String value)
    {
        this.priorState = value ;
    }

    public void setTeam(boolean value)
    {
        this.team = value ;
    }

    public Date getLastMoveAt()
    {
        return this.lastMoveAt ;
    }

    public void setStatusText(String value)
    {
        // Null or the literal text "null" becomes an empty string.
        this.statusText = (value == null || value.equals("null") ? "" : value);
    }

    public int getPlayerCount()
    {
        // Seat 3 filled means four players, else seat 2 filled means three, otherwise two; ids {5,
        // 8, 11, -1} give 3, and a filled seat 3 gives 4 even if seat 2 is -1.
        if (this.playerIds[3] != -1)
            return 4;
        if (this.playerIds[2] != -1)
            return 3;
        return 2;
    }

    public String getPlayersText()
    {
        // Built once and cached; only setPlayerId clears it, so a later setTeam or a changed name
        // from AppState shows only after that.
        if (this.playersText == null) {
            StringBuilder players = new StringBuilder();
            // Team games pair seats 0 and 2 against 1 and 3: names A, B, C, D in seats 0 to 3 give
            // "A & C v B & D". Otherwise the first getPlayerCount seats are joined, e.g. "A v B v
            // C" for three.
            if (this.team) {
                players.append(AppState.getPlayerName(this.playerIds[0]));
                players.append(" & ");
                players.append(AppState.getPlayerName(this.playerIds[2]));
                players.append(" v ");
                players.append(AppState.getPlayerName(this.playerIds[1]));
                players.append(" & ");
                players.append(AppState.getPlayerName(this.playerIds[3]));
            } else {
                for (int i = 0; i < this.getPlayerCount(); ++i) {
                    players.append(AppState.getPlayerName(this.playerIds[i]));
                    if (i + 1 < this.getPlayerCount())
                        players.append(" v ");
                }
            }
            this.playersText = players.toString();
        }
        return this.playersText;
    }

    public String getPriorState()
    {
        return this.priorState ;
    }

    public Date getStartedAt()
    {
        return this.startedAt ;
    }

    public String getStatusText()
    {
        return this.statusText ;
    }

    /**
     * Gives the same answer the turn switch stores in myTurn, but from currentState and the seats
     * at call time, so it reflects setCurrentState and setPlayerId calls made since.
     */
    public boolean isPlayerToAct()
    {
        GameState state ;
        state = MinhatoGame.parseState(this.currentState);

        assert state != null;

        switch (state) {
            case HAND1:
            case DRAW1:
                return (AppState.session.getUserId() == this.playerIds[0]);
            case HAND2:
            case DRAW2:
                return (AppState.session.getUserId() == this.playerIds[1]) ;
            case HAND3:
            case DRAW3:
                return (AppState.session.getUserId() == this.playerIds[2]) ;
            case HAND4:
            case DRAW4:
                return (AppState.session.getUserId() == this.playerIds[3]) ;
            case END_GAME:
                return true;
        }
        // States other than the hands, the draws and END_GAME.
        return false ;
    }

    public boolean isMyTurn()
    {
        return this.myTurn ;
    }


    /**
     * Rebuilds statusText from the two-letter code of the parsed state and returns that state.
     */
    public GameState updateStatus() {

        GameState result ;

        result = MinhatoGame.parseState(this.currentState);
        assert result != null;

        String code = result.getCode();
        // A code matched by none of the tests below leaves "??".
        statusText = "??";
        if (code.equalsIgnoreCase("DC"))
            statusText = "Deal Completed";
        if (code.equalsIgnoreCase("DE"))
            statusText = "Dealing";
        if (code.equalsIgnoreCase("EG"))
            statusText = "Game Over";
        if (code.equalsIgnoreCase("SH"))
            statusText = "Shuffling";
        if (code.equalsIgnoreCase("WA"))
            statusText = "Waiting";
        // D1 to D4 and H1 to H4 name a seat: if the session user sits there the text is "Your
        // Draw" or "Your Move", otherwise "Waiting on" and that seat's player name; H2 with the
        // user in seat 1 gives "Your Move".
        if (code.equalsIgnoreCase("D1"))
            statusText = (this.playerIds[0] == AppState.session.getUserId() ? format("%s Draw", "Your") : format("Waiting on %s", AppState.getPlayerName(this.playerIds[0])));
        if (code.equalsIgnoreCase("H1"))
            statusText = (this.playerIds[0] == AppState.session.getUserId() ? format("%s Move", "Your") : format("Waiting on %s", AppState.getPlayerName(this.playerIds[0])));
        if (code.equalsIgnoreCase("D2"))
            statusText = (this.playerIds[1] == AppState.session.getUserId() ? format("%s Draw", "Your") : format("Waiting on %s", AppState.getPlayerName(this.playerIds[1])));
        if (code.equalsIgnoreCase("H2"))
            statusText = (this.playerIds[1] == AppState.session.getUserId() ? format("%s Move", "Your") : format("Waiting on %s", AppState.getPlayerName(this.playerIds[1])));
        if (code.equalsIgnoreCase("D3"))
            statusText = (this.playerIds[2] == AppState.session.getUserId() ? format("%s Draw", "Your") : format("Waiting on %s", AppState.getPlayerName(this.playerIds[2])));
        if (code.equalsIgnoreCase("H3"))
            statusText = (this.playerIds[2] == AppState.session.getUserId() ? format("%s Move", "Your") : format("Waiting on %s", AppState.getPlayerName(this.playerIds[2])));
        if (code.equalsIgnoreCase("D4"))
            statusText = (this.playerIds[3] == AppState.session.getUserId() ? format("%s Draw", "Your") : format("Waiting on %s", AppState.getPlayerName(this.playerIds[3])));
        if (code.equalsIgnoreCase("H4"))
            statusText = (this.playerIds[3] == AppState.session.getUserId() ? format("%s Move", "Your") : format("Waiting on %s", AppState.getPlayerName(this.playerIds[3])));

        // With a last-move time, AppState's relative time and a colon go in front, e.g. before
        // "Waiting on B".
        if (this.lastMoveAt != null)
            this.statusText = AppState.formatRelativeTime(this.lastMoveAt.getTime()) + ": " + this.statusText;

        return result ;
    }


    public boolean isTeam()
    {
        return this.team ;
    }

}
