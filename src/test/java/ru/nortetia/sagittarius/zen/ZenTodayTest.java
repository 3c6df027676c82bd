/*
 * Robolectric tests of ZenActivity's today fragment: the shown day, its daily tasks (category 1),
 * its diary notes (category 3), the done and star marks stored as CZenReg rows, and the editor.
 * Items are stored directly through item(), and the fragment reads them again when the day is left
 * and re-entered. editor() keeps the started intent in request, and ok(), back() and choose()
 * reuse that field, so they are valid only after editor().
 */
package ru.nortetia.sagittarius.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.ZenActivity;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.CZenReg;
import ru.nortetia.sagittarius.classes.LItem;
import ru.nortetia.sagittarius.classes.LZenReg;

@RunWith(RobolectricTestRunner.class)
public class ZenTodayTest {
    private ZenActivity zen;
    private Intent request;
    /**
     * Both DateManagers start on the current day; start() moves yesterday back one day, and
     * backAndForwardChangeShownDay moves today forward.
     */
    private final DateManager today = new DateManager();
    private final DateManager yesterday = new DateManager();

    @Before
    public void start() {
        zen = Robolectric.buildActivity(ZenActivity.class).setup().get();
        idle();
        yesterday.addDays(-1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        // Looks inside todayFragment's view only; ids such as title and comment also occur in the
        // editor and in dialogs.
        return zen.todayFragment.getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private View row(int listId, int n) {
        // Rows sit at even child indexes, so row n is child 2n: the second row, n = 1, is child 2.
        return ((LinearLayout) view(listId)).getChildAt(2 * n);
    }

    private List<String> titles(int listId) {
        List<String> res = new ArrayList<>();
        LinearLayout list = (LinearLayout) view(listId);
        for (int i = 0; i < list.getChildCount(); i += 2)
            res.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return res;
    }

    private static int icon(View v) {
        // Reads back the resource id the Robolectric shadow recorded for the drawable, so the icon
        // can be compared with R.drawable and R.mipmap ids.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    // Clicks v and opens the editor that ZenActivity started for a result.
    private ZenNoteFragment editor(View v) {
        v.performClick();
        idle();
        // Kept in request so back() returns the result to zen for the same intent, and so tests
        // can read its extras.
        request = shadowOf(zen).getNextStartedActivity();
        assertEquals("ZenNote", request.getStringExtra("formName"));
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class, request).setup().get();
        idle();
        return (ZenNoteFragment) a.getFragmentManager().findFragmentByTag("ZenNote");
    }

    private static void type(ZenNoteFragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
    }

    private void ok(ZenNoteFragment f) {
        f.getView().findViewById(R.id.ok_button).performClick();
        back(f);
    }

    // The editor has closed itself: its result goes back to ZenActivity.
    private void back(ZenNoteFragment f) {
        // Idles first so the editor's queued work runs before isFinishing is checked; zen then
        // gets RESULT_CANCELED with no data.
        idle();
        assertTrue(f.getActivity().isFinishing());
        shadowOf(zen).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
    }

    private static PopupMenu menu(ZenNoteFragment f) {
        // Opens the editor's tool menu and takes the popup Robolectric recorded last.
        f.toolIcon.performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(ZenNoteFragment f, PopupMenu p, int itemId) {
        // Calls the menu's click listener with the item found by id, then confirms the dialog and
        // returns to zen. The item must exist, since findItem yields null otherwise.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(itemId));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(f);
    }

    private static CItem item(int category, String title, long start, long finish) {
        // Start and finish are stored as given; finish 0 marks a task expected to stay listed from
        // its start day on.
        CItem t = new CItem(category, CItem.nextOrder(category));
        t.title = title;
        t.note = "";
        t.start = start;
        t.finish = finish;
        t.saveMe();
        return t;
    }

    // Leaves the shown day and comes back, so the lists are read again.
    private void refresh() {
        // Back then forward ends on the same day with the lists rebuilt, which makes items stored
        // after start() visible.
        click(R.id.btn_back);
        click(R.id.btn_forward);
    }

    @Test
    public void backAndForwardChangeShownDay() {
        TextView date = (TextView) view(R.id.date);
        assertEquals(today.toStringHeader(zen), date.getText().toString());
        click(R.id.btn_back);
        assertEquals(yesterday.toStringHeader(zen), date.getText().toString());
        click(R.id.btn_forward);
        // Two forwards from yesterday land on tomorrow, so today is moved one day to match.
        click(R.id.btn_forward);
        today.addDays(1);
        assertEquals(today.toStringHeader(zen), date.getText().toString());
    }

    @Test
    public void addTaskSavesDailyItemAndEmptyTitleTakesDefaultName() {
        ZenNoteFragment f = editor(view(R.id.btn_add_task));
        // The add button requests the DailyTask form. The second task, added with an empty title,
        // is expected to get zen_task_name followed by " 2", to start at the day's start time and
        // to have finish 0.
        assertEquals("DailyTask", request.getStringExtra("param"));
        type(f, R.id.title, "Дыхание");
        ok(f);
        ok(editor(view(R.id.btn_add_task)));
        LItem items = new LItem(CItem.ZEN_ITEM_CATEGORY_DAILY);
        assertEquals(2, items.size());
        CItem second = items.getList().get(1);
        assertEquals(zen.getString(R.string.zen_task_name) + " 2", second.title);
        assertEquals(today.getStartTime(), second.start);
        assertEquals(0, second.finish);
        assertEquals(Arrays.asList("Дыхание", second.title), titles(R.id.check_list));
    }

    @Test
    public void tasksAreListedOnlyWithinTheirPeriod() {
        DateManager tomorrow = new DateManager();
        tomorrow.addDays(1);
        // Yesterday lists A and B. Today lists only A, since B finished at yesterday's end.
        // Tomorrow lists A and C, since C starts then. The category 3 diary item appears in none
        // of these lists.
        item(1, "A", yesterday.getStartTime(), 0);
        item(1, "B", yesterday.getStartTime(), yesterday.getEndTime());
        item(1, "C", tomorrow.getStartTime(), 0);
        item(3, "diary", today.getMiddleTime(), 0);
        click(R.id.btn_back);
        assertEquals(Arrays.asList("A", "B"), titles(R.id.check_list));
        click(R.id.btn_forward);
        assertEquals(Arrays.asList("A"), titles(R.id.check_list));
        click(R.id.btn_forward);
        assertEquals(Arrays.asList("A", "C"), titles(R.id.check_list));
    }

    @Test
    public void doneMarksTheDayOnce() {
        CItem task = item(1, "A", today.getStartTime(), 0);
        refresh();
        View done = row(R.id.check_list, 0).findViewById(R.id.done);
        // Before the click the done icon is ico_check_pre. A second click is expected neither to
        // remove the mark nor to add another, leaving one CZenReg at today's middle time with
        // rating 5.
        assertEquals(R.drawable.ico_check_pre, icon(done));
        done.performClick();
        done.performClick();
        LZenReg regs = new LZenReg(task, today);
        assertEquals(1, regs.size());
        assertEquals(today.getMiddleTime(), regs.getList().get(0).time);
        assertEquals(5, regs.getList().get(0).rating);
        assertEquals(R.drawable.ico_check_done, icon(done));
    }

    @Test
    public void doneMarksArePerDay() {
        CItem task = item(1, "A", yesterday.getStartTime(), 0);
        refresh();
        // This click marks today; back on yesterday the row shows unmarked, and marking it adds a
        // separate CZenReg, one per day.
        row(R.id.check_list, 0).findViewById(R.id.done).performClick();
        click(R.id.btn_back);
        View done = row(R.id.check_list, 0).findViewById(R.id.done);
        assertEquals(R.drawable.ico_check_pre, icon(done));
        done.performClick();
        assertEquals(1, new LZenReg(task, yesterday).size());
        assertEquals(1, new LZenReg(task, today).size());
        click(R.id.btn_forward);
        assertEquals(R.drawable.ico_check_done, icon(row(R.id.check_list, 0).findViewById(R.id.done)));
    }

    @Test
    public void starRatesAndCommentsTheDaysRow() {
        CItem task = item(1, "A", today.getStartTime(), 0);
        refresh();
        row(R.id.check_list, 0).findViewById(R.id.star).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(CZenReg.getRegByItem(task, today));

        // Done creates the day's CZenReg, and the star dialog's star2 and comment then update that
        // row. There is still one row, now with rating 2, and the star icon turns to
        // ico_rating_star_2.
        row(R.id.check_list, 0).findViewById(R.id.done).performClick();
        row(R.id.check_list, 0).findViewById(R.id.star).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.star2).performClick();
        ((TextView) d.findViewById(R.id.comment)).setText("тихо");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        LZenReg regs = new LZenReg(task, today);
        assertEquals(1, regs.size());
        assertEquals(2, regs.getList().get(0).rating);
        assertEquals("тихо", regs.getList().get(0).comment);
        assertEquals(R.mipmap.ico_rating_star_2, icon(row(R.id.check_list, 0).findViewById(R.id.star)));
    }

    @Test
    public void editThenRemoveTask() {
        CItem task = item(1, "A", yesterday.getStartTime(), 0);
        refresh();
        ZenNoteFragment f = editor(row(R.id.check_list, 0));
        assertEquals(task._id, request.getIntExtra("objectID", 0));
        type(f, R.id.title, "Йога");
        ok(f);
        assertEquals("Йога", new CItem(task._id).title);
        assertEquals(Arrays.asList("Йога"), titles(R.id.check_list));

        f = editor(row(R.id.check_list, 0));
        // Menu item 11, chosen while today is shown, is expected to set finish to yesterday's end,
        // so the task leaves today's list but still appears on yesterday.
        choose(f, menu(f), 11);
        assertEquals(yesterday.getEndTime(), new CItem(task._id).finish);
        assertTrue(titles(R.id.check_list).isEmpty());
        click(R.id.btn_back);
        assertEquals(Arrays.asList("Йога"), titles(R.id.check_list));
    }

    @Test
    public void removedTaskOffersOnlyDelete() {
        CItem task = item(1, "A", yesterday.getStartTime(), yesterday.getEndTime());
        click(R.id.btn_back);
        ZenNoteFragment f = editor(row(R.id.check_list, 0));
        PopupMenu p = menu(f);
        // A task already finished has no item 11 in its menu; item 12 is expected to delete it
        // outright.
        assertNull(p.getMenu().findItem(11));
        choose(f, p, 12);
        assertEquals(0, new CItem(task._id)._id);
        assertTrue(titles(R.id.check_list).isEmpty());
    }

    @Test
    public void addDiaryNoteForShownDay() {
        click(R.id.btn_back);
        ZenNoteFragment f = editor(view(R.id.add_note_btn));
        assertEquals("DiaryNote", request.getStringExtra("param"));
        // On yesterday, the add button passes the DiaryNote param and yesterday's middle time as
        // pointer. The saved note takes that time as start, so it is listed on yesterday only,
        // titled with zen_diary_header.
        assertEquals(yesterday.getMiddleTime(), request.getLongExtra("pointer", 0));
        type(f, R.id.comment, "день прошел");
        ok(f);
        LItem notes = new LItem(CItem.ZEN_ITEM_CATEGORY_DIARY, yesterday);
        assertEquals(1, notes.size());
        CItem note = notes.getList().get(0);
        assertEquals(yesterday.getMiddleTime(), note.start);
        assertEquals("день прошел", note.note);
        assertEquals(Arrays.asList(zen.getString(R.string.zen_diary_header)), titles(R.id.note_list));
        click(R.id.btn_forward);
        assertTrue(titles(R.id.note_list).isEmpty());
    }

    @Test
    public void diaryNotesListedAndExpandToggles() {
        item(3, "first", today.getStartTime(), 0);
        // Both of today's notes, at its start and at its end time, are listed in that order; the
        // one at yesterday's middle time is not.
        item(3, "second", today.getEndTime(), 0);
        item(3, "old", yesterday.getMiddleTime(), 0);
        refresh();
        assertEquals(Arrays.asList("first", "second"), titles(R.id.note_list));
        TextView comment = row(R.id.note_list, 0).findViewById(R.id.comment);
        View expand = row(R.id.note_list, 0).findViewById(R.id.expand);
        assertEquals(3, comment.getMaxLines());
        expand.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1000, comment.getMaxLines());
        expand.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, comment.getMaxLines());
    }

    @Test
    public void editAndDeleteDiaryNote() {
        CItem note = item(3, "n", today.getMiddleTime(), 0);
        refresh();
        ZenNoteFragment f = editor(row(R.id.note_list, 0));
        type(f, R.id.comment, "правка");
        ok(f);
        assertEquals("правка", new CItem(note._id).note);
        assertEquals("правка", ((TextView) row(R.id.note_list, 0).findViewById(R.id.comment)).getText().toString());

        f = editor(row(R.id.note_list, 0));
        // Menu item 10 is expected to delete the diary note; reloading it by id then gives _id 0.
        choose(f, menu(f), 10);
        assertEquals(0, new CItem(note._id)._id);
        assertTrue(titles(R.id.note_list).isEmpty());
    }
}
