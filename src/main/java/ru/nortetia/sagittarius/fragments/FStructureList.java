/*
 * Shows the task screen: a scrollable tab bar of topics (sections) and, below it, a sectioned list
 * of the selected topic's tasks, grouped by repeat period. onCreateView builds the SubToolBar,
 * restores the tab saved in Settings.taskTopicID and fills a TaskListAdapter. The adapter reads
 * that same setting rather than its own arguments, so each tab change must store the topic before
 * rebuilding. Per-row popup menus either change a task's registrations in place or hand off to
 * MainActivity.setDetailFragment. onSave brings edits made there back into the list, either as a
 * full rebuild or as a single-item reload.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTopic;

/**
 * SubToolBar calls back through OnChangeListener on tab changes and long clicks, and
 * OnSaveListener receives onSave.
 */
public class FStructureList extends CFragment implements SubToolBar.OnChangeListener, CFragment.OnSaveListener {

    /**
     * The topic tab strip; its selected index and getSelectedItem() (a topic id, or -1 for the
     * add-topic entry) drive every list refresh in this class.
     */
    public SubToolBar subTollBar = null;
    LinearLayout tabBar = null;
    /**
     * Kept after onCreateView returns because the adapter's getItemView and updateSubToolBar still
     * need to inflate views later.
     */
    LayoutInflater mInflater = null;
    ListView listView = null;

    TaskListAdapter listAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The tab bar is created before the layout is inflated, with the task filter;
        // updateSubToolBar resets it to the same filter when rebuilding.
        subTollBar = new SubToolBar(SubToolBar.FilterType.task, this);

        View view = inflater.inflate(R.layout.fragment_task_list, container, false);

        mInflater = inflater;

        tabBar = (LinearLayout) view.findViewById(R.id.tabBar);
        // Tab views are added first, then the scroll view is attached and the saved topic is
        // selected, and only after that is the adapter filled, so the first list shown belongs to
        // the restored tab.
        subTollBar.addViews(tabBar, inflater, getActivity());

        subTollBar.scroll = (HorizontalScrollView) view.findViewById(R.id.tabScroll);

        subTollBar.setSelectedById(Settings.taskTopicID);

