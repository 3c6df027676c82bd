/*
 * Shows a sectioned list of tasks and notes for a day, week or month. A SubToolBar tab and a
 * period chosen from a popup menu decide what the list holds. Both kinds of change go through
 * onSubToolBarChange. It stores the tab in Settings, points datePointer at dayPointer and has the
 * inner TaskListAdapter rebuild its parallel header and section arrays from LTopic, LTask, LNote
 * and LCourse loads. getItemView then turns each CTask, CNote or CProfile into a row with its own
 * popup actions, which edit or delete the entity or open detail screens through MainActivity. An
 * empty result becomes a single placeholder section drawn as a demo card.
 */
package ru.nortetia.sagittarius.fragments;

import android.animation.ObjectAnimator;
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

import java.util.ArrayList;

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
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CProfile;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LCourse;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTopic;
import ru.nortetia.sagittarius.dialogs.CDateDialog;

/**
 * Serves as the SubToolBar's change listener and as the save callback for detail screens, so both
 * tab switches and edits made elsewhere end in a refresh of listAdapter.
 */
public class FTodayList extends CFragment implements SubToolBar.OnChangeListener, CFragment.OnSaveListener {
    /**
     * Holds the tab views that updateSubToolBar inflates. It is assigned in onCreateView, so
     * updateSubToolBar cannot run before the view exists.
     */
    LinearLayout tabBar = null;
    /**
     * Kept from onCreateView. updateSubToolBar and every getItemView call inflate with it, so no
     * row can be built before the fragment's view has been created.
     */
    LayoutInflater mInflater = null;

    /**
     * The period the screen shows. Its period value (Day, Week or Month) picks the header format
     * in updateDateHeader, and it feeds the focus, checklist and note loads in updateList.
     */
    public DateManager dayPointer = new DateManager();
    /**
     * The date used to match tasks and registrations. It starts as a separate DateManager.
     * setDatePointerByPeriod and every period menu handler assign it the very object held by
     * dayPointer, so afterwards both fields name one instance.
     */
    public DateManager datePointer = new DateManager();

    /**
     * Starts in the today filter. Its filter, its selected index and its getSelectedItem value are
     * what updateList and getItemView switch on.
     */
    public SubToolBar subTollBar = new SubToolBar(SubToolBar.FilterType.today, this);
    /**
     * Assigned in onCreateView. onSubToolBarChange sets the adapter on it again after each
     * rebuild.
     */
    ListView listView = null;

    @Override
    public String getFragmentTag() {
        return "TodayList";
    }

    /**
     * Inflates the layout, builds the tab bar, selects tab 0, then creates the adapter and fills
     * it before attaching it. It also records this fragment's tag in MainActivity as the today
     * tab, so the activity can find this fragment again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today_list, container, false);

        mInflater = inflater;
        tabBar = view.findViewById(R.id.tabBar);

        // Must run before the first updateList. The matching code reads datePointer, which is a
        // separate, freshly made DateManager until this call aliases it to dayPointer.
        setDatePointerByPeriod();
        updateSubToolBar();
        // Runs before listAdapter exists. If setSelected notifies onSubToolBarChange, the null
        // check there skips the rebuild, and the explicit updateList a few steps later fills the
        // adapter instead.
        subTollBar.setSelected(0);

        listView = view.findViewById(R.id.listView);
        listAdapter = new FTodayList.TaskListAdapter(inflater);
        // The first fill uses the tab just selected, so the list never appears with the adapter's
        // initial zero sections.
        listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
        // Row clicks read the entity that getItemView stored with setTag. Rows without a tag, such
        // as the demo card or an unknown entity type, are ignored here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                if (view.getTag() != null) {
                    if (view.getTag().getClass() == CTask.class) {
                        CTask task = (CTask) view.getTag();
                        // Only tasks with is_check 0 that are not category 11 open the task view.
                        // Checklist rows (is_check 1) and category 11 rows act only through their
                        // own buttons and menus.
                        if (task.is_check == 0 && task.category != 11) {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.setDetailFragment("Task", "View", task._id);
                        }
                    } else if (view.getTag().getClass() == CNote.class) {
                        // Any tagged CNote opens in edit mode by its _id.
                        CNote note = (CNote) view.getTag();
                        MainActivity activity = (MainActivity) getActivity();
                        activity.setDetailFragment("Note", "Edit", note._id);
                    }
                }
            }
        });
        // Attached after the first updateList, so the first layout pass already sees the filled
        // section arrays.
        listView.setAdapter(listAdapter);
        ((MainActivity) getActivity()).tabTodayFragTag = getTag();
        return view;
    }

    // SubToolBar.OnChangeListener
    public void onSubToolBarChange() {
        // While the adapter has not been created, everything is skipped, including saving the tab
        // index.
        if (listAdapter != null) {
            // The tab index is persisted on every change, so Settings always holds the last tab
            // whose list was rebuilt here.
            Settings.todayTabID = subTollBar.selected;
            Settings.saveSettings();
            // Re-aliasing before the rebuild makes sure the matching code reads the same instance
            // the period menu just put into dayPointer.
            setDatePointerByPeriod();
            listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
            // Setting the adapter again, not just notifying it, makes the ListView drop its
            // current rows and lay out from the new arrays.
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Long clicks on the tabs are accepted and ignored.
     */
    @Override
    public void onSubToolBarLongClic(View view) {
    }

    /**
     * Removes and re-adds every tab view. In the calendar filter the titles of tabs 0 and 2 carry
     * dayPointer's day and month text, so this must run again whenever dayPointer changes if those
     * titles are to stay current.
     */
    public void updateSubToolBar() {
        tabBar.removeAllViewsInLayout();
        subTollBar.addViews(tabBar, mInflater, getActivity());
        if (subTollBar.filter == SubToolBar.FilterType.calendar) {
            // Both titles use the application context, so they format dayPointer independently of
            // the activity's theme.
            subTollBar.setTitle(0, dayPointer.toStringDay(getActivity().getApplicationContext()));
            subTollBar.setTitle(2, dayPointer.toStringMonth(getActivity().getApplicationContext()));
        }
    }

    /**
     * Sets the today tab caption and the action bar title from dayPointer's period. Day uses the
     * header form, Week uses toString, and Month uses the month name plus the year. Any other
     * period leaves both unchanged. It casts getActivity() to MainActivity, so the fragment must
     * be attached to that activity.
     */
    public void updateDateHeader() {
        switch (dayPointer.period) {
            case Day:
                MainActivity activity = (MainActivity) getActivity();
                activity.updateTodayTabHeader("Сегодня");
                activity.getSupportActionBar().setTitle(dayPointer.toStringHeader(activity));
                break;

            case Week:
                activity = (MainActivity) getActivity();
                activity.updateTodayTabHeader("Неделя");
                activity.getSupportActionBar().setTitle(dayPointer.toString(activity));
                break;

            case Month:
                activity = (MainActivity) getActivity();
                activity.updateTodayTabHeader("Месяц");
                // For example, the month name from toStringMonth, then ", ", then the year number
                // from getYear.
                activity.getSupportActionBar().setTitle(dayPointer.toStringMonth(activity) + ", " +
                        Integer.toString(dayPointer.getYear()));
                break;
        }
        // The explicit return has no effect on the result; the method ends here in every case.
        return;
    }

    /**
     * Opens the period menu anchored on the tapped view. Each choice builds a new dayPointer and
     * aliases datePointer to it. It then updates the header first and calls onSubToolBarChange
     * second, and that call saves the current tab and rebuilds the list for the new period.
     */
    @Override
    public void onIconToolsSelect(int command, View view) {
        PopupMenu popup_menu;

        popup_menu = new PopupMenu(getActivity(), view);
        popup_menu.getMenuInflater().inflate(R.menu.period_today, popup_menu.getMenu());
        // Group dividers exist only from API 28 (Android P), so older devices skip the call and
        // show an undivided menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            popup_menu.getMenu().setGroupDividerEnabled(true);
        }

        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.period_today:
                        // Today: a fresh default DateManager that both pointer fields then share.
                        dayPointer = new DateManager();
                        datePointer = dayPointer;

                        updateDateHeader();
                        onSubToolBarChange();
                        break;
                    case R.id.period_week: {
                        // The default DateManager only supplies the current start time. The second
                        // constructor turns that instant into the week that contains it.
                        dayPointer = new DateManager();
                        dayPointer = new DateManager(dayPointer.getStartTime(), CTask.TaskPeriodType.Week);
                        datePointer = dayPointer;

                        updateDateHeader();
                        onSubToolBarChange();
                    }
                    break;
                    case R.id.period_month: {
                        // As for the week choice, the current start time seeds a Month-period
                        // DateManager that spans the month holding it.
                        dayPointer = new DateManager();
                        dayPointer = new DateManager(dayPointer.getStartTime(), CTask.TaskPeriodType.Month);
                        datePointer = dayPointer;

                        updateDateHeader();
                        onSubToolBarChange();
                    }
                    break;
                    case R.id.period_tomorrow:
                        // Tomorrow: a fresh pointer moved once with shiftRight before it is shared
                        // with datePointer. Shifting happens before aliasing, so datePointer never
                        // sees the unshifted value.
                        dayPointer = new DateManager();
                        dayPointer.shiftRight();
                        datePointer = dayPointer;

