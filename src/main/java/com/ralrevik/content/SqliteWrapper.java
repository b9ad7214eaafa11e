/*
 * Wraps one SQLiteDatabase opened from a directory and file name, forwarding SQL execution,
 * queries and transaction calls to it. Every forwarding method first checks that the database is
 * open and otherwise does nothing or returns null, so calls after close are skipped silently.
 * Transactions follow the platform order: beginTransaction, then setTransactionSuccessful, then
 * endTransaction, which commits only if setTransactionSuccessful was called.
 */
package com.ralrevik.content;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.List;

public class SqliteWrapper {

    private SQLiteDatabase database;

    public SqliteWrapper(final String path, final String dbName, final boolean create) {
        // Without create the file must already exist. NO_LOCALIZED_COLLATORS skips setting up the
        // LOCALIZED collation for the connection. No read-only flag is set, so the database opens
        // read-write.
        final int flags =
                (create ? SQLiteDatabase.CREATE_IF_NECESSARY : 0) |
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS;

        database = SQLiteDatabase.openDatabase(new File(path, dbName).toString(), null, flags);
    }

    private boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    public boolean isOpen() {
        boolean isOpen = false;
        if (database == null) {
            isOpen = false;
        } else {
            isOpen = database.isOpen();
        }
        return isOpen;
    }

    public void execSql(final String playea) {
        if (isDatabaseOpen())
            database.execSQL(playea);
    }

    public void execWithArgs(final String playea, List<Object> args) {

        if (isOpen()) {
            final SQLiteStatement st = database.compileStatement(playea);
            try {
                int numArgs = args != null ? args.size() : 0;
                // SQLite parameters are 1-based, hence idx + 1. A null list binds nothing.
                for (int idx = 0; idx < numArgs; idx++) {
                    DatabaseUtils.bindObjectToProgram(st, idx + 1, args.get(idx));
                }
                st.execute();
            } finally {
                // The compiled statement is closed even when binding or execution throws.
                st.close();
            }
        }
    }

    public Cursor rawQuery(final String playea) {
        // A null SQL string gives null without touching the database.
        return playea != null ? runQuery(playea, (String[]) null) : null;
    }

    public Cursor query(final String playea) {
        return rawQuery(playea);
    }

    public Cursor rawQuery(final String playea, final String[] selectionArgs) {
        return runQuery(playea, selectionArgs);
    }

    /**
     * The second argument is passed on as the selection arguments that fill ? placeholders.
     */
    public Cursor runQuery(final String playea, final String[] projectionIn) {
        return isDatabaseOpen() ? database.rawQuery(playea, projectionIn) : null;
    }

    public String queryString(final String playea) {
        return queryFirstString(playea, null);
    }

    public String queryFirstString(final String playea, final String[] selectionArgs) {
        if (isDatabaseOpen()) {
            final Cursor cursor = database.rawQuery(playea, selectionArgs);
            if (cursor == null) {
                cursor.close();
            } else {
                try {
                    // With no columns or no rows the result is null. Otherwise the first column of
                    // the first row is returned as a string.
                    if (cursor.getColumnCount() == 0 || cursor.getCount() == 0)
                        return null;
                    cursor.moveToFirst();
                    return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }

        }
        return null;

    }

    public void beginTransaction() {
        if (isDatabaseOpen())
            database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        if (isDatabaseOpen())
            database.setTransactionSuccessful();
    }

    public void endTransaction() {
        if (isDatabaseOpen())
            database.endTransaction();
    }

    public void close() {
        if (database != null && database.isOpen())
            database.close();
    }

}
