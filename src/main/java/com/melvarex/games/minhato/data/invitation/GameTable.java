package com.melvarex.games.minhato.data.invitation;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table definition for the game table.
 */
public final class GameTable {

    /**
     * Table name constant.
     */
    public static final String TABLE = "game";

    /**
     * Primary key field.
     */
    public static final String _ID = "_id";

    /**
     * ID of user 1.
     */
    public static final String PLAYER1_ID = "user1";

    /**
     * Player 1 over flag.
     */
    public static final String PLAYER1_OVER = "user1_over";

    /**
     * ID of user 2.
     */
    public static final String PLAYER2_ID = "user2";

    /**
     * Player 2 over flag.
     */
    public static final String PLAYER2_OVER = "user2_over";

    /**
     * ID of user 3.
     */
    public static final String PLAYER3_ID = "user3";

    /**
     * Player 3 over flag.
     */
    public static final String PLAYER3_OVER = "user3_over";

    /**
     * ID of user 4.
     */
    public static final String PLAYER4_ID = "user4";

    /**
     * Player 4 over flag.
     */
    public static final String PLAYER4_OVER = "user4_over";

    /**
     * Game is team format flag.
     */
    public static final String IS_TEAM = "team";

    /**
     * Start date.
     */
    public static final String STARTED_AT = "started";

    /**
     * Last move date.
     */
    public static final String LAST_MOVE_AT = "lastMove";

    /**
     * Prior state field.
     */
    public static final String PRIOR_STATE = "priorState";

    /**
     * Current state field.
     */
    public static final String CURRENT_STATE = "currentState";

    /**
     * Game status text.
     */
    public static final String STATUS_TEXT = "status";

    /**
     * Event flag field.
     */
    public static final String EVENT_FLAG = "event";

    /**
     * Creates the game table.
     * @param database The open, updatable SQLite database connection
     */
    public static void create(final SQLiteDatabase database) {

        final StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE ").append(TABLE).append(" (");

        // INTEGER PRIMARY KEY aliases rowid. GameDao always supplies the ID.
        sql.append(_ID).append(" INTEGER PRIMARY KEY,");

        sql.append(PLAYER1_ID).append(" INTEGER,");

        sql.append(PLAYER2_ID).append(" INTEGER,");

        sql.append(PLAYER3_ID).append(" INTEGER,");

        sql.append(PLAYER4_ID).append(" INTEGER,");

        sql.append(PLAYER1_OVER).append(" INTEGER,");

        sql.append(PLAYER2_OVER).append(" INTEGER,");

        sql.append(PLAYER3_OVER).append(" INTEGER,");

        sql.append(PLAYER4_OVER).append(" INTEGER,");

        // SqliteDataStore checks for this column to tell whether the table still has the version 1
        // schema.
        sql.append(IS_TEAM).append(" INTEGER,");

        // Dates are UTC text in "yyyy-MM-dd HH:mm:ss", so sorting by them is chronological.
        sql.append(STARTED_AT).append(" TEXT,");

        sql.append(LAST_MOVE_AT).append(" TEXT,");

        sql.append(PRIOR_STATE).append(" TEXT,");

        sql.append(CURRENT_STATE).append(" TEXT,");

        sql.append(STATUS_TEXT).append(" TEXT,");

        sql.append(EVENT_FLAG).append(" INTEGER");

        sql.append(");");

        database.execSQL(sql.toString());

    }

    /**
     * Delete and recreate the game table.
     * @param database The open, updatable SQLite database connection
     * @param oldVersion The version being replaced
     * @param newVersion The new version we are upgrading to
     */
    public static void upgrade(final SQLiteDatabase database, final int oldVersion,
                               final int newVersion) {
        // The version numbers are not consulted. Every call drops all stored games, including when
        // SqliteDataStore migrates a version 1 table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
        create(database);
    }

}
