package com.melvarex.games.minhato.data.invitation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Data Access Object for {@link Friend}.
 */
public class FriendDao {

    /** The editable database for storing friends. */
    private SQLiteDatabase database;

    /** The columns to use for parceling friend user record. */
    private static final String[] COLUMNS = new String[] {
            FriendTable._ID, FriendTable.USERNAME, FriendTable.FIRST_NAME,
            FriendTable.LAST_NAME, FriendTable.IMAGE_URL, FriendTable.DETAILS,
            FriendTable.UPDATED_AT, FriendTable.EVENT_FLAG };

    /**
     * Construct with open, editable database.
     * @param open The open SQLite database connection
     */
    public FriendDao(SQLiteDatabase open) {
        this.database = open;
    }

    /**
     * Convert cursor to friend user.
     * @param cursor The cursor to convert
     * @return The friend
     */
    private User toFriend(Cursor cursor) {

        // A fresh UTC, Locale.US formatter per call matches the text the insert and update methods
        // write.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        User entity = null;
        if (null != cursor) {
            entity = new User(cursor.getInt(0));
            entity.setUsername(cursor.getString(1));
            entity.setFirstName(cursor.getString(2));
            entity.setLastName(cursor.getString(3));
            entity.setImageUrl(cursor.getString(4));
            entity.setDetails(cursor.getString(5));
            try {
                // Any exception, including a null ts value, is swallowed. The friend then loads
                // without an updatedAt.
                entity.setUpdatedAt(sdf.parse(cursor.getString(6)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The event column carries the pending state. insert and update write isPending into it.
            entity.setPending(cursor.getInt(7) == 1);
        }
        return entity;

    }

    /**
     * Insert a new User to the database.
     * @param entity The user to save
     * @return The ID of the record inserted or -1 if an error occurred
     */
    public long insert(User entity) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The signed-in user is never stored as a friend, and this returns -1, the same as a
        // failed insert. AppState.session must be set here.
        if (entity.getId() == AppState.session.getUserId()) {
            return -1;
        }

        ContentValues field = new ContentValues();
        field.put(FriendTable._ID, entity.getId());
        field.put(FriendTable.USERNAME, entity.getUsername());
        field.put(FriendTable.FIRST_NAME, entity.getFirstName());
        field.put(FriendTable.LAST_NAME, entity.getLastName());
        field.put(FriendTable.IMAGE_URL, entity.getImageUrl());
        field.put(FriendTable.UPDATED_AT, sdf.format(entity.getUpdatedAt()));
        field.put(FriendTable.DETAILS, entity.getDetails());
        // A Boolean binds as 1 or 0, which is what listEvents matches with "= 1".
        field.put(FriendTable.EVENT_FLAG, entity.isPending());
        return database.insert(FriendTable.TABLE, null, field);

    }

    /**
     * Get all friend user records, excluding the current user.
     * @return list of friends
     */
    public List<User> listFriends() {
        Cursor cursor = null;
        User entity = null;
        String selection = null;
        String[] selectionArgs = null;
        // Most recently updated first. The UTC text timestamps sort in time order.
        String groupBy = null, having = null, orderBy = FriendTable.UPDATED_AT + " desc",
                limit = null;
        List<User> entities = new ArrayList<User>();
        cursor = database.query(FriendTable.TABLE, COLUMNS, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            do {
                entity = toFriend(cursor);
                // The signed-in user is filtered in memory. With no session, nobody is excluded.
                if (null != entity && (null == AppState.session ||
                        entity.getId() != AppState.session.getUserId())) {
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
     * Delete a friend user by ID.
     * @param _id The friend's user ID
     * @return True if a user was deleted, otherwise false
     */
    public boolean deleteById(long _id) {
        String whereClause = FriendTable._ID + " = ?";
        String [] parms = new String[] { String.valueOf(_id) };
        int affected = database.delete(FriendTable.TABLE, whereClause, parms);
        return affected > 0;
    }

    /**
     * Find a friend by its local document ID.
     * @param _id The ID of the friend to find
     * @return The {@link Friend} requested or null if does not exist
     */
    public User findById(long _id) {
        Cursor cursor = null;
        User entity = null;
        String selection = FriendTable._ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(_id) };
        String groupBy = null, having = null, orderBy = null, limit = "1";
        cursor = database.query(FriendTable.TABLE, COLUMNS, selection,
                selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            entity = toFriend(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return entity;
    }

    /**
     * Get all friends with the event flag set.
     * @return All friends with the event flag set
     */
    public List<User> listEvents() {
        Cursor cursor = null;
        User entity = null;
        // Returns the rows whose event column is 1, i.e. those saved with isPending true.
        String selection = FriendTable.EVENT_FLAG + " = 1";
        String[] selectionArgs = null;
        String groupBy = null, having = null, orderBy = FriendTable.UPDATED_AT + " desc",
                limit = null;
        List<User> entities = new ArrayList<User>();
        cursor = database.query(FriendTable.TABLE, COLUMNS, selection,
                selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            do {
                entity = toFriend(cursor);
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
     * Update a friend entity.
     * @param entity The friend entity to be updated to match
     * @return True if a record was updated, otherwise false
     */
    public boolean update(User entity) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        ContentValues fields = new ContentValues();
        // Writes the same _id that the WHERE clause matches, so the key is unchanged.
        fields.put(FriendTable._ID, entity.getId());
        fields.put(FriendTable.USERNAME, entity.getUsername());
        fields.put(FriendTable.FIRST_NAME, entity.getFirstName());
        fields.put(FriendTable.LAST_NAME, entity.getLastName());
        fields.put(FriendTable.IMAGE_URL, entity.getImageUrl());
        fields.put(FriendTable.UPDATED_AT, sdf.format(entity.getUpdatedAt()));
        fields.put(FriendTable.DETAILS, entity.getDetails());
        fields.put(FriendTable.EVENT_FLAG, entity.isPending());

        int affected = database.update(FriendTable.TABLE, fields,
                FriendTable._ID + " = ?", new String[] { String.valueOf(entity.getId()) } );

        return affected > 0;

    }

}
