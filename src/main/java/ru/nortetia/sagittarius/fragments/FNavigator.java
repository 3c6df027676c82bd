/*
 * A home screen that lists active trainings, regular tasks and shortcut links, grouped into titled
 * sections, for the period the user picks from a toolbar menu. The period lives in dayPointer.
 * Each menu choice replaces dayPointer, makes datePointer the same object, refreshes the action
 * bar title and then rebuilds the list through onSubToolBarChange. The inner TaskListAdapter reads
 * courses, tasks, topics and notes from the data classes on every rebuild and builds each row view
 * fresh, with popup menus and dialogs attached. Actions that change data rebuild the adapter and,
 * where tabs are affected, ask MainActivity to rebuild its pager.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CLink;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LCourse;
import ru.nortetia.sagittarius.classes.LLink;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTimerProgram;
import ru.nortetia.sagittarius.classes.LTopic;
import ru.nortetia.sagittarius.dialogs.CDateDialog;

/**
 * Acts as listener for its own SubToolBar and for save events. onSave keeps the list in step with
 * edits made in detail fragments, which are opened through MainActivity.setDetailFragment.
 */
public class FNavigator extends CFragment implements SubToolBar.OnChangeListener, CFragment.OnSaveListener  {

    /**
     * Only read by updateSubToolBar, which clears it and refills it from subTollBar, so it must be
     * set before that call.
     */
    LinearLayout tabBar = null;             // Панель с периодами
    /**
     * Kept from onCreateView so the adapter and updateSubToolBar can inflate rows and tabs after
     * the view is built.
     */
    LayoutInflater mInflater=null;          // Инфлейторы
    /**
     * The period the user chose. The toolbar menu always replaces it with a new object rather than
     * changing it in place.
     */
    public DateManager dayPointer = new DateManager();    // Указатель на дату, которым оперируют
    /**
     * After any rebuild this is the same object as dayPointer, so the two never drift apart. The
     * task filter in TaskListAdapter.updateList reads its start and end times.
     */
    public DateManager datePointer = new DateManager();   // Период запрсов из базы данных

    /**
     * Built with this fragment as the listener, so tab picks arrive in onSubToolBarChange. Its
     * selected index is what gets stored in Settings.todayTabID.
     */
    public SubToolBar subTollBar = new SubToolBar(SubToolBar.FilterType.today, this);
    ListView listView = null;    // Список
    /**
     * Created once in onCreateView and kept for the fragment's life. Its updateList refills the
     * same instance, and the instance is then set on listView again.
     */
    TaskListAdapter listAdapter = null;    // Адаптер списка

    @Override
    public String getFragmentTag(){return "Navigator";}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain R.id.listView; everything else on screen comes from adapter
        // rows.
        View view = inflater.inflate(R.layout.fragment_navigator, container, false);
        // Saved for later use, because getItemView and updateSubToolBar inflate outside this
        // method.
        mInflater = inflater;

        listView=(ListView)view.findViewById(R.id.listView);
        listAdapter = new TaskListAdapter(inflater);
        // The first fill happens here, before the adapter is attached, so the list opens with all
        // four sections already built.
        listAdapter.updateList();

