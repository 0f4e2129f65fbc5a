/*
 * Creates the invitation table and migrates it on any version change by dropping and recreating
 * it.
 */
package com.melvarex.games.minhato.data.invitation;

import android.database.sqlite.SQLiteDatabase;

public class InvitationSchema {
    public static void createTable(SQLiteDatabase db)
    {
        // _id is the INTEGER PRIMARY KEY, so SQLite uses it as the rowid; the flag columns are
        // TEXT because the DAO stores "t" or "f".
        db.execSQL("CREATE TABLE invitation (" +
                "_id INTEGER PRIMARY KEY, " +
                "remoteUserID INTEGER, " +
                "remoteUser TEXT, " +
                "localInvitee INTEGER, " +
                "gameID INTEGER, " +
                "ts TEXT, " +
                "event INTEGER, " +
                "user1 INTEGER, " +
                "user2 INTEGER, " +
                "user3 INTEGER, " +
                "user4 INTEGER, " +
                "accepted1 TEXT, " +
                "accepted2 TEXT, " +
                "accepted3 TEXT, " +
                "accepted4 TEXT, " +
                "team TEXT" +
                ");");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Both version numbers are ignored, so every upgrade discards all stored invitations.
        db.execSQL("DROP TABLE IF EXISTS invitation");
        createTable(db);
    }
}
