package com.melvarex.games.minhato.data.invitation;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table definition for chat table.
 */
public final class ChatTable {

    /**
     * Table name constant.
     */
    public static final String TABLE = "chat";

    /**
     * Primary key field.
     */
    public static final String _ID = "_id";

    /**
     * Event flag field.
     */
    public static final String EVENT_FLAG = "event";

    /**
     * Message text field.
     */
    public static final String MESSAGE = "message";

    /**
     * Game ID field.
     */
    public static final String GAME_ID = "gameID";

    /**
     * The ID of the sender field.
     */
    public static final String SENDER_ID = "senderID";

    /**
     * The ID of the recipient field.
     */
    public static final String RECEIVE_ID = "receiverID";

    /**
     * Timestamp field of the message.
     */
    public static final String TIMESTAMP = "ts";

    /**
     * Specify whether the message was read.
     */
    public static final String READ_FLAG = "read";

    /**
     * Create the chat table.
     * @param database The open, updatable SQLite database connection
     */
    public static void create(final SQLiteDatabase database) {

        final StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE ").append(TABLE).append(" (");

        // INTEGER PRIMARY KEY makes _id the rowid alias. An insert without _id gets a fresh one,
        // and an insert with a taken _id fails.
        sql.append(_ID).append(" INTEGER PRIMARY KEY,");

        sql.append(GAME_ID).append(" INTEGER,");

        sql.append(SENDER_ID).append(" INTEGER,");

        sql.append(RECEIVE_ID).append(" INTEGER,");

        // Timestamps are stored as UTC text in "yyyy-MM-dd HH:mm:ss", so ORDER BY on this column
        // is chronological.
        sql.append(TIMESTAMP).append(" TEXT,");

        sql.append(EVENT_FLAG).append(" INTEGER,");

        sql.append(READ_FLAG).append(" INTEGER,");

        sql.append(MESSAGE).append(" TEXT");

        sql.append(");");

        database.execSQL(sql.toString());

    }

    /**
     * Delete and recreate the chat table.
     * @param database The open, updatable SQLite database connection
     * @param oldVersion The version being replaced
     * @param newVersion The new version we are upgrading to
     */
    public static void upgrade(final SQLiteDatabase database, final int oldVersion,
                               final int newVersion) {

        // The version numbers are not consulted. Every call drops all stored chat rows.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
        create(database);

    }

}
