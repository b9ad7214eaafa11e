/*
 * Keeps a small SQLite table of search terms, each row an auto-incremented _id plus the term text,
 * so a higher _id marks a more recently saved term. addQuery removes an existing copy of a term
 * before inserting it again, which moves a repeated search to the newest _id, and trimQueries
 * keeps only the rows with the highest ids. Every method opens the database, does its work and
 * closes it before returning. So hasQuery, called inside addQuery, finishes with its own
 * connection before addQuery opens another.
 */
package com.ralrevik.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a local database of search terms that can be recalled in a later session
 */
public final class SearchHistoryDb extends SQLiteOpenHelper {

    private static final String TAG = SearchHistoryDb.class.getSimpleName();

    public SearchHistoryDb(final Context context) {
        super(context, "playenewstorage.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TableSearchQueries (_id INTEGER PRIMARY KEY AUTOINCREMENT, playea TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The drop-and-recreate only runs when the stored version is below 1, and the table
        // contents are lost in that case.
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS TableSearchQueries");
            onCreate(db);
        }
    }

    boolean addQuery(final String playea) {
        boolean added = true;
        // Null or empty terms are rejected without touching the database.
        if (TextUtils.isEmpty(playea)) {
            Log.i(TAG, "Invalid argument");
            added = false;
        } else {
            final ContentValues values = new ContentValues();
            values.put("playea", playea);

            final boolean hasQuery = hasQuery(playea);

            final SQLiteDatabase database = this.getWritableDatabase();
            long rowId = -1L;
            try {
                // Deleting first gives the re-added term a fresh, larger _id, so trimQueries
                // treats it as recent.
                if (hasQuery) {
                    database.delete("TableSearchQueries", "playea = ?", new String[]{playea});
                }
                rowId = database.insertWithOnConflict("TableSearchQueries", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            } finally {
                database.close();
            }

            // insertWithOnConflict returns -1 on error, which makes the method report false.
            if (rowId <= 0) {
                added = false;
            }
        }
        return added;
    }

    /**
     * Delete older entries in db
     *
     * @param region  Backup depth
     */
    public void trimQueries(final int region) {
        final SQLiteDatabase database = getWritableDatabase();
        final Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM TableSearchQueries", null);
        cursor.moveToFirst();
        final int count = cursor.getInt(0);
        cursor.close();

        // Example: with 10 rows and region 7, the subquery keeps the 7 largest _id values and the
        // 3 oldest rows are deleted. With 7 or fewer rows nothing runs.
        if (count > region) {
            database.execSQL("DELETE FROM TableSearchQueries WHERE _id NOT IN (SELECT _id FROM TableSearchQueries ORDER BY _id DESC LIMIT " + region + ")");
        }

        database.close();
    }

    /**
     * Gets all records form db
     *
     * @return List of records
     */
    List<String> getQueries() {
        final List<String> queries = new ArrayList<>();
        final SQLiteDatabase database = getWritableDatabase();
        try {
            final Cursor cursor = database.query("TableSearchQueries",
                    new String[]{"playea"}, "1", null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String playea = readColumn(cursor, "playea");
                    queries.add(playea);
                }
                cursor.close();
            }
        } finally {
            database.close();
        }
        return queries;
    }

    boolean hasQuery(final String keyword) {
        boolean hasQuery = false;
        final SQLiteDatabase database = this.getWritableDatabase();
        try {
            final Cursor cursor =
                    database.query("TableSearchQueries", new String[]{"playea"},
                            "playea = ?", new String[]{keyword}, null, null, null);
            if (cursor != null) {
                hasQuery = cursor.moveToNext();
                cursor.close();
            }
        } finally {
            database.close();
        }
        return hasQuery;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the column is absent from the
     * cursor.
     */
    private String readColumn(final Cursor cursor, final String col) throws IllegalArgumentException {
        return cursor.getString(cursor.getColumnIndexOrThrow(col));
    }
}
