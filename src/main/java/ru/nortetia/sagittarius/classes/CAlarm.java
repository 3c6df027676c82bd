/*
 * Stores task alarms as rows of the "alarm" table and turns them into AlarmManager broadcasts for
 * AlarmReceiver. The static makeNotificationsForTask reads a row's values, loads the task, and
 * computes candidate times from the task's day, the wake and sleep settings and the alarm mode. It
 * hands each candidate to setAlarm, which keeps only the first one still in the future. The
 * ...ByTask methods write, rewrite or remove a task's row and cancel or reschedule its broadcast
 * through MainActivity.instance. makeNotificationsForToday replays every entry of an LAlarm list,
 * and makeNotificationForTomorrow arms a separate broadcast tagged "today" for the next day.
 */
package ru.nortetia.sagittarius.classes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import ru.nortetia.sagittarius.AlarmReceiver;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.Settings;

/**
 * Fields mirror the alarm table columns: text is stored as comment, time as alarm_time, finish as
 * alarm_finish, _id_profile as profile, _id_task as task and _id_group as topic. cursorToFields
 * and setData keep the two in step.
 */
public class CAlarm extends ADataEntity
{
    /**
     * Mode codes are stored in the alarm_mode column and chosen between by
     * makeNotificationsForTask; any other value schedules nothing.
     */
    public static final int ALARM_MODE_TIME_SINGLE = 1;
    public static final int ALARM_MODE_TIME_REPEAT = 2;
    public static final int ALARM_MODE_FUZZY_SINGLE = 3;
    public static final int ALARM_MODE_FUZZY_REPEAT = 4;
    public static final int ALARM_MODE_DAY_ALARM = 5;
    public static final int ALARM_MODE_CHECK_ITEM = 6;
    // profile ALARM_MODE_DAY_ALARM: alarm_time - кол-во напоминаний

    public static final int ALARM_FLAG_BEFORE_15 = 1;       // За пятьнадцать минут до окончания
    /**
     * Like the flag above, these codes are tested against alarm_param with
     * Environment.getBitParam; no flag uses code 4.
     */
    public static final int ALARM_FLAG_BEFORE_30 = 2;       // За полчаса до окончания
    public static final int ALARM_FLAG_BEFORE_60 = 3;       // За один час до окончания
    public static final int ALARM_FLAG_BEFORE_00 = 5;       // В момент окончания
    public static final int ALARM_FLAG_MORNING   = 6;       // Утром
    public static final int ALARM_FLAG_AFTERNOON = 7;       // Днем
    public static final int ALARM_FLAG_EVENING   = 8;       // Вечером

    /**
     * Shared by every call in the process. setAlarm sets it after scheduling and the static
     * makeNotificationsForTask clears it on entry, so one call schedules at most one alarm.
     */
    private static boolean alarm_was_made = false;

    public String title;
    public String text;
    public int mode;
    public int param;
    /**
     * Loaded from alarm_time; for ALARM_MODE_DAY_ALARM the scheduler reads that column as the
     * number of reminders.
     */
    public long time;
    public long finish;

    public int _id_profile;
    public int _id_task;    // однозначно определяет задание или привычку
    public int _id_group;     // привычка или задание

    /**
     * Starts with _id 0, which setData treats as a row not yet stored.
     */
    public CAlarm()
    {
        super("alarm");
        _id = 0;
    }

    /**
     * Fills the fields from the stored row with this _id through the inherited loadMe.
     */
    public CAlarm(int _id)
    {
        this();
        loadMe(_id);
    }

    /**
     * Calls the instance makeNotificationsForTask for each entry of a fresh LAlarm list. Each call
     * resets alarm_was_made, so each entry can get its own alarm.
     */
    public static void makeNotificationsForToday(Context context)
    {
        LAlarm alarmList = new LAlarm();

        for (int i = 0; i < alarmList.size(); i++)
            alarmList.getList().get(i).makeNotificationsForTask(context);
    }

