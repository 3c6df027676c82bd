/*
 * Shows the archive as a sectioned list and lets the user browse, search and manage archived
 * topics, tasks and notes. A SubToolBar of topic tabs reports its selection through
 * onSubToolBarChange. The ids -1, -2 and -3 act as commands: add a topic, open the search form, or
 * rebuild the archive tabs. Any other id is stored in Settings.archTopicID and passed to the inner
 * adapter's updateList. updateList fills two parallel arrays, one header and one data set per
 * non-empty section, which the section adapter methods read when getItemView builds rows. Row taps
 * and popup menus pass a kind, a mode and a record id to MainActivity.setDetailFragment, and
 * onSave or updateCurrentTab reload the list after edits.
 */
package ru.nortetia.sagittarius.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.Settings;
import ru.nortetia.sagittarius.SubToolBar;
import ru.nortetia.sagittarius.classes.ADataEntity;
import ru.nortetia.sagittarius.classes.ADataSet;
import ru.nortetia.sagittarius.classes.ASectionListAdapter;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTopic;

/**
 * Listens to its own SubToolBar and to save events. The toolbar, tab bar, list view and adapter
 * are all created in onCreateView, so every other method here assumes onCreateView has already
 * run.
 */
public class FArchiveList extends CFragment implements SubToolBar.OnChangeListener, CFragment.OnSaveListener
{
    /**
     * Created in onCreateView with the archive filter. setSearchMode and updateSubToolBar switch
     * its filter and rebuild its views in tabBar. It reports both a position (selected) and a
     * record id (getSelectedItem), and the code below uses each for a different purpose.
     */
    SubToolBar subTollBar = null;
    /**
     * Holds the tab views the toolbar adds. It is emptied and refilled each time the toolbar's
     * filter changes.
     */
    LinearLayout tabBar = null;
    /**
     * Kept from onCreateView so the toolbar can be rebuilt later and the adapter can inflate row
     * layouts outside onCreateView.
     */
    LayoutInflater mInflater = null;
    ListView listView = null;
    ArchiveListAdapter listAdapter = null;
    /**
     * Query text that updateList reads in the search filter. It is set only by setSearchMode and
     * stays unchanged after switching back to the archive filter.
     */
    String search = "";
    /**
     * True only while setSearchMode selects position 0. If the toolbar reports that programmatic
     * selection, onSubToolBarChange returns without acting on it.
     */
    boolean noclick = false;

    @Override
    public String getFragmentTag() {
        return "NoteList";
    }

    /**
     * Builds the toolbar before the list. It restores the saved topic selection first, so the
     * adapter's first updateList already loads that topic's sections.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        subTollBar = new SubToolBar(SubToolBar.FilterType.archive, this);
        View view = inflater.inflate(R.layout.fragment_task_list, container, false);
        mInflater = inflater;

        tabBar = (LinearLayout) view.findViewById(R.id.tabBar);
        // The toolbar adds its tab views into tabBar. The scroll view is attached afterwards so
        // the toolbar can scroll to the selected tab.
        subTollBar.addViews(tabBar, inflater, getActivity());
        subTollBar.scroll = (HorizontalScrollView) view.findViewById(R.id.tabScroll);
        // Restores the last archive topic id saved by onSubToolBarChange, so reopening the
        // fragment shows the same topic.
        subTollBar.setSelectedById(Settings.archTopicID);

        listView = (ListView) view.findViewById(R.id.listView);

        // The adapter is filled before it is attached, so the first layout pass already has
        // sections to show.
        listAdapter = new ArchiveListAdapter(inflater);
        listAdapter.updateList(subTollBar.filter, subTollBar.getSelectedItem());
        // Rows carry their entity as a tag, set at the end of getItemView. Only exact CNote and
        // CTask classes open a detail screen here. Topic rows and the demo card do nothing on a
        // tap, because the demo card is returned before its tag is set and so its tag stays null.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                if (view.getTag() != null) {
                    if (view.getTag().getClass() == CNote.class) {
                        CNote note = (CNote) view.getTag();
                        MainActivity activity = (MainActivity) getActivity();
                        // Notes open in "Edit" mode, while tasks open in "View" mode.
                        activity.setDetailFragment("Note", "Edit", note._id);
                    } else if (view.getTag().getClass() == CTask.class) {
                        CTask task = (CTask) view.getTag();
                        MainActivity activity = (MainActivity) getActivity();
                        activity.setDetailFragment("Task", "View", task._id);
                    }
                }
            }
        });
        listView.setAdapter(listAdapter);
        ((MainActivity) getActivity()).tabArchiveFragTag = this.getTag();
        return view;
    }

    /**
     * Acts only after the adapter exists, while the toolbar reports a selection, and outside the
     * noclick window. Negative ids are commands rather than topic ids, so they are neither saved
     * nor used as a query.
     */
    @Override
    public void onSubToolBarChange() {
        if (listAdapter != null && subTollBar.isSelectedItem() && !noclick) {
            // -1 opens the new-topic dialog. That dialog moves the selection to a real tab when it
            // finishes.
            if (subTollBar.getSelectedItem() == -1) {
                addNewTopic();
            } else if (subTollBar.getSelectedItem() == -2) {
                MainActivity activity = (MainActivity) getActivity();
                activity.openSearchNotesForm();
            } else if (subTollBar.getSelectedItem() == -3) {
                // -3 rebuilds the tabs with the archive filter. It reselects the saved topic and
                // reloads it, which returns the list from search results to the archive view.
                updateSubToolBar();
                subTollBar.setSelectedById(Settings.archTopicID);
                listAdapter.updateList(subTollBar.filter, subTollBar.getSelectedItem());
                listView.setAdapter(listAdapter);
            } else {
                // A real topic id is persisted before reloading, so onCreateView can restore it
                // later.
                Settings.archTopicID = subTollBar.getSelectedItem();
                Settings.saveSettings();
                listAdapter.updateList(subTollBar.filter, subTollBar.getSelectedItem());
                listView.setAdapter(listAdapter);
            }
        }
    }

