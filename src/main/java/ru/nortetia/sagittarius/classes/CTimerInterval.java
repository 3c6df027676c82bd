/*
 * Models one interval of a timer program as a row of the timer table, the same table CTimerProgram
 * uses. The program's id is stored in the task column. A new interval has an empty title and lasts
 * 600 seconds, which is 10 minutes. setData and cursorToFields map the four fields, with order
 * stored as _order.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;

/**
 * Интервал программы таймера (строка таблицы timer, task - id программы).
 */
public class CTimerInterval extends ADataEntity {
    public int _id_program;
    public String title;
    public int order;
    public int time;       // длительность в секундах

    public CTimerInterval() {
        super("timer");
        _id = 0;
        title = "";
        time = 600;
    }

    @Override
    void setData() {
        if (_id > 0)
            cv.put("_id", _id);
        cv.put("task", _id_program);
        cv.put("title", title);
        cv.put("_order", order);
        cv.put("time", time);
    }

    @Override
    int cursorToFields(Cursor c) {
        int res = 0;
        try {
            _id = c.getInt(c.getColumnIndex("_id"));
            _id_program = c.getInt(c.getColumnIndex("task"));
            title = c.getString(c.getColumnIndex("title"));
            order = c.getInt(c.getColumnIndex("_order"));
            time = c.getInt(c.getColumnIndex("time"));
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }
}
