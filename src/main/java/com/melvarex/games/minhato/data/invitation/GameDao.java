package com.melvarex.games.minhato.data.invitation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvarex.games.minhato.data.model.Game;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Data access object for {@link Game}.
 */
public class GameDao {

    /** The open, updatable SQLite database connection. */
    private SQLiteDatabase database;

    /** The columns to use for parceling game records. */
    private static final String[] COLUMNS = new String[] {
            GameTable._ID, GameTable.PLAYER1_ID, GameTable.PLAYER2_ID, GameTable.PLAYER3_ID,
            GameTable.PLAYER4_ID, GameTable.PLAYER1_OVER, GameTable.PLAYER2_OVER,
            GameTable.PLAYER3_OVER, GameTable.PLAYER4_OVER, GameTable.IS_TEAM,
            GameTable.STARTED_AT, GameTable.LAST_MOVE_AT,
            GameTable.PRIOR_STATE, GameTable.CURRENT_STATE, GameTable.STATUS_TEXT, GameTable.EVENT_FLAG };

    /**
     * Construct with open, updatable SQLite database.
     * @param open An open SQLite database connection
     */
    public GameDao(SQLiteDatabase open) {
        this.database = open;
    }

    /**
     * Convert a cursor row to a game.
     * @param cursor The cursor positioned on a game row
     * @return The converted game object
     */
    private Game toGame(Cursor cursor) {
        // Columns are looked up by name, so the order of COLUMNS does not matter here.
        Game game = null;

        if (null != cursor) {
            Date start = null, lastMove = null;
            // Any exception while reading the row leaves game null. The list methods skip a null
            // game, and findById returns it as null.
            try {
                String startedText = cursor.getString(cursor.getColumnIndex(GameTable.STARTED_AT));
                String lastMoveText = cursor.getString(cursor.getColumnIndex(GameTable.LAST_MOVE_AT));
                try {
                    start = parseDate(startedText);
                    lastMove = parseDate(lastMoveText);
                    // Keeps the last move from falling before the start. For example, start
                    // 10:00:00 with lastMove 09:59:30 yields lastMove 10:00:00.
                    if (lastMove.before(start)) {
                        lastMove = start;
                    }
                } catch (ParseException e) {
                    // After a ParseException the game is still built, with start and, where
                    // unparsed, lastMove left null.
                    Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
                    e.printStackTrace();
                }
                game = new Game(cursor.getInt(cursor.getColumnIndex(GameTable._ID)));
                game.setPlayerId(0, cursor.getInt(cursor.getColumnIndex(GameTable.PLAYER1_ID)));
                game.setPlayerId(1, cursor.getInt(cursor.getColumnIndex(GameTable.PLAYER2_ID)));
                game.setPlayerId(2, cursor.getInt(cursor.getColumnIndex(GameTable.PLAYER3_ID)));
                game.setPlayerId(3, cursor.getInt(cursor.getColumnIndex(GameTable.PLAYER4_ID)));
                game.setStartedAt(start);
                game.setLastMoveAt(lastMove);
                // The priorState column holds the prior state. fillValues writes it there too.
                game.setPriorState(cursor.getString(cursor.getColumnIndex(GameTable.PRIOR_STATE)));
                game.setCurrentState(cursor.getString(cursor.getColumnIndex(GameTable.CURRENT_STATE)));
                game.setStatusText(cursor.getString(cursor.getColumnIndex(GameTable.STATUS_TEXT)));
                // The event column holds the my-turn state. isMyTurn binds as 1 or 0.
                game.setMyTurn(cursor.getLong(cursor.getColumnIndex(GameTable.EVENT_FLAG)) == 1L);
                game.setPlayerOver(0, cursor.getInt(cursor.getColumnIndex(GameTable.PLAYER1_OVER)) == 1);
                game.setPlayerOver(1, cursor.getInt(cursor.getColumnIndex(GameTable.PLAYER2_OVER)) == 1);
                game.setPlayerOver(2, cursor.getInt(cursor.getColumnIndex(GameTable.PLAYER3_OVER)) == 1);
                game.setPlayerOver(3, cursor.getInt(cursor.getColumnIndex(GameTable.PLAYER4_OVER)) == 1);
                game.setTeam(cursor.getInt(cursor.getColumnIndex(GameTable.IS_TEAM)) == 1);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Error loading game: " + e.getLocalizedMessage());
            }
        }
        return game;
    }

    /**
     * Parse a date from the database.
     * @param dateTime The date time string
     * @return The parsed date
     * @throws ParseException if the date cannot be parsed
     */
    private Date parseDate(String dateTime) throws ParseException {

        Date parsed = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        parsed = sdf.parse(dateTime);

        /*
         * If a second parse gives a different date, retry up to twice for a stable result.
         */
        if (sdf.parse(dateTime).compareTo(parsed) != 0) {
            for (int i = 0; i < 2; i++) {
                Date check = sdf.parse(dateTime);
                if (sdf.parse(dateTime).compareTo(check) == 0) {
                    parsed = check;
                    break;
                }
            }
        }

        return parsed;

    }

