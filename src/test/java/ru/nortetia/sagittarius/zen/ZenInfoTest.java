/*
 * Robolectric tests of the notes tab of ZenActivity, driving its list and the note editor as a
 * user would. openNotes must run first, since it sets zen and list. Notes are then either stored
 * directly through CItem.saveMe and redrawn with updateNoteList, or added and edited through the
 * editor. A click makes zen start an intent; editor() builds FragmentActivity from it, the test
 * works on its views, and back() returns a result to zen before the database and the list are
 * checked.
 */
package ru.nortetia.sagittarius.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.ZenActivity;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.LItem;

@RunWith(RobolectricTestRunner.class)
public class ZenInfoTest {

    private ZenActivity zen;
    private LinearLayout list;
    /**
     * Epoch seconds, the unit these tests give to CItem.time and DateManager.
     */
    private final long now = System.currentTimeMillis() / 1000;

    private void openNotes() {
        zen = Robolectric.setupActivity(ZenActivity.class);
        // The click switches the tab; idling runs the main looper's queued tasks before note_list
        // is looked up, so the tab's view is in place.
        zen.findViewById(R.id.navigation_note).performClick();
        idle();
        list = zen.findViewById(R.id.note_list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CItem note(String title, long time) {
        // nextOrder supplies the next position in the note category; saveMe stores the item, so
        // the list shows it only after updateNoteList.
        CItem item = new CItem(CItem.ZEN_ITEM_CATEGORY_NOTE, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_NOTE));
        item.title = title;
        item.note = "about " + title;
        item.time = time;
        item.saveMe();
        return item;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // opens the editor the fragment asked for, as the framework would
    private FragmentActivity editor(String mode) {
        // Takes the last intent zen started; the editor is built from that same intent, so
        // editor.getIntent() in back() is exactly the request.
        Intent intent = shadowOf(zen).getNextStartedActivity();
        assertEquals("ZenNote", intent.getStringExtra("formName"));
        assertEquals(mode, intent.getStringExtra("mode"));
        return Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
    }

    private void back(FragmentActivity editor) {
        // The OK path is expected to finish the editor by itself. zen receives RESULT_CANCELED
        // with no data, yet the checks after back() expect the list already refreshed.
        assertTrue(editor.isFinishing());
        shadowOf(zen).receiveResult(editor.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
    }

    @Test
    public void notesNewestFirstWithDateAndExpand() {
        openNotes();
        note("old", now - 3 * 86400);
        note("new", now);
        zen.updateNoteList();
        // Two notes give four children: rows sit at even indexes, so the older note is child 2.
        assertEquals(4, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("new", text(first, R.id.title));
        assertEquals(new DateManager(now).toString(zen), text(first, R.id.header));
        assertEquals("old", text(list.getChildAt(2), R.id.title));
        assertEquals(new DateManager(now - 3 * 86400).toString(zen), text(list.getChildAt(2), R.id.header));

        TextView comment = first.findViewById(R.id.comment);
        // A row's comment starts collapsed to 3 lines, and each expand click toggles between 3 and
        // 1000. The two-second idleFor lets delayed looper work finish before maxLines is read.
        assertEquals(3, comment.getMaxLines());
        first.findViewById(R.id.expand).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1000, comment.getMaxLines());
        first.findViewById(R.id.expand).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, comment.getMaxLines());
    }

    @Test
    public void addNoteEmptyTitleTakesDefaultName() {
        openNotes();
        // The second pass leaves the title empty, so that note is expected to be named
        // zen_note_name followed by " 2".
        for (String title : new String[] {"Koan", ""}) {
            zen.findViewById(R.id.btn_add_note).performClick();
            FragmentActivity editor = editor("Add");
            assertEquals("InfoNote", editor.getIntent().getStringExtra("param"));
            ((EditText) editor.findViewById(R.id.title)).setText(title);
            ((EditText) editor.findViewById(R.id.comment)).setText("Mu " + title);
            editor.findViewById(R.id.ok_button).performClick();
            back(editor);
        }
        // Read back from storage, the notes are expected in the order they were added.
        LItem items = new LItem(CItem.ZEN_ITEM_CATEGORY_NOTE, "ASC");
        assertEquals(2, items.size());
        assertEquals("Koan", items.getList().get(0).title);
        assertEquals("Mu Koan", items.getList().get(0).note);
        assertEquals(zen.getString(R.string.zen_note_name) + " 2", items.getList().get(1).title);
        assertEquals(4, list.getChildCount());
    }

    @Test
    public void editThenDeleteNote() {
        openNotes();
        CItem item = note("Draft", now);
        zen.updateNoteList();
        list.getChildAt(0).performClick();
        FragmentActivity editor = editor("Edit");
        EditText title = editor.findViewById(R.id.title);
        assertEquals("Draft", title.getText().toString());
        title.setText("Final");
        editor.findViewById(R.id.ok_button).performClick();
        back(editor);
        assertEquals("Final", new CItem(item._id).title);
        assertEquals("Final", text(list.getChildAt(0), R.id.title));

        list.getChildAt(0).performClick();
        editor = editor("Edit");
        editor.findViewById(R.id.toolIcon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 10, followed by the confirm dialog's positive button, is expected to delete
        // the note; new CItem on the old id then has _id 0, meaning no stored row.
        assertTrue(menu.getMenu().performIdentifierAction(10, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        back(editor);
        assertEquals(0, new CItem(item._id)._id);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void leavingWithChangedTitleAsksToSave() {
        openNotes();
        CItem item = note("Draft", now);
        zen.updateNoteList();
        list.getChildAt(0).performClick();
        FragmentActivity editor = editor("Edit");
        ((EditText) editor.findViewById(R.id.title)).setText("Kept");
        editor.findViewById(R.id.navIcon).performClick();
        // With an unsaved title change, the nav icon is expected to open a dialog instead of
        // finishing; its positive button saves "Kept" and closes the editor.
        assertTrue(!editor.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        back(editor);
        assertEquals("Kept", new CItem(item._id).title);
    }
}
