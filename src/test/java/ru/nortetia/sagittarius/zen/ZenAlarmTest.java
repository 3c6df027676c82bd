/*
 * Covers the alarm tab of ZenActivity and the ZenNoteFragment editor it opens. The tests list,
 * create, start, stop and delete programs, and check the rule that only one program may be active.
 * Programs are stored directly through CItem and the tab is opened with alarmTab(). A click in the
 * tab yields an intent, and editor() turns it into a live FragmentActivity, keeping the intent in
 * request. back() later answers that request as cancelled so the tab reloads. Popup and dialog
 * choices go through menu() and the latest shadow dialog, draining the main looper after each
 * step. Reminders are read from the shadow AlarmManager, and sounds from the recorded players.
 */
package ru.nortetia.sagittarius.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.ZenActivity;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.LItem;

@RunWith(RobolectricTestRunner.class)
public class ZenAlarmTest {

    private ZenActivity zen;
    private Intent request;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts from a launched activity. One-second media info is registered for the
        // three sounds so the shadow players can open them. Every player made is recorded for
        // played().
        zen = Robolectric.setupActivity(ZenActivity.class);
        for (int raw : new int[] {R.raw.medical_alarm, R.raw.finish, R.raw.waking}) {
            Uri uri = Uri.parse("android.resource://ru.nortetia.zen.free/" + raw);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(zen, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
    }

    @Test
    public void listShowsActiveProgramsThenInactive() {
        DateManager dm = new DateManager();
        // The period starts two days before the DateManager's day and is stretched to seven days,
        // so the row should show day 3.
        dm.addDays(-2);
        dm.addDaysToFinish(6);
        CItem active = program("Active", 1);
        active.start = dm.getStartTime();
        active.finish = dm.getEndTime();
        active.saveMe();
        program("Resting", 0);

        // The tab is opened after both saves, so its list is built from both programs.
        ViewGroup list = alarmTab().vList;

        // Four children, with the active program at index 0 and the inactive one at index 2.
        assertEquals(4, list.getChildCount());
        assertEquals("Active", text(list.getChildAt(0), R.id.title));
        String day = zen.getString(R.string.zen_alarm_cont_pre) + " 3" + zen.getString(R.string.zen_alarm_cont_post);
        assertEquals(dm.toStringPeriod(zen) + "\n" + day, text(list.getChildAt(0), R.id.progress));
        // No new-program button is offered while a program is active.
        assertNull(list.findViewById(R.id.new_program));
        assertEquals("Resting", text(list.getChildAt(2), R.id.title));
    }

    @Test
    public void newProgramWithPickedHintIsStartedAndScheduled() {
        ZenAlarmFragment tab = alarmTab();
        tab.vList.findViewById(R.id.new_program).performClick();
        FragmentActivity editor = editor();
        ZenNoteFragment form = form(editor);
        form.titleView.setText("Breath");

        // Hint item 2 opens the TopicList picker. Its third entry plus OK puts entry 1 of the hint
        // array into the comment.
        form.hintSelect.performClick();
        menu(2);
        View picker = editor.getFragmentManager().findFragmentByTag("TopicList").getView();
        ((ViewGroup) picker.findViewById(R.id.work_space)).getChildAt(2).performClick();
        picker.findViewById(R.id.ok_button).performClick();
        idle();
        String hint = zen.getResources().getStringArray(R.array.select_hint_array)[1];
        assertEquals(hint, form.commentView.getText().toString());

        // Period item 21 and alarm item 3 turn into the 21-day span and the alarm_param checked
        // below.
        form.tvPeriodTitle.performClick();
        menu(21);
        form.tvAlarmTitle.performClick();
        menu(3);
        form.getView().findViewById(R.id.ok_button).performClick();
        idle();

        LItem items = new LItem(CItem.ZEN_ITEM_CATEGORY_ALARM);
        assertEquals(1, items.size());
        CItem item = items.getList().get(0);
        assertEquals("Breath", item.title);
        assertEquals(hint, item.note);
        assertEquals(1, item.activity);
        assertEquals(3, item.alarm_param);
        assertEquals(21 * 86400 - 1, item.finish - item.start);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        // Starting schedules between 60 and 63 reminders. Each carries the zen alarm extra and the
        // item id, and exactly one is marked as the finish.
        assertTrue(alarms.size() >= 60 && alarms.size() <= 63);
        int last = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("zen", intent.getStringExtra("alarm"));
            assertEquals(item._id, intent.getIntExtra("id", 0));
            if (intent.getBooleanExtra("finish", false)) last++;
        }
        assertEquals(1, last);
        // Starting the program plays the medical alarm sound and shows the start dialog;
        // confirming it finishes the editor.
        assertTrue(played());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(zen.getString(R.string.alarm_start_header), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // A cancelled result from the editor makes the tab reload, so the new program becomes the
        // first row.
        back();
        assertEquals("Breath", text(tab.vList.getChildAt(0), R.id.title));
    }

    @Test
    public void openedProgramsStopRestartAndDelete() {
        CItem a = program("A", 1);
        // A is active and given its reminders directly, so the tab opens on an active program with
        // alarms scheduled.
        a.makeNotificationSet(zen);
        CItem b = program("B", 0);
        assertFalse(alarms().isEmpty());
        ZenAlarmFragment tab = alarmTab();

        row(tab, "A").performClick();
        ZenNoteFragment form = form(editor());
        // Stopping an active program asks for confirmation. It then clears the activity flag and
        // every scheduled reminder.
        form.tvActiveButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, new CItem(a._id).activity);
        assertTrue(alarms().isEmpty());
        back();

        row(tab, "B").performClick();
        form = form(editor());
        // Starting B needs no confirmation and is allowed because A was stopped first.
        form.tvActiveButton.performClick();
        idle();
        assertEquals(1, new CItem(b._id).activity);
        assertFalse(alarms().isEmpty());
        back();

        row(tab, "A").performClick();
        FragmentActivity editor = editor();
        // Tool menu item 9, once confirmed, deletes A, so loading it gives _id 0, and closes the
        // editor.
        editor.findViewById(R.id.toolIcon).performClick();
        menu(9);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, new CItem(a._id)._id);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void secondProgramIsRefusedWhileOneIsActive() {
        // A is marked active in storage only, without reminders, which is enough for B to be
        // refused.
        program("A", 1);
        CItem b = program("B", 0);
        row(alarmTab(), "B").performClick();
        form(editor()).tvActiveButton.performClick();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(zen.getString(R.string.zen_alarm_act_exist), shadowOf(dialog).getMessage().toString());
        assertEquals(0, new CItem(b._id).activity);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void newProgramIsKeptStoppedWhileAnotherIsActive() {
        // Taken before A exists, because the list offers no new-program button while a program is
        // active.
        View start = alarmTab().vList.findViewById(R.id.new_program);
        program("A", 1);
        start.performClick();
        FragmentActivity editor = editor();
        ZenNoteFragment form = form(editor);
        form.titleView.setText("B");
        form.getView().findViewById(R.id.ok_button).performClick();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(zen.getString(R.string.zen_alarm_act_exist), shadowOf(dialog).getMessage().toString());
        // B is saved but kept inactive, second in the list after A.
        assertEquals(0, new LItem(CItem.ZEN_ITEM_CATEGORY_ALARM).getList().get(1).activity);
        assertTrue(alarms().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void stoppedProgramRestartsFromTheSameScreenForAWeek() {
        CItem a = program("A", 1);
        row(alarmTab(), "A").performClick();
        ZenNoteFragment form = form(editor());
        // The first press stops A after confirmation; the second, on the same form, starts it
        // again without a dialog.
        form.tvActiveButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        form.tvActiveButton.performClick();
        idle();

        CItem item = new CItem(a._id);
        assertEquals(1, item.activity);
        // The restart begins at the current DateManager day and runs for seven days.
        assertEquals(new DateManager().getStartTime(), item.start);
        assertEquals(7 * 86400 - 1, item.finish - item.start);
        assertFalse(alarms().isEmpty());
    }

    @Test
    public void koanHintFixesTheCommentAndMarksTheReminders() {
        alarmTab().vList.findViewById(R.id.new_program).performClick();
        ZenNoteFragment form = form(editor());
        form.hintSelect.performClick();
        // Hint item 3 puts the fixed koan text into the comment and locks the field.
        menu(3);
        assertEquals(zen.getString(R.string.alarm_hint_zen), form.commentView.getText().toString());
        assertFalse(form.commentView.isEnabled());
        // The title is left empty. The saved item gets the koan schedule and a title built from
        // the alarm name and its order.
        form.getView().findViewById(R.id.ok_button).performClick();
        idle();

        CItem item = new LItem(CItem.ZEN_ITEM_CATEGORY_ALARM).getList().get(0);
        assertEquals(CItem.ZEN_ITEM_ALARM_COAN, item.schedule);
        assertEquals(zen.getString(R.string.zen_alarm_name) + " " + item.order, item.title);
        Intent intent = shadowOf(alarms().get(0).operation).getSavedIntent();
        // Reminders of such a program carry the coan extra.
        assertTrue(intent.getBooleanExtra("coan", false));
    }

    /**
     * Saves a program with the next free order in the alarm category, so programs made in turn get
     * rising orders.
     */
    private CItem program(String title, int activity) {
        CItem item = new CItem(CItem.ZEN_ITEM_CATEGORY_ALARM, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_ALARM));
        item.title = title;
        item.activity = activity;
        item.saveMe();
        return item;
    }

    private ZenAlarmFragment alarmTab() {
        zen.findViewById(R.id.navigation_alarm).performClick();
        // Draining lets the tab fragment attach and build its list before it is returned.
        idle();
        return zen.alarmFragment;
    }

    /**
     * Finds a row by its title and skips children without a title view; fails the test if no row
     * matches.
     */
    private View row(ZenAlarmFragment tab, String title) {
        for (int i = 0; i < tab.vList.getChildCount(); i++) {
            View row = tab.vList.getChildAt(i);
            TextView t = row.findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private FragmentActivity editor() {
        // Must follow a click that started the editor; the intent is kept for back().
        request = shadowOf(zen).getNextStartedActivity();
        FragmentActivity editor = Robolectric.buildActivity(FragmentActivity.class, request).setup().get();
        idle();
        return editor;
    }

    private static ZenNoteFragment form(FragmentActivity editor) {
        return (ZenNoteFragment) editor.getFragmentManager().findFragmentByTag("ZenNote");
    }

    private void back() {
        // Answers the last editor request as cancelled, after which the tests expect the tab to
        // show fresh rows.
        shadowOf(zen).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
    }

    private static void menu(int id) {
        // Fires an item of the most recently shown popup menu by its id.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private boolean played() {
        // True when a player whose source ends in the medical alarm resource id is currently
        // started.
        for (ShadowMediaPlayer p : players)
            if (p.getSourceUri().toString().endsWith("/" + R.raw.medical_alarm)
                    && p.getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) zen.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