    /**
     * Asks for a topic name. On OK, a non-empty name is saved as a new CTopic and the tabs are
     * rebuilt. An empty name shows a toast and saves nothing. The dialog uses the static
     * MainActivity.instance as its context rather than getActivity().
     */
    public void addNewTopic() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
        alert.setTitle("Новый раздел");
        alert.setMessage("для архива");
        final EditText input = new EditText(MainActivity.instance);
        input.setLines(1);
        input.setHint("Введите название");
        // The EditText is wrapped in a FrameLayout so that its 20 dp left and right margins take
        // effect inside the dialog.
        FrameLayout container = new FrameLayout(MainActivity.instance);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
        params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);
        alert.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String title = input.getText().toString();
                if (!title.isEmpty()) {
                    CTopic item = new CTopic(title, Settings.profileID, 9);
                    item.saveMe();
                    updateSubToolBar();
                    MainActivity.instance.logEvent("AddTopic", "Note");
                    // After the rebuild, this selects the second-to-last tab. For example, with 6
                    // tabs it selects position 4. The last position is the one the long-click
                    // handler treats as a non-topic tab.
                    subTollBar.setSelected(subTollBar.count() - 2);
                } else {
                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название раздела не может быть пустое", Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel moves the selection back to position 0, so the toolbar no longer points
                // at the add command.
                subTollBar.setSelected(0);
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Dismissing with Back or an outside tap does the same as Cancel, returning the
                // selection to position 0.
                subTollBar.setSelected(0);
            }
        });
        alert.show();
    }

    /**
     * Switches to search results for the given text. search is stored before updateList runs
     * because the search branch reads that field. The item id 0 passed to updateList is ignored in
     * search mode.
     */
    public void setSearchMode(String text) {
        search = text;
        // Old tabs are removed before addViews; otherwise the search tabs would be appended after
        // the archive tabs.
        tabBar.removeAllViewsInLayout();
        subTollBar.setFilter(SubToolBar.FilterType.search);
        subTollBar.addViews(tabBar, mInflater, getActivity());
        // noclick brackets the programmatic selection, so onSubToolBarChange does not treat it as
        // a user choice.
        noclick = true;
        subTollBar.setSelected(0);
        noclick = false;
        listAdapter.updateList(subTollBar.filter, 0);
        listView.setAdapter(listAdapter);
    }

    /**
     * Rebuilds the tabs with the archive filter. It does not change the selection or reload the
     * list, so callers do that themselves when needed.
     */
    public void updateSubToolBar() {
        tabBar.removeAllViewsInLayout();
        subTollBar.setFilter(SubToolBar.FilterType.archive);
        subTollBar.addViews(tabBar, mInflater, getActivity());
    }

    /**
     * Long-pressing a tab offers to delete or rename it. The first and last positions are skipped,
     * so those two tabs never get this menu.
     */
    @Override
    public void onSubToolBarLongClic(View view)
    {
        if (subTollBar.selected == 0) return;
        if (subTollBar.selected == (subTollBar.count() - 1)) return;

        // Uses the support-library PopupMenu, while the row menus in the adapter use
        // android.widget.PopupMenu.
        PopupMenu popup_menu = new PopupMenu(getActivity(), view);
        popup_menu.getMenu().add(Menu.NONE, 1, 1, "Удалить раздел");
        popup_menu.getMenu().add(Menu.NONE, 2, 2, "Изменить название раздела");
        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        // The topic id is captured when the menu item is picked, so the dialog
                        // callback deletes that topic even if the selection changes before the
                        // user confirms.
                        final int topic_id = subTollBar.getSelectedItem();
                        // an empty archive section holds only the demo placeholder list
                        if (listAdapter.taskList.length == 0
                                || (listAdapter.taskList.length == 1 && listAdapter.taskList[0].demoMode)) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.instance);
                            dialog.setTitle(subTollBar.getTitle(subTollBar.selected));
                            dialog.setMessage("Удалить выбранный раздел ?");
                            dialog.setCancelable(false);
                            dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int arg1) {
                                    // Deletes by id, then rebuilds the tabs. The selection and the
                                    // list are left as they are.
                                    CTopic topic = new CTopic(topic_id);
                                    topic.deleteMe();
                                    updateSubToolBar();
                                }
                            });
                            dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int arg1) {
                                }
                            });
                            dialog.show();
                        } else {
                            Toast.makeText(getActivity(), "Удалить можно только пустой раздел", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    case 2: {
                        // Captured now for the same reason as in the delete case.
                        final int topic_id = subTollBar.getSelectedItem();
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
                        final EditText input = new EditText(MainActivity.instance);
                        input.setLines(1);
                        alert.setTitle(subTollBar.getTitle(subTollBar.selected));
                        input.setHint("Новое название раздела");
                        FrameLayout container = new FrameLayout(MainActivity.instance);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                        params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                        input.setLayoutParams(params);
                        container.addView(input);
                        alert.setView(container);
                        input.setFocusable(true);
                        input.setFocusableInTouchMode(true);
                        alert.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input.getText().toString();
                                if (!title.isEmpty()) {
                                    // The topic is loaded by id, retitled and saved. The tab label
                                    // is then updated in place, without rebuilding the tabs.
                                    CTopic topic = new CTopic(topic_id);
                                    topic.title = title;
                                    topic.saveMe();
                                    subTollBar.setTitle(subTollBar.selected, title);
                                } else {
                                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название раздела не может быть пустое", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        alert.show();
                        break;
                    }
                }
                return true;
            }
        });
        popup_menu.show();
    }

    @Override
    public void onIconToolsSelect(int command, View view)
    {
    }

    /**
     * A new record can land in any section and change the number of sections, so it triggers a
     * full reload of the current tab. An edited record is only reloaded in place by id, which
     * keeps the existing sections.
     */
    @Override
    public void onSave(int id, boolean added)
    {
        if (added) {
            listAdapter.updateList(subTollBar.filter, subTollBar.getSelectedItem());
            listAdapter.notifyDataSetChanged();
        } else {
            // Reloads the matching task or note from storage, then refreshes the rows.
            listAdapter.updateListItem(id);
        }
    }

    /**
     * Reloads the current tab's sections from storage and redraws them. Unlike onSubToolBarChange,
     * it keeps the same adapter attached.
     */
    public void updateCurrentTab() {
        listAdapter.updateList(subTollBar.filter, subTollBar.getSelectedItem());
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshFragment() {

    }

    /**
     * Sectioned adapter over the archive. It reads the outer search text, inflater and activity.
     * taskList and headerList are parallel: section i has header headerList[i] and data
     * taskList[i].
     */
    class ArchiveListAdapter extends ASectionListAdapter
    {
        /**
         * Starts empty, so getSectionCount returns 0 until updateList runs.
         */
        protected ADataSet[] taskList = new LTask[0];
        protected String[] headerList = new String[0];

        public ArchiveListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        /**
         * Rebuilds both arrays for the given filter. In search mode, itemID is ignored and the
         * stored search text is matched instead. In archive mode, every query is scoped to itemID.
         * Any other filter leaves the previous arrays in place. Only archive mode falls back to
         * the demo placeholder, so a search with no matches shows no sections at all.
         */
        public void updateList(SubToolBar.FilterType filter, int itemID)
        {
            // Each of the four lists is queried once. count first counts the non-empty ones so that
            // both arrays get exactly that size. It is then reset and reused as the write index,
            // so empty lists get no section. For example, if only tasks and notes match, count ends
            // at 2, with tasks at 0 and notes at 1, in the fixed order topics, tasks, notes,
            // registrations.
            if (filter == SubToolBar.FilterType.search)
            {
                int count = 0;
                // In search mode each header quotes the search text. For example, a query "план"
                // that matches only notes yields one section titled with "план" in quotes.
                LTopic listTopic = new LTopic(search, 31);
                LTask listTask = new LTask(search, 0);
                LNote listNote = new LNote(search, 1);
                LTask listCheck = new LTask(search, 1);
                if (listTopic.size() > 0) count++;
                if (listTask.size() > 0) count++;
                if (listNote.size() > 0) count++;
                if (listCheck.size() > 0) count++;
                headerList = new String[count];
                taskList = new ADataSet[count];
                count = 0;
                if (listTopic.size() > 0)
                {
                    headerList[count] = "Разделы: \"" + search + "\"";
                    taskList[count] = listTopic;
                    count++;
                }
                if (listTask.size() > 0)
                {
                    headerList[count] = "Задачи: \"" + search + "\"";
                    taskList[count] = listTask;
                    count++;
                }
                if (listNote.size() > 0)
                {
                    headerList[count] = "Заметки: \"" + search + "\"";
                    taskList[count] = listNote;
                    count++;
                }
                if (listCheck.size() > 0)
                {
                    headerList[count] = "Регистрация: \"" + search + "\"";
                    taskList[count] = listCheck;
                    count++;
                }
            } else if (filter == SubToolBar.FilterType.archive)
            {
                int count = 0;
                // Two LTask queries differ only in their second argument. Their results fill the
                // task section and the registration section respectively.
                LTopic listTopic = new LTopic(itemID, 31);
                LTask listTask = new LTask(itemID, 0, 1);
                LNote listNote = new LNote(itemID, "DESC", 1);
                LTask listCheck = new LTask(itemID, 1, 1);
                if (listTopic.size() > 0) count++;
                if (listTask.size() > 0) count++;
                if (listNote.size() > 0) count++;
                if (listCheck.size() > 0) count++;

                headerList = new String[count];
                taskList = new ADataSet[count];
                count = 0;

                if (listTopic.size() > 0)
                {
                    headerList[count] = "Разделы";
                    taskList[count] = listTopic;
                    count++;
                }

                if (listTask.size() > 0)
                {
                    headerList[count] = "Задачи";
                    taskList[count] = listTask;
                    count++;
                }

                if (listNote.size() > 0)
                {
                    headerList[count] = "Заметки";
                    taskList[count] = listNote;
                    count++;
                }

                if (listCheck.size() > 0)
                {
                    headerList[count] = "Регистрация";
                    taskList[count] = listCheck;
                    count++;
                }

                // empty section: show a demo placeholder
                if (taskList.length == 0) {
                    headerList = new String[1];
                    taskList = new LTask[1];
                    headerList[0] = "Архивные заметки и практики";
                    // The placeholder set stands in for an empty archive topic. For a set with
                    // demoMode on, getItemsInSection reports one row and getItemEntity returns
                    // null, and getItemView draws that null as the demo card. The topic delete
                    // menu also checks demoMode to decide whether a topic is empty.
                    taskList[0] = new LTask("Archive");
                }
            }
        }

        /**
         * Inflates a new view for every row; the passed-in view is overwritten and never reused.
         * It dispatches on the exact entity class and tags the result with its entity, which the
         * list's click listener reads.
         */
        public View getItemView(ADataEntity entity, View view, ViewGroup parent)
        {
            // A null entity means the demo placeholder. The view is returned here, before setTag
            // runs.
            if (entity == null) {
                view = mInflater.inflate(R.layout.item_today_list, parent, false);
                ((TextView) view.findViewById(R.id.header)).setText(R.string.demo_archive_header);
                ((TextView) view.findViewById(R.id.title)).setText(R.string.demo_archive_title);
                ((TextView) view.findViewById(R.id.comment)).setText(R.string.demo_archive_comment);
                ImageView doneImage = (ImageView) view.findViewById(R.id.done);
                doneImage.setVisibility(View.INVISIBLE);
                ImageView menuButton = (ImageView) view.findViewById(R.id.button);
                menuButton.setVisibility(View.INVISIBLE);
                return (view);
            } else if (entity.getClass().equals(CTopic.class)) {
                final CTopic topic = (CTopic) entity;
                view = mInflater.inflate(R.layout.item_note_list, parent, false);

                TextView headerView = (TextView) view.findViewById(R.id.header);
                headerView.setText("Архивный раздел");
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(topic.title);

                // Both lists are queried from storage every time this row is bound.
                final LTask taskList = new LTask(topic, 1);
                final LNote noteList = new LNote(topic, 1, "DESC");
                final TextView textView = (TextView) view.findViewById(R.id.comment);
                // Tasks take priority: the note count is shown only when the topic has no tasks,
                // and an empty topic shows a blank line.
                if (taskList.size() > 0)
                {
                    // Russian plural forms: 1 takes the singular, 2–4 take the second form, and
                    // everything else takes the genitive plural. For example, 5 gives "5 задач",
                    // and 21 also falls to the default branch and gives "21 задач".
                    switch (taskList.size()) {
                        case 1:
                            textView.setText("1 задача");
                            break;
                        case 2:
                            textView.setText("2 задачи");
                            break;
                        case 3:
                            textView.setText("3 задачи");
                            break;
                        case 4:
                            textView.setText("4 задачи");
                            break;
                        default:
                            textView.setText(Integer.toString(taskList.size()) + " задач");
                            break;
                    }
                } else if (noteList.size() > 0) {
                    switch (noteList.size()) {
                        case 1:
                            textView.setText("1 заметка");
                            break;
                        case 2:
                            textView.setText("2 заметки");
                            break;
                        case 3:
                            textView.setText("3 заметки");
                            break;
                        case 4:
                            textView.setText("4 заметки");
                            break;
                        default:
                            textView.setText(Integer.toString(noteList.size()) + " заметок");
                            break;
                    }
                } else {
                    textView.setText("");
                }

                // Children are added into the row itself, which requires the root of
                // item_note_list to be a LinearLayout for this cast. Each child opens its own
                // record on a click.
                if (topic.expanded) {
                    for (int i = 0; i < taskList.size(); i++) {
                        final CTask task = taskList.getList().get(i);
                        View cblock = mInflater.inflate(R.layout.item_sect_list, parent, false);
                        TextView title = (TextView) cblock.findViewById(R.id.title);
                        title.setText(task.title);
                        TextView comment = (TextView) cblock.findViewById(R.id.comment);
                        comment.setText(task.getArchHeader());
                        ((LinearLayout) view).addView(cblock);
                        // Each child row handles its own click, because the ListView's item
                        // listener only sees the topic row tag.
                        cblock.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity activity = (MainActivity) getActivity();
                                activity.setDetailFragment("Task", "View", task._id);
                            }
                        });

                    }
                    // Note children show the note content as their comment and open in "Edit"
                    // mode, matching the list's item listener.
                    for (int i = 0; i < noteList.size(); i++) {
                        final CNote note = noteList.getList().get(i);
                        View cblock = mInflater.inflate(R.layout.item_sect_list, parent, false);
                        TextView title = (TextView) cblock.findViewById(R.id.title);
                        title.setText(note.title);
                        TextView comment = (TextView) cblock.findViewById(R.id.comment);
                        comment.setText(note.content);
                        ((LinearLayout) view).addView(cblock);
                        cblock.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity activity = (MainActivity) getActivity();
                                activity.setDetailFragment("Note", "Edit", note._id);
                            }
                        });
                    }
                }

                ImageView doneImage = (ImageView) view.findViewById(R.id.done);
                if (topic.expanded) {
                    doneImage.setImageResource(R.drawable.exp_less);
                } else {
                    doneImage.setImageResource(R.drawable.exp_more);
                }
                // The toggle works only after binding has stored topic.view. It animates the
                // arrow, asks the list to rebind, and then flips expanded. The rebind happens on a
                // later layout pass, so the new rows read the flipped flag.
                doneImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (topic.view != null) {
                            if (topic.expanded) {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
                                view.startAnimation(anim);
                                notifyDataSetChanged();
                            } else {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
                                view.startAnimation(anim);
                                notifyDataSetChanged();
                            }
                            topic.expanded = !topic.expanded;
                        }
                    }
                });

                // Topic rows offer no popup menu, so the menu button is hidden.
                ImageView menuButton = (ImageView) view.findViewById(R.id.button);
                menuButton.setVisibility(View.INVISIBLE);
                // Marks the topic as bound; the expand toggle checks this field before acting.
                topic.view = textView;
            } else if (entity.getClass().equals(CTask.class)) {
                // Archived task rows show fixed notice texts and hide the done mark. Their only
                // action is the popup menu.
                final CTask task = (CTask) entity;
                view = mInflater.inflate(R.layout.item_task_list, parent, false);

                TextView timeView = (TextView) view.findViewById(R.id.time);
                timeView.setText(task.getTimeStr());
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(task.title);
                TextView commentView = (TextView) view.findViewById(R.id.comment);
                commentView.setText("Уведомлений нет");
                DateManager dm = new DateManager();
                TextView countView = (TextView) view.findViewById(R.id.count);
                countView.setText("");
                TextView infoView = (TextView) view.findViewById(R.id.info);
                infoView.setText("Задача в архиве");
                ImageView doneImage = (ImageView) view.findViewById(R.id.done);
                doneImage.setVisibility(View.INVISIBLE);

                ImageView menuButton = (ImageView) view.findViewById(R.id.button);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is run on the task before the menu is built.
                        task.findRegisterByPeriod(new DateManager());
                        android.widget.PopupMenu popup_menu = new android.widget.PopupMenu(getActivity(), v);
                        // Group dividers exist only from API 28 (Android P) onward. The menu uses
                        // two groups so the report entry is set apart from the move and delete
                        // entries.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            popup_menu.getMenu().setGroupDividerEnabled(true);
                        }
                        // Menu item ids 1–3 are matched by the switch in the listener below.
                        popup_menu.getMenu().add(1, 1, 1, "Отчет по выполнению");
                        popup_menu.getMenu().add(2, 2, 2, "Переместить в раздел");
                        popup_menu.getMenu().add(2, 3, 3, "Удалить задачу");
                        popup_menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1: {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.setDetailFragment("Report", "TaskList", task._id);
                                        break;
                                    }
                                    case 2: {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.setDetailFragment("TopicList", "ArchiveTask", task._id);
                                        break;
                                    }
                                    case 3: {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle("Удаление задачи");
                                        dialog.setMessage("Восстановить задачу и отчеты по ней будет невозможно, удалить навсегда ?");
                                        dialog.setCancelable(false);
                                        // The dialog cannot be cancelled from outside, so only the
                                        // two buttons close it.
                                        dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // The task is deleted from storage first. The
                                                // activity is then told about the change so it can
                                                // update the lists that show this task.
                                                task.deleteMe();
                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.updateListItem(task, true);
                                            }
                                        });
                                        dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                            }
                                        });
                                        dialog.show();
                                        break;
                                    }
                                }
                                return true;
                            }
                        });
                        popup_menu.show();
                    }
                });

            } else if (entity.getClass().equals(CNote.class)) {
                // Note rows can be collapsed to 3 lines of content or expanded to 255. The
                // expanded flag lives on the note object, so it survives rebinding.
                final CNote note = (CNote) entity;
                view = mInflater.inflate(R.layout.item_note_list, parent, false);

                TextView headerView = (TextView) view.findViewById(R.id.header);
                headerView.setText(note.getTimeStr(getActivity().getApplicationContext()));
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(note.title);

                final TextView textView = (TextView) view.findViewById(R.id.comment);
                if (note.expanded) {
                    textView.setMaxLines(255);
                } else {
                    textView.setMaxLines(3);
                }
                textView.setText(note.content);

                ImageView doneImage = (ImageView) view.findViewById(R.id.done);
                if (note.expanded) {
                    doneImage.setImageResource(R.drawable.exp_less);
                } else {
                    doneImage.setImageResource(R.drawable.exp_more);
                }
                // Like the topic toggle, this acts only after note.view has been stored. It
                // animates the arrow and the TextView's maxLines property: down to 3 over 150 ms,
                // or up to 1000 over 1000 ms. It then requests a rebind and flips expanded.
                doneImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (note.view != null) {
                            if (note.expanded) {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
                                view.startAnimation(anim);
                                ObjectAnimator animation = ObjectAnimator.ofInt(note.view, "maxLines", 3);
                                animation.setDuration(150);
                                animation.start();
                                notifyDataSetChanged();
                            } else {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
                                view.startAnimation(anim);
                                ObjectAnimator animation = ObjectAnimator.ofInt(note.view, "maxLines", 1000);
                                animation.setDuration(1000);
                                animation.start();
                                notifyDataSetChanged();
                            }
                            note.expanded = !note.expanded;
                        }
                    }
                });

                ImageView menuButton = (ImageView) view.findViewById(R.id.button);
                // Notes offer moving to another topic and permanent deletion, each through a popup
                // menu.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.widget.PopupMenu popup_menu = new android.widget.PopupMenu(getActivity(), v);
                        popup_menu.getMenu().add(Menu.NONE, 1, 1, "Переместить в раздел");
                        popup_menu.getMenu().add(Menu.NONE, 2, 2, "Удалить заметку");
                        popup_menu.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1: {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.setDetailFragment("TopicList", "ArchiveNote", note._id);
                                        break;
                                    }
                                    case 2: {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle("Удаление заметки");
                                        dialog.setMessage("Восстановить заметку будет невозможно, удалить навсегда ?");
                                        dialog.setCancelable(false);
                                        dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // The note is deleted first, then the activity is
                                                // told so it can refresh lists showing it. The
                                                // dialog cannot be cancelled from outside.
                                                note.deleteMe();
                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.updateListItem(note, true);
                                            }
                                        });
                                        dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        dialog.show();
                                        break;
                                    }
                                }
                                return true;
                            }
                        });
                        popup_menu.show();
                    }
                });

                // Marks the note as bound, so its expand toggle can animate this TextView.
                note.view = textView;
            }

            // Every non-demo row is tagged with its entity. Topic rows get a tag too, but the
            // list's item listener ignores that class.
            view.setTag(entity);
            return (view);
        }

        /**
         * Returns 0 before the first updateList and for a search with no matches.
         */
        @Override
        public int getSectionCount() {
            return (taskList.length);
        }

        /**
         * A demo set always shows exactly one row. Other sets show one row per entry.
         */
        @Override
        public int getItemsInSection(int section) {
            if (taskList[section].demoMode) return (1);
            else return (taskList[section].size());
        }

        @Override
        public String getHeaderInSection(int section) {
            return (headerList[section]);
        }

        /**
         * A null result marks the demo row. Otherwise position indexes into the section's own
         * list.
         */
        @Override
        public ADataEntity getItemEntity(int section, int position) {
            if (taskList[section].demoMode) {
                return (null);
            } else {
                return ((ADataEntity) (taskList[section].getList().get(position)));
            }
        }

        /**
         * Reloads from storage every loaded task or note whose id matches, then redraws. Only
         * exact LTask and LNote sections are scanned, so topic sections are never reloaded here.
         * The same task may appear in both LTask sections, and it is then reloaded in each.
         */
        @Override
        public void updateListItem(int itemID)
        {
            for (int i = 0; i < taskList.length; i++) {
                ADataSet list = taskList[i];
                if (list.getClass().equals(LTask.class)) {
                    CTask task = ((LTask) list).getItemByID(itemID);
                    // The null check covers sets without that id. The id comparison confirms that
                    // the returned item is the requested one before it is reloaded.
                    if (task != null && task._id == itemID) {
                        task.loadMe(itemID);
                    }
                } else if (list.getClass().equals(LNote.class)) {
                    CNote note = ((LNote) list).getItemByID(itemID);
                    if (note != null && note._id == itemID) {
                        note.loadMe(itemID);
                    }
                }
            }
            // Redraws even when nothing matched. Rows are rebuilt from the possibly reloaded
            // objects.
            notifyDataSetChanged();
        }
    }
}
