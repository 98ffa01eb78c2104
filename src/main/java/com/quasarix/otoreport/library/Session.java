/*
 * Keeps the logged-in user in a one-table SQLite database behind a single process-wide instance.
 * The user is the row with id 1; it is read as a column-name map, changed with update and removed
 * by logout.
 */
package com.quasarix.otoreport.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class Session extends SQLiteOpenHelper {
    private static Session instance;

    private Session(Context context) {
        super(context, "session.db", null, 1);
    }

    public static synchronized Session getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // activity that first asked for it; context arguments passed on later calls are
            // ignored.
            instance = new Session(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, idmem TEXT, kunci TEXT, nama TEXT, saldo TEXT, komisi TEXT, poin TEXT, flashnews TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM user WHERE id = 1", null)) {
            // With no row id 1, as after logout, the map stays empty; columns that are NULL map to
            // null.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    user.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        return user;
    }

    public void update(String table, String values, String id) {
        // values is the caller's own SET text, its quotes already doubled
        getWritableDatabase().execSQL("UPDATE " + table + " SET " + values + " WHERE id = ?", new Object[]{id});
    }

    public void logout() {
        getWritableDatabase().delete("user", null, null);
    }
}
