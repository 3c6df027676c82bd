// Stand-in for the analytics library's quiet-close helpers, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class sd {

    private sd() {
    }

    public static void a(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable ignored) {
            }
        }
    }

    // ends the transaction, if one was begun, without throwing
    public static void b(SQLiteDatabase database) {
        if (database != null) {
            try {
                database.endTransaction();
            } catch (Throwable ignored) {
            }
        }
    }
}