        // Row taps are routed by the entity that getItemView stored as the row tag. Tasks open in
        // view mode and notes open in edit mode, each by its _id.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The classes are matched exactly with getClass(), so a subclass of CTask or CNote
                // would fall through. Course and link rows are ignored here; those rows react
                // through listeners on their own child views.
                if(view.getTag()!=null){
                    if(view.getTag().getClass()== CTask.class){
                        CTask task = (CTask) view.getTag();
                        MainActivity activity = (MainActivity) getActivity();
                        activity.setDetailFragment("Task", "View", task._id);
                    }
                    else if(view.getTag().getClass()== CNote.class){
                        CNote note = (CNote) view.getTag();
                        MainActivity activity = (MainActivity) getActivity();
                        activity.setDetailFragment("Note", "Edit", note._id);
                    }
                }
            }
        });

        // The adapter is attached only after the click listener is set.
        listView.setAdapter(listAdapter);

        ((MainActivity) getActivity()).tabNavigatorFragTag=this.getTag();
        return view;
    }

    @Override
    public void refreshFragment() {}

    /**
     * Rebuilds all sections and attaches the adapter again. Calling setAdapter on a ListView
     * resets its contents, so every visible row is rebuilt from the new data.
     */
    public void updateList(){
        listAdapter.updateList();
        listView.setAdapter(listAdapter);
    }

    /**
     * Вызываем, когда выбираем подзаголовок
     */
    @Override
    public void onSubToolBarChange() {
        // Before onCreateView has run, the adapter is null and a tab change is ignored entirely.
        // In that case nothing is saved to Settings and nothing is rebuilt.
        if(listAdapter!=null){
            // The selected tab is written to Settings and saved straight away, so it is stored
            // before the slower list rebuild starts.
            Settings.todayTabID = subTollBar.selected;
            Settings.saveSettings();

            // The pointers are synced before updateList, although updateList syncs them again
            // itself.
            setDatePointerByPeriod();
            listAdapter.updateList();
            listView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onSubToolBarLongClic(View view) {

    }

    /**
     * Rebuilds the tab strip from scratch: all child views are removed, then subTollBar adds its
     * views again. Needs tabBar and mInflater to be set.
     */
    public void updateSubToolBar(){
        tabBar.removeAllViewsInLayout();
        subTollBar.addViews(tabBar, mInflater, getActivity());

        // Only the calendar filter shows dates. Slot 0 gets the day text and slot 2 the month
        // text; the other slots keep whatever addViews gave them.
        if (subTollBar.filter == SubToolBar.FilterType.calendar) {
            subTollBar.setTitle(0, dayPointer.toStringDay(getActivity().getApplicationContext()));
            subTollBar.setTitle(2, dayPointer.toStringMonth(getActivity().getApplicationContext()));
        }
    }

    /**
     * Sets the tab caption and the action bar title to match dayPointer.period. A Day period shows
     * the toStringHeader text and a Week period shows toString. A Month period shows the month and
     * year, so a month pointer in March 2024 would read as its month text followed by ", 2024".
     * Any other period value leaves both headers as they were.
     */
    public void updateDateHeader(){
        switch(dayPointer.period) {
            case Day:
            {
                MainActivity activity = (MainActivity) getActivity();
                activity.updateTodayTabHeader("Сегодня");
                activity.getSupportActionBar().setTitle(dayPointer.toStringHeader(activity));
            }
            break;

            case Week:
            {
                MainActivity activity = (MainActivity) getActivity();
                activity.updateTodayTabHeader("Неделя");
                activity.getSupportActionBar().setTitle(dayPointer.toString(activity));
            }
            break;

            case Month:
                {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.updateTodayTabHeader("Месяц");
                    activity.getSupportActionBar().setTitle(dayPointer.toStringMonth(activity) + ", " + Integer.toString(dayPointer.getYear()));
                }
                break;
        }

    }

    /**
     * Opens the period menu anchored to the tapped icon; the command argument is not read. Every
     * choice ends the same way: dayPointer is set, datePointer is set to the same object,
     * updateDateHeader runs, then onSubToolBarChange saves the tab and rebuilds the list.
     */
    @Override
    public void onIconToolsSelect(int command, View view) {
        PopupMenu popup_menu = new PopupMenu(getActivity(), view);
        popup_menu.getMenuInflater().inflate(R.menu.period_today, popup_menu.getMenu());
        // Group dividers are only available from Android P (API 28), so older devices show the
        // menu without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            popup_menu.getMenu().setGroupDividerEnabled(true);
        }
        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.period_today:
                    {
                        // A fresh DateManager is used for today, and the old pointer object is
                        // dropped rather than changed.
                        dayPointer = new DateManager();
                        datePointer = dayPointer;
                        updateDateHeader();
                        onSubToolBarChange();
                    }
                    break;
                    case R.id.period_tomorrow:
                    {
                        // Tomorrow is built as today shifted once with shiftRight.
                        dayPointer = new DateManager();
                        dayPointer.shiftRight();
                        datePointer = dayPointer;
                        updateDateHeader();
                        onSubToolBarChange();
                    }
                    break;
                    case R.id.period_week:
                    {
                        DateManager today = new DateManager();
                        // The week and month choices take only the start time of a fresh today
                        // pointer and build a new pointer of the chosen period from it.
                        dayPointer = new DateManager(today.getStartTime(), CTask.TaskPeriodType.Week);
                        datePointer = dayPointer;
                        updateDateHeader();
                        onSubToolBarChange();
                    }
                    break;
                    case R.id.period_month:
                    {
                        DateManager today = new DateManager();
                        dayPointer = new DateManager(today.getStartTime(), CTask.TaskPeriodType.Month);
                        datePointer = dayPointer;
                        updateDateHeader();
                        onSubToolBarChange();
                    }
                    break;
                    // The pointers change only inside lst when a date is set. Opening and then
                    // dismissing the dialog leaves the period as it was.
                    case R.id.period_select: {
                        DatePickerDialog.OnDateSetListener lst = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // Получаем выбранную дату
                                dayPointer = new DateManager(day, month, (year + 1900));
                                // Rebuilding from the start time with the Day period makes any
                                // picked date a one-day period, whatever period the three-number
                                // constructor produced.
                                dayPointer = new DateManager(dayPointer.getStartTime(), CTask.TaskPeriodType.Day);
                                datePointer = dayPointer;
                                updateDateHeader();
                                onSubToolBarChange();
                            }
                        };
                        // The dialog is given the current datePointer together with the callback.
                        CDateDialog dialog = new CDateDialog(getActivity(), lst, datePointer);

                        dialog.show();
                    }
                    break;
                }

                return true;
            }
        });

        popup_menu.show();
    }

    /**
     * onSubToolBarChange calls this just before rebuilding the list.
     */
    public void setDatePointerByPeriod(){
        // The two pointers become the same object here, as updateList makes them too.
        datePointer = dayPointer;
    }

    /**
     * Called after a detail fragment saves. A new record can change which rows and sections exist,
     * so the whole list is rebuilt. An edited record is only reloaded in place by its id.
     */
    @Override
    public void onSave(int id, boolean added) {
        if (added) {
            updateList();
        } else {
            listAdapter.updateListItem(id);
        }
    }
