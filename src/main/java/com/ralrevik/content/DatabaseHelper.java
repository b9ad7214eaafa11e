package com.ralrevik.content;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables made from column maps over one SQLite file (see SqliteWrapper). A table is created from
 * a map of column name to type ("CHAR", "INTEGER"); the key column, when given, is the primary
 * key, so replace keeps one row per key; with autoIncrement the key is an INTEGER PRIMARY KEY
 * AUTOINCREMENT that fills itself on insert. Rows are maps of column name to value, written with
 * bound values. Names are quoted, as a column may be called like an SQL word ("from").
 */
public class DatabaseHelper {
    public SqliteWrapper database;

    public DatabaseHelper(String path, String dbName, boolean create) {
        database = new SqliteWrapper(path, dbName, create);
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public void close() {
        if (database != null) {
            database.close();
        }
    }

    public boolean tableExists(String table) {
        Cursor cursor = database.runQuery("select name from sqlite_master where type='table' and name=?",
                new String[]{table});
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public boolean hasTable(String table) {
        return tableExists(table);
    }

    public void createTable(String table, HashMap<Object, Object> fields, String key, boolean autoIncrement) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (");
        boolean first = true;
        for (Map.Entry<Object, Object> field : fields.entrySet()) {
            String name = String.valueOf(field.getKey());
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(quote(name)).append(' ').append(field.getValue());
            if (name.equals(key)) {
                sql.append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        sql.append(')');
        database.execSql(sql.toString());
    }

    public void dropTable(String table) {
        database.execSql("DROP TABLE IF EXISTS " + quote(table));
    }

    public void clearTable(String table) {
        database.execSql("DELETE FROM " + quote(table));
    }

    /**
     * where is the text after WHERE, as the callers build it.
     */
    public void deleteWhere(String table, String where) {
        database.execSql("DELETE FROM " + quote(table) + " WHERE " + where);
    }

    public void delete(String table, String where) {
        deleteWhere(table, where);
    }

    public void insert(String table, ArrayList<HashMap<String, Object>> rows) {
        write("INSERT INTO ", table, rows);
    }

    /**
     * A row whose key is already stored takes the place of the stored one.
     */
    public void replace(String table, ArrayList<HashMap<String, Object>> rows) {
        write("INSERT OR REPLACE INTO ", table, rows);
    }

    public Cursor query(String sql, String[] args) {
        return database.runQuery(sql, args);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return query(sql, args);
    }

    private void write(String verb, String table, ArrayList<HashMap<String, Object>> rows) {
        for (HashMap<String, Object> row : rows) {
            StringBuilder sql = new StringBuilder(verb).append(quote(table)).append(" (");
            StringBuilder marks = new StringBuilder();
            List<Object> args = new ArrayList<Object>();
            for (Map.Entry<String, Object> value : row.entrySet()) {
                if (!args.isEmpty()) {
                    sql.append(", ");
                    marks.append(", ");
                }
                sql.append(quote(value.getKey()));
                marks.append('?');
                args.add(value.getValue());
            }
            sql.append(") VALUES (").append(marks).append(')');
            database.execWithArgs(sql.toString(), args);
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
