/*
 * Holds a time span as inclusive start and end Unix seconds and moves or formats it by calendar
 * rules in the device's default time zone. The (time, period) constructors go through set, which
 * snaps a moment to the day, Monday-based week, month or quarter that contains it. The (start,
 * finish) constructor stores its bounds as given, under Single. All shifting goes through
 * Calendar, so month lengths and daylight-saving days come out right. The formatters use fixed
 * Russian name tables rather than the device locale.
 */
package ru.nortetia.sagittarius;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.nortetia.sagittarius.classes.CTask;

/**
 * Период с первой и последней секундой (Unix-время в секундах, обе включительно) в часовом поясе
 * устройства. Неделя начинается с понедельника.
 */
public class DateManager {

    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December; MONTHS_OF uses
     * the same indexing.
     */
    private static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
    private static final String[] MONTHS_OF = {"января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"};
    /**
     * Indexed by getDayOfWeek() - 1, so Monday is index 0 and Sunday is index 6.
     */
    private static final String[] DAYS = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница",
            "Суббота", "Воскресенье"};
    private static final String[] DAYS_SHORT = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};

    public CTask.TaskPeriodType period;
    public int schedule;    // расписание, которое передают диалоги выбора периода
    /**
     * end is one second before the start of the next span, so a day runs from 00:00:00 to
     * 23:59:59.
     */
    private long start, end;

    public DateManager() { this(System.currentTimeMillis() / 1000); }

    // День, в который попадает time
    public DateManager(long time) { this(time, CTask.TaskPeriodType.Day); }

    // Период заданного типа, в который попадает time (Single считается днем)
    public DateManager(long time, CTask.TaskPeriodType period) { set(time, period); }

    public DateManager(long start, long finish) {
        period = CTask.TaskPeriodType.Single;
        this.start = start;
        end = finish;
    }

    // Вызывающие передают год из DatePicker плюс 1900, поэтому 1900 здесь вычитается.
    public DateManager(int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // month is 0-based, as Calendar expects: (5, 0, 3924) gives 5 January 2024.
        c.set(year - 1900, month, day);
        set(c.getTimeInMillis() / 1000, CTask.TaskPeriodType.Day);
    }

    /**
     * Snaps time to local midnight, steps back to the period's first day, takes that as start,
     * advances by the period's length and ends one second earlier. Example: Wednesday 10 January
     * 2024 has dayOfWeek 3, so the date moves by -2 to Monday 8 January; adding 7 days gives
     * Monday 15 January 00:00, so end is Sunday 14 January 23:59:59.
     */
    private void set(long time, CTask.TaskPeriodType p) {
        period = p;
        Calendar c = cal(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int days = 1, months = 0;
        switch (p) {
            case Week: c.add(Calendar.DATE, 1 - dayOfWeek(c)); days = 7; break;
            case Month: c.set(Calendar.DAY_OF_MONTH, 1); days = 0; months = 1; break;
            case Quarter:
                // Day 1 is set before the month changes, so 31 May cannot become 31 April, which
                // the lenient Calendar would roll over into 1 May.
                c.set(Calendar.DAY_OF_MONTH, 1);
                // Integer division finds the quarter's first month: August (7) gives 7 / 3 * 3 =
                // 6, which is July.
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
                days = 0; months = 3; break;
        }
        start = c.getTimeInMillis() / 1000;
        // Only one of these two adds moves the date, because months is 0 unless days is 0. Using
        // Calendar keeps end correct on 23- or 25-hour daylight-saving days.
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DATE, days);
        end = c.getTimeInMillis() / 1000 - 1;
    }

    private static Calendar cal(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time * 1000L);
        return c;
    }

    private static long add(long time, int field, int n) {
        Calendar c = cal(time);
        c.add(field, n);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Maps Calendar's Sunday = 1 ... Saturday = 7 to Monday = 1 ... Sunday = 7: Monday (2) gives
     * (2 + 5) % 7 + 1 = 1, and Sunday (1) gives 6 % 7 + 1 = 7.
     */
    private static int dayOfWeek(Calendar c) { return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; }

    public long getStartTime() { return start; }

    public long getEndTime() { return end; }

    public long getMiddleTime() { return start + (end - start) / 2; }

    public boolean inside(long time) { return time >= start && time <= end; }

    // Сдвигает весь период на n дней
    public void addDays(int n) {
        start = add(start, Calendar.DATE, n);
        end = add(end, Calendar.DATE, n);
    }

    // Сдвигает только конец периода
    public void addDaysToFinish(int n) { end = add(end, Calendar.DATE, n); }

    /**
     * Month and Quarter spans are rebuilt by set from the shifted start. Shifting end directly
     * would miss month lengths: 29 February 2024 23:59:59 plus one month is 29 March, not 31
     * March. Other spans move both bounds, and Calendar clamps the day, so 31 January plus one
     * month gives 29 February 2024.
     */
    public void addMonth(int n) {
        long s = add(start, Calendar.MONTH, n);
        if (period == CTask.TaskPeriodType.Month || period == CTask.TaskPeriodType.Quarter) set(s, period);
        else {
            start = s;
            end = add(end, Calendar.MONTH, n);
        }
    }

    public void shiftLeft() { shift(-1); }

    public void shiftRight() { shift(1); }

    private void shift(int n) {
        switch (period) {
            case Week: addDays(7 * n); break;
            case Month: addMonth(n); break;
            case Quarter: addMonth(3 * n); break;
            default: addDays(n);
        }
    }

    public boolean isWeekStart() { return getDayOfWeek() == 1; }

    public int getYear() { return cal(start).get(Calendar.YEAR); }

    public int getMonth() { return cal(start).get(Calendar.MONTH); }

    public int getDayOfMonth() { return cal(start).get(Calendar.DAY_OF_MONTH); }

    // Пн = 1 ... Вс = 7
    public int getDayOfWeek() { return dayOfWeek(cal(start)); }

    private static String day(long time) {
        Calendar c = cal(time);
        return c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS_OF[c.get(Calendar.MONTH)];
    }

    private static boolean sameDay(long a, long b) {
        Calendar x = cal(a), y = cal(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    // "5 января 2024", "Январь 2024" или "1 января - 7 января"
    public String toString(Context context) {
        if (period == CTask.TaskPeriodType.Month) return toStringMonth(context) + " " + getYear();
        if (sameDay(start, end)) return day(start) + " " + getYear();
        return toStringPeriod(context);
    }

    // "05.01.2024"
    public String toStringShort(Context context) {
        return String.format(Locale.US, "%02d.%02d.%d", getDayOfMonth(), getMonth() + 1, getYear());
    }

    // "5 января"
    public String toStringDay(Context context) { return day(start); }

    // "Пн, 5 января"
    public String toStringMiddle(Context context) { return DAYS_SHORT[getDayOfWeek() - 1] + ", " + day(start); }

    // "Январь"
    public String toStringMonth(Context context) { return MONTHS[getMonth()]; }

    // "Понедельник, 5 января"
    public String toStringHeader(Context context) { return DAYS[getDayOfWeek() - 1] + ", " + day(start); }

    // Заголовок для нерусской локали: "Monday, January 5"
    public String toStringZenHeader(Context context) {
        return new SimpleDateFormat("EEEE, MMMM d", Locale.ENGLISH).format(new Date(start * 1000L));
    }

    // "5 января - 11 января"
    public String toStringPeriod(Context context) { return day(start) + " - " + day(end); }

    // Секунды устройства в метку, не зависящую от часового пояса (местное время как UTC), и обратно
    public static long dateToStamp(long date) {
        // Adds the offset in force at that instant. Local midnight in a UTC+3 zone is 21:00 UTC
        // the day before, and it becomes a stamp that reads 00:00 in UTC.
        return date + TimeZone.getDefault().getOffset(date * 1000L) / 1000;
    }

    /**
     * The first subtraction gives an approximate instant, and the offset is then looked up again
     * at that instant. Near a daylight-saving change, the offset at the stamp read as an instant
     * can differ from the real one.
     */
    public static long stampToDate(long stamp) {
        TimeZone tz = TimeZone.getDefault();
        long date = stamp - tz.getOffset(stamp * 1000L) / 1000;
        return stamp - tz.getOffset(date * 1000L) / 1000;
    }

    /**
     * Built from wall-clock fields: 9:05:30.250 gives ((9 * 60 + 5) * 60 + 30) * 1000 + 250 =
     * 32730250.
     */
    public static long getMillisFromMidnight() {
        Calendar c = Calendar.getInstance();
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
                + c.get(Calendar.MILLISECOND);
    }

    // Секунды от полуночи в "9:05"
    public static String timeToString(int time) {
        // 32700 gives 9 hours and 32700 / 60 % 60 = 5 minutes, so "9:05". Seconds are dropped and
        // hours do not wrap, so 90000 gives "25:00".
        return String.format(Locale.US, "%d:%02d", time / 3600, time / 60 % 60);
    }
}