    /**
     * Fill in date values.
     * @param field The field values to be populate
     * @param entity The entity with date fields
     */
    private void fillDates(ContentValues field, Game entity) {
        putDate(field, GameTable.STARTED_AT, entity.getStartedAt());
        putDate(field, GameTable.LAST_MOVE_AT, entity.getLastMoveAt());
    }

    /**
     * Put an individual field date value.
     * @param field The current cached field value list
     * @param fieldName The field name
     * @param date The date to persist
     */
    private void putDate(ContentValues field, String fieldName, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (sdf.parse(field.getAsString(fieldName)).compareTo(date) != 0) {
                for (int i = 0; i < 2; i++) {
                    String formatted = sdf.format(date);
                    Date check = sdf.parse(formatted);
                    if (check.compareTo(date) == 0) {
                        field.put(GameTable.STARTED_AT, formatted);
                        break;
                    }
                }
            }
        } catch (ParseException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fill values.
     * @param field The field value set
     * @param entity The entity for game table
     */
    private void fillValues(ContentValues field, Game entity) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // _id comes from the entity. insert fails with -1 on a taken ID, and update rewrites the
        // same ID.
        field.put(GameTable._ID, entity.getGameId());
        field.put(GameTable.PLAYER1_ID, entity.getPlayerId(0));
        field.put(GameTable.PLAYER2_ID, entity.getPlayerId(1));
        field.put(GameTable.PLAYER3_ID, entity.getPlayerId(2));
        field.put(GameTable.PLAYER4_ID, entity.getPlayerId(3));
        field.put(GameTable.PLAYER1_OVER, entity.isPlayerOver(0) ? 1 : 0);
        field.put(GameTable.PLAYER2_OVER, entity.isPlayerOver(1) ? 1 : 0);
        field.put(GameTable.PLAYER3_OVER, entity.isPlayerOver(2) ? 1 : 0);
        field.put(GameTable.PLAYER4_OVER, entity.isPlayerOver(3) ? 1 : 0);
        field.put(GameTable.IS_TEAM, entity.isTeam() ? 1 : 0);
        field.put(GameTable.PRIOR_STATE, entity.getPriorState());
        field.put(GameTable.CURRENT_STATE, entity.getCurrentState());
        field.put(GameTable.STARTED_AT, sdf.format(entity.getStartedAt()));
        field.put(GameTable.LAST_MOVE_AT, sdf.format(entity.getLastMoveAt()));
        fillDates(field, entity);
        field.put(GameTable.STATUS_TEXT, entity.getStatusText());
        field.put(GameTable.EVENT_FLAG, entity.isMyTurn());

    }

    /**
     * Insert a new game.
     * @param entity The game to save
     * @return The ID of the row inserted or -1 if an error occurred
     */
    public long insert(Game entity) {

        ContentValues field = new ContentValues();
        fillValues(field, entity);
        return database.insert(GameTable.TABLE, null, field);

    }

    /**
     * Get all game records, ordered by last move.
     * @return list of games
     */
    public List<Game> listGames() {
        List<Game> list = new ArrayList<Game>();
        // Oldest last move first, the reverse of listEvents. The text dates sort in time order.
        Cursor cursor = database.query(GameTable.TABLE, COLUMNS, null, null, null, null, GameTable.LAST_MOVE_AT);
        if (cursor.moveToFirst()) {
            do {
                Game game = toGame(cursor);
                if (null != game) {
                    list.add(game);
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Delete a game by ID.
     * @param _id The game's primary key
     * @return True if a game was deleted, otherwise false
     */
    public boolean deleteById(long _id) {
        String whereClause = GameTable._ID + " = ?";
        String [] parms = new String[] { String.valueOf(_id) };
        int affected = database.delete(GameTable.TABLE, whereClause, parms);
        return affected > 0;
    }

    /**
     * Find a game by its local document ID.
     * @param _id The game ID
     * @return The game
     */
    public Game findById(long _id) {
        Cursor cursor = null;
        Game entity = null;
        String selection = GameTable._ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(_id) };
        String groupBy = null, having = null, orderBy = null, limit = "1";
        cursor = database.query(GameTable.TABLE, COLUMNS, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            entity = toGame(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return entity;
    }

    /**
     * Get all games with the event flag set.
     * @return All games with the event flag set
     */
    public List<Game> listEvents() {
        Cursor cursor = null;
        Game entity = null;
        String selection = GameTable.EVENT_FLAG + " = 1";
        String[] selectionArgs = null;
        // Games with the event flag set, most recent last move first.
        String groupBy = null, having = null, orderBy = GameTable.LAST_MOVE_AT + " desc",
                limit = null;
        List<Game> entities = new ArrayList<Game>();
        cursor = database.query(GameTable.TABLE, COLUMNS, selection, selectionArgs,
                groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            do {
                entity = toGame(cursor);
                if (null != entity) {
                    entities.add(entity);
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return entities;
    }

    /**
     * Update a game.
     * @param entity The game entity to be updated to match
     * @return True if the game was updated, otherwise false
     */
    public boolean update(Game entity) {

        ContentValues fields = new ContentValues();
        fillValues(fields, entity);

        int affected = database.update(GameTable.TABLE, fields,
                GameTable._ID + " = ?", new String[] { String.valueOf(entity.getGameId()) } );

        return affected > 0;

    }

}
