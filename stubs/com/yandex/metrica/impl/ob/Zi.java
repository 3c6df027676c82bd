// Stand-in for the analytics library's database provider, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database of a Ki and closes it when the last handle given out is released. The count
 * lives in the Ki, so several providers over one Ki share it.
 */
public class Zi implements Wi {

    private final Ki helper;

    public Zi(Ki helper) {
        this.helper = helper;
    }

    @Override
    public SQLiteDatabase a() {
        synchronized (helper) {
            SQLiteDatabase database = helper.getWritableDatabase();
            helper.users++;
            return database;
        }
    }

    @Override
    public void a(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        synchronized (helper) {
            if (--helper.users == 0) {
                helper.close();
            }
        }
    }
}
