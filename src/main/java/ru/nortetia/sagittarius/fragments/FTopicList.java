/*
 * A section picker fragment that lets the user choose a topic, or in some modes a task, and then
 * acts on that choice according to a mode string. The static factories pack a profile, a category,
 * ids and the mode into arguments. onCreate reads them back, loads the affected note, task, topic
 * or timer, and builds either a topic list (list) or a task list (tlist). addViewItems renders one
 * row per entry into the inherited workspace and keeps the inflater, container and workspace so
 * the rows can be rebuilt later. save() then branches on the mode: it moves, archives, creates or
 * links records, refreshes the matching tabs of MainActivity.instance and closes the screen. Every
 * mode test uses String.contains, so where several substrings match, the order of the checks
 * decides which branch runs.
 */
package ru.nortetia.sagittarius.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.Settings;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CProfile;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTimerProgram;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LCourse;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTimerProgram;
import ru.nortetia.sagittarius.classes.LTopic;

/**
 * Besides being a menu screen, it acts as its own FMenu.OnSaveListener; onSave does nothing and
 * updateHeader reloads the topic list.
 */
public class FTopicList extends FMenu implements FMenu.OnSaveListener {
    /**
     * Topic rows for topic-based modes; it stays null in the RegCheckItem, TaskToTimer and
     * TimerSelect modes, which fill tlist instead.
     */
    LTopic list;
    /**
     * Task rows, filled only in the RegCheckItem, TaskToTimer and TimerSelect modes; save() reads
     * the selected row from it in those modes.
     */
    LTask tlist;
    String mode = "";
    String title = "";

    /**
     * The record being moved or archived, loaded in onCreate from the id in the arguments; each
     * stays null unless the mode names it.
     */
    CTask task = null;
    CNote note = null;
    CTopic topic = null;
    CTimerProgram timer = null;

    /**
     * Kept from the first addViewItems call so that updateTopicList, saveListItem and updateHeader
     * can clear the workspace and rebuild the rows without the original callback arguments.
     */
    ViewGroup mContainer;
    LayoutInflater mInflater;
    LinearLayout mws;