// ------------------------------------------------------------------------- LISTS

    class TaskListAdapter extends ASectionListAdapter {

        /**
         * Holds one data set per section, indexed the same way as headerList. It starts with
         * length 0, so the adapter reports no sections until updateList has run.
         */
        protected ADataSet[] taskList = new LTask[0]; // Массив списков = секций
        /**
         * The header text is also used as a key: headerMenuLst switches on these exact strings, so
         * renaming a header here changes which menu it gets.
         */
        protected String[] headerList = new String[0];

        /**
         * All row views are inflated with the fragment's mInflater in getItemView.
         */
        public TaskListAdapter(LayoutInflater inflater){
            super(inflater);
        }

        /**
         * Builds four sections from scratch on every call. Section 0 holds courses, section 1
         * holds tasks that fit the period, section 2 holds creation shortcuts and section 3 holds
         * the timer shortcut. If section 0 or 1 comes out empty, it is swapped for a single link
         * that creates the first entry. Nothing is carried over from the previous build, so course
         * expanded flags and loaded entities are read again each time.
         */
        public void updateList(){
            // Every date check below reads the period picked from the toolbar menu.
            datePointer = dayPointer;
            // Both arrays are replaced rather than cleared, so getSectionCount becomes 4 after the
            // first call.
            headerList = new String[4];
            taskList = new ADataSet[4];
            headerList[0] = "Активные тренинги";
            headerList[1] = "Регулярная практика";
            headerList[2] = "Основные возможности";
            headerList[3] = "Дополнительные возможности";

            // Подготовка массивов
            LTask list = new LTask();

            // Tasks are read from three separate lists, one per period type. Only those in
            // category 0 reach the Regular practice section, in day, then week, then month order.
            LTask dayList = new LTask(null, CTask.TaskPeriodType.Day);
            LTask weekList = new LTask(null, CTask.TaskPeriodType.Week);
            LTask monthList = new LTask(null, CTask.TaskPeriodType.Month);

            // For day tasks, an order of -1 excludes the task as well. The week and month loops do
            // not check order.
            for (int j = 0; j < dayList.size(); j++) {
                CTask item = dayList.getList().get(j);
                if (item.category == 0 && item.order != -1) {
                    // A task is kept if it has no finish (finish 0), or if its own start-to-finish
                    // span covers the whole chosen period. Example: start 100 and finish 500
                    // against a period from 200 to 300 is kept; against 400 to 600 it is dropped,
                    // since 500 is less than 600. A postponed task has finish -1, which drops it
                    // for any period that ends above -1.
                    if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime()))
                        list.getList().add(item);
                }
            }
            // Same span test as for day tasks, with no order check.
            for (int j = 0; j < weekList.size(); j++) {
                CTask item = weekList.getList().get(j);
                if (item.category == 0) {
                    if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime()))
                        list.getList().add(item);
                }
            }

            // Month tasks follow the same rule as week tasks.
            for (int j = 0; j < monthList.size(); j++) {
                CTask item = monthList.getList().get(j);
                if (item.category == 0) {
                    if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime()))
                        list.getList().add(item);
                }
            }


            // Courses are loaded with the argument 1. Whether the result is empty is checked
            // further down, after the link sections are built.
            taskList[0] = new LCourse(1);
            taskList[1] = list;

            // Section 2 holds three fixed creation shortcuts in a fixed order: note, one-off task
            // and regular task.
            taskList[2] = new LLink();
            // Creating a note first moves the pager to page 3. It then asks how many topics exist
            // for Settings.profileID with the argument 3, and routes on that count.
            taskList[2].getList().add(new CLink("Создать заметку", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.tabPager.setCurrentItem(3);
                    LTopic list = new LTopic(Settings.profileID, 3);
                    // With no topic, the note editor opens with id 0. With exactly one topic, the
                    // note goes straight into it. With two or more, a topic picker opens in
                    // NewNote mode.
                    if (list.size() == 0) {
                        activity.setDetailFragment("Note", "Add", 0);
                    } else if (list.size() == 1) {
                        CTopic active = list.getList().get(0);
                        activity.setDetailFragment("Note", "Add", active._id);
                    } else activity.setDetailFragment("TopicList", "NewNote", 3);
                }
            }));

            // The one-off task shortcut asks for a title in a dialog before anything else happens.
            taskList[2].getList().add(new CLink("Создать простую задачу", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();

                    // The EditText is wrapped in a FrameLayout so the 20dp side margins take
                    // effect. Each dialog in this adapter builds its input the same way.
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    final EditText input = new EditText(activity);
                    input.setLines(1);
                    alert.setTitle("Новая задача");
                    input.setHint("Введите название");
                    alert.setMessage("Простая разовая задача");
                    FrameLayout container = new FrameLayout(activity);
                    FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = Environment.convertDpToPixel(20, activity);
                    params.rightMargin = Environment.convertDpToPixel(20, activity);
                    input.setLayoutParams(params);
                    container.addView(input);
                    alert.setView(container);
                    input.setFocusable(true);
                    input.setFocusableInTouchMode(true);


                    // AlertDialog buttons close the dialog after their handler runs, so an empty
                    // title only shows a toast and the user has to open the dialog again.
                    alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String title = input.getText().toString();
                            // Only a non-empty title moves the pager to page 2 and goes on to pick
                            // a topic. Whitespace alone counts as non-empty.
                            if (!title.isEmpty()) {
                                activity.tabPager.setCurrentItem(2);
                                // Routing uses the same zero, one or many rule as notes, but reads
                                // topics with the argument 1 and passes the typed title on.
                                LTopic list = new LTopic(Settings.profileID, 1);
                                if (list.size() == 0) {
                                    activity.setDetailFragmentWithTitle("Task", "Single", 0, title);
                                } else if (list.size() == 1) {
                                    CTopic active = list.getList().get(0);
                                    activity.setDetailFragmentWithTitle("Task", "Single", active._id, title);
                                } else
                                    activity.setDetailFragmentWithTitle("TopicList", "NewSingle", 1, title);
                            } else
                                Toast.makeText(activity.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                        }
                    });

                    alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.show();
                }
            }));

            // The regular task shortcut always goes through the topic list in NewRepeat mode and
            // skips the topic count check.
            taskList[2].getList().add(new CLink("Создать регулярную задачу", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity activity = (MainActivity) getActivity();

                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    final EditText input = new EditText(activity);
                    input.setLines(1);
                    alert.setTitle("Новая регулярная задача");
                    input.setHint("Введите название");
                    alert.setMessage("Задача будет повторяться в течение заданного периода");
                    FrameLayout container = new FrameLayout(activity);
                    FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = Environment.convertDpToPixel(20, activity);
                    params.rightMargin = Environment.convertDpToPixel(20, activity);
                    input.setLayoutParams(params);
                    container.addView(input);
                    alert.setView(container);

                    alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String title = input.getText().toString();
                            if (!title.isEmpty()) {
                                activity.setDetailFragmentWithTitle("TopicList", "NewRepeat", 1, title);
                            } else
                                Toast.makeText(activity.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                        }
                    });

                    alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.show();
                }
            }));

            // Section 3 holds only the practice timer shortcut.
            taskList[3] = new LLink();
            taskList[3].getList().add(new CLink("Таймер для практики", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no timer programs, a free timer opens directly. Otherwise the user
                    // picks a program from a list first.
                    LTimerProgram list = new LTimerProgram();
                    MainActivity activity = (MainActivity) getActivity();
                    if (list.size() == 0) {
                        activity.setDetailFragment("Timer", "Free", 0);
                    } else activity.setDetailFragment("TopicList", "TimerSelect", 0);
                }
            }));

            // The empty checks run after sections 2 and 3 are built. An empty section is replaced
            // with a link list of one entry, so the section keeps its header and has a tappable
            // row.
            if (taskList[0].size() == 0) {
                taskList[0] = new LLink();
                taskList[0].getList().add(new CLink("Добавить новый тренинг", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) getActivity();

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        final EditText input = new EditText(activity);
                        input.setLines(1);
                        alert.setTitle("Новый тренинг");
                        input.setHint("Название тренинга");
                        alert.setMessage("Будет добавлена новая закладка, состоящая из серии уроков");
                        FrameLayout container = new FrameLayout(activity);
                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = Environment.convertDpToPixel(20, activity);
                        params.rightMargin = Environment.convertDpToPixel(20, activity);
                        input.setLayoutParams(params);
                        container.addView(input);
                        alert.setView(container);

                        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input.getText().toString();
                                if (!title.isEmpty()) {
                                    // The new course gets the next order from a fresh LCourse list
                                    // and level 1, and is saved before its first topic is made.
                                    CCourse course = new CCourse(title, new LCourse().newOrder());
                                    course.level = 1;
                                    course.saveMe();

                                    // The first lesson topic is created from course._id after the
                                    // course is saved, with category 7, which is the category
                                    // getItemView reads topics from, and order 1.
                                    CTopic topic = new CTopic("Урок 1", course._id, 7);
                                    topic.order = 1;
                                    topic.saveMe();

                                    activity.logEvent("CreateNewCourse", "FromToday");
                                    // baseTabItemID is raised by 100 before the pager is rebuilt.
                                    // The postpone and archive actions in getItemView do the same
                                    // before their setupViewPager call.
                                    activity.baseTabItemID += 100;

                                    activity.setupViewPager(activity.tabPager);
                                    activity.tabPager.setCurrentItem(0);
                                    activity.setActiveTab(course);
                                } else
                                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                            }
                        });

                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                        alert.show();
                    }
                }));
            }
            // When no task fits the period, section 1 becomes a single link that starts a practice
            // course.
            if (taskList[1].size() == 0) {
                taskList[1] = new LLink();
                taskList[1].getList().add(new CLink("Добавить курс практики", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) getActivity();

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        final EditText input = new EditText(activity);
                        input.setLines(1);
                        alert.setTitle("Новый курс практики");
                        input.setHint("Введите название");
                        alert.setMessage("Регулярное повторение практики в течение периода");
                        FrameLayout container = new FrameLayout(activity);
                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = Environment.convertDpToPixel(20, activity);
                        params.rightMargin = Environment.convertDpToPixel(20, activity);
                        input.setLayoutParams(params);
                        container.addView(input);
                        alert.setView(container);

                        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input.getText().toString();
                                if (!title.isEmpty()) {
                                    // Same path as the regular task shortcut: the topic list in
                                    // NewRepeat mode with the typed title.
                                    activity.setDetailFragmentWithTitle("TopicList", "NewRepeat", 1, title);
                                } else
                                    Toast.makeText(activity.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                            }
                        });

                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                        alert.show();
                    }
                }));
            }
        }

        /**
         * Builds each row from the entity's exact class and ignores the recycled view, so every
         * call inflates a new layout. Link rows become a clickable header. Course rows become a
         * card with the lesson tasks, an expand toggle and a menu. Task rows become a one-task
         * card with a menu. The entity is set as the view's tag so onItemClick can read it back.
         */
        @Override
        public View getItemView(ADataEntity item, View view, ViewGroup viewGroup) {
            // Link rows take their click from link.listener, which is attached to the TextView
            // rather than the row. Row clicks therefore never see these links.
            if (item.getClass().equals(CLink.class)) {
                CLink link = (CLink) item;
                view = mInflater.inflate(R.layout.header_task_empty, viewGroup, false);
                TextView headerView = (TextView) view.findViewById(R.id.header);
                headerView.setText(link.title);
                headerView.setOnClickListener(link.listener);
            } else if (item.getClass().equals(CCourse.class)) {
                // topic has to be final for the listeners below, so it is picked through the local
                // topic_head first and then assigned once.
                final CCourse courseItem = (CCourse) item;
                final CTopic topic;
                CTopic topic_head = null;
                // Only the course's topics in category 7 are searched; these are the lesson topics
                // the new-course actions create.
                LTopic topicList = new LTopic(courseItem._id, 7);
                // Ищем заголовок с order = 0
                for (int i = 0; i < topicList.size(); i++) {
                    if (topicList.getList().get(i).order == 0) topic_head = topicList.getList().get(i);
                }
                // When no topic has order 0, the first topic is used. If several have order 0, the
                // last one wins. A course with no category-7 topic keeps a null topic and lists
                // nothing.
                if(topic_head==null && topicList.size() > 0) topic_head = topicList.getList().get(0);
                topic = topic_head;

                view = mInflater.inflate(R.layout.item_nav_course, viewGroup, false);
                TextView titleView = view.findViewById(R.id.title);
                titleView.setText(courseItem.title);
                TextView headerView = view.findViewById(R.id.header);
                if(topic!=null){
                    headerView.setText(topic.title);
                } else headerView.setText("Тренинг");

                // Task and note rows are added to this LinearLayout inside the card, not as
                // separate list rows, so they handle their own clicks.
                LinearLayout taskView = view.findViewById(R.id.list);

                //Заполнение списка заданий
                LTask taskList = topic != null ? new LTask(null, topic._id, 0) : new LTask();
                // One row is built for each task under the chosen topic, each with its last rating
                // and completion time.
                for (int i = 0; i < taskList.size(); i++) {
                    final CTask task = taskList.getList().get(i);
                    View cblock = mInflater.inflate(R.layout.item_nav_task, viewGroup, false);
                    TextView title = cblock.findViewById(R.id.title);
                    title.setText(task.title);

                    ImageView star = cblock.findViewById(R.id.star);
                    TextView comment = cblock.findViewById(R.id.comment);

                    // The latest register decides the icon. With no register, a question icon and
                    // a not-done-yet text are shown.
                    CRegister reg = task.findLastRegister();
                    if(reg==null){
                        star.setImageResource(R.mipmap.ico_question_rating);
                        comment.setText("Еще не выполнялось");
                    } else {
                        // Values 1 to 5 map to the five star icons. Any other value, 0 or 6 for
                        // example, shows the question icon but still shows the completion time.
                        switch (reg.value) {
                            case 1:
                                star.setImageResource(R.mipmap.ico_rating_star_1);
                                break;
                            case 2:
                                star.setImageResource(R.mipmap.ico_rating_star_2);
                                break;
                            case 3:
                                star.setImageResource(R.mipmap.ico_rating_star_3);
                                break;
                            case 4:
                                star.setImageResource(R.mipmap.ico_rating_star_4);
                                break;
                            case 5:
                                star.setImageResource(R.mipmap.ico_rating_star_5);
                                break;
                            default:
                                star.setImageResource(R.mipmap.ico_question_rating);
                                break;
                        }
                        comment.setText("Выполнено " + reg.getTimeStr(getActivity().getApplicationContext()));
                    }

                    taskView.addView(cblock);
                    // The listener captures the final task, so each row opens its own task even
                    // though the loop variable changes.
                    cblock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Сообщение на главный активити
                            MainActivity activity = (MainActivity) getActivity();
                            activity.setDetailFragment("Task", "View", task._id);
                        }
                    });
                }

                // Notes are listed only while the card is expanded. They are read in ascending
                // order from the same topic as the tasks.
                if(courseItem.expanded){
                    //Заполнение списка заметок
                    LNote nlist = topic != null ? new LNote(topic._id,"ASC",0) : new LNote();
                    for (int i = 0; i < nlist.size(); i++) {
                        final CNote note = nlist.getList().get(i);

                        View cblock = mInflater.inflate(R.layout.item_nav_note, viewGroup, false);
                        TextView title = cblock.findViewById(R.id.title);
                        title.setText(note.title);
                        TextView comment = cblock.findViewById(R.id.comment);
                        comment.setText(note.content);

                        taskView.addView(cblock);
                        cblock.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Сообщение на главный активити
                                MainActivity activity = (MainActivity) getActivity();
                                activity.setDetailFragment("Note", "Edit", note._id);
                            }
                        });
                    }
                }

                // The icon shows the opposite action: the collapse icon when expanded, the expand
                // icon when collapsed.
                ImageView doneImage = (ImageView) view.findViewById(R.id.done);
                if (courseItem.expanded) {
                    doneImage.setImageResource(R.drawable.exp_less);
                } else {
                    doneImage.setImageResource(R.drawable.exp_more);
                }
                // A tap plays the matching animation on the icon, requests a redraw and flips
                // expanded. The flag lives on the course object, so it only survives until
                // updateList loads fresh courses.
                doneImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // courseItem.view is set at the end of this branch, so by the time the
                        // user taps the card has already been built.
                        if (courseItem.view != null) {
                            if (courseItem.expanded) {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
                                view.startAnimation(anim);
                                // The ListView rebuilds rows on a later layout pass, after this
                                // handler returns, so the redraw reads the flipped flag.
                                notifyDataSetChanged();
                            } else {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
                                view.startAnimation(anim);
                                notifyDataSetChanged();
                            }
                            courseItem.expanded = !courseItem.expanded;
                        }
                    }
                });

                // The header TextView is stored on the course; the expand handler checks that it
                // is not null.
                courseItem.view = headerView;
                // Each course card has its own menu, built when it is tapped so the note item can
                // depend on topic.
                ImageView menuButton = view.findViewById(R.id.button);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            popup_menu.getMenu().setGroupDividerEnabled(true);
                        }
                        popup_menu.getMenu().add(1, 1, 1, "Открыть тренинг");
                        // The Add note item exists only when a lesson topic was found, which keeps
                        // topic._id below from being read on a null topic.
                        if(topic!=null){
                            popup_menu.getMenu().add(1, 2, 2, "Добавить заметку");
                        }
                        popup_menu.getMenu().add(2, 3, 3, "Временно отложить");
                        popup_menu.getMenu().add(2, 4, 4, "Поместить тренинг в архив");

                        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    // Item ids 1 to 4 are the ids given in menu.add above; the
                                    // group ids only place the divider.
                                    case 1:
                                    {
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.setActiveTab(courseItem);
                                    }
                                    break;

                                    case 2:
                                    {
                                        MainActivity activity = (MainActivity) getActivity();
                                        // Adds a note to the card's lesson topic, the same topic
                                        // the notes list reads from.
                                        activity.setDetailFragment("Note", "Add", topic._id);
                                    }
                                    break;

                                    // Postponing needs confirmation, and the dialog cannot be
                                    // dismissed by tapping outside it.
                                    case 3:
                                    {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle(courseItem.title);
                                        dialog.setMessage("Отложить выполнение этого тренинга (при этом он останется доступным в полном списке тренингов) ?");
                                        dialog.setCancelable(false);
                                        dialog.setPositiveButton("Отложить", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                // Status 2 is saved. The list is rebuilt, and the
                                                // pager is rebuilt with baseTabItemID raised by 100.
                                                courseItem.status = 2;
                                                courseItem.saveMe();
                                                listAdapter.updateList();
                                                listView.setAdapter(listAdapter);

                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.baseTabItemID = MainActivity.instance.baseTabItemID + 100;
                                                activity.setupViewPager(MainActivity.instance.tabPager);
                                            }
                                        });
                                        dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                            }
                                        });
                                        dialog.show();
                                    }
                                        break;

                                    // Archiving copies data and then changes the course status,
                                    // all from within this confirm handler.
                                    case 4:
                                    {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle(courseItem.title);
                                        dialog.setMessage("Поместить все заметки этого тренинга в Архив (сам тренинг при этом останется в полном списке тренингов) ?");
                                        dialog.setCancelable(false);
                                        dialog.setPositiveButton("В архив", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                // An archive topic with category 9 and the course
                                                // title is saved first, so its _id can be used by
                                                // the sections and notes made below.
                                                CTopic archTopic = new CTopic();
                                                archTopic.title = courseItem.title;
                                                archTopic.category = 9;
                                                archTopic.saveMe();

                                                // Runs over the same category-7 lesson topics the
                                                // card reads. A course with no such topic gets only
                                                // the empty archive topic.
                                                LTopic topicList = new LTopic(courseItem._id, 7);
                                                for (int i = 0; i < topicList.size(); i++) {
                                                    CTopic csTopic = topicList.getList().get(i);

                                                    // Each lesson becomes a category-31 section, linked
                                                    // to the archive topic through profileID, and is
                                                    // saved before its notes so they can point at it.
                                                    CTopic archSection = new CTopic();
                                                    archSection.title = csTopic.title;
                                                    archSection.category = 31;
                                                    archSection.profileID = archTopic._id;
                                                    archSection.saveMe();

                                                    // The notes are copied, not moved. Each copy keeps
                                                    // title and content, is marked archive 1, and points
                                                    // to the archive topic and section. The source notes
                                                    // are not changed here.
                                                    LNote noteList = new LNote(csTopic._id,"ASC", 0);
                                                    for (int j = 0; j < noteList.size(); j++) {
                                                        CNote csNote = noteList.getList().get(j);
                                                        CNote archNote = new CNote();
                                                        archNote.title = csNote.title;
                                                        archNote.content = csNote.content;
                                                        archNote.archive = 1;
                                                        archNote._id_topic = archTopic._id;
                                                        archNote._id_head = archSection._id;
                                                        archNote.saveMe();
                                                    }
                                                }

                                                // архивация и удаление из рабочего пространства
                                                courseItem.status = 4;
                                                // Status 4 is saved after all copies are made. The
                                                // list and pager are then rebuilt in the same way as
                                                // for postponing.
                                                courseItem.saveMe();
                                                listAdapter.updateList();
                                                listView.setAdapter(listAdapter);

                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.baseTabItemID = MainActivity.instance.baseTabItemID + 100;
                                                activity.setupViewPager(MainActivity.instance.tabPager);
                                            }
                                        });
                                        dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                            }
                                        });
                                        dialog.show();
                                    }
                                        break;
                                    }

                                return true;
                            }
                        });

                        popup_menu.show();
                    }
                });

            } else if (item.getClass().equals(CTask.class)) {
                // A task row reuses the course card layout with a single task inside.
                final CTask task = (CTask) item;
                view = mInflater.inflate(R.layout.item_nav_course, viewGroup, false);

                TextView headerView = view.findViewById(R.id.header);
                // The header shows the task's period text. The title shows the task's topic, or a
                // generic Task label when _id_topic is 0.
                headerView.setText(task.getPeriodHeader());

                TextView titleView = view.findViewById(R.id.title);
                titleView.setText("Задача");
                // A non-zero topic id loads that topic from storage each time the row is built.
                if(task._id_topic!=0){
                    CTopic topic = new CTopic(task._id_topic);
                    titleView.setText(topic.title);
                }

                LinearLayout taskView = view.findViewById(R.id.list);

                //Заполнение списка заданий
                View cblock = mInflater.inflate(R.layout.item_nav_task, viewGroup, false);
                TextView title = cblock.findViewById(R.id.title);
                title.setText(task.title);

                ImageView star = (ImageView) cblock.findViewById(R.id.star);
                TextView comment = cblock.findViewById(R.id.comment);

                CRegister reg = task.findLastRegister();
                if(reg==null){
                    star.setImageResource(R.mipmap.ico_question_rating);
                    comment.setText("Еще не выполнялось");
                } else {
                    switch (reg.value) {
                        case 1:
                            star.setImageResource(R.mipmap.ico_rating_star_1);
                            break;
                        case 2:
                            star.setImageResource(R.mipmap.ico_rating_star_2);
                            break;
                        case 3:
                            star.setImageResource(R.mipmap.ico_rating_star_3);
                            break;
                        case 4:
                            star.setImageResource(R.mipmap.ico_rating_star_4);
                            break;
                        case 5:
                            star.setImageResource(R.mipmap.ico_rating_star_5);
                            break;
                        default:
                            star.setImageResource(R.mipmap.ico_question_rating);
                            break;
                    }
                    comment.setText("Выполнено " + reg.getTimeStr(getActivity().getApplicationContext()));
                }

                taskView.addView(cblock);

                ImageView doneImage = (ImageView) view.findViewById(R.id.done);
                // A task card has nothing to expand. INVISIBLE keeps the icon's space, so the
                // layout matches the course cards.
                doneImage.setVisibility(View.INVISIBLE);

                // The task menu offers complete, postpone and delete. Its ids 1 to 3 match the
                // switch below.
                ImageView menuButton = view.findViewById(R.id.button);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            popup_menu.getMenu().setGroupDividerEnabled(true);
                        }
                        // Complete opens the register form for the task, not a direct save.
                        popup_menu.getMenu().add(1, 1, 1, "Выполнить");
                        popup_menu.getMenu().add(2, 2, 2, "Временно отложить");
                        popup_menu.getMenu().add(2, 3, 3, "Удалить задачу");

                        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1:
                                    {
                                        // регистрация
                                        MainActivity activity = (MainActivity) getActivity();
                                        activity.setDetailFragment("RegForm", "Reg", task._id);
                                    }
                                    break;

                                    case 2:
                                        // деактивация
                                        task.start = 0;
                                        // Postponing clears start, sets finish to -1 and order to
                                        // 0, then saves. The period filter in updateList then
                                        // leaves the task out; see the span example there.
                                        task.finish = -1;
                                        task.order = 0;
                                        task.saveMe();

                                        // The rebuild comes before MainActivity.updateListItem, so
                                        // this list is current before other screens are updated.
                                        listAdapter.updateList();
                                        listView.setAdapter(listAdapter);

                                        MainActivity activity = (MainActivity) getActivity();
                                        // MainActivity is given the changed task so that other
                                        // screens can update too.
                                        activity.updateListItem(task, true);
                                        break;

                                    // Deleting asks for confirmation in a dialog that cannot be
                                    // dismissed outside its buttons. Only the positive button
                                    // deletes.
                                    case 3:
                                    {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle("Удаление задачи");
                                        dialog.setMessage("Восстановить задачу и отчеты по ней будет невозможно, удалить навсегда ?");
                                        dialog.setCancelable(false);
                                        dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                // The task is deleted first. The captured task
                                                // object is then still passed to
                                                // MainActivity.updateListItem after the list
                                                // rebuild.
                                                task.deleteMe();

                                                listAdapter.updateList();
                                                listView.setAdapter(listAdapter);

                                                MainActivity activity = (MainActivity) getActivity();
                                                activity.updateListItem(task, true);
                                            }
                                        });
                                        dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                            }
                                        });
                                        dialog.show();
                                    }
                                    break;
                                }

                                return true;
                            }
                        });

                        popup_menu.show();
                    }
                });
            }
            // The tag is set on every row, whatever its type, and onItemClick relies on it.
            view.setTag(item);
            return view;
        }

        /**
         * Returns 0 before the first updateList and 4 after it.
         */
        @Override
        public int getSectionCount() {
            return taskList.length;
        }

        @Override
        public int getItemsInSection(int section) {
            // A set in demo mode reports exactly one row, whatever its size.
            if(taskList[section].demoMode) return 1;
            return taskList[section].size();
        }

        @Override
        public String getHeaderInSection(int section) {
            return headerList[section];
        }

        @Override
        public ADataEntity getItemEntity(int section, int position) {
            // A demo row has a null entity, and in that case getList is not read at all.
            if(taskList[section].demoMode) return null;
            return (ADataEntity) taskList[section].getList().get(position);
        }

        /**
         * Looks through every section and reloads each entity whose _id matches, whatever its
         * class. The adapter is told to redraw once per match, so an id found in two sections
         * reloads both.
         */
        @Override
        public void updateListItem(int id) {
            ADataEntity task;
            for(int i=0; i<taskList.length;i++){
                for(int j=0;j<taskList[i].getList().size();j++){
                    task = (ADataEntity) taskList[i].getList().get(j);
                    // An id of 0 matches any entity whose _id is also 0.
                    if(id == task._id){
                        task.loadMe(id);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Returns the tap handler for a section header, chosen by its exact text. Only the
         * trainings and regular practice headers get a menu; any other header gets null.
         */
        @Override
        public View.OnClickListener headerMenuLst(String header, View view) {
            // Each case returns, so there is no fall through between headers.
            switch(header){
                case "Активные тренинги":
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                popup_menu.getMenu().setGroupDividerEnabled(true);
                            }
                            // Item 1 runs the same new-course dialog as the empty-section link.
                            // Item 2 opens the full course list and item 3 opens the course help
                            // page.
                            popup_menu.getMenu().add(1, 1, 1, "Добавить новый тренинг");
                            popup_menu.getMenu().add(1, 2, 2, "Полный список тренингов");
                            popup_menu.getMenu().add(1, 3, 3, "Открыть описание");

                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case 1:
                                        {
                                            MainActivity activity = (MainActivity) getActivity();

                                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                            final EditText input = new EditText(activity);
                                            input.setLines(1);
                                            alert.setTitle("Новый тренинг");
                                            input.setHint("Название тренинга");
                                            alert.setMessage("Будет добавлена новая закладка, состоящая из серии уроков");
                                            FrameLayout container = new FrameLayout(activity);
                                            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                            params.leftMargin = Environment.convertDpToPixel(20, activity);
                                            params.rightMargin = Environment.convertDpToPixel(20, activity);
                                            input.setLayoutParams(params);
                                            container.addView(input);
                                            alert.setView(container);

                                            alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    String title = input.getText().toString();
                                                    if (!title.isEmpty()) {
                                                        CCourse course = new CCourse(title, new LCourse().newOrder());
                                                        course.level = 1;
                                                        course.saveMe();

                                                        CTopic topic = new CTopic("Урок 1", course._id, 7);
                                                        topic.order = 1;
                                                        topic.saveMe();

                                                        activity.logEvent("CreateNewCourse", "FromToday");
                                                        activity.baseTabItemID += 100;

                                                        activity.setupViewPager(activity.tabPager);
                                                        activity.tabPager.setCurrentItem(0);
                                                        activity.setActiveTab(course);
                                                    } else
                                                        Toast.makeText(MainActivity.instance.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });

                                            alert.show();
                                        }
                                        break;
                                        case 2:
                                        {
                                            MainActivity activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("CourseList", "Edit", 0);
                                        }
                                        break;
                                        case 3:
                                        {
                                            MainActivity activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("HelpMaster", "Course", 0);
                                        }
                                        break;
                                    }

                                    return true;
                                }
                            });

                            popup_menu.show();
                        }
                    };

                // The practice header menu has ids 1 and 3 only. Item 1 runs the new practice
                // course dialog and item 3 opens the task help page.
                case "Регулярная практика":
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                popup_menu.getMenu().setGroupDividerEnabled(true);
                            }
                            // Item 1 leads to the topic list in NewRepeat mode, as the practice
                            // course link in updateList does.
                            popup_menu.getMenu().add(1, 1, 1, "Новый курс практики");
                            popup_menu.getMenu().add(1, 3, 3, "Открыть описание");

                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case 1:
                                        {
                                            MainActivity activity = (MainActivity) getActivity();

                                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                            final EditText input = new EditText(activity);
                                            input.setLines(1);
                                            alert.setTitle("Новый курс практики");
                                            input.setHint("Введите название");
                                            alert.setMessage("Регулярное повторение практики в течение периода");
                                            FrameLayout container = new FrameLayout(activity);
                                            FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                            params.leftMargin = Environment.convertDpToPixel(20, activity);
                                            params.rightMargin = Environment.convertDpToPixel(20, activity);
                                            input.setLayoutParams(params);
                                            container.addView(input);
                                            alert.setView(container);

                                            alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    String title = input.getText().toString();
                                                    if (!title.isEmpty()) {
                                                        activity.setDetailFragmentWithTitle("TopicList", "NewRepeat", 1, title);
                                                    } else
                                                        Toast.makeText(activity.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            });
                                            alert.show();

                                        }
                                        break;
                                        case 3: {
                                            MainActivity activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("HelpMaster", "Task", 0);
                                        }
                                        break;
                                    }

                                    return true;
                                }
                            });

                            popup_menu.show();
                        }
                    };
            }
            // The remaining sections, shortcuts and extras, get no header menu.
            return null;
        }

    }
}
