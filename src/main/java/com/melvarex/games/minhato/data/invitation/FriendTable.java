package com.melvarex.games.minhato.data.invitation;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table definition for the Friend table.
 */
public final class FriendTable {

    /**
     * Table name constant.
     */
    public static final String TABLE = "Friend";

    /**
     * Primary key field.
     */
    public static final String _ID = "_id";

    /**
     * Username field.
     */
    public static final String USERNAME = "username";

    /**
     * Event flag field.
     */
    public static final String EVENT_FLAG = "event";

    /**
     * Updated timestamp field.
     */
    public static final String UPDATED_AT = "ts";

    /**
     * User first name.
     */
    public static final String FIRST_NAME = "firstName";

    /**
     * User last name.
     */
    public static final String LAST_NAME = "lastName";

    /**
     * Image URL field.
     */
    public static final String IMAGE_URL = "imageUrl";

    /**
     * Details.
     */
    public static final String DETAILS = "details";

    /**
     * Create the Friend table.
     * @param database The open, updatable SQLite database connection
     */
    public static void create(final SQLiteDatabase database) {

        final StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE ").append(TABLE).append(" (");

        // INTEGER PRIMARY KEY aliases rowid. FriendDao always supplies the ID, so a duplicate ID
        // fails the insert.
        sql.append(_ID).append(" INTEGER PRIMARY KEY,");

        sql.append(USERNAME).append(" TEXT,");

        sql.append(FIRST_NAME).append(" TEXT,");

        sql.append(LAST_NAME).append(" TEXT,");

        sql.append(IMAGE_URL).append(" TEXT,");

        sql.append(DETAILS).append(" TEXT,");

        // UTC text in "yyyy-MM-dd HH:mm:ss". Ordering by it is chronological.
        sql.append(UPDATED_AT).append(" TEXT,");

        sql.append(EVENT_FLAG).append(" INTEGER");

        sql.append(");");

        database.execSQL(sql.toString());

    }

    /**
     * Delete and recreate the Friend table.
     * @param database The open, updatable SQLite database connection
     * @param oldVersion The version being replaced
     * @param newVersion The new version we are upgrading to
     */
    public static void upgrade(final SQLiteDatabase database, final int oldVersion,
                               final int newVersion) {

        // The version numbers are not consulted. Every call drops all stored friends.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
        create(database);

    }

}