    /**
     * Opens a picker with topic _id_topic preselected, for the given profile and category; lst is
     * stored under "listener".
     */
    public static FTopicList newInstance(int _id_profile, int category, int _id_topic, String lst, String mode) {
        FTopicList fragment = new FTopicList();

        Bundle args = new Bundle();
        args.putInt("topic", _id_topic);
        args.putBoolean("multi", false);
        args.putInt("tag", 4);
        args.putInt("param", 0);

        args.putInt("profile", _id_profile);
        args.putInt("category", category);
        args.putString("listener", lst);
        args.putString("mode", mode);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for the NewSingle, NewRepeat and NewNote modes; title is stored so that save() can pass
     * it on to the detail screen. The "topic" key is 0, so nothing is preselected.
     */
    public static FTopicList newInstance(int _id_profile, int category, String mode, String title) {
        FTopicList fragment = new FTopicList();

        Bundle args = new Bundle();
        args.putInt("topic", 0);
        args.putBoolean("multi", false);
        args.putInt("tag", 4);
        args.putInt("param", 0);

        args.putInt("profile", _id_profile);
        args.putInt("category", category);
        args.putString("listener", "");
        args.putString("mode", mode);
        args.putString("title", title);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Derives the category and the record id key from the mode. For example, "MoveTask" with id 42
     * stores category 1 and task 42; onCreate then loads that task and preselects its current
     * topic.
     */
    public static FTopicList newInstance(int _id_profile, String mode, int id) {
        FTopicList fragment = new FTopicList();

        Bundle args = new Bundle();
        args.putInt("topic", 0);
        args.putBoolean("multi", false);
        args.putInt("tag", 4);
        args.putInt("param", 0);

        args.putInt("profile", _id_profile);

        // These are independent contains checks, not else-if. For example, "ArchiveSectionNote"
        // passes the "ArchiveSection" test and stores the id under "topic".
        if(mode.contains("MoveNote")) {
            args.putInt("category", 3);
            args.putInt("note", id);
        }

        if(mode.contains("MoveTask")) {
            args.putInt("category", 1);
            args.putInt("task", id);
        }

        if(mode.contains("MoveCheck")) {
            args.putInt("category", 5);
            args.putInt("task", id);
        }

        // Archive modes set no category, so onCreate reads 0 for it; it goes unused there because
        // the Archive branch loads LTopic(9).
        if(mode.contains("ArchiveNote")) {
            args.putInt("note", id);
        }

        if(mode.contains("ArchiveTask")) {
            args.putInt("task", id);
        }
        if(mode.contains("ArchiveCheck")) {
            args.putInt("task", id);
        }
        if(mode.contains("ArchiveSection")) {
            args.putInt("topic", id);
        }
        if(mode.contains("ArchiveCourseTopic")) {
            args.putInt("topic", id);
        }
        if(mode.contains("RegCheckItem")) {
            args.putInt("topic", id);
        }
        if(mode.contains("TaskToTimer")) {
            args.putInt("timer", id);
        }
        args.putString("listener", "");
        args.putString("mode", mode);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same mapping as the three-argument factory, but with a listener string and only the Move,
     * RegCheckItem and TaskToTimer keys. An Archive mode passed here would leave the record id
     * unset, so onCreate would read 0 for it.
     */
    public static FTopicList newInstance(int _id_profile, String mode, int id, String lst) {
        FTopicList fragment = new FTopicList();

        Bundle args = new Bundle();
        args.putInt("topic", 0);
        args.putBoolean("multi", false);
        args.putInt("tag", 4);
        args.putInt("param", 0);

        args.putString("listener", lst);

        args.putInt("profile", _id_profile);

        if(mode.contains("MoveNote")) {
            args.putInt("category", 3);
            args.putInt("note", id);
        }

        if(mode.contains("MoveTask")) {
            args.putInt("category", 1);
            args.putInt("task", id);
        }

        if(mode.contains("MoveCheck")) {
            args.putInt("category", 5);
            args.putInt("task", id);
        }

        if(mode.contains("RegCheckItem")) {
            args.putInt("topic", id);
        }
        if(mode.contains("TaskToTimer")) {
            args.putInt("timer", id);
        }
        args.putString("mode", mode);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets only multi, mode and listener. onCreate then reads 0 for profile, category and topic,
     * because Bundle.getInt defaults to 0, and null for title.
     */
    public static FTopicList newInstance(String mode, String lst) {
        FTopicList fragment = new FTopicList();

        Bundle args = new Bundle();
        args.putBoolean("multi", false);

        args.putString("mode", mode);
        args.putString("listener", lst);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns the arguments into the loaded record and the row source, then picks the preselected
     * row. This must run before addViewItems, which sizes its rows from list or tlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle param = this.getArguments();

        int profileID = param.getInt("profile");
        int category = param.getInt("category");
        int topicID = param.getInt("topic");
        mode = param.getString("mode");
        title = param.getString("title");

        // In Move modes the preselected topic is the record's current topic, not the "topic"
        // argument, which stays 0 in those factories.
        if(mode.contains("MoveTask")) {
            task = new CTask(param.getInt("task"));
            topicID = task._id_topic;
        }
        if(mode.contains("MoveCheck")) {
            task = new CTask(param.getInt("task"));
            topicID = task._id_topic;
        }
        if(mode.contains("MoveNote")) {
            note = new CNote(param.getInt("note"));
            topicID = note._id_topic;
        }

        // Archive modes only load the record here; the topic it is filed under is chosen later in
        // save().
        if(mode.contains("ArchiveNote")) {
            note = new CNote(param.getInt("note"));
        }
        if(mode.contains("ArchiveTask")) {
            task = new CTask(param.getInt("task"));
        }
        if(mode.contains("ArchiveCheck")) {
            task = new CTask(param.getInt("task"));
        }

        if(mode.contains("ArchiveSection")) {
            topic = new CTopic(param.getInt("topic"));
        }
        if(mode.contains("ArchiveCourseTopic")) {
            topic = new CTopic(param.getInt("topic"));
        }
        if(mode.contains("TaskToTimer")) {
            timer = new CTimerProgram(param.getInt("timer"));
        }

        // Single selection with nothing selected; selectedMode stays -1 unless a matching topic is
        // found below.
        multiChoce = false;
        selectedMode = -1;

        // The else-if order matters: the task-list modes are tested first, then Move of a category
        // 7 record, then any mode containing "Archive", then the plain profile and category list.
        if(mode.contains("SelectZenHint")) {
            list = new LTopic(getActivity(), "SelectZenHint");
        } else if(mode.contains("RegCheckItem")) {
            // For RegCheckItem, topicID holds the id passed to the factory under "topic", so the
            // reports shown are those of that topic.
            tlist = new LTask(new CProfile(Settings.profileID), topicID,1);
        } else if(mode.contains("TaskToTimer")) {
            tlist = new LTask(new CProfile(Settings.profileID), CTask.TaskPeriodType.Day);
        }
        else if(mode.contains("TimerSelect")) {
            tlist = new LTask(new LTimerProgram());
        }
        else if(mode.contains("MoveTask") && task.category == 7) {
            list = new LTopic(task._id_profile, 7);
        } else if(mode.contains("MoveCheck") && task.category == 7) {
            list = new LTopic(task._id_profile, 7);
        } else if(mode.contains("MoveNote") && note._id_work == -7) {
            list = new LTopic(note._id_profile, 7);
        } else if(mode.contains("Archive")) {
            list = new LTopic(9);
        }else {
            list = new LTopic(profileID, category);
        }

        // Preselection needs a topic list. In the tlist modes list is null, so selectedMode stays
        // -1; an id not found leaves whatever findIndexByID returns.
        if(topicID != 0 && list != null)
            selectedMode = list.findIndexByID(topicID);
    }

    /**
     * Builds the screen body: the app bar colour, close behaviour, the Move course switcher and
     * one row per list or tlist entry. updateTopicList and updateHeader call it again on an
     * emptied workspace, so each call must rebuild everything from scratch.
     */
    @Override
    void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws) {
        // Cached for later rebuilds; every call overwrites them with the same objects.
        mInflater = inflater;
        mContainer = container;
        mws = ws;

        appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue));
        navIcon.setImageResource(R.mipmap.ico_nav_close);
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened with a listener, the picker sits on the back stack, so it pops
                // itself and asks the listener to refresh. Otherwise it owns the activity and
                // finishes it.
                if(okListener != null) {
                    getActivity().getFragmentManager().popBackStackImmediate();
                    okListener.updateHeader();
                } else {
                    getActivity().finish();
                }
            }
        });


        // Stays null outside Move modes, so the headers below get a null click listener and do
        // nothing when tapped.
        View.OnClickListener lstChangeTab = null;
        if(mode.contains("Move")) {
            lstChangeTab = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Lists every course in group 1, using the course _id as item id and the loop
                    // index as order. One extra entry in group 2 with a negative id and order 1000
                    // lets the user return to the plain tab matching the mode.
                    PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                    LCourse clist = new LCourse();

                    for (int i = 0; i < clist.size(); i++) {
                        CCourse item = clist.getList().get(i);
                        popup_menu.getMenu().add(1, item._id, i, item.title);
                    }

                    if(mode.contains("MoveTask"))
                        popup_menu.getMenu().add(2, -1, 1000, "Закладка ЗАДАЧИ");
                    else if(mode.contains("MoveNote"))
                        popup_menu.getMenu().add(2, -2, 1000, "Закладка ЗАМЕТКИ");
                    else if(mode.contains("MoveCheck"))
                        popup_menu.getMenu().add(2, -3, 1000, "Закладка ОТЧЕТЫ");

                    popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();

                            // Positive ids are course ids, so the topics of that course (category
                            // 7) are loaded. Negative ids map -1 to category 1, -2 to category 3
                            // and -3 to category 5, each loaded with profile 0. In every case the
                            // old selection is cleared, the rows are rebuilt and the first row is
                            // selected if any exist.
                            if(id > 0) {
                                selectedMode = -1;
                                list = new LTopic(id, 7);
                                updateTopicList();
                                if(list.size() > 0)
                                    setSelected(0);
                            } else {
                                switch (id) {
                                    case -1:
                                        selectedMode = -1;
                                        list = new LTopic(0, 1);
                                        updateTopicList();
                                        if(list.size() > 0)
                                            setSelected(0);
                                        break;
                                    case -2:
                                        selectedMode = -1;
                                        list = new LTopic(0, 3);
                                        updateTopicList();
                                        if(list.size() > 0)
                                            setSelected(0);
                                        break;
                                    case -3:
                                        selectedMode = -1;
                                        list = new LTopic(0, 5);
                                        updateTopicList();
                                        if(list.size() > 0)
                                            setSelected(0);
                                        break;
                                }
                            }

                            return true;
                        }
                    });

                    popup_menu.show();
                }
            };

            // The same listener is attached to the list header lower down, so both the toolbar
            // icon and the header open the switcher.
            toolIcon.setVisibility(View.VISIBLE);
            toolIcon.setImageResource(R.drawable.icon_menu);
            toolIcon.setOnClickListener(lstChangeTab);

        }

        // Window.setStatusBarColor exists only from API 21, and it takes effect only when the
        // window draws the system bar backgrounds, so the flag is added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
        }

        // The three tlist branches differ only in the empty-list message: a header row replaces
        // the rows when tlist is empty. arrImage always gets one slot per row index passed to
        // addViewItem1.
        if(mode.contains("RegCheckItem")) {
            View item;
            arrImage = new ImageView[tlist.size()];
            LinearLayout header;

            if(tlist.size() == 0) {
                header = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                TextView htxt = (TextView) header.findViewById(R.id.header);
                htxt.setText("Нет ни одного отчета");
                ws.addView(header);
            }

            for (int i = 0; i < tlist.size(); i++) {
                CTask item1 = tlist.getList().get(i);

                item = addViewItem1(inflater, container, item1.title, i);
                ws.addView(item);
                addDiv(inflater, container, ws);
            }
        } else if(mode.contains("TaskToTimer")) {
            View item;
            arrImage = new ImageView[tlist.size()];
            LinearLayout header;

            if(tlist.size() == 0) {
                header =(LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                TextView htxt = (TextView) header.findViewById(R.id.header);
                htxt.setText("Нет ни одной активной практики");
                ws.addView(header);
            }

            for (int i = 0; i < tlist.size(); i++) {
                CTask item1 = tlist.getList().get(i);

                item = addViewItem1(inflater, container, item1.title, i);
                ws.addView(item);
                addDiv(inflater, container, ws);
            }
        } else if(mode.contains("TimerSelect")) {
            View item;
            arrImage = new ImageView[tlist.size()];
            LinearLayout header;

            if(tlist.size() == 0) {
                header =(LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                TextView htxt = (TextView) header.findViewById(R.id.header);
                htxt.setText("Нет ни одной практики, привязанной к таймеру");
                ws.addView(header);
            }

            for (int i = 0; i < tlist.size(); i++) {
                CTask item1 = tlist.getList().get(i);

                item = addViewItem1(inflater, container, item1.title, i);
                ws.addView(item);
                addDiv(inflater, container, ws);
            }
        } else if(mode.contains("Archive")) {
            View item;
            arrImage = new ImageView[list.size()];

            if(list.size() == 0) {
                LinearLayout header =(LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                TextView htxt = (TextView) header.findViewById(R.id.header);
                htxt.setText("В архиве нет ни одного раздела");
                ws.addView(header);
            } else {
                LinearLayout header =(LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                TextView htxt = (TextView) header.findViewById(R.id.header);
                htxt.setText("Выбор раздела в архиве");
                header.setOnClickListener(lstChangeTab);
                ws.addView(header);
            }

            for (int i = 0; i < list.size(); i++) {
                CTopic item1 = list.getList().get(i);

                item = addViewItem1(inflater, container, item1.title, i);
                ws.addView(item);
                addDiv(inflater, container, ws);
            }

            // The extra row gets id 0, which saveListItem treats as a request to create a new
            // topic from the entered title.
            item = addViewItem3(inflater, container, "Добавить новый раздел", 0);
            ws.addView(item);

        } else {

            // Default topic list. With no topics it shows two headers, the list header and a
            // no-sections message. SelectZenHint shows neither the list header (when topics exist)
            // nor the add-topic row.
            View item;
            arrImage = new ImageView[list.size()];

            if (list.size() == 0) {
                LinearLayout header = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                TextView htxt = (TextView) header.findViewById(R.id.header);
                htxt.setText(list.getHeader());
                header.setOnClickListener(lstChangeTab);
                ws.addView(header);

                LinearLayout header1 = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                TextView htxt1 = (TextView) header1.findViewById(R.id.header);
                htxt1.setText("Не создано ни одного раздела");
                ws.addView(header1);
            } else {
                if(!mode.contains("SelectZenHint")) {
                    LinearLayout header = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                    TextView hdtext = (TextView) header.findViewById(R.id.header);
                    hdtext.setText(list.getHeader());
                    header.setOnClickListener(lstChangeTab);
                    ws.addView(header);
                }
            }

            for (int i = 0; i < list.size(); i++) {
                CTopic item1 = list.getList().get(i);

                item = addViewItem1(inflater, container, item1.title, i);
                ws.addView(item);
                addDiv(inflater, container, ws);
            }

            if(!mode.contains("SelectZenHint")) {
                item = addViewItem3(inflater, container, "Добавить новый раздел", 0);
                ws.addView(item);
            }
        }
    }

    /**
     * Clears and rebuilds the rows from the current list; the popup calls it after swapping list
     * for another course or category.
     */
    public void updateTopicList() {
        mws.removeAllViews();
        addViewItems(mInflater, mContainer, mws);
    }

    /**
     * The checks run in this order and the first match wins, so any mode not listed falls back to
     * the generic section-choice title.
     */
    @Override
    String headerText() {
        if(mode.contains("SelectZenHint"))
            return getString(R.string.alarm_select_hint);

        if(mode.contains("RegCheckItem"))
            return "Выбор отчета";

        if(mode.contains("TaskToTimer"))
            return "Выбор практики";

        if(mode.contains("TimerSelect"))
            return "Выбор практики";

        if(mode.contains("Archive"))
            return "Разделы архива";

        return "Выбор раздела";
    }

    /**
     * The initial OK button label. Move and Archive modes load a task or note in onCreate; the New
     * modes load neither, so their button offers to create without a section, since save() accepts
     * having no selection there.
     */
    @Override
    String okButtonText() {
        if(mode.contains("SelectZenHint"))
            return getString(R.string.close_button);

        if(mode.contains("RegCheckItem"))
            return "Закрыть";

        if(mode.contains("TaskToTimer"))
            return "Закрыть";

        if(mode.contains("TimerSelect"))
            return "Новый таймер";

        if(mode.contains("Archive"))
            return "В общий архив";

        if(task == null && note == null)
            return "Создать без раздела";

        return "Выбрать раздел";
    }

    /**
     * Relabels the OK button with a select wording for the current mode. The int argument shadows
     * the mode field and is ignored, which is why the checks use this.mode.
     */
    @Override
    void onMasterItemChange(int mode) {
        if(okButton != null) {
            if(this.mode.contains("SelectZenHint"))
                okButton.setText(getString(R.string.select_btn));
            else if(this.mode.contains("RegCheckItem"))
                okButton.setText("Выбрать отчет");
            else if(this.mode.contains("TaskToTimer"))
                okButton.setText("Выбрать практику");
            else if(this.mode.contains("TimerSelect"))
                okButton.setText("Выбрать практику");
            else
                okButton.setText("Выбрать раздел");
        }
    }

    /**
     * Handles the add-topic row. Only id 0 with a non-empty title adds a topic to list, after
     * which the rows are rebuilt so the new topic appears.
     */
    @Override
    void saveListItem(String title, int id) {
        if(id == 0 && title.length() > 0) {
            list.addTopic(title);
            mws.removeAllViews();
            addViewItems(mInflater, mContainer, mws);

            // Refreshes the tab that shows topics of the list's category and selects its entry at
            // count() - 2; for example, a sub-toolbar of 5 entries selects index 3. Category 7
            // uses the fragment of the current pager page instead of looking one up by tag.
            switch(list.category) {
                case 1:
                    FStructureList tm = (FStructureList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabTaskFragTag);
                    if(tm != null) {
                        tm.updateSubToolBar();
                        tm.subTollBar.setSelected(tm.subTollBar.count() - 2);
                    }
                    break;

                case 3:
                    FNoteList nm = (FNoteList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabNoteFragTag);
                    if(nm != null) {
                        nm.updateSubToolBar();
                        nm.subTollBar.setSelected(nm.subTollBar.count() - 2);
                    }
                    break;

                case 5:
                    FCheckList cm1 = (FCheckList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabCheckFragTag);
                    if(cm1 != null) {
                        cm1.updateSubToolBar();
                        cm1.subTollBar.setSelected(cm1.subTollBar.count() - 2);
                    }
                    break;

                case 7:
                    FCourseTab cstab1 = (FCourseTab)MainActivity.instance.arrTabFragments[MainActivity.instance.tabPager.getCurrentItem()];
                    if(cstab1 != null) {
                        cstab1.updateSubToolBar();
                        cstab1.subTollBar.setSelected(cstab1.subTollBar.count() - 2);
                    }
                    break;

                case 9:
                    FArchiveList amlist = (FArchiveList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabArchiveFragTag);
                    if(amlist != null) {
                        amlist.updateSubToolBar();
                        amlist.subTollBar.setSelected(amlist.subTollBar.count() - 2);
                    }
                    break;
            }
        }
    }

    /**
     * Carries out the picked action for the first mode substring that matches, then closes the
     * picker. Every branch returns false.
     */
    @Override
    boolean save() {

        // Only acts when a topic is selected. The note takes that topic's id. A category 7 topic
        // also gives the note _id_work -7 and that topic's profileID as _id_profile; any other
        // topic resets them to 0 and Settings.profileID.
        if(mode.contains("MoveNote")) {
            if(selectedMode >= 0) {
                note._id_topic = list.getList().get(selectedMode)._id;
                if( list.getList().get(selectedMode).category == 7) {
                    note._id_work = -7;
                    note._id_profile = list.getList().get(selectedMode).profileID;
                } else {
                    note._id_work = 0;
                    note._id_profile = Settings.profileID;
                }
                note.saveMe();
                // The activity is finished before the tabs are refreshed; the refresh goes through
                // MainActivity.instance and does not depend on this fragment.
                getActivity().finish();

                FCourseTab fr1 = (FCourseTab)MainActivity.instance.arrTabFragments[MainActivity.instance.tabPager.getCurrentItem()];
                if(fr1 != null)
                    fr1.updateCurrentTab();

                FNoteList fr2 = (FNoteList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabNoteFragTag);
                if(fr2 != null) {
                    fr2.updateCurrentTab();
                }

                // After a move into a course, the tab of that course is refreshed as well as the
                // current page and the notes tab.
                if(note._id_work == -7) {
                    FCourseTab fr3 = MainActivity.instance.getFragmentByCourse(note._id_profile);
                    if(fr3 != null)
                        fr3.updateCurrentTab();
                }
            }

            return false;
        }

        // Same rule as for notes, but the course mark is task.category: 7 with the topic's
        // profileID, otherwise category 0 with Settings.profileID. For example, a category 7 topic
        // with profileID 12 sets category 7 and _id_profile 12.
        if(mode.contains("MoveTask")) {
            if(selectedMode >= 0) {
                task._id_topic = list.getList().get(selectedMode)._id;
                if( list.getList().get(selectedMode).category == 7) {
                    task.category = 7;
                    task._id_profile = list.getList().get(selectedMode).profileID;
                } else {
                    task.category = 0;
                    task._id_profile = Settings.profileID;
                }
                task.saveMe();

                // With a listener the picker was pushed inside a FragmentActivity, so it refreshes
                // the caller's header and steps back. Without one it finishes the activity.
                if(okListener != null) {
                    okListener.updateHeader();
                    FragmentActivity activity = (FragmentActivity) getActivity();
                    activity.backFragment();
                }
                else
                    getActivity().finish();

                FCourseTab fr1 = (FCourseTab)MainActivity.instance.arrTabFragments[MainActivity.instance.tabPager.getCurrentItem()];
                if(fr1 != null)
                    fr1.updateCurrentTab();

                FStructureList fr2 = (FStructureList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabTaskFragTag);
                if(fr2 != null)
                    fr2.updateCurrentTab();

                if(task.category == 7) {
                    FCourseTab fr3 = MainActivity.instance.getFragmentByCourse(task._id_profile);
                    if(fr3 != null)
                        fr3.updateCurrentTab();
                }
            }

            return false;
        }

        // Same update as MoveTask; only the refreshed list tab differs, the check tab instead of
        // the task tab.
        if(mode.contains("MoveCheck")) {
            if(selectedMode >= 0) {
                task._id_topic = list.getList().get(selectedMode)._id;
                if( list.getList().get(selectedMode).category == 7) {
                    task.category = 7;
                    task._id_profile = list.getList().get(selectedMode).profileID;
                } else {
                    task.category = 0;
                    task._id_profile = Settings.profileID;
                }
                task.saveMe();

                if(okListener != null) {
                    okListener.updateHeader();
                    FragmentActivity activity = (FragmentActivity) getActivity();
                    activity.backFragment();
                }
                else
                    getActivity().finish();

                FCourseTab fr1 = (FCourseTab)MainActivity.instance.arrTabFragments[MainActivity.instance.tabPager.getCurrentItem()];
                if(fr1 != null)
                    fr1.updateCurrentTab();

                FCheckList fr2 = (FCheckList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabCheckFragTag);
                if(fr2 != null)
                    fr2.updateCurrentTab();

                if(task.category == 7) {
                    FCourseTab fr3 = MainActivity.instance.getFragmentByCourse(task._id_profile);
                    if(fr3 != null)
                        fr3.updateCurrentTab();
                }
            }

            return false;
        }

        // The activity is finished and the detail screen opens with the selected topic id, or with
        // 0 when none is selected, together with the title from the factory.
        if(mode.contains("NewSingle")) {
            if(selectedMode >= 0) {
                int topic = list.getList().get(selectedMode)._id;

                getActivity().finish();
                MainActivity.instance.setDetailFragmentWithTitle("Task", "Single", topic, title);
            } else {
                getActivity().finish();
                MainActivity.instance.setDetailFragmentWithTitle("Task", "Single", 0, title);
            }

            return false;
        }

        if(mode.contains("NewRepeat")) {
            if(selectedMode >= 0) {
                int topic = list.getList().get(selectedMode)._id;

                getActivity().finish();
                MainActivity.instance.setDetailFragmentWithTitle("Task", "Repeat", topic, title);
            } else {
                getActivity().finish();
                MainActivity.instance.setDetailFragmentWithTitle("Task", "Repeat", 0, title);
            }

            return false;
        }

        if(mode.contains("NewNote")) {
            if(selectedMode >= 0) {
                int topic = list.getList().get(selectedMode)._id;

                getActivity().finish();
                MainActivity.instance.setDetailFragment("Note", "Add", topic);
            } else {
                getActivity().finish();
                MainActivity.instance.setDetailFragment("Note", "Add", 0);
            }

            return false;
        }

        // With no selection topicID stays 0, so the note is archived outside any archive topic.
        // Its _id_task is cleared, and updateListItem is told the item changed.
        if(mode.contains("ArchiveNote")) {
            int topicID = 0;

            if(selectedMode >= 0)
                topicID = list.getList().get(selectedMode)._id;

            note.archive = 1;
            note._id_task = 0;
            note._id_topic = topicID;
            note.saveMe();

            getActivity().finish();
            MainActivity.instance.updateListItem(note, true);

            return false;
        }

        // Same as ArchiveNote, except the task's other fields are left as they are.
        if(mode.contains("ArchiveTask")) {
            int topicID = 0;

            if(selectedMode >= 0)
                topicID = list.getList().get(selectedMode)._id;

            task.archive = 1;
            task._id_topic = topicID;
            task.saveMe();

            getActivity().finish();
            MainActivity.instance.updateListItem(task, true);

            return false;
        }

        if(mode.contains("ArchiveCheck")) {
            int topicID = 0;

            if(selectedMode >= 0)
                topicID = list.getList().get(selectedMode)._id;

            task.archive = 1;
            task._id_topic = topicID;
            task.saveMe();

            getActivity().finish();
            MainActivity.instance.updateListItem(task, true);

            return false;
        }

        // Archives a whole section. The topic gets category 31 and stores the chosen archive topic
        // id in profileID (0 if none). Each note under it is marked archived, moved to that
        // archive topic and given _id_head equal to the original topic id.
        if(mode.contains("ArchiveSectionNote")) {
            int topicID = 0;

            if(selectedMode >= 0)
                topicID = list.getList().get(selectedMode)._id;

            // The topic must be rewritten before its notes are loaded, since the note query below
            // uses topic._id.
            topic.category = 31;
            topic.profileID = topicID;
            topic.saveMe();

            LNote list = new LNote(topic._id, "ASC", 0);

            for(int i = 0; i < list.size(); i++) {
                CNote note = list.getList().get(i);
                note.archive = 1;
                note._id_topic = topicID;
                note._id_head = topic._id;
                note.saveMe();
            }

            FNoteList nm = (FNoteList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabNoteFragTag);
            if(nm != null) {
                nm.updateSubToolBar();
                // The notes tab is rebuilt and reset to its first entry, because the archived
                // section has left its toolbar.
                nm.subTollBar.setSelected(0);
            }
            getActivity().finish();

            return false;
        }

        // Same pattern as the note section: the tasks loaded with third argument 0 are archived
        // under the chosen topic, with _id_head set to the original topic id.
        if(mode.contains("ArchiveSectionTask")) {
            int topicID = 0;

            if(selectedMode >= 0)
                topicID = list.getList().get(selectedMode)._id;

            topic.category = 31;
            topic.profileID = topicID;
            topic.saveMe();

            LTask tlist = new LTask(null, topic._id, 0);

            for(int i = 0; i < tlist.size(); i++) {
                CTask task1 = tlist.getList().get(i);
                task1.archive = 1;
                task1._id_topic = topicID;
                task1._id_head = topic._id;
                task1.saveMe();
            }

            FStructureList sm = (FStructureList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabTaskFragTag);
            if(sm != null) {
                sm.updateSubToolBar();
                sm.subTollBar.setSelected(0);
            }
            getActivity().finish();

            return false;
        }

        // Differs from the task section only in loading its list with third argument 1 and
        // refreshing the check tab.
        if(mode.contains("ArchiveSectionCheck")) {
            int topicID = 0;

            if(selectedMode >= 0)
                topicID = list.getList().get(selectedMode)._id;

            topic.category = 31;
            topic.profileID = topicID;
            topic.saveMe();

            LTask tlist = new LTask(null, topic._id, 1);

            for(int i = 0; i < tlist.size(); i++) {
                CTask task1 = tlist.getList().get(i);
                task1.archive = 1;
                task1._id_topic = topicID;
                task1._id_head = topic._id;
                task1.saveMe();
            }

            FCheckList cm = (FCheckList)MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabCheckFragTag);
            if(cm != null) {
                cm.updateSubToolBar();
                cm.subTollBar.setSelected(0);
            }
            getActivity().finish();

            return false;
        }

        // A course topic holds all three kinds, so the tasks loaded with argument 0, those loaded
        // with argument 1, and the notes are each archived in turn with the same topic and
        // _id_head values.
        if(mode.contains("ArchiveCourseTopic")) {
            int topicID = 0;

            if(selectedMode >= 0)
                topicID = list.getList().get(selectedMode)._id;

            topic.category = 31;
            topic.profileID = topicID;
            topic.saveMe();

            LTask tlist = new LTask(null, topic._id, 0);

            for(int i = 0; i < tlist.size(); i++) {
                CTask task1 = tlist.getList().get(i);
                task1.archive = 1;
                task1._id_topic = topicID;
                task1._id_head = topic._id;
                task1.saveMe();
            }

            tlist = new LTask(null, topic._id, 1);

            for(int i = 0; i < tlist.size(); i++) {
                CTask task1 = tlist.getList().get(i);
                task1.archive = 1;
                task1._id_topic = topicID;
                task1._id_head = topic._id;
                task1.saveMe();
            }

            LNote nlist = new LNote(topic._id, "ASC", 0);

            for(int i = 0; i < nlist.size(); i++) {
                CNote note = nlist.getList().get(i);
                note.archive = 1;
                note._id_topic = topicID;
                note._id_head = topic._id;
                note.saveMe();
            }

            // The course tab is looked up from the course of the current pager page and reset to
            // its first sub-toolbar entry.
            CCourse course = MainActivity.instance.getCurrentTabCourse();
            if(course != null) {
                FCourseTab cstab = MainActivity.instance.getFragmentByCourse(course._id);
                cstab.updateSubToolBar();
                cstab.subTollBar.setSelected(0);
            }

            getActivity().finish();

            return false;
        }

        // Opens the report form for the selected task id, then finishes; with nothing selected it
        // only finishes.
        if(mode.contains("RegCheckItem")) {
            if(selectedMode >= 0) {
                int id = tlist.getList().get(selectedMode)._id;
                MainActivity.instance.setDetailFragment("RegForm", "Reg", id);
            }

            getActivity().finish();

            return false;
        }

        if(mode.contains("TaskToTimer")) {
            if(selectedMode >= 0) {
                CTask task = tlist.getList().get(selectedMode);
                // The timer loaded in onCreate is copied into a new CTimerProgram. It is saved
                // before its _id is copied into the task, then saved again after taking the task's
                // _id, so each record refers to the other.
                timer = new CTimerProgram(timer);
                timer.saveMe();

                task._id_timer = timer._id;
                task.saveMe();

                timer._id_task = task._id;
                timer.saveMe();

                MainActivity.instance.setDetailFragment("Timer", "Task", task._id);
            }

            getActivity().finish();

            return false;
        }

        // With a task selected, that task's timer screen opens; otherwise a free timer screen
        // opens with id 0.
        if(mode.contains("TimerSelect")) {
            if(selectedMode >= 0) {
                CTask task = tlist.getList().get(selectedMode);
                MainActivity.instance.setDetailFragment("Timer", "Task", task._id);
            } else {
                MainActivity.instance.setDetailFragment("Timer", "Free", 0);
            }

            getActivity().finish();

            return false;
        }

        // Reports the selected row index, not a topic id, through the listener's tag argument,
        // then steps back in the FragmentActivity instead of finishing it.
        if(mode.contains("SelectZenHint")) {

            if(selectedMode >= 0) {
                okListener.onSave(selectedMode, 0, 0, null);
            }

            FragmentActivity activity = (FragmentActivity)getActivity();
            activity.backFragment();

            return false;
        }

        // Modes that match no branch just close the activity.
        getActivity().finish();
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "TopicList";
    }

    /**
     * The result callback is left empty; the picker itself takes no results back.
     */
    @Override
    public void onSave(int tag, int mode, int param, DateManager date) {

    }

    /**
     * The topic list is reloaded with its own profileID and category, so rows added elsewhere show
     * up, and then rebuilt; selectedMode is left unchanged.
     */
    @Override
    public void updateHeader() {
        list = new LTopic(list.profileID, list.category);
        mws.removeAllViews();
        addViewItems(mInflater, mContainer, mws);
    }
}