                        updateDateHeader();
                        onSubToolBarChange();
                        break;
                    case R.id.period_select: {
                        // The listener builds a DateManager from the picked day, month and year,
                        // then turns its start time into a Day-period pointer. After that it
                        // performs the same header and list refresh as the other choices.
                        DatePickerDialog.OnDateSetListener lst = new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                dayPointer = new DateManager(day, month, year + 1900);
                                dayPointer = new DateManager(dayPointer.getStartTime(), CTask.TaskPeriodType.Day);
                                datePointer = dayPointer;

                                updateDateHeader();
                                onSubToolBarChange();
                            }
                        };
                        // The dialog opens on the current datePointer, so a picker shown after a
                        // week or month choice starts from that period's pointer.
                        CDateDialog dlg = new CDateDialog(getActivity(), lst, datePointer);
                        dlg.show();
                    }
                    break;
                }
                // True is returned for every item, including unhandled ids, so the popup treats
                // each click as consumed.
                return true;
            }
        });

        popup_menu.show();
        return;
    }

    /**
     * Only aliases. After this, any change made through dayPointer's methods is seen through
     * datePointer as well, since both fields name the same object.
     */
    public void setDatePointerByPeriod() {
        datePointer = dayPointer;
    }


    /**
     * Save callback from detail screens. An added entity can create or move sections, so the whole
     * list is rebuilt. An edit only reloads, in place, the entities whose id matches.
     */
    public void onSave(int id, boolean added) {
        if (added) {
            onSubToolBarChange();
        } else {
            // Reloading in place keeps section membership as it was. An edit that should move an
            // item to another section only shows after the next full rebuild.
            listAdapter.updateListItem(id);
        }
    }

    /**
     * Left empty. Refreshing happens through onSubToolBarChange and onSave.
     */
    public void refreshFragment() {
    }

    /**
     * Null until onCreateView creates it. onSubToolBarChange tests for that null, and onSave calls
     * into it directly.
     */
    FTodayList.TaskListAdapter listAdapter = null;

    /**
     * Sectioned adapter over two parallel arrays: section i shows headerList[i] above the rows of
     * taskList[i]. updateList replaces both arrays in the same branch, so their lengths stay equal
     * for getSectionCount, getHeaderInSection and getItemsInSection.
     */
    class TaskListAdapter extends ASectionListAdapter {
        /**
         * Starts empty, so getSectionCount is 0 until updateList runs. Its element type is
         * ADataSet because a section may hold LTask or LNote data.
         */
        protected ADataSet taskList[] = new LTask[0];
        /**
         * Header text per section, indexed like taskList. An empty string is used where a section
         * has no title of its own.
         */
        protected String headerList[] = new String[0];

        public TaskListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        /**
         * Rebuilds the sections for the given filter. The today filter handles values 5, 6 and 8.
         * The calendar filter handles 11, 12 and 13 and then applies its own empty-list
         * placeholder. Other today values leave the previous arrays in place.
         */
        public void updateList(SubToolBar.FilterType filterType, int filterOrder, int filterValue) {
            if (filterType == SubToolBar.FilterType.today) {
                switch (filterValue) {
                    // Focus tab. It has at most two sections: the tasks of the first topic
                    // returned by LTopic(22) and the notes of the first topic returned by
                    // LTopic(24). Sizes are counted first so the arrays can be allocated exactly,
                    // then the sections are filled in the same order.
                    case 5: {
                        int count = 0;
                        LTopic focusTopic = new LTopic(22);
                        LTask focusTask = new LTask();

                        if (focusTopic.size() > 0) {
                            // Only the first topic of that list is used, loaded for dayPointer's
                            // period. Without such a topic the empty LTask stays and adds no
                            // section.
                            focusTask = new LTask(focusTopic.getList().get(0)._id, dayPointer.period);
                        }
                        if (focusTask.size() > 0) {
                            count++;
                        }

                        LTopic noteTopic = new LTopic(24);
                        LNote noteTask = new LNote();

                        if (noteTopic.size() > 0) {
                            // The note section also comes from the first topic only. The arguments
                            // 0 and "ASC" are passed as they stand to the LNote constructor.
                            noteTask = new LNote(0, noteTopic.getList().get(0)._id, "ASC");
                        }
                        if (noteTask.size() > 0) {
                            count++;
                        }

                        // Example: focus tasks present and no notes gives count 1, so both arrays
                        // get one slot and the focus section lands at index 0.
                        headerList = new String[count];
                        // Created as ADataSet[] because an LNote may be stored here. An LTask[]
                        // would throw ArrayStoreException on that store, since Java arrays check
                        // element types at run time.
                        taskList = new ADataSet[count];

                        count = 0;
                        if (focusTask.size() > 0) {
                            // The header names dayPointer's period. Periods other than Day, Week
                            // or Month get the generic focus header.
                            switch (dayPointer.period) {
                                case Day:
                                    headerList[count] = "Фокус дня";
                                    break;
                                case Week:
                                    headerList[count] = "Фокус недели";
                                    break;
                                case Month:
                                    headerList[count] = "Фокус месяца";
                                    break;
                                default:
                                    headerList[count] = "Фокус";
                                    break;
                            }
                            taskList[count++] = focusTask;
                        }
                        if (noteTask.size() > 0) {
                            headerList[count] = "Заметки";
                            taskList[count++] = noteTask;
                        }
                        // With nothing to show, one placeholder section replaces the empty arrays,
                        // so the screen still has a header and the demo card. An LTask[] is safe
                        // here because only an LTask is stored into it.
                        if (taskList.length == 0) {
                            headerList = new String[1];
                            taskList = new LTask[1];
                            headerList[0] = "";

                            // Unlike the switch above, this one has no default, so other periods
                            // keep the empty header set just before.
                            switch (dayPointer.period) {
                                case Day:
                                    headerList[0] = "Фокус дня";
                                    break;
                                case Week:
                                    headerList[0] = "Фокус недели";
                                    break;
                                case Month:
                                    headerList[0] = "Фокус месяца";
                                    break;
                            }

                            // The placeholder is an LTask built from a string. getItemsInSection
                            // and getItemEntity treat a section whose demoMode is set as one null
                            // row.
                            taskList[0] = new LTask("Focus");
                        }
                        break;

                    }
                    // Current-tasks tab, split by datePointer's period. Each branch gathers
                    // candidate topics and builds one LTask bucket per topic plus a final bucket
                    // queried with topic id 0. Only the non-empty buckets become sections. The
                    // empty fallback after the switch reads dayPointer's period, which is the same
                    // object once aliased.
                    case 6:
                        switch (datePointer.period) {
                            case Day: {
                                // The order of the topic list fixes the section order: qualifying
                                // course topics first, then the topics returned by
                                // LTopic(Settings.profileID, 1).
                                LTopic toplist = new LTopic();
                                LTopic courseList = new LTopic(7);
                                for (int i = 0; i < courseList.size(); i++) {
                                    // A topic from LTopic(7) qualifies only if its order is 0 and
                                    // the CCourse loaded through the topic's profileID has status
                                    // 1. Each candidate costs one CCourse load.
                                    if (courseList.getList().get(i).order == 0) {
                                        CCourse course = new CCourse(courseList.getList().get(i).profileID);
                                        if (course.status == 1) {
                                            toplist.getList().add(courseList.getList().get(i));
                                        }
                                    }
                                }
                                LTopic commList = new LTopic(Settings.profileID, 1);
                                for (int i = 0; i < commList.size(); i++) {
                                    toplist.getList().add(commList.getList().get(i));
                                }

                                // Both arrays have one slot more than there are topics. The last
                                // slot keeps topic id 0, so its bucket collects tasks loaded for
                                // topic 0. Bucket i belongs to toplist entry i for every i below
                                // toplist.size().
                                LTask arrTask[] = new LTask[toplist.size() + 1];
                                int arrTopicId[] = new int[toplist.size() + 1];

                                for (int i = 0; i < toplist.size(); i++) {
                                    arrTopicId[i] = toplist.getList().get(i)._id;
                                }
                                arrTopicId[toplist.size()] = 0;

                                // Focus List
                                LTask fl = new LTask();
                                // Focus tasks come from one topic-independent load, LTask(Day,
                                // -1). They are kept if finish is 0 or their start-to-finish range
                                // covers the whole day. Example: a task starting before the day
                                // and finishing after it passes, while one whose finish falls
                                // inside the day fails.
                                LTask tl = new LTask(CTask.TaskPeriodType.Day, -1);

                                for (int j = 0; j < tl.size(); j++) {
                                    CTask item = tl.getList().get(j);

                                    if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                        fl.getList().add(item);
                                    }
                                }

                                // fc is 1 exactly when a focus section exists, and it shifts every
                                // topic section down by one slot.
                                int fc = 0;
                                if (fl.size() > 0) {
                                    fc = 1;
                                }

                                for (int i = 0; i < arrTopicId.length; i++) {
                                    int topic = arrTopicId[i];

                                    // Four LTask loads per bucket, one per period type, so the
                                    // work grows with the number of topics.
                                    LTask sl = new LTask(topic, CTask.TaskPeriodType.Single);
                                    LTask dl = new LTask(topic, CTask.TaskPeriodType.Day);
                                    LTask wl = new LTask(topic, CTask.TaskPeriodType.Week);
                                    LTask ml = new LTask(topic, CTask.TaskPeriodType.Month);

                                    // The bucket is stored in arrTask before it is filled. The
                                    // array slot and list refer to the same LTask, so the adds
                                    // below land in the stored bucket.
                                    LTask list = new LTask();
                                    arrTask[i] = list;

                                    for (int j = 0; j < sl.size(); j++) {
                                        CTask item = sl.getList().get(j);

                                        // Single tasks match only when date_mode is 0 and start
                                        // equals the pointer's start exactly. A start at any other
                                        // instant of the same day does not match.
                                        if (item.date_mode == 0 && datePointer.getStartTime() == item.start) {
                                            list.getList().add(item);
                                        }
                                    }

                                    for (int j = 0; j < dl.size(); j++) {
                                        CTask item = dl.getList().get(j);

                                        // Daily tasks with order -1 or category 15 are skipped
                                        // here. The calendar day list skips only order -1.
                                        if (item.order == -1 || item.category == 15) continue;

                                        // A finish of 0 counts as open-ended. Otherwise the task's
                                        // range must enclose the pointer's whole day, from
                                        // getStartTime to getEndTime.
                                        if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                            list.getList().add(item);
                                        }
                                    }

                                    for (int j = 0; j < wl.size(); j++) {
                                        CTask item = wl.getList().get(j);

                                        // Weekly tasks need a non-zero schedule with the bit for
                                        // the pointer's day of week set, as tested by
                                        // Environment.getBitParam. They must then pass the same
                                        // range test as daily tasks.
                                        if (item.schedule != 0 && Environment.getBitParam(item.schedule, datePointer.getDayOfWeek())) {
                                            if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                                list.getList().add(item);
                                            }
                                        }
                                    }

                                    for (int j = 0; j < ml.size(); j++) {
                                        CTask item = ml.getList().get(j);

                                        // Monthly tasks use the pointer's day of month as the bit
                                        // index, followed by the same range test.
                                        if (item.schedule != 0 && Environment.getBitParam(item.schedule, datePointer.getDayOfMonth())) {
                                            if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                                list.getList().add(item);
                                            }
                                        }
                                    }

                                }

                                // The first pass counts the non-empty buckets so both arrays are
                                // sized exactly. The second pass fills them in bucket order,
                                // skipping empty buckets.
                                int count = 0;
                                for (int i = 0; i < arrTask.length; i++) {
                                    if (arrTask[i].size() > 0) count++;
                                }

                                headerList = new String[count + fc];
                                taskList = new LTask[count + fc];

                                // When present, the focus section occupies slot 0 with the
                                // day-focus header, before any topic section.
                                if (fc > 0) {
                                    taskList[0] = fl;
                                    headerList[0] = "Фокус дня";
                                }

                                count = fc;
                                for (int i = 0; i < arrTask.length; i++) {
                                    if (arrTask[i].size() > 0) {
                                        taskList[count] = arrTask[i];
                                        // Header rule. The final topic-0 bucket gets "Прочее", or
                                        // an empty header when it is the only bucket, meaning no
                                        // topics qualified. Category 7 topics show their course's
                                        // title, " - ", and the topic title. Other topics show
                                        // their own title. Example: topics A and B with tasks only
                                        // in A and in the topic-0 bucket give A's title, then
                                        // "Прочее".
                                        if (i == (arrTask.length - 1)) {
                                            if (i == 0) {
                                                headerList[count] = "";
                                            } else {
                                                headerList[count] = "Прочее";
                                            }
                                        } else if (toplist.getList().get(i).category == 7) {
                                            CCourse course = new CCourse(toplist.getList().get(i).profileID);
                                            headerList[count] = course.title + " - " + toplist.getList().get(i).title;
                                        } else {
                                            headerList[count] = toplist.getList().get(i).title;
                                        }
                                        count++;
                                    }
                                }
                                break;
                            }
                            // Week view. Each bucket holds single tasks dated to this week
                            // (date_mode 1) plus weekly tasks that pass the range test. There is
                            // no focus section and no schedule bit test.
                            case Week: {
                                LTopic toplist = new LTopic();
                                LTopic courseList = new LTopic(7);
                                for (int i = 0; i < courseList.size(); i++) {
                                    if (courseList.getList().get(i).order == 0) {
                                        CCourse course = new CCourse(courseList.getList().get(i).profileID);
                                        if (course.status == 1) {
                                            toplist.getList().add(courseList.getList().get(i));
                                        }
                                    }
                                }
                                LTopic commList = new LTopic(Settings.profileID, 1);
                                for (int i = 0; i < commList.size(); i++) {
                                    toplist.getList().add(commList.getList().get(i));
                                }

                                LTask arrTask[] = new LTask[toplist.size() + 1];
                                int arrTopicId[] = new int[toplist.size() + 1];

                                for (int i = 0; i < toplist.size(); i++) {
                                    arrTopicId[i] = toplist.getList().get(i)._id;
                                }
                                arrTopicId[toplist.size()] = 0;


                                for (int i = 0; i < arrTopicId.length; i++) {
                                    int topic = arrTopicId[i];
                                    LTask sl = new LTask(topic, CTask.TaskPeriodType.Single);
                                    LTask wl = new LTask(topic, CTask.TaskPeriodType.Week);

                                    LTask list = new LTask();
                                    arrTask[i] = list;

                                    // wdm spans the week containing the pointer's start. A single
                                    // task matches only when its start equals that week's start
                                    // exactly.
                                    DateManager wdm = new DateManager(datePointer.getStartTime(), CTask.TaskPeriodType.Week);

                                    for (int j = 0; j < sl.size(); j++) {
                                        CTask item = sl.getList().get(j);
                                        if (item.date_mode == 1 && wdm.getStartTime() == item.start) {
                                            list.getList().add(item);
                                        }
                                    }

                                    for (int j = 0; j < wl.size(); j++) {
                                        CTask item = wl.getList().get(j);
                                        // Weekly tasks here are not filtered by schedule; finish 0
                                        // or the range test decides, as in the day view.
                                        if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                            list.getList().add(item);
                                        }
                                    }
                                }

                                int count = 0;
                                for (int i = 0; i < arrTask.length; i++) {
                                    if (arrTask[i].size() > 0) count++;
                                }

                                // No focus offset in the week view, so sections start at index 0.
                                headerList = new String[count];
                                taskList = new LTask[count];

                                count = 0;
                                for (int i = 0; i < arrTask.length; i++) {
                                    if (arrTask[i].size() > 0) {
                                        taskList[count] = arrTask[i];
                                        if (i == (arrTask.length - 1)) {
                                            if (i == 0) {
                                                headerList[count] = "";
                                            } else {
                                                headerList[count] = "Прочее";
                                            }
                                        } else if (toplist.getList().get(i).category == 7) {
                                            CCourse course = new CCourse(toplist.getList().get(i).profileID);
                                            headerList[count] = course.title + " - " + toplist.getList().get(i).title;
                                        } else {
                                            headerList[count] = toplist.getList().get(i).title;
                                        }
                                        count++;
                                    }
                                }
                                break;
                            }
                            // Month view, built like the week view but with date_mode 2 single
                            // tasks and monthly tasks.
                            case Month: {
                                LTopic toplist = new LTopic();
                                LTopic courseList = new LTopic(7);
                                for (int i = 0; i < courseList.size(); i++) {
                                    if (courseList.getList().get(i).order == 0) {
                                        CCourse course = new CCourse(courseList.getList().get(i).profileID);
                                        if (course.status == 1) {
                                            toplist.getList().add(courseList.getList().get(i));
                                        }
                                    }
                                }
                                LTopic commList = new LTopic(Settings.profileID, 1);
                                for (int i = 0; i < commList.size(); i++) {
                                    toplist.getList().add(commList.getList().get(i));
                                }

                                LTask arrTask[] = new LTask[toplist.size() + 1];
                                int arrTopicId[] = new int[toplist.size() + 1];

                                for (int i = 0; i < toplist.size(); i++) {
                                    arrTopicId[i] = toplist.getList().get(i)._id;
                                }
                                arrTopicId[toplist.size()] = 0;


                                for (int i = 0; i < arrTopicId.length; i++) {
                                    int topic = arrTopicId[i];
                                    LTask sl = new LTask(topic, CTask.TaskPeriodType.Single);
                                    LTask ml = new LTask(topic, CTask.TaskPeriodType.Month);

                                    LTask list = new LTask();
                                    arrTask[i] = list;

                                    // mdm is the month that contains the pointer's start. A single
                                    // task with date_mode 2 matches only when its start equals
                                    // that month's start time.
                                    DateManager mdm = new DateManager(datePointer.getStartTime(), CTask.TaskPeriodType.Month);

                                    for (int j = 0; j < sl.size(); j++) {
                                        CTask item = sl.getList().get(j);
                                        if (item.date_mode == 2 && mdm.getStartTime() == item.start) {
                                            list.getList().add(item);
                                        }
                                    }

                                    for (int j = 0; j < ml.size(); j++) {
                                        CTask item = ml.getList().get(j);
                                        // Monthly tasks pass on finish 0 or the range test alone;
                                        // their schedule bits are not consulted in this view.
                                        if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                            list.getList().add(item);
                                        }
                                    }
                                }

                                int count = 0;
                                for (int i = 0; i < arrTask.length; i++) {
                                    if (arrTask[i].size() > 0) count++;
                                }

                                headerList = new String[count];
                                taskList = new LTask[count];

                                count = 0;
                                for (int i = 0; i < arrTask.length; i++) {
                                    if (arrTask[i].size() > 0) {
                                        taskList[count] = arrTask[i];
                                        if (i == (arrTask.length - 1)) {
                                            if (i == 0) {
                                                headerList[count] = "";
                                            } else {
                                                headerList[count] = "Прочее";
                                            }
                                        } else if (toplist.getList().get(i).category == 7) {
                                            CCourse course = new CCourse(toplist.getList().get(i).profileID);
                                            headerList[count] = course.title + " - " + toplist.getList().get(i).title;
                                        } else {
                                            headerList[count] = toplist.getList().get(i).title;
                                        }
                                        count++;
                                    }
                                }
                                break;
                            }
                        }
                        // Applies after whichever period branch ran. The header follows
                        // dayPointer's period, and any other period keeps the empty header.
                        if (taskList.length == 0) {
                            headerList = new String[1];
                            taskList = new LTask[1];
                            headerList[0] = "";

                            switch (dayPointer.period) {
                                case Day:
                                    headerList[0] = "Актуальные задачи на день";
                                    break;
                                case Week:
                                    headerList[0] = "Актуальные задачи на неделю";
                                    break;
                                case Month:
                                    headerList[0] = "Актуальные задачи на месяц";
                                    break;
                            }
                            // Placeholder for the current-tasks tab, drawn by getItemView with the
                            // tab-6 demo texts.
                            taskList[0] = new LTask("Today");
                        }
                        break;


                    // Diary tab. Up to three kinds of section, in this order: the profile's
                    // checklist for the period, one section per course with kept checklist tasks,
                    // and the notes inside dayPointer's time span. count adds up all three before
                    // the arrays are allocated.
                    case 8:
                        int count = 0;
                        LTopic checkToplist = new LTopic(16);
                        LTask checkList = new LTask();

                        if (checkToplist.size() > 0) {
                            CTopic topic = checkToplist.getList().get(0);
                            // Only the first topic from LTopic(16) is used. Its tasks are loaded
                            // for the current profile and dayPointer's period.
                            checkList = new LTask(Settings.profileID, topic._id, dayPointer.period);

                            if (checkList.size() > 0) {
                                count++;
                            }
                        }

                        ArrayList<String> crsHeader = new ArrayList<String>();
                        ArrayList<LTask> crsCheckList = new ArrayList<LTask>();
                        LCourse cl = new LCourse(1);

                        for (int i = 0; i < cl.size(); i++) {
                            CCourse course = cl.getList().get(i);
                            // Courses come from LCourse(1). Each one's tasks are loaded with its
                            // _id, dayPointer's period and 1.
                            LTask tl = new LTask(course._id, dayPointer.period, 1);
                            LTask atl = new LTask();

                            for (int j = 0; j < tl.size(); j++) {
                                CTopic topic = new CTopic(tl.getList().get(j)._id_topic);

                                // A task is kept only when its topic has order 0, which costs one
                                // CTopic load per task.
                                if (topic.order == 0) {
                                    atl.getList().add(tl.getList().get(j));
                                }
                            }

                            // Courses without a kept task get no entry. crsHeader and crsCheckList
                            // therefore grow together and stay index-aligned.
                            if (atl.size() > 0) {
                                crsHeader.add(course.title);
                                crsCheckList.add(atl);
                            }
                        }
                        count += crsCheckList.size();

                        LTopic noteTopic = new LTopic(18);
                        LNote noteList = new LNote();

                        if (noteTopic.size() > 0) {
                            CTopic topic = noteTopic.getList().get(0);
                            // Notes of the first topic from LTopic(18), limited to dayPointer's
                            // start and end times.
                            noteList = new LNote(topic._id, dayPointer.getStartTime(), dayPointer.getEndTime());

                            if (noteList.size() > 0) {
                                count++;
                            }
                        }

                        headerList = new String[count];
                        // ADataSet[] again, since the note section is an LNote stored next to
                        // LTask sections.
                        taskList = new ADataSet[count];

                        count = 0;
                        if (checkList.size() > 0) {
                            taskList[count] = checkList;

                            // Checklist header: "Чек-лист на" followed by the day, week, or
                            // month-and-year form of dayPointer.
                            switch(dayPointer.period) {
                                case Day:
                                    headerList[count] = "Чек-лист на " + dayPointer.toStringMiddle(getActivity());
                                    break;

                                case Week:
                                    headerList[count] = "Чек-лист на " + dayPointer.toString(getActivity());
                                    break;

                                case Month:
                                    headerList[count] = "Чек-лист на " + dayPointer.toStringMonth(getActivity()) +
                                            ", " + Integer.toString(dayPointer.getYear());
                                    break;
                            }

                            count++;
                        }

                        // Course sections keep the order in which LCourse returned the courses,
                        // each headed by its course title.
                        if (crsCheckList.size() > 0) {
                            for (int i = 0; i < crsCheckList.size(); i++) {
                                headerList[count] = crsHeader.get(i);
                                taskList[count] = crsCheckList.get(i);
                                count++;
                            }
                        }

                        if (noteList.size() > 0) {
                            taskList[count] = noteList;


                            // Notes header: "Заметки за" followed by the same period-dependent
                            // date text as the checklist.
                            switch (dayPointer.period) {
                                case Day:
                                    headerList[count] = "Заметки за " + dayPointer.toStringMiddle(getActivity());
                                    break;

                                case Week:
                                    headerList[count] = "Заметки за " + dayPointer.toString(getActivity());
                                    break;

                                case Month:
                                    headerList[count] = "Заметки за " + dayPointer.toStringMonth(getActivity()) +
                                            ", " + Integer.toString(dayPointer.getYear());
                                    break;
                            }

                            count++;
                        }


                        // Placeholder for an empty diary, headed by period and drawn with the
                        // tab-8 demo texts.
                        if (taskList.length == 0) {
                            headerList = new String[1];
                            taskList = new LTask[1];
                            headerList[0] = "";

                            switch (dayPointer.period) {
                                case Day:
                                    headerList[0] = "Чек-лист на день";
                                    break;
                                case Week:
                                    headerList[0] = "Чек-лист на неделю";
                                    break;
                                case Month:
                                    headerList[0] = "Чек-лист на месяц";
                                    break;
                            }

                            taskList[0] = new LTask("Diary");
                        }
                        break;
                }
            }
            // Calendar filter. Values 11, 12 and 13 build day, week and month buckets the way the
            // today tab's current-tasks lists do. Here, however, course topics are kept on course
            // status alone, without the order test, and the day list does not skip category 15.
            if (filterType == SubToolBar.FilterType.calendar) {
                switch (filterValue) {
                    case 11:
                        // toplist, courseList, commList and count are declared under this case
                        // label but stay in scope for the whole switch. Cases 12 and 13 assign
                        // them instead of declaring new ones. They are not definitely assigned
                        // when control jumps straight to a later label, so each case must assign
                        // before reading.
                        LTopic toplist = new LTopic();
                        LTopic courseList = new LTopic(7);
                        for (int i = 0; i < courseList.size(); i++) {
                            // Every topic from LTopic(7) is checked, whatever its order. The
                            // course is loaded through the topic's profileID and must have status
                            // 1.
                            CCourse course = new CCourse(courseList.getList().get(i).profileID);
                            if (course.status == 1) {
                                toplist.getList().add(courseList.getList().get(i));
                            }
                        }
                        LTopic commList = new LTopic(Settings.profileID, 1);
                        for (int i = 0; i < commList.size(); i++) {
                            toplist.getList().add(commList.getList().get(i));
                        }

                        // One extra slot for the topic-0 bucket, as in the today day list, so
                        // bucket i again matches toplist entry i.
                        LTask arrTask[] = new LTask[toplist.size() + 1];
                        int arrTopicId[] = new int[toplist.size() + 1];

                        for (int i = 0; i < toplist.size(); i++) {
                            arrTopicId[i] = toplist.getList().get(i)._id;
                        }
                        arrTopicId[toplist.size()] = 0;

                        // Focus List
                        LTask fl = new LTask();
                        // Same focus rule as in the today day list: finish 0 or a range that
                        // covers the whole day.
                        LTask tl = new LTask(CTask.TaskPeriodType.Day, -1);

                        for (int j = 0; j < tl.size(); j++) {
                            CTask item = tl.getList().get(j);

                            if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                fl.getList().add(item);
                            }
                        }

                        int fc = 0;
                        if (fl.size() > 0) {
                            fc = 1;
                        }

                        for (int i = 0; i < arrTopicId.length; i++) {
                            int topic = arrTopicId[i];

                            LTask sl = new LTask(topic, CTask.TaskPeriodType.Single);
                            LTask dl = new LTask(topic, CTask.TaskPeriodType.Day);
                            LTask wl = new LTask(topic, CTask.TaskPeriodType.Week);
                            LTask ml = new LTask(topic, CTask.TaskPeriodType.Month);

                            LTask list = new LTask();
                            arrTask[i] = list;

                            for (int j = 0; j < sl.size(); j++) {
                                CTask item = sl.getList().get(j);

                                // Single tasks need date_mode 0 and a start equal to the pointer's
                                // start exactly.
                                if (item.date_mode == 0 && datePointer.getStartTime() == item.start) {
                                    list.getList().add(item);
                                }
                            }

                            for (int j = 0; j < dl.size(); j++) {
                                CTask item = dl.getList().get(j);

                                // Only order -1 is skipped here, so category 15 daily tasks do
                                // appear in the calendar day list.
                                if (item.order == -1) continue;

                                if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                    list.getList().add(item);
                                }
                            }

                            for (int j = 0; j < wl.size(); j++) {
                                CTask item = wl.getList().get(j);

                                // Weekly tasks show on days whose weekday bit is set in schedule,
                                // subject to the range test.
                                if (item.schedule != 0 && Environment.getBitParam(item.schedule, datePointer.getDayOfWeek())) {
                                    if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                        list.getList().add(item);
                                    }
                                }
                            }

                            for (int j = 0; j < ml.size(); j++) {
                                CTask item = ml.getList().get(j);

                                // Monthly tasks show on days whose day-of-month bit is set,
                                // subject to the range test.
                                if (item.schedule != 0 && Environment.getBitParam(item.schedule, datePointer.getDayOfMonth())) {
                                    if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                        list.getList().add(item);
                                    }
                                }
                            }

                        }

                        int count = 0;
                        for (int i = 0; i < arrTask.length; i++) {
                            if (arrTask[i].size() > 0) count++;
                        }

                        // Sized for the non-empty buckets plus the focus slot when fc is 1.
                        headerList = new String[count + fc];
                        taskList = new LTask[count + fc];

                        if (fc > 0) {
                            taskList[0] = fl;
                            headerList[0] = "Фокус дня";
                        }

                        // Topic sections start after the focus slot and use the same header rule
                        // as the today lists.
                        count = fc;
                        for (int i = 0; i < arrTask.length; i++) {
                            if (arrTask[i].size() > 0) {
                                taskList[count] = arrTask[i];
                                if (i == (arrTask.length - 1)) {
                                    if (i == 0) {
                                        headerList[count] = "";
                                    } else {
                                        headerList[count] = "Прочее";
                                    }
                                } else if (toplist.getList().get(i).category == 7) {
                                    CCourse course = new CCourse(toplist.getList().get(i).profileID);
                                    headerList[count] = course.title + " - " + toplist.getList().get(i).title;
                                } else {
                                    headerList[count] = toplist.getList().get(i).title;
                                }
                                count++;
                            }
                        }
                        break;

                    // Week calendar. The arrays carry a W suffix because arrTask and arrTopicId
                    // from case 11 are still in scope, and declaring them again would not compile.
                    case 12: {
                        toplist = new LTopic();
                        courseList = new LTopic(7);
                        for (int i = 0; i < courseList.size(); i++) {
                            CCourse course = new CCourse(courseList.getList().get(i).profileID);
                            if (course.status == 1) {
                                toplist.getList().add(courseList.getList().get(i));
                            }
                        }
                        commList = new LTopic(Settings.profileID, 1);
                        for (int i = 0; i < commList.size(); i++) {
                            toplist.getList().add(commList.getList().get(i));
                        }

                        LTask arrTaskW[] = new LTask[toplist.size() + 1];
                        int arrTopicIdW[] = new int[toplist.size() + 1];

                        for (int i = 0; i < toplist.size(); i++) {
                            arrTopicIdW[i] = toplist.getList().get(i)._id;
                        }
                        arrTopicIdW[toplist.size()] = 0;


                        for (int i = 0; i < arrTopicIdW.length; i++) {
                            int topic = arrTopicIdW[i];
                            LTask sl = new LTask(topic, CTask.TaskPeriodType.Single);
                            LTask wl = new LTask(topic, CTask.TaskPeriodType.Week);

                            LTask list = new LTask();
                            arrTaskW[i] = list;

                            // wdm spans the week containing the pointer's start. Single tasks with
                            // date_mode 1 must start exactly at that week's start.
                            DateManager wdm = new DateManager(datePointer.getStartTime(), CTask.TaskPeriodType.Week);

                            for (int j = 0; j < sl.size(); j++) {
                                CTask item = sl.getList().get(j);
                                if (item.date_mode == 1 && wdm.getStartTime() == item.start) {
                                    list.getList().add(item);
                                }
                            }

                            for (int j = 0; j < wl.size(); j++) {
                                CTask item = wl.getList().get(j);
                                // Weekly tasks pass on finish 0 or the range test, without a
                                // schedule check.
                                if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                    list.getList().add(item);
                                }
                            }
                        }

                        count = 0;
                        for (int i = 0; i < arrTaskW.length; i++) {
                            if (arrTaskW[i].size() > 0) count++;
                        }

                        headerList = new String[count];
                        taskList = new LTask[count];

                        count = 0;
                        for (int i = 0; i < arrTaskW.length; i++) {
                            if (arrTaskW[i].size() > 0) {
                                taskList[count] = arrTaskW[i];

                                // The last bucket is the topic-0 one, headed "Прочее", or empty
                                // when no topics qualified.
                                if (i == (arrTaskW.length - 1)) {
                                    if (i == 0) {
                                        headerList[count] = "";
                                    } else {
                                        headerList[count] = "Прочее";
                                    }
                                } else if (toplist.getList().get(i).category == 7) {
                                    CCourse course = new CCourse(toplist.getList().get(i).profileID);
                                    headerList[count] = course.title + " - " + toplist.getList().get(i).title;
                                } else {
                                    headerList[count] = toplist.getList().get(i).title;
                                }
                                count++;
                            }
                        }
                        break;
                    }

                    // Month calendar. It mirrors the week case with an M suffix, date_mode 2
                    // single tasks and monthly tasks.
                    case 13: {
                        toplist = new LTopic();
                        courseList = new LTopic(7);
                        for (int i = 0; i < courseList.size(); i++) {
                            CCourse course = new CCourse(courseList.getList().get(i).profileID);
                            if (course.status == 1) {
                                toplist.getList().add(courseList.getList().get(i));
                            }
                        }
                        commList = new LTopic(Settings.profileID, 1);
                        for (int i = 0; i < commList.size(); i++) {
                            toplist.getList().add(commList.getList().get(i));
                        }

                        LTask arrTaskM[] = new LTask[toplist.size() + 1];
                        int arrTopicIdM[] = new int[toplist.size() + 1];

                        for (int i = 0; i < toplist.size(); i++) {
                            arrTopicIdM[i] = toplist.getList().get(i)._id;
                        }
                        arrTopicIdM[toplist.size()] = 0;


                        for (int i = 0; i < arrTopicIdM.length; i++) {
                            int topic = arrTopicIdM[i];
                            LTask sl = new LTask(topic, CTask.TaskPeriodType.Single);
                            LTask ml = new LTask(topic, CTask.TaskPeriodType.Month);

                            LTask list = new LTask();
                            arrTaskM[i] = list;

                            // mdm spans the month containing the pointer's start. A single task
                            // matches only when its start equals that month's start.
                            DateManager mdm = new DateManager(datePointer.getStartTime(), CTask.TaskPeriodType.Month);

                            for (int j = 0; j < sl.size(); j++) {
                                CTask item = sl.getList().get(j);
                                if (item.date_mode == 2 && mdm.getStartTime() == item.start) {
                                    list.getList().add(item);
                                }
                            }

                            for (int j = 0; j < ml.size(); j++) {
                                CTask item = ml.getList().get(j);
                                if (item.finish == 0 || (item.start <= datePointer.getStartTime() && item.finish >= datePointer.getEndTime())) {
                                    list.getList().add(item);
                                }
                            }
                        }

                        count = 0;
                        for (int i = 0; i < arrTaskM.length; i++) {
                            if (arrTaskM[i].size() > 0) count++;
                        }

                        headerList = new String[count];
                        taskList = new LTask[count];

                        count = 0;
                        for (int i = 0; i < arrTaskM.length; i++) {
                            if (arrTaskM[i].size() > 0) {
                                taskList[count] = arrTaskM[i];

                                if (i == (arrTaskM.length - 1)) {
                                    if (i == 0) {
                                        headerList[count] = "";
                                    } else {
                                        headerList[count] = "Прочее";
                                    }
                                } else if (toplist.getList().get(i).category == 7) {
                                    CCourse course = new CCourse(toplist.getList().get(i).profileID);
                                    headerList[count] = course.title + " - " + toplist.getList().get(i).title;
                                } else {
                                    headerList[count] = toplist.getList().get(i).title;
                                }
                                count++;
                            }
                        }
                        break;
                    }
                }
                // The calendar placeholder takes its header from the selected tab index 0, 1 or 2,
                // not from dayPointer's period. Other indices keep the empty header.
                if (taskList.length == 0) {
                    headerList = new String[1];
                    taskList = new LTask[1];
                    headerList[0] = "";

                    switch (subTollBar.selected) {
                        case 0:
                            headerList[0] = "Актуальные задачи на день";
                            break;
                        case 1:
                            headerList[0] = "Актуальные задачи на неделю";
                            break;
                        case 2:
                            headerList[0] = "Актуальные задачи на месяц";
                            break;
                    }
                    // Drawn by getItemView, where none of the demo cases match a calendar tab
                    // value, so the layout's own texts show.
                    taskList[0] = new LTask("Today");
                }
            }
        }

        /**
         * Builds a new row for each entity. A null entity is a demo placeholder. CTask rows pick a
         * layout by is_check and category, CNote gets an expandable text row and CProfile a
         * title-only row. Any other type sets its tag on the passed view and returns that view.
         * Task, note and profile rows carry their entity as the tag, which the list click listener
         * reads.
         */
        @Override
        public View getItemView(ADataEntity item, View view, ViewGroup viewGroup) {
            // A null entity comes from getItemEntity for a demo-mode section. The card's texts
            // depend on the selected tab value 5, 6 or 8; other values keep the layout's texts.
            if (item == null) {
                View view_sub;
                ImageView menu_button;
                view_sub = mInflater.inflate(R.layout.item_today_list, viewGroup, false);
                TextView headerView = view_sub.findViewById(R.id.header);
                TextView titleView = view_sub.findViewById(R.id.title);
                TextView commentView = view_sub.findViewById(R.id.comment);
                ImageView doneImage = view_sub.findViewById(R.id.done);
                // The done mark is hidden on the demo card, since nothing has been registered.
                doneImage.setVisibility(View.INVISIBLE);
                switch(subTollBar.getSelectedItem()) {
                    case 5:
                        headerView.setText(R.string.demo_focus_header);
                        titleView.setText(R.string.demo_focus_title);
                        commentView.setText(R.string.demo_focus_comment);
                        break;

                    case 6:
                        headerView.setText(R.string.demo_today_header);
                        titleView.setText(R.string.demo_today_title);
                        commentView.setText(R.string.demo_today_comment);
                        break;

                    case 8:
                        headerView.setText(R.string.demo_diary_header);
                        titleView.setText(R.string.demo_diary_title);
                        commentView.setText(R.string.demo_diary_comment);
                        break;

                }

                menu_button = view_sub.findViewById(R.id.button);

                // A click anywhere on the card opens a menu for getting started: plan a task, plan
                // a practice course, create a demo example, or open the help text.
                View.OnClickListener lst = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup_menu = new PopupMenu(getActivity(), menu_button);

                        // Menu ids 1, 2, 4 and 5 are handled by the switch below; display order
                        // follows the ids.
                        popup_menu.getMenu().add(0, 1, 1, "Запланировать задачу");
                        popup_menu.getMenu().add(0, 2, 2, "Запланировать курс практики");

                        popup_menu.getMenu().add(0, 4, 4, "Создать демонстрационный пример");
                        popup_menu.getMenu().add(0, 5, 5, "Открыть подробное описание");

                        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1: {
                                        MainActivity activity = (MainActivity) getActivity();

                                        // This dialog uses MainActivity.instance as its context
                                        // for the builder and the views, not getActivity().
                                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
                                        final EditText input = new EditText(MainActivity.instance);
                                        input.setLines(1);

                                        alert.setTitle("Новая задача");
                                        input.setHint("Введите название задачи");

                                        FrameLayout container = new FrameLayout(MainActivity.instance);
                                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                                        // A 20 dp margin on each side, converted to pixels, keeps
                                        // the text field off the dialog's edges.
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

                                                // Where the new task is filed depends on how many
                                                // topics LTopic(Settings.profileID, 1) returns. None
                                                // passes topic id 0, exactly one passes its id, and
                                                // several open the topic picker in mode NewSingle
                                                // with the title. An empty title only shows a toast,
                                                // and nothing is opened.
                                                if (!title.isEmpty()) {
                                                    LTopic list = new LTopic(Settings.profileID, 1);
                                                    if (list.size() == 0) {
                                                        activity.setDetailFragmentWithTitle("Task", "Single", 0, title);
                                                    } else if (list.size() == 1) {
                                                        activity.setDetailFragmentWithTitle("Task", "Single", list.getList().get(0)._id, title);
                                                    } else {
                                                        activity.setDetailFragmentWithTitle("TopicList", "NewSingle", 1, title);
                                                    };
                                                } else {
                                                    Toast toast = Toast.makeText(MainActivity.instance.getApplicationContext(),
                                                            "Название не может быть пустое", Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            }
                                        });

                                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) { }
                                        });

                                        alert.show();
                                    }
                                    break;

                                    case 2: {
                                        MainActivity activity = (MainActivity) getActivity();

                                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
                                        final EditText input = new EditText(MainActivity.instance);
                                        input.setLines(1);

                                        alert.setTitle("Новый курс практики");
                                        input.setHint("Введите название практики");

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

                                                // Same routing as for a single task, but with the
                                                // Repeat and NewRepeat modes.
                                                if (!title.isEmpty()) {
                                                    LTopic list = new LTopic(Settings.profileID, 1);
                                                    if (list.size() == 0) {
                                                        activity.setDetailFragmentWithTitle("Task", "Repeat", 0, title);
                                                    } else if (list.size() == 1) {
                                                        activity.setDetailFragmentWithTitle("Task", "Repeat", list.getList().get(0)._id, title);
                                                    } else {
                                                        activity.setDetailFragmentWithTitle("TopicList", "NewRepeat", 1, title);
                                                    };
                                                } else {
                                                    Toast toast = Toast.makeText(MainActivity.instance.getApplicationContext(),
                                                            "Название не может быть пустое", Toast.LENGTH_LONG);
                                                    toast.show();
                                                }
                                            }
                                        });

                                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) { }
                                        });

                                        alert.show();

                                    }
                                    break;

                                    case 3: {
                                        MainActivity activity = (MainActivity) getActivity();
                                        LTopic list = new LTopic(Settings.profileID, 3);
                                        if (list.size() == 0) {
                                            activity.setDetailFragment("Note", "Add", 0);
                                        } else if (list.size() == 1) {
                                            activity.setDetailFragment("Note", "Add", list.getList().get(0)._id);
                                        } else {
                                            activity.setDetailFragment("TopicList", "NewNote", 3);
                                        };
                                        break;
                                    }

                                    case 4: {
                                        // The demo example is created by MainActivity; this menu
                                        // only triggers it.
                                        MainActivity.instance.addDemoTopic();
                                        break;
                                    }

                                    case 5: {
                                        MainActivity activity = (MainActivity) getActivity();
                                        // Opens the help screen on its general page.
                                        activity.setDetailFragment("HelpMaster", "Общее", 0);
                                        break;
                                    }

                                }
                                return true;
                            }
                        });

                        popup_menu.show();

                    }
                };

                view_sub.setOnClickListener(lst);

                return view_sub;
            }
            // Matching uses the exact class, so a subclass of CTask would fall through to the
            // later checks and end in the fallback.
            if (item.getClass().equals(CTask.class)) {
                CTask task = (CTask) item;

                View view_sub;
                ImageView menu_button;

                // Checklist item. For a register found for datePointer's period, values 1 to 5
                // pick the matching star icon. No register, or any other value, leaves the
                // layout's image.
                if (task.is_check == 1) {
                    view_sub = mInflater.inflate(R.layout.item_check_on_today, viewGroup, false);
                    TextView titleView = view_sub.findViewById(R.id.title);
                    titleView.setText(task.title);
                    ImageView doneImage = view_sub.findViewById(R.id.done);
                    doneImage.setVisibility(View.VISIBLE);
                    CRegister reg = task.findRegisterByPeriod(datePointer);
                    if (reg != null) {
                        if (reg.value == 5) {
                            doneImage.setImageResource(R.mipmap.ico_rating_star_5);
                        } else if (reg.value == 4) {
                            doneImage.setImageResource(R.mipmap.ico_rating_star_4);
                        } else if (reg.value == 3) {
                            doneImage.setImageResource(R.mipmap.ico_rating_star_3);
                        } else if (reg.value == 2) {
                            doneImage.setImageResource(R.mipmap.ico_rating_star_2);
                        } else if (reg.value == 1) {
                            doneImage.setImageResource(R.mipmap.ico_rating_star_1);
                        }
                    }
                    // Tapping the mark edits the existing register for the period, or opens the
                    // registration form for this task and dayPointer when none exists. The
                    // register is looked up again on each tap, so a registration made after the
                    // row was built is found.
                    doneImage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            MainActivity activity = (MainActivity) getActivity();
                            CRegister reg = task.findRegisterByPeriod(datePointer);
                            if (reg != null) {
                                activity.setDetailFragment("RegEdit", "Edit", reg._id);
                            }  else {
                                activity.setDetailFragment("RegForm", "Reg", task._id, dayPointer);
                            }
                        };
                    });
                    menu_button = view_sub.findViewById(R.id.button);
                    menu_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                popup_menu.getMenu().setGroupDividerEnabled(true);
                            }
                            // Registration and report sit in group 1, rename and delete in group
                            // 2, so a divider separates them on API 28 and later.
                            popup_menu.getMenu().add(1, 1, 1, "Регистрация");
                            popup_menu.getMenu().add(1, 2, 2, "Отчет за период");
                            popup_menu.getMenu().add(2, 3, 3, "Переименовать");
                            popup_menu.getMenu().add(2, 4, 4, "Удалить этот пункт");
                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case 1: {
                                            MainActivity activity = (MainActivity) getActivity();
                                            CRegister reg = task.findRegisterByPeriod(datePointer);
                                            if (reg != null) {
                                                activity.setDetailFragment("RegEdit", "Edit", reg._id);
                                            }  else {
                                                activity.setDetailFragment("RegForm", "Reg", task._id, dayPointer);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            MainActivity activity = (MainActivity) getActivity();
                                            // The report screen receives the task id and the
                                            // TodayList mode.
                                            activity.setDetailFragment("Report", "TodayList", task._id);
                                            break;
                                        }
                                        case 3: {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                            final EditText input = new EditText(getActivity());
                                            input.setLines(1);

                                            alert.setTitle("Редактировать название");
                                            // The field starts with the current title, so an
                                            // unchanged confirm saves the same name again.
                                            input.setText(task.title);

                                            FrameLayout container = new FrameLayout(getActivity());
                                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                                            params.leftMargin = Environment.convertDpToPixel(20, getActivity());
                                            params.rightMargin = Environment.convertDpToPixel(20, getActivity());

                                            input.setLayoutParams(params);
                                            container.addView(input);
                                            alert.setView(container);

                                            input.setFocusable(true);
                                            input.setFocusableInTouchMode(true);

                                            alert.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    String title = input.getText().toString();
                                                    // An empty name is rejected with a toast. A valid
                                                    // name is saved, and MainActivity is asked to
                                                    // refresh this task with false, as after every edit
                                                    // in this adapter.
                                                    if (!title.isEmpty()) {
                                                        task.title = title;
                                                        task.saveMe();

                                                        MainActivity.instance.updateListItem(task, false);
                                                    } else {
                                                        Toast.makeText(getActivity(), "Название не может быть пустым", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });

                                            alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) { }
                                            });

                                            alert.show();
                                            break;
                                        }
                                        case 4: {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                            dialog.setTitle("Удаление пункта из чек-листа");
                                            dialog.setMessage("Восстановить пункт и все отчеты по нему будет невозможно, удалить навсегда ?");
                                            // Not cancelable, so the dialog closes only through
                                            // its buttons.
                                            dialog.setCancelable(false);
                                            dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    // Deletes the task, then notifies MainActivity with
                                                    // true, as every delete in this adapter does.
                                                    task.deleteMe();
                                                    MainActivity.instance.updateListItem(task, true);
                                                }
                                            });
                                            dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) { }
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

                } else if (task.category == 10) {
                    // Category 10 rows show the title and a fixed comment text.
                    view_sub = mInflater.inflate(R.layout.item_today_tune, viewGroup, false);
                    TextView titleView = view_sub.findViewById(R.id.title);
                    titleView.setText(task.title);
                    TextView commentView = view_sub.findViewById(R.id.comment);
                    commentView.setText("Можно включить напоминания");
                    menu_button = view_sub.findViewById(R.id.button);
                } else if (task.category == 11) {
                    // Focus row. It shows the description, or a fixed placeholder when the
                    // description is empty, and has its own menu for comment, title and deletion.
                    view_sub = mInflater.inflate(R.layout.item_today_focus, viewGroup, false);
                    TextView titleView = view_sub.findViewById(R.id.title);
                    titleView.setText(task.title);
                    TextView commentView = view_sub.findViewById(R.id.comment);
                    if (task.description.isEmpty()) {
                        commentView.setText("Комментария нет");
                    } else {
                        commentView.setText(task.description);
                    }
                    menu_button = view_sub.findViewById(R.id.button);
                    menu_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                            popup_menu.getMenu().add(0, 1, 1, "Добавить комментарий");
                            popup_menu.getMenu().add(0, 2, 2, "Редактировать");
                            popup_menu.getMenu().add(0, 3, 3, "Удалить фокус");
                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case 1: {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                            final EditText input = new EditText(getActivity());
                                            // Two lines for the comment, where title dialogs use
                                            // one.
                                            input.setLines(2);
                                            alert.setTitle("Комментарий");
                                            input.setText(task.description);

                                            FrameLayout container = new FrameLayout(getActivity());
                                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                                            params.leftMargin = Environment.convertDpToPixel(20, getActivity());
                                            params.rightMargin = Environment.convertDpToPixel(20, getActivity());

                                            input.setLayoutParams(params);
                                            container.addView(input);
                                            alert.setView(container);

                                            input.setFocusable(true);
                                            input.setFocusableInTouchMode(true);

                                            alert.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    String comm = input.getText().toString();
                                                    // The comment is saved as entered, even when empty,
                                                    // unlike the title, which must not be empty.
                                                    task.description = comm;
                                                    task.saveMe();
                                                    MainActivity.instance.updateListItem(task, false);
                                                }
                                            });

                                            alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) { }
                                            });
                                            alert.show();
                                            break;
                                        }

                                        case 2: {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                            final EditText input = new EditText(getActivity());
                                            input.setLines(1);

                                            alert.setTitle("Редактировать название");
                                            input.setText(task.title);

                                            FrameLayout container = new FrameLayout(getActivity());
                                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                                            params.leftMargin = Environment.convertDpToPixel(20, getActivity());
                                            params.rightMargin = Environment.convertDpToPixel(20, getActivity());

                                            input.setLayoutParams(params);
                                            container.addView(input);
                                            alert.setView(container);

                                            input.setFocusable(true);
                                            input.setFocusableInTouchMode(true);

                                            alert.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    String title = input.getText().toString();
                                                    // The same non-empty rule as for checklist titles;
                                                    // only a valid title is saved and refreshed.
                                                    if (!title.isEmpty()) {
                                                        task.title = title;
                                                        task.saveMe();

                                                        MainActivity.instance.updateListItem(task, false);
                                                    } else {
                                                        Toast.makeText(getActivity(), "Название не может быть пустым", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });

                                            alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) { }
                                            });
                                            alert.show();
                                            break;
                                        }
                                        case 3: {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                            dialog.setTitle("Удаление фокуса");
                                            dialog.setMessage("Отменить операцию будет невозможно, удалить навсегда ?");
                                            dialog.setCancelable(false);
                                            dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    // Removes the focus task and reports the deletion to
                                                    // MainActivity.
                                                    task.deleteMe();
                                                    MainActivity.instance.updateListItem(task, true);
                                                }
                                            });
                                            dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) { }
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


                } else if (task.category == 12) {
                    // Category 12 reuses the checklist layout with only the title filled, without
                    // star or menu handlers.
                    view_sub = mInflater.inflate(R.layout.item_check_on_today, viewGroup, false);
                    TextView titleView = view_sub.findViewById(R.id.title);
                    titleView.setText(task.title);
                } else {
                    // Regular task row. The header is chosen in steps, each later match replacing
                    // the earlier text: day plus time, then the week text for weekly or date_mode
                    // 1 tasks, then month and year for monthly or date_mode 2 tasks. Last,
                    // scheduled weekly or monthly tasks in calendar tab 11 go back to day plus
                    // time. Example: a weekly task with a schedule, in tab 11, ends with the day
                    // and its time.
                    view_sub = mInflater.inflate(R.layout.item_today_list, viewGroup, false);
                    TextView headerView = view_sub.findViewById(R.id.header);
                    headerView.setText(datePointer.toStringMiddle(getActivity().getApplicationContext()) + ", " + task.getTimeStr().toLowerCase());

                    if (task.period == CTask.TaskPeriodType.Week || task.date_mode == 1) {
                        headerView.setText(datePointer.toString(getActivity().getApplicationContext()));
                    }
                    if (task.period == CTask.TaskPeriodType.Month || task.date_mode == 2) {
                        headerView.setText(datePointer.toStringMonth(getActivity().getApplicationContext()) + ", " + datePointer.getYear());
                    }

                    if (task.schedule != 0 && subTollBar.getSelectedItem() == 11) {
                        if (task.period == CTask.TaskPeriodType.Week) {
                            headerView.setText(datePointer.toStringMiddle(getActivity().getApplicationContext()) + ", " + task.getTimeStr().toLowerCase());
                        }
                        if (task.period == CTask.TaskPeriodType.Month) {
                            headerView.setText(datePointer.toStringMiddle(getActivity().getApplicationContext()) + ", " + task.getTimeStr().toLowerCase());
                        }
                    }

                    TextView titleView = view_sub.findViewById(R.id.title);
                    titleView.setText(task.title);
                    TextView commentView = view_sub.findViewById(R.id.comment);
                    ImageView alarmImage = view_sub.findViewById(R.id.alarm);
                    // The alarm icon is only made visible here. The row is freshly inflated, so it
                    // otherwise keeps the layout's visibility.
                    if (task.alarm_on) {
                        alarmImage.setVisibility(View.VISIBLE);
                    }
                    ImageView doneImage = view_sub.findViewById(R.id.done);
                    // A register for datePointer's period marks the row as done: the comment shows
                    // the register's result and both texts are dimmed. Without one, the "not done
                    // yet" text, full colours and a hidden mark are used.
                    CRegister reg = task.findRegisterByPeriod(datePointer);
                    if(reg != null) {
                        commentView.setText(reg.result);
                        titleView.setTextColor(getResources().getColor(R.color.black30));
                        commentView.setTextColor(getResources().getColor(R.color.black30));
                        doneImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        commentView.setText("Еще не выполнялось");
                        titleView.setTextColor(getResources().getColor(R.color.black));
                        commentView.setTextColor(getResources().getColor(R.color.black50));
                        doneImage.setVisibility(View.INVISIBLE);
                    }
                    menu_button = view_sub.findViewById(R.id.button);

                    View.OnClickListener menuListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The menu is built at click time from the current register.
                            // Unregistered tasks get the timer item, when _id_timer is non-zero,
                            // and the register item. Registered tasks get cancel. With time_mode
                            // 5, register stays available after registration and cancel is not
                            // offered.
                            CRegister reg = task.findRegisterByPeriod(datePointer);

                            PopupMenu popup_menu = new PopupMenu(getActivity(), view);

                            if (reg == null || task.time_mode == 5) {
                                if (task._id_timer != 0) {
                                    popup_menu.getMenu().add(0, 0, 0, "Выполнить по таймеру");
                                }
                                popup_menu.getMenu().add(0, 2, 1, "Регистрировать выполнение");
                            }
                            if( reg != null && task.time_mode != 5) {
                                popup_menu.getMenu().add(0, 1, 2, "Отменить выполнение");
                            }

                            popup_menu.getMenu().add(0, 6, 3, "Добавить заметку");
                            // Single tasks get no report item, since only repeating tasks have a
                            // history across periods.
                            if (task.period != CTask.TaskPeriodType.Single) {
                                popup_menu.getMenu().add(0, 3, 4, "Отчет по выполнению");
                            }
                            popup_menu.getMenu().add(0, 4, 5, "Настроить параметры задачи");
                            popup_menu.getMenu().add(0, 5, 6, "Удалить задачу");

                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Item ids do not follow display order: 0 timer, 1 cancel, 2
                                    // register, 3 report, 4 edit, 5 delete, 6 add note.
                                    switch (item.getItemId()) {
                                        case 0: {
                                            MainActivity activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("Timer", "Task", task._id);
                                            break;
                                        }
                                        case 1: {
                                            // Cancels the register for datePointer's period and
                                            // resets this row's views directly, without rebuilding
                                            // the list.
                                            task.cancelRegisterByPeriod(datePointer);
                                            commentView.setText("Еще не выполнялось");
                                            titleView.setTextColor(getResources().getColor(R.color.black));
                                            commentView.setTextColor(getResources().getColor(R.color.black50));
                                            doneImage.setVisibility(View.INVISIBLE);
                                            break;
                                        }
                                        case 2:
                                            // Repeating tasks open the registration form. A single
                                            // task is registered at once for datePointer, and its
                                            // row is updated in place with "Выполнено" and dimmed
                                            // texts.
                                            if (task.period != CTask.TaskPeriodType.Single) {
                                                MainActivity activity = (MainActivity) getActivity();

                                                activity.setDetailFragment("RegForm", "Reg", task._id);

                                            } else {
                                                task.setRegisterByPeriod(datePointer);
                                                commentView.setText("Выполнено");
                                                titleView.setTextColor(getResources().getColor(R.color.black30));
                                                commentView.setTextColor(getResources().getColor(R.color.black30));
                                                doneImage.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        case 3: {
                                            MainActivity activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("Report", "TodayList", task._id);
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
                                            dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    // Deletes the task and its reports, then notifies
                                                    // MainActivity with true.
                                                    task.deleteMe();
                                                    MainActivity.instance.updateListItem(task, true);
                                                }
                                            });
                                            dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) { }
                                            });
                                            dialog.show();
                                            break;
                                        }
                                        case 6: {
                                            MainActivity activity = (MainActivity) getActivity();
                                            // Opens a new note linked to this task by its id.
                                            activity.setDetailFragment("Note", "Task", task._id);
                                            break;
                                        }
                                    }
                                    return true;
                                }
                            });
                            popup_menu.show();
                        }
                    };
                    menu_button.setOnClickListener(menuListener);
                }
                view_sub.setTag(item);
                return view_sub;

            }
            // Note row. The header shows the note's time text, and the body is clipped to 3 lines
            // unless the note is expanded. Notes with a non-zero _id_work are dimmed and lose the
            // planning items in their menu.
            if (item.getClass().equals(CNote.class)) {
                ImageView menu_button;
                CNote note = (CNote) item;
                View view_sub = mInflater.inflate(R.layout.item_note_list, viewGroup, false);
                TextView headerView = view_sub.findViewById(R.id.header);

                headerView.setText(note.getTimeStr(getActivity().getApplicationContext()));
                TextView titleView = view_sub.findViewById(R.id.title);
                titleView.setText(note.title);
                TextView textView = view_sub.findViewById(R.id.comment);
                if (note.expanded) {
                    textView.setMaxLines(255);
                } else {
                    textView.setMaxLines(3);
                }

                textView.setText(note.content);
                ImageView doneImage = view_sub.findViewById(R.id.done);
                if (note.expanded) {
                    doneImage.setImageResource(R.drawable.exp_less);
                } else {
                    doneImage.setImageResource(R.drawable.exp_more);
                }
                if (note._id_work != 0) {
                    headerView.setTextColor(getResources().getColor(R.color.black30));
                    titleView.setTextColor(getResources().getColor(R.color.black30));
                    textView.setTextColor(getResources().getColor(R.color.black30));
                }
                // The toggle animates maxLines on note.view, the comment view from the latest
                // build of this note's row, then flips note.expanded. Rows rebuilt after
                // notifyDataSetChanged read the flag and set 255 or 3 lines. Nothing happens while
                // note.view is null.
                doneImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (note.view != null) {
                            if (note.expanded) {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
                                v.startAnimation(anim);
                                ObjectAnimator animation = ObjectAnimator.ofInt(note.view, "maxLines", 3);
                                animation.setDuration(150);
                                animation.start();
                                notifyDataSetChanged();
                            } else {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
                                v.startAnimation(anim);
                                ObjectAnimator animation = ObjectAnimator.ofInt(note.view, "maxLines", 1000);
                                animation.setDuration(1000);
                                animation.start();
                                notifyDataSetChanged();
                            }
                            note.expanded = !note.expanded;
                        }
                        ;
                    }
                });

                menu_button = view_sub.findViewById(R.id.button);
                menu_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                        // Planning items appear only for notes whose _id_work is 0, matching the
                        // dimming above.
                        if (note._id_work == 0) {
                            popup_menu.getMenu().add(0, 1, 1, "Запланировать задачу");
                            popup_menu.getMenu().add(0, 2, 2, "Запланировать курс практики");
                        }

                        popup_menu.getMenu().add(0, 5, 5, "Удалить заметку");

                        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1:
                                        subTollBar.setSelected(0); //Переключиться на список сегодня
                                        MainActivity activity = (MainActivity) getActivity();
                                        // The task screen receives the note's id and opens in
                                        // SingleByNote mode here, or RepeatByNote for the second
                                        // item.
                                        activity.setDetailFragment("Task", "SingleByNote", note._id);
                                        break;

                                    case 2: {
                                        subTollBar.setSelected(0); //Переключиться на список сегодня
                                        activity = (MainActivity) getActivity();
                                        activity.setDetailFragment("Task", "RepeatByNote", note._id);
                                        break;
                                    }

                                    case 5: {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle("Удаление заметки");
                                        dialog.setMessage("Восстановить заметку будет невозможно, удалить навсегда ?");
                                        dialog.setCancelable(false);
                                        dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                // Deletes the note and notifies MainActivity with
                                                // true, as for task deletions.
                                                note.deleteMe();
                                                MainActivity.instance.updateListItem(note, true);
                                            }
                                        });
                                        dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int arg1) {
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
                // Set on every build, so the expand toggle animates the comment view of the row
                // built most recently.
                note.view = textView;
                view_sub.setTag(item);
                return view_sub;
            }
            // Profile entities get the topic layout with only the header text set.
            if (item.getClass().equals(CProfile.class)) {
                CProfile topic = (CProfile) item;
                View view_sub = mInflater.inflate(R.layout.item_topic_list, viewGroup, false);
                TextView headerView = view_sub.findViewById(R.id.header);

                headerView.setText(topic.title);
                view_sub.setTag(item);
                return view_sub;
            }
            // Any other entity type returns the passed view with only its tag changed.
            view.setTag(item);
            return view;
        }

        @Override
        public int getSectionCount() {
            // Equals the length of taskList. After any branch of updateList that falls back to a
            // placeholder, it is at least 1.
            return taskList.length;
        }

        @Override
        public int getItemsInSection(int section) {
            // A demo-mode section reports exactly one row, whatever its list holds. getItemEntity
            // returns null for it, and getItemView draws that as the demo card.
            if(taskList[section].demoMode) {
                return 1;
            }
            return taskList[section].size();
        }

        @Override
        public String getHeaderInSection(int section) {
            // Indexed like taskList. updateList replaces both arrays in the same branch, so the
            // indices line up.
            return headerList[section];
        }

        @Override
        public ADataEntity getItemEntity(int section, int position) {
            if(taskList[section].demoMode) {
                return null;
            }
            // Position must be below getItemsInSection for this section; the element is read from
            // the section's list as an ADataEntity.
            return (ADataEntity) taskList[section].getList().get(position);
        }

        @Override
        public void updateListItem(int id) {
            for(int i=0; i<taskList.length; i++) {
                for(int j=0; j<taskList[i].getList().size(); j++) {
                    ADataEntity task = (ADataEntity) taskList[i].getList().get(j);

                    if (id == task._id) {
                        task.loadMe(id);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
