/*
 * Base class for an entity stored as one table row. Subclasses fill cv in setData and read a
 * cursor row in cursorToFields, while the base class runs the SQL against the databases from
 * Environment. saveMe inserts when _id is 0 and keeps the new row id; otherwise it updates the row
 * with that _id. onAfterSaved and onAfterDeleted are no-op hooks for subclasses, and they are
 * skipped when the call throws SQLException.
 */
package ru.nortetia.sagittarius.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ru.nortetia.sagittarius.Environment;

/**
 * Одна строка таблицы tableName. _id 0 означает, что запись еще не сохранена.
 */
public abstract class ADataEntity {
    public int _id = 0;
    protected String tableName;
    /**
     * Cleared at each saveMe, so columns from an earlier save do not linger.
     */
    protected ContentValues cv = new ContentValues();

    public ADataEntity(String tableName) {
        this.tableName = tableName;
    }

    // Заполняет cv значениями полей
    abstract void setData();

    // Читает поля из текущей строки курсора: 0 - успешно, -1 - ошибка
    abstract int cursorToFields(Cursor c);

    protected void onAfterSaved() {
    }

    protected void onAfterDeleted() {
    }

    /**
     * _id is reset first, so if no row matches or the query throws, the object reads as unsaved
     * while its other fields keep their old values.
     */
    public void loadMe(int id) {
        _id = 0;
        try {
            Cursor c = Environment.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + tableName + " WHERE _id=?", new String[] {Integer.toString(id)});
            if (c.moveToFirst()) cursorToFields(c);
            c.close();
        } catch (SQLException e) {
        }
    }

    public void saveMe() {
        cv.clear();
        setData();
        try {
            SQLiteDatabase db = Environment.getWritableDatabase();
            if (_id == 0) {
                long id = db.insert(tableName, null, cv);
                // A failed insert leaves _id at 0 and skips onAfterSaved.
                if (id == -1) return;
                _id = (int) id;
            } else {
                db.update(tableName, cv, "_id=?", new String[] {Integer.toString(_id)});
            }
        } catch (SQLException e) {
            return;
        }
        onAfterSaved();
    }

    public void deleteMe() {
        try {
            Environment.getWritableDatabase().delete(tableName, "_id=?", new String[] {Integer.toString(_id)});
        } catch (SQLException e) {
            return;
        }
        // _id остается прежним, по нему вызывающий код обновляет списки
        onAfterDeleted();
    }
}