    public static void makeNotificationForTomorrow(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.putExtra("alarm", "today");
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier broadcast of this kind
        // instead of stacking them.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, myIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        DateManager dm = new DateManager();
        // getStartTime is in seconds, so it is scaled to milliseconds and moved 27 hours ahead,
        // one day plus three hours. For example, a start of 1,000,000 s fires at 1,000,000,000 +
        // 97,200,000 ms.
        long ms = dm.getStartTime() * 1000L + 3600*1000*24 + 3600*3*1000;
        // Uses the most exact call the device offers: setAndAllowWhileIdle from Android M so the
        // alarm also fires in Doze, setExact from KitKat where plain set may be batched, and set
        // before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC_WAKEUP, ms, pi);
        else
            am.set(AlarmManager.RTC_WAKEUP, ms, pi);
    }

    /**
     * Schedules one broadcast for task id at ms, with title, text and the finish marker as extras.
     * A time already passed is dropped without setting alarm_was_made. So among one caller's
     * candidates, the first one in call order that is still ahead is scheduled and every later one
     * is ignored.
     */
    private static void setAlarm(Context context, AlarmManager am, long ms, int id, String title, String text, boolean finish)
    {
        if (System.currentTimeMillis() >= ms)
            return;

        if (alarm_was_made)
            return;

        Intent myIntent = new Intent(context, AlarmReceiver.class);
        myIntent.putExtra("alarm", "task");
        myIntent.putExtra("id", id);
        myIntent.putExtra("title", title);
        myIntent.putExtra("text", text);
        myIntent.putExtra("finish", finish);
        // The task id doubles as the request code, and FLAG_CANCEL_CURRENT cancels an earlier
        // pending broadcast with the same id and receiver.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, myIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC_WAKEUP, ms, pi);
        else
            am.set(AlarmManager.RTC_WAKEUP, ms, pi);

        alarm_was_made = true;
    }

