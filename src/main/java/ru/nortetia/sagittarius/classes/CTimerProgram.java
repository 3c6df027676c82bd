/*
 * Models a timer program as a row of the timer table. A program can be created blank (600 seconds,
 * empty title and sound), loaded by id, started from a task's id and title, or copied from another
 * program. deleteTimerByTask removes rows by their task column and ignores SQLException. setData
 * and cursorToFields map the seven fields.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;
import android.database.SQLException;

import ru.nortetia.sagittarius.Environment;

/**
 * Программа таймера (строка таблицы timer). _id_task 0 - программа без задачи.
 */
public class CTimerProgram extends ADataEntity {
    public int _id_task;
    public String title;
    public int order;
    public int time;       // длительность в секундах
    public String sound;
    public int waking;     // 0 - без звука пробуждения
    public int advance;

    public CTimerProgram() {
        super("timer");
        _id = 0;
        title = "";
        sound = "";
        time = 600;
    }

    public CTimerProgram(int id) {
        this();
        loadMe(id);
    }

    // Новый таймер для задачи
    public CTimerProgram(CTask task) {
        this();
        _id_task = task._id;
        title = task.title;
    }

    // Копия программы, еще не сохраненная
    public CTimerProgram(CTimerProgram timer) {
        // this() leaves _id at 0, so saving the copy inserts a new row instead of overwriting the
        // source.
        this();
        _id_task = timer._id_task;
        title = timer.title;
        order = timer.order;
        time = timer.time;
        sound = timer.sound;
        waking = timer.waking;
        advance = timer.advance;
    }

    /**
     * CTimerInterval also stores its program id in the task column, so this call also removes any
     * interval row whose program id equals id.
     */
    public static void deleteTimerByTask(int id) {
        try {
            Environment.getWritableDatabase().delete("timer", "task=?", new String[] {Integer.toString(id)});
        } catch (SQLException e) {
        }
    }

    @Override
    void setData() {
        if (_id > 0)
            cv.put("_id", _id);
        cv.put("task", _id_task);
        cv.put("title", title);
        cv.put("_order", order);
        cv.put("time", time);
        cv.put("sound", sound);
        cv.put("waking", waking);
        cv.put("advance", advance);
    }

    @Override
    int cursorToFields(Cursor c) {
        int res = 0;
        try {
            _id = c.getInt(c.getColumnIndex("_id"));
            _id_task = c.getInt(c.getColumnIndex("task"));
            title = c.getString(c.getColumnIndex("title"));
            order = c.getInt(c.getColumnIndex("_order"));
            time = c.getInt(c.getColumnIndex("time"));
            sound = c.getString(c.getColumnIndex("sound"));
            waking = c.getInt(c.getColumnIndex("waking"));
            advance = c.getInt(c.getColumnIndex("advance"));
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }
}
