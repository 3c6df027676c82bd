/*
 * Models a row of the register table, which holds the task id, time, value, reg_mode and comment.
 * count, total, result, arrWeek and isEmpty live only in memory. The constructors take the time
 * from a DateManager period, and registerTask saves a new record at once. getValueStr formats
 * value by the bit flags in the given task's reg_mode, not by this record's mode.
 */
package ru.nortetia.sagittarius.classes;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import java.util.Date;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;

/**
 * Регистрация выполнения задачи. Поля после comment в таблице не хранятся: их заполняют отчеты.
 */
public class CRegister extends ADataEntity {
    public int _id_task;
    public long time;      // секунды (UNIX время)
    public int value;
    public int mode;       // 2 - оценка, 4 - часы, 5 - рубли, 7 - количество
    public String comment;

    public int count = 0;
    public int total = 0;
    public String result = "";
    public int[] arrWeek = null;
    public boolean isEmpty = false;

    public CRegister() {
        super("register");
        _id = 0;
        comment = "";
    }

    public CRegister(int id) {
        this();
        loadMe(id);
    }

    // Новая регистрация задачи за период: сейчас, если период текущий, иначе начало периода
    public CRegister(CTask task, DateManager period) {
        this();
        _id_task = task._id;
        long now = new Date().getTime() / 1000;
        // A registration for today's span gets the current second; one for a past day gets that
        // day's midnight.
        time = period.inside(now) ? now : period.getStartTime();
    }

    // Строка отчета; task и period могут быть null (пустой LRegister)
    public CRegister(CTask task, DateManager period, boolean isEmpty) {
        this();
        if (task != null) _id_task = task._id;
        if (period != null) time = period.getStartTime();
        this.isEmpty = isEmpty;
    }

    /**
     * If saveMe fails, the returned record keeps _id 0.
     */
    public static CRegister registerTask(CTask task, DateManager period) {
        CRegister reg = new CRegister(task, period);
        reg.saveMe();
        return reg;
    }

    public String getTimeStr(Context context) {
        return DateUtils.formatDateTime(context, time * 1000,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    // Значение регистрации в единицах задачи
    public String getValueStr(CTask task) {
        // The flags are checked in order, so with both the RUB and HOUR bits set, rubles win. With
        // no flag set, value 4 gives "Оценка: 4" and value 0 gives "Выполнено".
        if (Environment.getBitParam(task.reg_mode, CTask.REG_MODE_RUB))
            return Integer.toString(value) + " руб.";
        if (Environment.getBitParam(task.reg_mode, CTask.REG_MODE_HOUR))
            return Integer.toString(value) + " ч.";
        if (Environment.getBitParam(task.reg_mode, CTask.REG_MODE_VALUE))
            return "Значение: " + Integer.toString(value);
        if (value > 0)
            return "Оценка: " + Integer.toString(value);
        return "Выполнено";
    }

    @Override
    void setData() {
        if (_id > 0)
            cv.put("_id", _id);
        cv.put("task", _id_task);
        cv.put("time", time);
        cv.put("value", value);
        cv.put("reg_mode", mode);
        cv.put("comment", comment);
    }

    @Override
    int cursorToFields(Cursor c) {
        int res = 0;
        try {
            _id = c.getInt(c.getColumnIndex("_id"));
            _id_task = c.getInt(c.getColumnIndex("task"));
            time = c.getLong(c.getColumnIndex("time"));
            value = c.getInt(c.getColumnIndex("value"));
            mode = c.getInt(c.getColumnIndex("reg_mode"));
            comment = c.getString(c.getColumnIndex("comment"));
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }
}
