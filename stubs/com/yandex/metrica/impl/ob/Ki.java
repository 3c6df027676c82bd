// Stand-in for the analytics library's database holder, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database file holding the key-value tables that ll reads and writes. ll does not create its
 * table, so every table named here gets created when the database is opened.
 */
public class Ki extends SQLiteOpenHelper {

    private final String[] tables;
    // open handles given out by Zi, guarded by this object's monitor
    int users;

    public Ki(Context context, String dbName, String... tables) {
        super(context, dbName, null, 1);
        this.tables = tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        for (String table : tables) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT, type INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
