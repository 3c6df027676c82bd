/*
 * Keeps typed key-value settings in memory and mirrors them into a SQLite table with key, value
 * and type columns. A writer thread started by the constructor first loads every row into the
 * value map and only then lets readers through; every getter, setter, remove and contains check
 * blocks in waitForLoad() until that load is done. Setters and remove update the value map at
 * once, queue the key in pendingChanges and wake the writer, which copies and clears the queue
 * under its own lock and writes the batch in one transaction. A removal is queued with the
 * instance itself as a marker and later becomes a row delete.
 */
package com.yandex.metrica.impl.ob;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class ll implements Ni {

    // background thread that writes pending changes to the database
    private final WriterThread writer;
    /**
     * Source of the SQLiteDatabase used both for the initial load and for every write batch.
     */
    private final Wi dbProvider;
    // table name
    private final String tableName;

    // set once the values have been loaded from the database
    private volatile boolean loaded;

    // values currently known to the preferences
    @NonNull private final Map<String, Object> values = new HashMap<String, Object>();
    // changes not yet written to the database
    @NonNull private final Map<String, Object> pendingChanges = new HashMap<String, Object>();

    public ll(Ki context, String tableName) {
        this(tableName, new Zi(context));
    }

    /**
     * Only wakes the writer and returns at once, without waiting for the write; if nothing is
     * pending, the writer copies an empty queue, skips writing and waits again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void commit() {
        synchronized (writer) {
            writer.notifyAll();
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Object value = getValue(key);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    @Override
    public int getInt(String key, int defValue) {
        Object value = getValue(key);
        return value instanceof Integer ? (Integer) value : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        // The stored object must be exactly the requested boxed type: a key set through a(key,
        // int) holds an Integer, so getLong on it returns defValue rather than a widened value.
        Object value = getValue(key);
        return value instanceof Long ? (Long) value : defValue;
    }

    @Nullable @Override
    public String getString(String key, String defValue) {
        // A null defValue comes back when the key is missing or holds something other than a
        // String.
        Object value = getValue(key);
        return value instanceof String ? (String) value : defValue;
    }

    @Override
    public Ni remove(String key) {
        // Removing from the value map first makes later reads miss the key at once, before the row
        // is deleted.
        synchronized (values) {
            waitForLoad();
            values.remove(key);
        }
        // saveChanges recognises the marker by identity and writes it with a null value, which
        // makes saveRows delete the row.
        synchronized (writer) {
            pendingChanges.put(key, this);  //we can't put null, so let's put instance
            writer.notifyAll();
        }
        return this;
    }

    protected ll(String tableName, Wi dbProvider) {
        this.dbProvider = dbProvider;
        this.tableName = tableName;
        // Both fields are assigned before start(), so the new thread sees them when it begins
        // loading.
        this.writer = new WriterThread(String.format(Locale.US, "YMM-DW-%s", Ly.b()));
        writer.start();
    }

    /**
     * Runs on the writer thread with the lock on the value map held. Rows with an empty key or a
     * type code outside 1..5 are skipped. The type codes must match the ones written by saveChanges(Map).
     */
    private void loadValues() {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbProvider.a();
            if (db != null) {
                // Reads every row of the table, with no selection and no order.
                c = db.query(a(), new String[]{"key", "value", "type"}, null, null, null, null, null);
                int keyColumn = c.getColumnIndex("key");
                int valueColumn = c.getColumnIndex("value");
                int typeColumn = c.getColumnIndex("type");

                while (c.moveToNext()) {
                    String key = c.getString(keyColumn);
                    String value = c.getString(valueColumn); //String value is temporary variable for types, which require parsing
                    Object result = value;
                    int type = c.getInt(typeColumn);
                    if (!TextUtils.isEmpty(key)) {
                        switch (type) {
                            case 4: //String
                                break;
                            case 3: //Long
                                result = Ux.c(value);
                                break;
                            case 2: //Integer
                                result = Ux.b(value);
                                break;
                            case 1: //Boolean
                                result = "true".equals(result) ? Boolean.TRUE : "false".equals(result) ? Boolean.FALSE : null; //Null when unknown value
                                break;
                            case 5: //Float
                                result = Ux.a(value);
                                break;
                            default:
                                result = null;
                                break;
                        }
                        // A null result, from an unknown type code or from any conversion that
                        // yields null, leaves the key absent, so getters fall back to their
                        // defaults.
                        if (result != null) {
                            values.put(key, result);
                        }
                    }
                }

            }
        } catch (Throwable ignored) {
            // loading errors are ignored, whatever was read so far is kept
        } finally {
            sd.a(c);
            dbProvider.a(db);
        }
    }

    /**
     * Callers must hold the values monitor, because values.wait() requires it. The loaded flag is
     * checked under that monitor, and the writer sets it and notifies under the same monitor, so a
     * caller either sees true or is already waiting when notifyAll runs.
     */
    private void waitForLoad() {
        if (!loaded) {
            try {
                //noinspection SynchronizationOnLocalVariableOrMethodParameter
                values.wait();
            } catch (InterruptedException e) {
                //nothing to do here
            }
        }
    }

    String a() {
        return tableName;
    }

    @SuppressWarnings("CastToConcreteClass")
    private void saveChanges(@NonNull Map<String, Object> changes) {
        // One row per queued change; the array has as many slots as the map has entries, and each
        // slot is filled.
        ContentValues[] cvs = new ContentValues[changes.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
            ContentValues cv = new ContentValues();
            String key = entry.getKey();
            Object value = entry.getValue();
            cv.put("key", key);
            // The removal marker gets a null value and no type. A value of any type not handled
            // below gets only the key column, so saveRows treats it as a removal too.
            if (value == this) {
                cv.putNull("value");
            } else if (value instanceof String) {
                String valueStr = (String) value;
                cv.put("value", valueStr);
                cv.put("type", 4); //String
            } else if (value instanceof Long) {
                cv.put("value", (Long) value);
                cv.put("type", 3); //Long
            } else if (value instanceof Integer) {
                cv.put("value", (Integer) value);
                cv.put("type", 2); //Int
            } else if (value instanceof Boolean) {
                // Booleans are stored as the text "true" or "false", the exact strings loadValues
                // compares against.
                cv.put("value", String.valueOf(((Boolean) value).booleanValue()));
                cv.put("type", 1); //Boolean
            } else if (value instanceof Float) {
                cv.put("value", (Float) value);
                cv.put("type", 5); //Float
            }
            cvs[i] = cv;
            i++;
        }
        saveRows(cvs);
    }

    private Object getValue(String key) {
        synchronized (values) {
            waitForLoad();
            return values.get(key);
        }
    }

    private void saveRows(ContentValues[] rows) {
        if (rows == null) {
            return;
        }
        //noinspection TryFinallyCanBeTryWithResources
        SQLiteDatabase database = null;
        try {
            database = dbProvider.a();
            if (database != null) {
                // The whole batch runs in one transaction; an exception part way leaves it
                // unmarked as successful, so the batch is not marked to commit.
                database.beginTransaction();
                for (ContentValues value : rows) {
                    String valueStr = value.getAsString("value");
                    // A missing value means a removal, and the row is deleted by its key.
                    if (valueStr == null) {
                        String key = value.getAsString("key");
                        database.delete(a(), "key = ?", new String[]{key});
                    } else {
                        // With CONFLICT_REPLACE, a row that clashes with an existing one on a
                        // unique constraint replaces it instead of failing the insert.
                        database.insertWithOnConflict(a(), null, value, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                database.setTransactionSuccessful();
            }
        } catch (Throwable ignored) {
            // write errors are ignored
        } finally {
            sd.b(database);
            dbProvider.a(database);
        }
    }

    @Override
    public synchronized Ni a(String key, String value) {
        a(key, (Object) value);
        return this;
    }

    @Override
    public Ni a(String key, long value) {
        a(key, Long.valueOf(value));
        return this;
    }

    @Override
    public synchronized Ni a(String key, int value) {
        a(key, Integer.valueOf(value));
        return this;
    }

    @Override
    public Ni a(String key, boolean value) {
        a(key, Boolean.valueOf(value));
        return this;
    }

    @Override
    public boolean a(@NonNull String key) {
        synchronized (values) {
            waitForLoad();
            return values.containsKey(key);
        }
    }

    @VisibleForTesting
    void a(String key, Object value) {
        synchronized (values) {
            waitForLoad();
            values.put(key, value);
        }
        synchronized (writer) {
            pendingChanges.put(key, value);
            writer.notifyAll();
        }
    }

    /**
     * Loads once, then flushes batches in a loop for as long as isRunning() returns true.
     */
    private class WriterThread extends Ky {

        public WriterThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            HashMap<String, Object> toWrite;
            // Loading and setting the flag under the same lock readers wait on, then notifying,
            // releases every reader blocked in waitForLoad().
            synchronized (ll.this.values) {
                ll.this.loadValues();
                ll.this.loaded = true;
                ll.this.values.notifyAll();
            }
            while (isRunning()) {
                synchronized (this) {
                    // Waits only when the queue is empty, so changes queued during a write are
                    // picked up on the next pass without a wake-up; notifyAll from setters, remove
                    // and commit ends this wait.
                    if (ll.this.pendingChanges.size() == 0) {
                        try {
                            //noinspection SynchronizationOnLocalVariableOrMethodParameter
                            wait();
                        } catch (InterruptedException e) {
                            //nothing
                        }
                    }
                    // Copying and clearing under the writer lock, then writing outside it, keeps
                    // callers from blocking on database work; changes that arrive during the write
                    // go into the emptied queue.
                    toWrite = new HashMap<String, Object>(ll.this.pendingChanges);
                    ll.this.pendingChanges.clear();
                }
                if (toWrite.size() > 0) {
                    ll.this.saveChanges(toWrite);
                    toWrite.clear();
                }
            }
        }
    }
}
