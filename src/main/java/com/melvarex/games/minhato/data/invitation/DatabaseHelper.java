/*
 * Opens the app's SQLite database at schema version 6 and hands table creation and migration to
 * FriendTable, InvitationSchema, GameTable and ChatTable, in that same order in both onCreate and
 * onUpgrade. It also offers a probe that tells whether a table has a given column.
 */
package com.melvarex.games.minhato.data.invitation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper
{
    DatabaseHelper(Context context)
    {
        // Raising the version above 6 makes the framework call onUpgrade on existing installs,
        // where each table class migrates its own table.
        super(context, "minhatopro.db", null, 6);
    }

    public boolean tableHasColumn(String table, String column)
    {
        boolean rc = false;
        Cursor cursor = null;

        try {
            // LIMIT 0 returns no rows but still carries the column names, so getColumnIndex can
            // check the column; a missing table throws, is logged and yields false.
            cursor = getWritableDatabase().rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            rc = cursor.getColumnIndex(column) != -1;
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return rc;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        FriendTable.create(db);
        InvitationSchema.createTable(db);
        GameTable.create(db);
        ChatTable.create(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.i(getClass().getSimpleName(), "SQLiteOpenHelper onUpgrade - oldVersion:" + oldVersion + " newVersion:" + newVersion);
        FriendTable.upgrade(db, oldVersion, newVersion);
        InvitationSchema.upgradeTable(db, oldVersion, newVersion);
        GameTable.upgrade(db, oldVersion, newVersion);
        ChatTable.upgrade(db, oldVersion, newVersion);
    }
}
