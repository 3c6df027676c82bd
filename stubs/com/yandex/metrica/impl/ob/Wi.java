// Stand-in for the analytics library's database provider, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

import android.database.sqlite.SQLiteDatabase;

public interface Wi {

    // opens the database; throws when it cannot be opened
    SQLiteDatabase a();

    // releases a database returned by a(); null is ignored
    void a(SQLiteDatabase database);
}