        listView = (ListView) view.findViewById(R.id.listView);
        listAdapter = new TaskListAdapter(inflater);
        // The three arguments are passed, but updateList builds its sections from
        // Settings.profileID and Settings.taskTopicID.
        listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
        AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View itemClicked,
                                    int position,
                                    long id) {
                // Only real task rows carry a CTask tag, set at the end of getItemView; the demo
                // card has no tag and handles its own clicks, so this check keeps the cast from
                // failing. The exact class comparison also means a subclass instance would not
                // match.
                if (itemClicked.getTag() != null && itemClicked.getTag().getClass() == CTask.class) {
                    CTask task = (CTask) itemClicked.getTag();
                    MainActivity activity = (MainActivity) getActivity();
                    activity.setDetailFragment("Task", "View", task._id);
                }
            }
        };
        listView.setOnItemClickListener(listItemListener);
        listView.setAdapter(listAdapter);

        ((MainActivity) getActivity()).tabTaskFragTag = getTag();

        return view;
    }

    @Override
    public String getFragmentTag() { return "TaskList"; }

    @Override
    public void refreshFragment() {

    }

    @Override
    public void onSubToolBarChange() {
        // Any tab callback that arrives before the adapter exists, or while no tab is selected, is
        // ignored.
        if (listAdapter == null) return;
        if (subTollBar.isSelectedItem() == false) return;
        // -1 marks the add-topic entry: it opens the new-topic dialog instead of filtering, and
        // Settings.taskTopicID keeps the previously stored topic.
        if (subTollBar.getSelectedItem() == -1) {
            addNewTopic();
        } else {
            Settings.taskTopicID = subTollBar.getSelectedItem();
            // The topic must be stored before updateList runs, because the adapter queries
            // Settings.taskTopicID, not the values passed to it.
            Settings.saveSettings();
            listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
            // Setting the adapter again makes the ListView drop its old rows and rebuild from
            // scratch; updateCurrentTab uses notifyDataSetChanged instead.
            listView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onIconToolsSelect(int command, View view) {
    }

    @Override
    public void onSubToolBarLongClic(View view) {

        // The first and last tab entries get no topic menu; the guard compares tab indexes, not
        // topic ids.
        if (subTollBar.selected == 0) return;
        if (subTollBar.selected == subTollBar.count() - 1) return;

        PopupMenu popup_menu = new PopupMenu(getActivity(), view);
        // On Android P and later a divider separates group 1 (archive, rename) from group 2
        // (delete); older versions show the three items without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) popup_menu.getMenu().setGroupDividerEnabled(true);
        popup_menu.getMenu().add(1, 1, 1, "Поместить раздел в архив");
        popup_menu.getMenu().add(1, 2, 2, "Изменить название раздела");
        popup_menu.getMenu().add(2, 3, 3, "Удалить раздел совсем");
        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 1: {

                        // Archiving is done by the TopicList detail screen, which receives the
                        // selected topic id with the ArchiveSectionTask mode.
                        int topic_id = subTollBar.getSelectedItem();
                        MainActivity activity = (MainActivity) getActivity();
                        activity.setDetailFragment("TopicList", "ArchiveSectionTask", topic_id);

                        break;
                    }
                    case 2: {

                        // Редактирование одного раздела

                        final int topic_id = subTollBar.getSelectedItem();
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
                        final EditText input = new EditText(MainActivity.instance);
                        input.setLines(1);

                        // The dialog title shows the tab's current name while the hint asks for
                        // the new one.
                        alert.setTitle(subTollBar.getTitle(subTollBar.selected));
                        input.setHint("Новое название раздела");

                        // The EditText is wrapped in a FrameLayout so its 20dp side margins take
                        // effect inside the dialog.
                        FrameLayout container = new FrameLayout(MainActivity.instance);
                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                        params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                        input.setLayoutParams(params);
                        container.addView(input);
                        alert.setView(container);

                        input.setFocusable(true);
                        input.setFocusableInTouchMode(true);

                        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input.getText().toString();
                                // Only an empty string is rejected; a title of spaces such as "  "
                                // passes isEmpty and is saved.
                                if (!title.isEmpty()) {
                                    // A topic is built from the id, only its title is changed and
                                    // saved, and the tab label is updated in place without
                                    // rebuilding the tab bar.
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
                                // Canceled.
                            }
                        });

                        alert.show();

                        break;
                    }
                    case 3: {

                        // Удалить раздел
                        final int topic_id = subTollBar.getSelectedItem();

                        // A topic can be deleted only when an LTask query for it returns no tasks;
                        // otherwise a toast explains that only empty sections can be removed.
                        LTask list = new LTask(null, topic_id, 0);
                        if (list.size() == 0) {

                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.instance);
                            dialog.setTitle(subTollBar.getTitle(subTollBar.selected));
                            dialog.setMessage("Удалить выбранный раздел ?");
                            // Not cancelable, so the user must choose delete or cancel explicitly.
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(
                                    "Удалить",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            CTopic topic = new CTopic(topic_id);
                                            topic.deleteMe();
                                            // After deletion the whole tab bar is rebuilt so the
                                            // removed topic's tab disappears.
                                            updateSubToolBar();
                                        }
                                    });
                            dialog.setNegativeButton(
                                    "Отменить",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                        }
                                    });
                            dialog.show();

                        } else {
                            Toast.makeText(getActivity(), "Удалить можно только пустой раздел", Toast.LENGTH_LONG).show();
                        }

                        break;
                    }

                }
                // Every menu id, matched or not, is reported as handled.
                return true;
            }
        });
        popup_menu.show();

    }

    /**
     * Reached when the add-topic tab (id -1) is chosen; creates a topic for the current profile
     * from a one-line name.
     */
    public void addNewTopic() {

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
        alert.setTitle("Новый раздел");
        alert.setMessage("для задач и курсов");
        final EditText input = new EditText(MainActivity.instance);
        input.setLines(1);
        input.setHint("Введите название раздела");

        FrameLayout container = new FrameLayout(MainActivity.instance);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
        params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String title = input.getText().toString();
                if (!title.isEmpty()) {
                    // The new topic is saved with Settings.profileID and the value 1; the demo
                    // card's topic lookup passes the same 1 to LTopic.
                    CTopic item = new CTopic(title, Settings.profileID, 1);
                    item.saveMe();
                    // Tabs are rebuilt first so the new topic has a tab, then the second-to-last
                    // entry is selected, e.g. index 3 when count() returns 5.
                    updateSubToolBar();
                    MainActivity.instance.logEvent("AddTopic", "Task");
                    subTollBar.setSelected(subTollBar.count() - 2);
                } else {
                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название раздела не может быть пустое", Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                subTollBar.setSelected(0);
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing with back or an outside tap takes the same path as Cancel and selects
                // tab 0.
                subTollBar.setSelected(0);
            }
        });

        alert.show();
    }

    public void updateSubToolBar() {
        // Old tab views are removed before addViews adds them again; without this every rebuild
        // would append a second set of tabs.
        tabBar.removeAllViewsInLayout();
        subTollBar.setFilter(SubToolBar.FilterType.task);
        subTollBar.addViews(tabBar, mInflater, getActivity());
    }

    public void updateCurrentTab() {
        // Refreshes the list while keeping the current adapter attached, unlike onSubToolBarChange
        // which sets it again.
        listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Sectioned adapter: taskList holds one task list per section and headerList the matching
     * header, always with the same length and index.
     */
    class TaskListAdapter extends ASectionListAdapter {

        /**
         * Both arrays start empty so the section count is 0 until the first updateList.
         */
        protected ADataSet[] taskList = new LTask[0];
        protected String[] headerList = new String[0];

        public TaskListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        public void updateList(SubToolBar.FilterType filterType, int filterOrder, int filterValue) {

            // Four queries, one per period type, each limited to the current profile and the topic
            // stored in Settings.taskTopicID.
            LTask taskList1 = new LTask(Settings.profileID,
                    Settings.taskTopicID,
                    CTask.TaskPeriodType.Single);

            LTask taskList2 = new LTask(Settings.profileID,
                    Settings.taskTopicID,
                    CTask.TaskPeriodType.Day);

            LTask taskList3 = new LTask(Settings.profileID,
                    Settings.taskTopicID,
                    CTask.TaskPeriodType.Week);

            LTask taskList4 = new LTask(Settings.profileID,
                    Settings.taskTopicID,
                    CTask.TaskPeriodType.Month);

            // Two passes: first count the non-empty lists to size the arrays exactly, then fill
            // them in the fixed order Single, Day, Week, Month. Example: only Day and Month have
            // tasks, so count is 2 and the sections become every-day then every-month.
            int count = 0;
            if (taskList1.size() > 0) count++;
            if (taskList2.size() > 0) count++;
            if (taskList3.size() > 0) count++;
            if (taskList4.size() > 0) count++;

            headerList = new String[count];
            taskList = new LTask[count];

            count = 0;

            if (taskList1.size() > 0) {
                headerList[count] = "Разовые задачи";
                taskList[count] = taskList1;
                count++;
            }
            if (taskList2.size() > 0) {
                headerList[count] = "Каждый день";
                taskList[count] = taskList2;
                count++;
            }
            if (taskList3.size() > 0) {
                headerList[count] = "Каждую неделю";
                taskList[count] = taskList3;
                count++;
            }
            if (taskList4.size() > 0) {
                headerList[count] = "Каждый месяц";
                taskList[count] = taskList4;
                count++;
            }

            // With no tasks of any period, one placeholder section is built; when its list is in
            // demoMode the adapter reports a single null row, which getItemView draws as the demo
            // card.
            if (taskList.length == 0) {
                headerList = new String[1];
                taskList = new LTask[1];
                headerList[0] = "Список задач";
                taskList[0] = new LTask("Task");
            }

        }

        @Override
        public View getItemView(ADataEntity item, View view, ViewGroup viewGroup) {

            // A null entity stands for the demo card, returned by getItemEntity for a demoMode
            // section; it is built from fixed string resources.
            if (item == null) {
                View itemView = mInflater.inflate(R.layout.item_today_list, viewGroup, false);

                TextView header = (TextView) itemView.findViewById(R.id.header);
                header.setText(R.string.demo_task_header);

                TextView title = (TextView) itemView.findViewById(R.id.title);
                title.setText(R.string.demo_task_title);

                TextView comment = (TextView) itemView.findViewById(R.id.comment);
                comment.setText(R.string.demo_task_comment);

                ImageView doneImage = (ImageView) itemView.findViewById(R.id.done);
                // The done mark is hidden because the demo card has no task behind it.
                doneImage.setVisibility(View.INVISIBLE);

                final ImageView menuButton = (ImageView) itemView.findViewById(R.id.button);
                // The whole card is clickable, not only the button; the popup is just anchored to
                // the button and uses the support-library PopupMenu.
                itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        android.support.v7.widget.PopupMenu popup_menu = new android.support.v7.widget.PopupMenu(getActivity(), menuButton);
                        popup_menu.getMenu().add(0, 1, 1, "Запланировать задачу");
                        popup_menu.getMenu().add(0, 2, 2, "Запланировать курс практки");
                        // Item ids are 1, 2, 4 and 5; the switch below handles exactly these.
                        popup_menu.getMenu().add(0, 4, 4, "Создать демонстрационный пример");
                        popup_menu.getMenu().add(0, 5, 5, "Открыть подробное описание");
                        popup_menu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case 1: {

                                        final MainActivity activity = (MainActivity) getActivity();
                                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
                                        final EditText input = new EditText(MainActivity.instance);
                                        input.setLines(1);

                                        alert.setTitle("Новая задача");
                                        input.setHint("Введите название задачи");

                                        FrameLayout container = new FrameLayout(MainActivity.instance);
                                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                                        params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                                        input.setLayoutParams(params);
                                        container.addView(input);
                                        alert.setView(container);

                                        input.setFocusable(true);
                                        input.setFocusableInTouchMode(true);


                                        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                String title = input.getText().toString();
                                                if (!title.isEmpty()) {
                                                    // Topic choice for the new task: with no topics it
                                                    // gets 0, with exactly one topic that topic's id,
                                                    // and with several the topic in
                                                    // Settings.taskTopicID. Example: a single topic with
                                                    // id 7 opens the editor with 7.
                                                    LTopic list = new LTopic(Settings.profileID, 1);
                                                    if (list.size() == 0) {
                                                        // The title typed here is passed on to the Single
                                                        // task editor; the task itself is created there.
                                                        activity.setDetailFragmentWithTitle("Task", "Single",0, title);
                                                    } else {
                                                        if (list.size() == 1) {
                                                            CTopic topic = list.getList().get(0);
                                                            activity.setDetailFragmentWithTitle("Task", "Single", topic._id, title);
                                                        } else {
                                                            activity.setDetailFragmentWithTitle("Task", "Single", Settings.taskTopicID, title);
                                                        }
                                                    }

                                                } else {
                                                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Canceled.
                                            }
                                        });

                                        alert.show();


                                        break;
                                    }
                                    case 2:
                                    {

                                        final MainActivity activity = (MainActivity) getActivity();
                                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
                                        final EditText input = new EditText(MainActivity.instance);
                                        input.setLines(1);

                                        // Same flow as the one-off task dialog, but the editor
                                        // opens in Repeat mode for a practice course.
                                        alert.setTitle("Новый курс практики");
                                        input.setHint("Введите название практики");

                                        FrameLayout container = new FrameLayout(MainActivity.instance);
                                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                                        params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                                        input.setLayoutParams(params);
                                        container.addView(input);
                                        alert.setView(container);

                                        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                String title = input.getText().toString();
                                                if (!title.isEmpty()) {
                                                    // Same topic choice as for a one-off task: 0, the
                                                    // only topic's id, or Settings.taskTopicID.
                                                    LTopic list = new LTopic(Settings.profileID, 1);
                                                    if (list.size() == 0 ) {
                                                        activity.setDetailFragmentWithTitle("Task", "Repeat", 0, title);
                                                    } else {
                                                        if (list.size() == 1) {
                                                            CTopic topic = list.getList().get(0);
                                                            activity.setDetailFragmentWithTitle("Task", "Repeat", topic._id, title);
                                                        } else {
                                                            activity.setDetailFragmentWithTitle("Task", "Repeat", Settings.taskTopicID, title);
                                                        }
                                                    }

                                                } else {
                                                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Canceled.
                                            }
                                        });

                                        alert.show();


                                        break;
                                    }

                                    case 4:
                                    {
                                        // Demo topic creation is delegated to MainActivity.
                                        MainActivity.instance.addDemoTopic();
                                        break;
                                    }

                                    case 5:
                                    {
                                        MainActivity activity = (MainActivity) getActivity();
                                        // Opens the help screen for tasks.
                                        activity.setDetailFragment("HelpMaster", "Task", 0);
                                        break;
                                    }

                                }
                                return true;
                            }
                        });
                        popup_menu.show();

                    }
                });

                return itemView;
            }

            // Every non-null entity here is a CTask. A fresh row is inflated on each call and the
            // recycled view argument is not used, so colour and visibility changes below never
            // carry over to another row.
            final CTask task = (CTask) item;
            View itemView = mInflater.inflate(R.layout.item_task_list, viewGroup, false);

            TextView timeView = (TextView) itemView.findViewById(R.id.time);
            timeView.setText(task.getTimeStr());

            final TextView titleView = (TextView) itemView.findViewById(R.id.title);
            titleView.setText(task.title);

            final TextView commentView = (TextView) itemView.findViewById(R.id.comment);
            commentView.setText(task.getAlarmStr());

            DateManager dm = new DateManager();

            TextView countView = (TextView) itemView.findViewById(R.id.count);
            // The count column is chosen in priority order: finish -1 leaves it blank, order -1
            // shows the focus label, one-off tasks show their start day, and repeating tasks are
            // compared with today's start.
            if (task.finish == -1) {
                countView.setText("");
            } else {
                if (task.order == -1) {

                    countView.setText("Фокус");

                } else {

                    if (task.period == CTask.TaskPeriodType.Single) {

                        dm = new DateManager(task.start);
                        countView.setText(dm.toStringDay(getActivity().getApplicationContext()));

                    } else {

                        // dm is today here. finish 0 means no end; a start later than today's
                        // start shows the start day; a finish before today's start shows the ended
                        // label; otherwise getCountStr. Example: a course starting tomorrow shows
                        // tomorrow's date.
                        if (task.finish == 0) {
                            countView.setText("Всегда");
                        } else if (task.start > dm.getStartTime()) {
                            dm = new DateManager(task.start);
                            countView.setText(dm.toStringDay(getActivity().getApplicationContext()));
                        } else if (task.finish < dm.getStartTime()) {
                            countView.setText("Завершен");
                        } else {
                            countView.setText(task.getCountStr());
                        }
                    }
                }
            }

            final TextView regView = (TextView) itemView.findViewById(R.id.info);
            // The last registration supplies the info line; is_alarm 0 words it as the last
            // completion, any other value as the last rating.
            CRegister reg = task.findLastRegister();
            if (task.is_alarm == 0) {
                if (reg != null) {
                    regView.setText("Выполнено " + reg.getTimeStr(getActivity().getApplicationContext()));
                } else {
                    regView.setText("Еще не выполнялось");
                }
            } else {
                if (reg != null) {
                    regView.setText("Последняя оценка " + reg.getTimeStr(getActivity().getApplicationContext()));
                } else {
                    regView.setText("Регистрации выполнения нет");
                }
            }

            final ImageView doneImage = (ImageView) itemView.findViewById(R.id.done);
            // The check mark is only ever hidden or given the ok image; when it is kept visible,
            // its visibility comes from the freshly inflated layout.
            if (task.is_alarm == 1) {
                doneImage.setVisibility(View.INVISIBLE);
            } else if (task.period == CTask.TaskPeriodType.Single) {
                if (reg == null) {
                    doneImage.setVisibility(View.INVISIBLE);
                } else {
                    doneImage.setImageResource(R.mipmap.ico_main_card_ok);
                }
            } else if (task.period == CTask.TaskPeriodType.Day) {
                // Daily tasks show the check only if there is a registration for today's period.
                if (task.findRegisterByPeriod(new DateManager()) == null) {
                    doneImage.setVisibility(View.INVISIBLE);
                } else {
                    doneImage.setImageResource(R.mipmap.ico_main_card_ok);
                }
            } else {
                DateManager today = new DateManager();
                // Week and month tasks look for a registration within the task's period that
                // contains today, built from today's start and task.period.
                DateManager period = new DateManager(today.getStartTime(), task.period);
                if (task.findRegisterByPeriod(period) == null) {
                    doneImage.setVisibility(View.INVISIBLE);
                } else {
                    doneImage.setImageResource(R.mipmap.ico_main_card_ok);
                }
            }

            boolean active = true;

            DateManager now = new DateManager();

            // A finish of 0 means the task has no end date, so it is never greyed out because of
            // dates. Any other finish, including -1, is checked against today's bounds; a course
            // that finishes today is still active, as the count column shows.
            if (task.finish != 0) {
                if (task.start > now.getStartTime()) active = false;
                if (task.finish < now.getStartTime()) active = false;
            }

            // A one-off task with any registration counts as done and is greyed out like an
            // inactive course.
            if (task.period == CTask.TaskPeriodType.Single) {
                if (task.findLastRegister() != null) active = false;
            }

            if (active == false) {

                timeView.setTextColor(getResources().getColor(R.color.black30));
                titleView.setTextColor(getResources().getColor(R.color.black30));
                commentView.setTextColor(getResources().getColor(R.color.black30));
                regView.setTextColor(getResources().getColor(R.color.black30));

                // Greyed rows explain why: not started yet if the start is after today's start,
                // otherwise the course ended on its finish date; for one-off tasks the done
                // message replaces both.
                if (task.start > now.getStartTime()) {
                    regView.setText("Курс выполнения еще не начался");
                } else {
                    DateManager dmt = new DateManager(task.finish);
                    regView.setText("Курс закончился " + dmt.toStringDay(getActivity().getApplicationContext()));
                }

                if (task.period == CTask.TaskPeriodType.Single) {
                    regView.setText("Задача выполнена");
                }

                // Inactive rows never show the check mark, even if a registration was found above.
                doneImage.setVisibility(View.INVISIBLE);

            }

            // Checked last so the postponed message overrides every other info text, including
            // those for inactive rows.
            if (task.finish == -1) {
                regView.setText("Курс временно отложен");
            }

            final ImageView menuButton = (ImageView) itemView.findViewById(R.id.button);
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    // The registration for today's period decides the options: without one, timer
                    // and register are offered, with one, cancel. time_mode 5 always offers timer
                    // and register and never cancel.
                    CRegister reg = task.findRegisterByPeriod(new DateManager());
                    PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) popup_menu.getMenu().setGroupDividerEnabled(true);
                    if ((reg == null) || (task.time_mode == 5)) {
                        popup_menu.getMenu().add(1, 0, 0, "Выполнить по таймеру");
                        popup_menu.getMenu().add(1, 2, 1, "Регистрировать выполнение");
                    }
                    if ((reg != null) && (task.time_mode != 5)) popup_menu.getMenu().add(1, 1, 2, "Отменить выполнение");
                    // The report is offered only for repeating tasks.
                    if (task.period != CTask.TaskPeriodType.Single) popup_menu.getMenu().add(1, 3, 3, "Отчет по выполнению");
                    popup_menu.getMenu().add(5, 7, 4, "Добавить заметку");
                    popup_menu.getMenu().add(3,8, 5, "Поместить в архив");
                    // Moving is offered only when the tab bar has more than two entries.
                    if (subTollBar.count() > 2) {
                        popup_menu.getMenu().add(3, 6, 6, "Переместить в раздел");
                    }
                    popup_menu.getMenu().add(5, 5, 7, "Удалить задачу совсем");
                    popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case 0: {

                                    MainActivity activity = (MainActivity) getActivity();
                                    activity.setDetailFragment("Timer", "Task", task._id);

                                    break;
                                }
                                case 1: {

                                    // Removes today's registration, then refreshes the info line
                                    // from whatever registration is now the last one (an older one
                                    // may remain) and hides the check.
                                    task.cancelRegisterByPeriod(new DateManager());
                                    CRegister reg = task.findLastRegister();
                                    if (reg != null) {
                                        regView.setText("Выполнено " + reg.getTimeStr(getActivity().getApplicationContext()));
                                    } else {
                                        regView.setText("Еще не выполнялось");
                                    }
                                    doneImage.setVisibility(View.INVISIBLE);

                                    break;
                                }
                                case 2: {

                                    // Repeating tasks are registered through the RegForm screen; a
                                    // one-off task is registered immediately for today and its row
                                    // updated in place without reloading the list.
                                    if (task.period != CTask.TaskPeriodType.Single) {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.setDetailFragment("RegForm", "Reg", task._id);
                                    } else {
                                        DateManager date = new DateManager();
                                        task.setRegisterByPeriod(date);
                                        CRegister reg = task.findLastRegister();
                                        if (reg != null) {
                                            regView.setText("Выполнено " + reg.getTimeStr(getActivity().getApplicationContext()));
                                        } else {
                                            regView.setText("Еще не выполнялось");
                                        }
                                        // Made visible explicitly because the mark may have been
                                        // hidden when the row was built.
                                        doneImage.setVisibility(View.VISIBLE);
                                        doneImage.setImageResource(R.mipmap.ico_main_card_ok);
                                    }

                                    break;
                                }
                                case 3: {

                                    MainActivity activity = (MainActivity) getActivity();
                                    activity.setDetailFragment("Report", "TaskList", task._id);

                                    break;
                                }
                                case 4: {

                                    MainActivity activity = (MainActivity) getActivity();
                                    activity.setDetailFragment("Task", "Edit", task._id);
                                    break;

                                }

                                case 5: {

                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                    dialog.setTitle("Удаление задачи");
                                    dialog.setMessage("Восстановить задачу и отчеты по ней будет невозможно, удалить навсегда ?");
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton(
                                            "Удалить",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    // After deleting, MainActivity.updateListItem is
                                                    // called with the task and true so that lists
                                                    // showing it can react.
                                                    task.deleteMe();
                                                    MainActivity.instance.updateListItem(task, true);
                                                }
                                            });
                                    dialog.setNegativeButton(
                                            "Отменить",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                }
                                            });
                                    dialog.show();

                                    break;

                                }

                                case 6: {

                                    // Moving is handled by the TopicList screen in MoveTask mode
                                    // with this task's id.
                                    MainActivity.instance.setDetailFragment("TopicList", "MoveTask", task._id);
                                    break;
                                }

                                case 7:
                                {
                                    MainActivity activity = (MainActivity) getActivity();
                                    // Notes are edited on a separate screen keyed by the task id.
                                    activity.setDetailFragment("Note", "Task", task._id);

                                    break;
                                }

                                case 8: {

                                    MainActivity activity = (MainActivity) getActivity();
                                    // Archiving goes through the TopicList screen in ArchiveTask
                                    // mode.
                                    activity.setDetailFragment("TopicList", "ArchiveTask", task._id);

                                    break;
                                }

                            }
                            return true;
                        }
                    });
                    popup_menu.show();
                }
            });

            // The tag is what the list's item click listener reads to open the task; rows without
            // it do not navigate.
            itemView.setTag(item);
            return itemView;
        }

        @Override
        public int getSectionCount() {
            // One section per non-empty period list, or exactly one for the placeholder.
            return taskList.length;
        }

        @Override
        public int getItemsInSection(int section) {
            // A demoMode section reports one row, the demo card, whatever its list holds.
            if (taskList[section].demoMode) {
                return 1;
            } else {
                return taskList[section].size();
            }
        }

        @Override
        public String getHeaderInSection(int section) {
            return headerList[section];
        }

        @Override
        public ADataEntity getItemEntity(int section, int position) {
            // Null tells getItemView to draw the demo card instead of a task row.
            if (taskList[section].demoMode) {
                return null;
            } else {
                return (ADataEntity) taskList[section].getList().get(position);
            }
        }

        @Override
        public void updateListItem(int id) {
            // Searches the sections in order and reloads only the first task whose id matches; the
            // cast holds because every section list is created as LTask. The adapter is notified
            // even when no task matched.
            CTask task = null;
            for (int i = 0; i < taskList.length; i++) {
                task = ((LTask) taskList[i]).getItemByID(id);
                if (task != null) break;
            }
            if (task != null) {
                task.loadMe(id);
            }
            notifyDataSetChanged();
        }

    }

    @Override
    public void onSave(int id, boolean added)
    {
        // A newly added task may belong to a period section that does not exist yet, so the whole
        // list is rebuilt through onSubToolBarChange; an edit only reloads that one task in place.
        if (added) {
            onSubToolBarChange();
        } else {
            listAdapter.updateListItem(id);
        }
    }

}
