/*
 * Checks DateManager's period arithmetic, the storage of CItem and LItem through ZenDB, and
 * Settings persistence under Robolectric. at() builds dates as epoch seconds of local midnight.
 * assertPeriod compares a DateManager's start and inclusive end against two such midnights. The
 * summer-time test swaps the JVM default time zone and puts it back in finally. The settings test
 * resets the static Settings fields it touched. Both do this because that state outlives a single
 * test.
 */
package ru.nortetia.sagittarius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.LItem;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Returns epoch seconds of local midnight in the default time zone. The month is zero-based as
     * in Calendar, so at(2024, 0, 3) is 3 January 2024.
     */
    private static long at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current instant and zeroes the time fields, so only the date set below
        // counts and the result is midnight.
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Periods end inclusively: a day from 3 January ends one second before midnight of 4 January.
     */
    private static void assertPeriod(long start, long nextStart, DateManager dm) {
        assertEquals(start, dm.getStartTime());
        assertEquals(nextStart - 1, dm.getEndTime());
    }

    @Test
    public void periodBoundsAndDayOfWeek() {
        // 3 Jan 2024 is a Wednesday; the pickers pass the year plus 1900
        DateManager day = new DateManager(3, Calendar.JANUARY, 2024 + 1900);
        assertPeriod(at(2024, 0, 3), at(2024, 0, 4), day);
        // Weekdays are numbered from Monday as 1, as this 3 for a Wednesday and the 7 below for
        // Sunday 7 January show.
        assertEquals(3, day.getDayOfWeek());
        // inside() accepts the middle of the day but not the next midnight, which lies one second
        // past the end.
        assertTrue(day.inside(day.getMiddleTime()) && !day.inside(at(2024, 0, 4)));
        assertEquals(7, new DateManager(at(2024, 0, 7)).getDayOfWeek());

        // The week around Wednesday 3 January runs from Monday 1 January up to Monday 8 January.
        DateManager week = new DateManager(day.getMiddleTime(), CTask.TaskPeriodType.Week);
        assertPeriod(at(2024, 0, 1), at(2024, 0, 8), week);
        assertTrue(week.isWeekStart());
        // A mid-February day widens to the whole month, and 30 June to the quarter from 1 April to
        // 1 July.
        assertPeriod(at(2024, 1, 1), at(2024, 2, 1), new DateManager(at(2024, 1, 15), CTask.TaskPeriodType.Month));
        assertPeriod(at(2024, 3, 1), at(2024, 6, 1), new DateManager(at(2024, 5, 30), CTask.TaskPeriodType.Quarter));
    }

    @Test
    public void shiftsFollowCalendarAcrossSummerTime() {
        // Berlin switches to summer time on 31 March 2024, so that day has 23 hours. The zone the
        // JVM had before is restored in finally.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // The constructor snaps 01:00 back to the day start. After the shift the end must fall
            // on the last second of 31 March, giving 23 hours rather than 86400 seconds.
            DateManager day = new DateManager(at(2024, 2, 30) + 3600);
            day.shiftRight();
            assertPeriod(at(2024, 2, 31), at(2024, 3, 1), day);
            assertEquals(23 * 3600 - 1, day.getEndTime() - day.getStartTime());

            // 27 March is a Wednesday, so its week is 25 to 31 March and one step left gives 18 to
            // 24 March.
            DateManager week = new DateManager(at(2024, 2, 27), CTask.TaskPeriodType.Week);
            week.shiftLeft();
            assertPeriod(at(2024, 2, 18), at(2024, 2, 25), week);

            // Shifting from 31 January must give all of February, not a month counted on from the
            // 31st.
            DateManager month = new DateManager(at(2024, 0, 31), CTask.TaskPeriodType.Month);
            month.shiftRight();
            assertPeriod(at(2024, 1, 1), at(2024, 2, 1), month);
            // 10 February lies in the first quarter, so one step left gives October to December
            // 2023.
            DateManager quarter = new DateManager(at(2024, 1, 10), CTask.TaskPeriodType.Quarter);
            quarter.shiftLeft();
            assertPeriod(at(2023, 9, 1), at(2024, 0, 1), quarter);

            // a program of 7 days (CItem, ZenNoteFragment): the finish moves 6 days on
            DateManager program = new DateManager(at(2024, 2, 28));
            // Six days added to the one-day period from 28 March end it on the last second of 3
            // April. The span crosses the summer-time switch, so it is one hour short of seven
            // full days.
            program.addDaysToFinish(6);
            assertPeriod(at(2024, 2, 28), at(2024, 3, 4), program);

            // 05:00 on the day of the switch must survive the conversion to the date form and back
            // to the same second.
            long now = at(2024, 2, 31) + 5 * 3600;
            assertEquals(now, DateManager.stampToDate(DateManager.dateToStamp(now)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void itemSavedLoadedListedAndDeleted() {
        // Each Robolectric test gets a fresh application, so the database made here starts with no
        // items.
        Environment.zenDB = new ZenDB(RuntimeEnvironment.getApplication());
        CItem item = new CItem(CItem.ZEN_ITEM_CATEGORY_DAILY, 1);
        item.title = "Sit";
        // The first save stores a new row and gives the item a positive _id. The second, with that
        // _id set, changes the same row, as the list size of 1 below confirms.
        item.saveMe();
        assertTrue(item._id > 0);
        item.title = "Sit still";
        item.saveMe();

        CItem loaded = new CItem(item._id);
        assertEquals("Sit still", loaded.title);
        assertEquals(item.start, loaded.start);
        LItem list = new LItem(CItem.ZEN_ITEM_CATEGORY_DAILY);
        assertEquals(1, list.size());
        assertEquals(item._id, list.getList().get(0)._id);
        // With one item of order 1 in the category, the next order is 2.
        assertEquals(2, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_DAILY));

        loaded.deleteMe();
        assertEquals(0, new LItem(CItem.ZEN_ITEM_CATEGORY_DAILY).size());
        // Loading a deleted id leaves _id at 0, which is how an absent row shows.
        assertEquals(0, new CItem(item._id)._id);
    }

    @Test
    public void settingsKeptAcrossInit() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("Sagittarius", Context.MODE_PRIVATE);
        try {
            Settings.init(sp);
            Settings.timerProgramID = 12;
            Settings.wakeTime = 6 * 3600;
            // Only incUsingCount runs between setting the fields and wiping them. The reload below
            // therefore expects it to write the timer program and wake time along with the count.
            Settings.incUsingCount();
            Settings.timerProgramID = 0;
            Settings.wakeTime = 7 * 3600;
            // Wiping the fields in memory makes the second init the only source of the expected
            // values.
            Settings.usingCount = 0;
            Settings.init(sp);
            assertEquals(12, Settings.timerProgramID);
            assertEquals(6 * 3600, Settings.wakeTime);
            assertEquals(1, Settings.usingCount);
        } finally {
            // Settings keeps these values in static fields that outlive the test, so they are put
            // back whatever the assertions did.
            Settings.timerProgramID = 0;
            Settings.wakeTime = 7 * 3600;
            Settings.usingCount = 0;
        }
    }
}
