/*
 * Runs one raw query and turns each row into an entity made by getNew. A row is kept only when its
 * cursorToFields returns 0. If the query throws SQLException, the list is cleared, so no partial
 * result is left. The no-argument constructor leaves the list empty for subclasses to fill.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;

import ru.nortetia.sagittarius.Environment;

/**
 * Список сущностей, загруженный одним запросом.
 */
public abstract class ADataSet<T extends ADataEntity> {
    public ArrayList<T> list = new ArrayList<T>();
    public boolean demoMode = false;
    public String demoBlock = "";

    public ADataSet() {
    }

    public ADataSet(String sql, String[] args) {
        try {
            Cursor c = Environment.getReadableDatabase().rawQuery(sql, args);
            while (c.moveToNext()) {
                T item = getNew();
                if (item.cursorToFields(c) == 0) list.add(item);
            }
            c.close();
        } catch (SQLException e) {
            list.clear();
        }
    }

    abstract T getNew();

    public ArrayList<T> getList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    public void deleteItem(T item) {
        list.remove(item);
    }
}
