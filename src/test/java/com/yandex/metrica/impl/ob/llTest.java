/*
 * Two Robolectric tests on ll over the table kv in prefs.db. The first test stores values of five
 * kinds, drops one key, and expects a second ll on the same table to return the rest. The second
 * test inserts five rows directly and expects only the row keyed ok to be readable.
 */
package com.yandex.metrica.impl.ob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class llTest {

    private final Ki ki = new Ki(RuntimeEnvironment.getApplication(), "prefs.db", "kv");

    // waits for the writer thread to leave n rows in the table
    private void awaitRows(int n) throws InterruptedException {
        Zi zi = new Zi(ki);
        // Polls up to 100 times, 50 ms apart, so the test gives up after about 5 seconds.
        for (int i = 0; i < 100; i++) {
            SQLiteDatabase db = zi.a();
            long count = DatabaseUtils.queryNumEntries(db, "kv");
            zi.a(db);
            if (count == n) return;
            Thread.sleep(50);
        }
        fail("expected " + n + " rows");
    }

    @Test
    public void newInstanceReadsBackStoredValues() throws Exception {
        ll prefs = new ll(ki, "kv");
        // 5000000000 is beyond the int range, so it must come back as the same long.
        prefs.a("s", "text").a("l", 5000000000L).a("i", 7).a("b", true).a("gone", "x");
        prefs.a("f", (Object) 1.5f);
        awaitRows(6);
        prefs.remove("gone");
        // The key must read as absent at once, even before the row count drops to five.
        assertFalse(prefs.a("gone"));
        awaitRows(5);

        ll again = new ll(ki, "kv");
        assertEquals("text", again.getString("s", null));
        assertEquals(5000000000L, again.getLong("l", 0));
        assertEquals(7, again.getInt("i", 0));
        assertTrue(again.getBoolean("b", false));
        // The float key must still exist but must not come back as a String.
        assertTrue(again.a("f"));
        assertNull(again.getString("f", null));
        assertFalse(again.a("gone"));
    }

    @Test
    public void unreadableRowsAreLeftOut() throws Exception {
        Zi zi = new Zi(ki);
        SQLiteDatabase db = zi.a();
        // Besides the row keyed ok, the rows hold the value "12x", the value "yes", type 9 and an
        // empty key; all four must be absent after loading.
        String[][] rows = {{"n", "12x", "2"}, {"b", "yes", "1"}, {"t", "v", "9"}, {"", "v", "4"}, {"ok", "v", "4"}};
        for (String[] row : rows) {
            ContentValues cv = new ContentValues();
            cv.put("key", row[0]);
            cv.put("value", row[1]);
            cv.put("type", Integer.parseInt(row[2]));
            db.insert("kv", null, cv);
        }
        zi.a(db);
        ll prefs = new ll(ki, "kv");
        assertEquals("v", prefs.getString("ok", null));
        assertFalse(prefs.a("n") || prefs.a("b") || prefs.a("t") || prefs.a(""));
    }
}
