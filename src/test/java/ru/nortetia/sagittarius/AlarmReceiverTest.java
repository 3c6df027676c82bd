/*
 * Robolectric tests of the reminders for CItem alarm programs. Each test saves an active program
 * through program(), which schedules its reminders. The tests then fire or broadcast those
 * reminders and check the posted notifications, the NotificationActivity opened from the first
 * action, the stored item, and the rescheduling after boot. setUp gives Environment a fresh ZenDB
 * and registers both raw sounds with ShadowMediaPlayer so the shadow player accepts them. idle()
 * runs the main looper, because receivers and activity work queued there do not run until it does.
 */
package ru.nortetia.sagittarius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.nortetia.sagittarius.classes.CItem;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Environment.zenDB = new ZenDB(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (int raw : new int[] {R.raw.finish, R.raw.waking}) {
            Uri uri = Uri.parse("android.resource://ru.nortetia.zen.free/" + raw);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Test
    public void reminderPostsNotificationThatRunsTimerOrIsSkipped() throws Exception {
        CItem item = program("Breath", "Look at the breath", 0);
        fire(false);
        Notification n = notes.getNotification(item._id);
        assertEquals("Breath", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Look at the breath", n.extras.getString(Notification.EXTRA_TEXT));
        // Action 0 opens NotificationActivity; action 1 dismisses the reminder.
        assertEquals(2, n.actions.length);

        // The intent inside the PendingIntent is taken out, so the activity can be built directly
        // from it.
        Intent run = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, run).setup().get();
        idle();
        assertNull(notes.getNotification(item._id));
        // The activity must remove the notification and show TimerForm in "Ntf" mode with the
        // program's title and note.
        assertEquals("Ntf", activity.getFragmentManager().findFragmentByTag("TimerForm").getArguments().getString("mode"));
        assertEquals("Breath", ((TextView) activity.findViewById(R.id.toolHeader)).getText().toString());
        assertEquals("Look at the breath", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // A second reminder posts a fresh notification for the dismiss check.
        fire(false);
        n = notes.getNotification(item._id);
        n.actions[1].actionIntent.send();
        idle();
        assertNull(notes.getNotification(item._id));
        // Dismissing a reminder must leave the program active.
        assertEquals(1, new CItem(item._id).activity);
    }

    @Test
    public void eachReminderKeepsItsOwnSkipAndSurvivesRotation() throws Exception {
        CItem a = program("A", "hint", 0);
        // No item with the second id is saved in this test. The id only gives the second
        // notification its own slot, so dismissing the first must leave the second in place.
        for (int id : new int[] {a._id, a._id + 1}) {
            app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("alarm", "zen").putExtra("id", id)
                    .putExtra("title", "A").putExtra("text", "hint"));
            idle();
        }
        Notification n = notes.getNotification(a._id);
        n.actions[1].actionIntent.send();
        idle();
        assertNull(notes.getNotification(a._id));
        assertNotNull(notes.getNotification(a._id + 1));

        ActivityController<NotificationActivity> screen =
                Robolectric.buildActivity(NotificationActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).setup();
        // recreate() rebuilds the activity the way a rotation does, and the header must survive
        // it.
        screen.recreate();
        idle();
        NotificationActivity activity = screen.get();
        assertEquals("A", ((TextView) activity.findViewById(R.id.toolHeader)).getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lastReminderMarksTheProgramDone() {
        CItem item = program("Breath", "hint", 0);
        // The reminder whose finish extra is true ends the program.
        fire(true);
        CItem done = new CItem(item._id);
        // The item must become inactive with reg_mode ZEN_ITEM_ALARM_DONE, and the notification
        // text must be the finish string.
        assertEquals(0, done.activity);
        assertEquals(CItem.ZEN_ITEM_ALARM_DONE, done.reg_mode);
        Notification n = notes.getNotification(item._id);
        assertEquals(app.getString(R.string.zen_alarm_prg_finish), n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void koanRemindersTakeTheirTextFromAllRiddles() {
        CItem item = program("Koan", app.getString(R.string.alarm_hint_zen), CItem.ZEN_ITEM_ALARM_COAN);
        // Broadcasting the saved intent directly lets the same reminder arrive 100 times.
        Intent reminder = shadowOf(reminder(false).operation).getSavedIntent();
        Set<String> shown = new HashSet<>();
        Notification n = null;
        for (int i = 0; i < 100; i++) {
            app.sendBroadcast(reminder);
            idle();
            n = notes.getNotification(item._id);
            shown.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        // All riddles must appear within the 100 deliveries, and no other text may appear.
        assertEquals(new HashSet<>(Arrays.asList(app.getResources().getStringArray(R.array.riddle_array))), shown);
        assertEquals(app.getString(R.string.ntf_coan_title), n.extras.getString(Notification.EXTRA_TITLE));

        Intent run = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, run).setup().get();
        idle();
        // The opened activity must show the text from the last notification.
        assertEquals(n.extras.getString(Notification.EXTRA_TEXT), ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void bootSetsTheAlarmsOfActiveProgramsAgain() {
        CItem active = program("On", "hint", 0);
        // Saved without program(), so it is not set active and no reminders are scheduled for it.
        CItem resting = new CItem(CItem.ZEN_ITEM_CATEGORY_ALARM, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_ALARM));
        resting.title = "Off";
        resting.saveMe();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Every alarm is cancelled first, so any alarm found afterwards comes from the boot
        // broadcast.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) am.cancel(alarm.operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertFalse(set.isEmpty());
        // Every alarm set after boot must carry the active program's id.
        for (ShadowAlarmManager.ScheduledAlarm alarm : set)
            assertEquals(active._id, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
    }

    /** An active week-long program with its reminders set, as the editor leaves it. */
    private CItem program(String title, String note, int schedule) {
        CItem item = new CItem(CItem.ZEN_ITEM_CATEGORY_ALARM, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_ALARM));
        item.title = title;
        item.note = note;
        item.schedule = schedule;
        item.activity = 1;
        item.saveMe();
        // saveMe runs first, so the program already has the _id that its reminders carry as their
        // id extra.
        item.makeNotificationSet(app);
        return item;
    }

    /** The first scheduled reminder, or the last one of the program. */
    private ShadowAlarmManager.ScheduledAlarm reminder(boolean last) {
        // A reminder with no finish extra counts as false, so reminder(false) returns the first
        // such one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("finish", false) == last) return alarm;
        throw new AssertionError("no reminder");
    }

    private void fire(boolean last) {
        alarms.fireAlarm(reminder(last));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