    /**
     * Android ignores extras when it matches PendingIntents. An intent to the same receiver with
     * the task id as request code therefore finds the broadcast that setAlarm made.
     */
    public static void deleteNotificationsForTask(Context context, int task_id)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task_id, myIntent, 0);
        am.cancel(pendingIntent);
    }

    /**
     * setData fills the inherited cv from the fields, so the row's current in-memory values drive
     * the static scheduler.
     */
    public void makeNotificationsForTask(Context context)
    {
        setData();
        makeNotificationsForTask(context, cv);
    }

    /**
     * cv must hold alarm_mode and task, plus alarm_param or alarm_time for the modes that read
     * them. getAsInteger yields null for a missing key, and unboxing that null throws.
     */
    public static void makeNotificationsForTask(Context context, ContentValues cv)
    {

        // Clearing the shared flag lets this call schedule its one alarm even if an earlier call
        // already did.
        alarm_was_made = false;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        switch (cv.getAsInteger("alarm_mode")) {
            case ALARM_MODE_TIME_SINGLE:
            {
                DateManager dm = new DateManager();
                int id = cv.getAsInteger("task");
                CTask task = new CTask(id);
                int param = cv.getAsInteger("alarm_param");
                // task.time (the offset within the day) and task.start (the day) are scaled from
                // seconds to milliseconds; their sum is the task's moment.
                long task_time = task.time * 1000;
                long task_date = task.start * 1000L;
                // Alarms are set only when the task's moment lies inside dm's range and is still
                // ahead.
                if (dm.inside((task_date + task_time) / 1000))
                if (task_date + task_time > System.currentTimeMillis()) {
                    // Candidates go in this order: morning (wake time plus one hour on the task's
                    // day), then 60, 30, 15 and 0 minutes before. setAlarm keeps the first that is
                    // still ahead. For a task at 18:00 with the 60 and 15 flags set, a call at
                    // 17:30 skips 17:00 and schedules 17:45.
                    if (Environment.getBitParam(param, ALARM_FLAG_MORNING))
                        setAlarm(context, am, task_date + Settings.wakeTime * 1000 + 3600 * 1000,
                                id, task.title, task.getAlarmTitle(), false);
                    if (Environment.getBitParam(param, ALARM_FLAG_BEFORE_60))
                        setAlarm(context, am, task_date + task_time - 3600 * 1000, id, task.title,
                                task.getAlarmTitle(), false);
                    if (Environment.getBitParam(param, ALARM_FLAG_BEFORE_30))
                        setAlarm(context, am, task_date + task_time - 1800 * 1000, id, task.title,
                                task.getAlarmTitle(), false);
                    if (Environment.getBitParam(param, ALARM_FLAG_BEFORE_15))
                        setAlarm(context, am, task_date + task_time - 900 * 1000, id, task.title,
                                task.getAlarmTitle(), false);
                    if (Environment.getBitParam(param, ALARM_FLAG_BEFORE_00))
                        setAlarm(context, am, task_date + task_time, id, task.title,
                                task.getAlarmTitle(), false);
                }
                break;
            }
            case ALARM_MODE_DAY_ALARM:
            {
                DateManager dm = new DateManager();
                int id = cv.getAsInteger("task");
                CTask task = new CTask(id);
                // In this mode alarm_time holds the reminder count.
                int count = cv.getAsInteger("alarm_time");
                // getStartTime and task.start and task.finish are all in seconds; the task must
                // span today.
                if (dm.getStartTime() >= task.start && dm.getStartTime() <= task.finish
                        && count > 0) {
                    long start_time = Settings.wakeTime * 1000;
                    long end_time = Settings.sleepTime * 1000;
                    // Splits the waking window into count+1 equal steps. Wake 7:00 (25,200 s) and
                    // sleep 23:00 (82,800 s) give 57,600,000 ms, so count 3 gives a 4-hour step
                    // and slots at 11:00, 15:00 and 19:00. With count 1 the step is halved again,
                    // which puts the one slot at 11:00 instead of 15:00.
                    long step = (end_time - start_time) / (count + 1);
                    if (count == 1) step /= 2;
                    // Only the first slot still ahead gets past setAlarm during this call.
                    for (int i = 0; i < count; i++) {
                        long ms = dm.getStartTime() * 1000L +
                                start_time +
                                step * (i + 1);
                        setAlarm(context, am, ms, id, "Напоминание:", task.title, false);
                    }
                }
                break;
            }
            case ALARM_MODE_TIME_REPEAT:
            {
                DateManager dm = new DateManager();
                long today = dm.getStartTime() * 1000L;
                int id = cv.getAsInteger("task");
                CTask task = new CTask(id);
                int param = cv.getAsInteger("alarm_param");
                long task_time = task.time * 1000;
                long task_start = task.start * 1000L;
                long task_finish = task.finish * 1000L;
                boolean needNtf = false;
                // needNtf is set for daily tasks. Weekly and monthly tasks qualify only when
                // schedule is 0 or getBitParam finds today's weekday or day of month in it.
                if (task.period == CTask.TaskPeriodType.Day)
                    needNtf = true;
                if (task.period == CTask.TaskPeriodType.Week) {
                    if (task.schedule == 0)
                        needNtf = true;
                    else
                    if (Environment.getBitParam(task.schedule, dm.getDayOfWeek()))
                        needNtf = true;
                }
                if (task.period == CTask.TaskPeriodType.Month) {
                    if (task.schedule == 0)
                        needNtf = true;
                    else
                    if (Environment.getBitParam(task.schedule, dm.getDayOfMonth()))
                        needNtf = true;
                }
                // A finish of -1 turns alarms off whatever the period.
                if (task.finish == -1)
                    needNtf = false;
                if (needNtf)
                {
                    // A task_finish of 0 means no end date. Outside start to finish no task alarm
                    // is set. On the day right after finish (finish + 86,400,000 ms equals today),
                    // one closing notice goes out at wake time plus one hour with finish=true. The
                    // break leaves the switch.
                    if (task_finish != 0l && (task_finish < today || task_start > today)) {
                        if (task_finish + 86400000 == today)
                            setAlarm(context, am, today + Settings.wakeTime * 1000 + 3600 * 1000,
                                    id, task.title, "Курс практики завершился.", true);
                        break;
                    }
                    // Same flag order as the single timed mode, but measured from today's start
                    // instead of the task's start date.
                    if (today + task_time > System.currentTimeMillis()) {
                        if (Environment.getBitParam(param, ALARM_FLAG_MORNING))
                            setAlarm(context, am, today + Settings.wakeTime * 1000 + 3600 * 1000,
                                    id, task.title, task.getAlarmTitle(), false);
                        if (Environment.getBitParam(param, ALARM_FLAG_BEFORE_60))
                            setAlarm(context, am, today + task_time - 3600 * 1000, id, task.title,
                                    task.getAlarmTitle(), false);
                        if (Environment.getBitParam(param, ALARM_FLAG_BEFORE_30))
                            setAlarm(context, am, today + task_time - 1800 * 1000, id, task.title,
                                    task.getAlarmTitle(), false);
                        if (Environment.getBitParam(param, ALARM_FLAG_BEFORE_15))
                            setAlarm(context, am, today + task_time - 900 * 1000, id, task.title,
                                    task.getAlarmTitle(), false);
                        if (Environment.getBitParam(param, ALARM_FLAG_BEFORE_00))
                            setAlarm(context, am, today + task_time, id, task.title,
                                    task.getAlarmTitle(), false);
                    }
                }
                break;
            }
            case ALARM_MODE_FUZZY_REPEAT:
            {
                DateManager dm = new DateManager();
                long today = dm.getStartTime() * 1000L;
                int id = cv.getAsInteger("task");
                CTask task = new CTask(id);
                int time_mode = task.time_mode;
                int param = cv.getAsInteger("alarm_param");
                boolean needNtf = false;
                if (task.period == CTask.TaskPeriodType.Day)
                    needNtf = true;
                if (task.period == CTask.TaskPeriodType.Week) {
                    if (task.schedule == 0)
                        needNtf = true;
                    else
                    if (Environment.getBitParam(task.schedule, dm.getDayOfWeek()))
                        needNtf = true;
                }
                if (task.period == CTask.TaskPeriodType.Month) {
                    if (task.schedule == 0)
                        needNtf = true;
                    else
                    if (Environment.getBitParam(task.schedule, dm.getDayOfMonth()))
                        needNtf = true;
                }
                if (task.finish == -1)
                    needNtf = false;
                if (needNtf)
                {
                    // Here the dates are compared in seconds, and the closing check converts
                    // finish to milliseconds before adding one day.
                    if (task.finish != 0l && (dm.getStartTime() < task.start
                            || dm.getStartTime() > task.finish)) {
                        if (task.finish * 1000L + 86400000 == today) {
                            long ms = today +
                                    Settings.wakeTime * 1000 + 3600 * 1000;
                            setAlarm(context, am, ms, id, task.title,
                                    "Курс практики завершился.", true);
                        }
                        break;
                    }
                    // param is the reminder count. time_mode 1 uses the first half of the waking
                    // day, 2 runs from wake plus 2 hours to sleep minus 3 hours, 3 covers the last
                    // 4 hours before sleep, and other values use the whole waking day. Example:
                    // wake 7:00, sleep 23:00, mode 2, param 2 gives the window 9:00–20:00 and a
                    // step of 13,200,000 ms, so the slots are 12:40 and 16:20.
                    if (param > 0) {
                        long start_time = Settings.wakeTime * 1000;
                        if (time_mode == 2) start_time += 3600 * 1000 * 2;
                        if (time_mode == 3) start_time = Settings.sleepTime * 1000
                                - 3600 * 1000 * 4;
                        long end_time = Settings.sleepTime * 1000;
                        if (time_mode == 2) end_time = Settings.sleepTime * 1000
                                - 3600 * 1000 * 3;
                        if (time_mode == 1) end_time = start_time +
                                (Settings.sleepTime - Settings.wakeTime) * 1000 / 2;
                        long step = (end_time - start_time) / (param + 1);
                        if (param == 1) step /= 2;
                        for (int i = 0; i < param; i++) {
                            setAlarm(context, am, today +
                                            start_time + step * (i + 1),
                                    id, task.title,
                                    task.getAlarmTitle(), false);
                        }
                    }
                }
                break;
            }
            case ALARM_MODE_FUZZY_SINGLE:
            {
                DateManager dm = new DateManager();
                long today = dm.getStartTime() * 1000L;
                int id = cv.getAsInteger("task");
                CTask task = new CTask(id);
                long task_date = task.start * 1000L;
                int time_mode = task.time_mode;
                int date_mode = task.date_mode;
                int param = cv.getAsInteger("alarm_param");
                boolean need = false;
                // With date_mode 0, the task's start date must fall in dm's range. With any
                // positive date_mode, today must lie between start and finish in seconds. A
                // negative date_mode gets no alarm.
                if (date_mode == 0)
                    if (dm.inside(task_date / 1000))
                        need = true;
                if (date_mode > 0)
                    if (dm.getStartTime() >= task.start
                            && dm.getStartTime() <= task.finish)
                        need = true;
                if (need && param > 0) {
                    // Same window and spacing as the repeating fuzzy mode, with param as the
                    // reminder count.
                    long start_time = Settings.wakeTime * 1000;
                    if (time_mode == 2) start_time += 3600 * 1000 * 2;
                    if (time_mode == 3) start_time = Settings.sleepTime * 1000
                            - 3600 * 1000 * 4;
                    long end_time = Settings.sleepTime * 1000;
                    if (time_mode == 2) end_time = Settings.sleepTime * 1000
                            - 3600 * 1000 * 3;
                    if (time_mode == 1) end_time = start_time +
                            (Settings.sleepTime - Settings.wakeTime) * 1000 / 2;
                    long step = (end_time - start_time) /
                            (param + 1);
                    if (param == 1) step /= 2;
                    for (int i = 0; i < param; i++) {
                        setAlarm(context, am, today +
                                        start_time + step * (i + 1),
                                id, task.title,
                                task.getAlarmTitle(), false);
                    }
                }
                break;
            }
            case ALARM_MODE_CHECK_ITEM:
            {
                DateManager dm = new DateManager();
                long today = dm.getStartTime() * 1000L;
                int id = cv.getAsInteger("task");
                CTask task = new CTask(id);
                int param = cv.getAsInteger("alarm_param");
                // There is no period or date check here. The flags pick morning (wake plus 1
                // hour), afternoon (midway between wake and sleep) and evening (sleep minus 2
                // hours), tried in that order. Wake 7:00 and sleep 23:00 give 8:00, 15:00 and
                // 21:00.
                if (Environment.getBitParam(param, ALARM_FLAG_MORNING))
                    setAlarm(context, am, today + Settings.wakeTime * 1000 + 3600 * 1000,
                            id, "Ответ на вопрос:", task.title, false);
                if (Environment.getBitParam(param, ALARM_FLAG_AFTERNOON))
                {
                    long ms = today + Settings.wakeTime * 1000;
                    ms += (Settings.sleepTime - Settings.wakeTime) * 1000 / 2;
                    setAlarm(context, am, ms,
                                id, "Ответ на вопрос:", task.title, false);
                }
                if (Environment.getBitParam(param, ALARM_FLAG_EVENING))
                    setAlarm(context, am, today + Settings.sleepTime * 1000 - 3600 * 1000 * 2,
                            id, "Ответ на вопрос:", task.title, false);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Builds a row from the task's alarm settings and schedules it through MainActivity.instance
     * before inserting, so the alarm is armed even if the insert fails. Returns the new row id
     * cast to int, or -1, which insert returns on failure.
     */
    public static int addAlarmByTask(CTask task)
    {
        ContentValues cv = new ContentValues();
        cv.put("title", task.title);
        cv.put("comment", task.description);
        cv.put("alarm_mode", task.alarm_mode);
        cv.put("alarm_param", task.alarm_param);
        cv.put("alarm_time", task.alarm_time);
        cv.put("alarm_finish", task.finish);
        cv.put("profile", task._id_profile);
        // topic is 2 when is_alarm is 1, and 1 otherwise.
        if (task.is_alarm == 1)
            cv.put("topic", 2);
        else
            cv.put("topic", 1);
        cv.put("task", task._id);

        makeNotificationsForTask(MainActivity.instance, cv);

        return (int) Environment.db.getWritableDatabase().insert("alarm", null, cv);
    }

    /**
     * Cancels first, so that if the new settings yield no future time, none of the old broadcast
     * stays pending. The row is matched by task._id_alarm, not by the task id.
     */
    public static void updateAlarmByTask(CTask task)
    {
        ContentValues cv = new ContentValues();
        cv.put("title", task.title);
        cv.put("comment", task.description);
        cv.put("alarm_mode", task.alarm_mode);
        cv.put("alarm_param", task.alarm_param);
        cv.put("alarm_time", task.alarm_time);
        cv.put("alarm_finish", task.finish);
        cv.put("profile", task._id_profile);
        if (task.is_alarm == 1)
            cv.put("topic", 2);
        else
            cv.put("topic", 1);
        cv.put("task", task._id);

        deleteNotificationsForTask(MainActivity.instance, task._id);
        makeNotificationsForTask(MainActivity.instance, cv);

        Environment.db.getWritableDatabase().
                update("alarm", cv, "_id = ?", new String[]{Integer.toString(task._id_alarm)});
    }

    /**
     * Cancels the task's pending broadcast and removes every alarm row with this task id.
     */
    public static void deleteAlarmByTask(int id)
    {
        deleteNotificationsForTask(MainActivity.instance, id);

        Environment.db.getWritableDatabase().
                delete("alarm", "task=?", new String[]{Integer.toString(id)});
    }

    @Override
    int cursorToFields(Cursor c)
    {
        // Returns 0 when every column was read and -1 on any exception. Fields read before the
        // failure keep their new values.
        int res = 0;

        try {
            _id = c.getInt(c.getColumnIndex("_id"));
            title = c.getString(c.getColumnIndex("title"));
            text = c.getString(c.getColumnIndex("comment"));
            mode = c.getInt(c.getColumnIndex("alarm_mode"));
            param = c.getInt(c.getColumnIndex("alarm_param"));
            time = c.getLong(c.getColumnIndex("alarm_time"));
            finish = c.getLong(c.getColumnIndex("alarm_finish"));
            _id_profile = c.getInt(c.getColumnIndex("profile"));
            _id_task = c.getInt(c.getColumnIndex("task"));
            _id_group = c.getInt(c.getColumnIndex("topic"));
        }
        catch (Exception e)
        {
            res = -1;
        }

        return res;
    }

    @Override
    void setData()
    {
        // _id is put only when positive, so an entity not yet stored does not write a key of 0.
        if (_id > 0)  cv.put("_id", _id);
        cv.put("title", title);
        cv.put("comment", text);
        cv.put("alarm_mode", mode);
        cv.put("alarm_param", param);
        cv.put("alarm_time", time);
        cv.put("alarm_finish", finish);
        cv.put("profile", _id_profile);
        cv.put("topic", _id_group);
        cv.put("task", _id_task);
    }

    /**
     * Removes all alarm rows of the profile using a bound argument. An SQLException is swallowed,
     * so a failure leaves the rows in place without any signal.
     */
    public static void deleteByProfile(CProfile profile)
    {
        String sql = "DELETE FROM alarm WHERE profile=?";
        String[] arg = {Integer.toString(profile._id)};

        try {
            SQLiteDatabase db = Environment.db.getWritableDatabase();
            db.execSQL(sql, arg);
        } catch (SQLException ignored) {

        }
    }
}
