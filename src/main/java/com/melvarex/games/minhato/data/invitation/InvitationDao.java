/*
 * Maps GameInvitation objects to rows of the invitation table and back, using a SQLiteDatabase it
 * is given. Writes go through putValues and reads through readInvitation, which share one
 * encoding: timestamps as UTC text, the accepted and team flags as "t" or "f" text, and the loaded
 * flag as the event column. Every query projects COLUMNS, so readInvitation can read by position.
 */
package com.melvarex.games.minhato.data.invitation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvarex.games.minhato.data.model.GameInvitation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class InvitationDao {
    /**
     * Position in this array is the cursor index readInvitation uses, e.g. ts is 5 and team is 15,
     * so reordering it shifts every read; queries name these columns, so the CREATE TABLE order
     * does not matter.
     */
    private static final String[] COLUMNS = {
            "_id",
            "gameID",
            "remoteUserID",
            "remoteUser",
            "localInvitee",
            "ts",
            "event",
            "user1",
            "user2",
            "user3",
            "user4",
            "accepted1",
            "accepted2",
            "accepted3",
            "accepted4",
            "team"
    };

    /**
     * Supplied by the caller; this class never opens or closes it.
     */
    private SQLiteDatabase database;

    public InvitationDao(SQLiteDatabase database)
    {
        this.database = database;
    }

    public long insert(GameInvitation i)
    {
        ContentValues values = new ContentValues();

        // _id comes from the invitation rather than from SQLite, and insert returns the new row
        // id, or -1 if the insert fails, e.g. on a duplicate _id.
        values.put("_id", i.getId());
        putValues(values, i);

        return database.insert("invitation", null, values);
    }

    public List<GameInvitation> getAll()
    {
        List<GameInvitation> results = new ArrayList<>();

        // Ordered by ts ascending; the zero-padded UTC text sorts in the same order as the times
        // it holds.
        Cursor cursor = database.query("invitation", COLUMNS, null, null, null, null, "ts");
        if (cursor.moveToFirst()) {
            do {
                GameInvitation item = readInvitation(cursor);
                if (item != null)
                    results.add(item);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();

        return results;
    }

    public boolean deleteById(long id)
    {
        return database.delete("invitation", "_id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    public GameInvitation getById(long id)
    {
        GameInvitation invite = null;

        // Returns null when no row has the id.
        Cursor cursor = database.query("invitation", COLUMNS, "_id = ?", new String[] {String.valueOf(id)}, null, null, null, "1");
        if (cursor.moveToFirst()) {
            invite = readInvitation(cursor);
        }
        if (!cursor.isClosed())
            cursor.close();

        return invite;
    }

    public List<GameInvitation> getEvents()
    {
        List<GameInvitation> results = new ArrayList<>();

        // Only rows whose event column is 1, that is invitations saved with isLoaded true, newest
        // first.
        Cursor cursor = database.query("invitation", COLUMNS, "event = 1", null, null, null, "ts desc");
        if (cursor.moveToFirst()) {
            do {
                GameInvitation item = readInvitation(cursor);
                if (item != null)
                    results.add(item);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed())
            cursor.close();

        return results;
    }

    public boolean update(GameInvitation i)
    {
        ContentValues values = new ContentValues();
        putValues(values, i);

        // _id is not in values, so the row keeps its key; false means no row had the invitation's
        // id.
        return database.update("invitation", values, "_id = ?", new String[] { String.valueOf(i.getId()) }) > 0;
    }

    private GameInvitation readInvitation(Cursor cursor)
    {
        SimpleDateFormat formatDateRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        formatDateRead.setTimeZone(TimeZone.getTimeZone("UTC"));

        GameInvitation item = null;
        if (cursor != null) {
            item = new GameInvitation(cursor.getInt(0));

            item.setGameId(cursor.getInt(1));
            try {
                // A ts that cannot be parsed is printed and skipped: the timestamp setter is not
                // called, and the rest of the row is still read.
                item.setTimestamp(formatDateRead.parse(cursor.getString(5)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            item.setLoaded(cursor.getLong(6) == 1);
            item.setPlayer1(cursor.getInt(7));
            item.setPlayer2(cursor.getInt(8));
            item.setPlayer3(cursor.getInt(9));
            item.setPlayer4(cursor.getInt(10));
            // "t" in any case reads as true; any other text reads as false.
            item.setAccepted1(cursor.getString(11).equalsIgnoreCase("t"));
            item.setAccepted2(cursor.getString(12).equalsIgnoreCase("t"));
            item.setAccepted3(cursor.getString(13).equalsIgnoreCase("t"));
            item.setAccepted4(cursor.getString(14).equalsIgnoreCase("t"));
            item.setTeam(cursor.getString(15).equalsIgnoreCase("t"));
        }
        return item;
    }

    private void putValues(ContentValues values, GameInvitation invitation)
    {
        SimpleDateFormat formatDateWrite = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        formatDateWrite.setTimeZone(TimeZone.getTimeZone("UTC"));

        values.put("gameID", invitation.getGameId());
        values.put("ts", formatDateWrite.format(invitation.getTimestamp()));
        // ContentValues stores the boolean as 1 or 0, which readInvitation turns back with
        // getLong(6) == 1.
        values.put("event", invitation.isLoaded());
        values.put("user1", invitation.getPlayer1());
        values.put("user2", invitation.getPlayer2());
        values.put("user3", invitation.getPlayer3());
        values.put("user4", invitation.getPlayer4());
        values.put("accepted1", invitation.isAccepted1() ? "t" : "f");
        values.put("accepted2", invitation.isAccepted2() ? "t" : "f");
        values.put("accepted3", invitation.isAccepted3() ? "t" : "f");
        values.put("accepted4", invitation.isAccepted4() ? "t" : "f");
        values.put("team", invitation.getTeam() ? "t" : "f");
    }
}
