/*
 * Keeps one helper per process over otoreport.db, and its user table is created on first open.
 * getUserDetails reads the first row as a column-to-text map, and update runs an UPDATE by id.
 */
package com.quasarix.otoreport.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

// The app's database; its user table holds the logged-in member
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the shared instance from holding on to an
            // activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "otoreport.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, idmem TEXT, kunci TEXT, nama TEXT, saldo TEXT, komisi TEXT, poin TEXT, flashnews TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM user LIMIT 1", null)) {
            // With no row the map stays empty, and a null column maps to null.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    user.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        return user;
    }

    public void update(String table, String values, String id, Object... args) {
        // table, values and id go into the SQL text as given, and only args fill the ? marks in
        // values: update("user", "saldo=?", "1", "5000") sets saldo of row 1.
        getWritableDatabase().execSQL("UPDATE " + table + " SET " + values + " WHERE id=" + id, args);
    }
}
