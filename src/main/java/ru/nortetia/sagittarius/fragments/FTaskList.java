/*
 * Shows one profile's records as a sectioned list whose content depends on the sub-toolbar's
 * selected item: 1 is tasks grouped by repeat period, 2 is check questions with a row of seven
 * weekly marks, 3 is notes grouped by month and 4 is reminders. newInstance passes only the
 * profile id, onCreate rebuilds the profile from it, and onCreateView builds the toolbar, restores
 * the saved tab, fills the adapter and records this fragment's tag in the activity. Toolbar
 * changes and full saves rebuild the adapter's parallel header and data arrays through updateList
 * and store the chosen tab back into the profile. Each row carries its entity as the view tag, and
 * row menus hand a screen name, a mode and an entity id to MainActivity.setDetailFragment.
 */
package ru.nortetia.sagittarius.fragments;

import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.SubToolBar;
import ru.nortetia.sagittarius.classes.ADataEntity;
import ru.nortetia.sagittarius.classes.ADataSet;
import ru.nortetia.sagittarius.classes.ASectionListAdapter;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CProfile;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.classes.LTask;

/**
 * Acts as its own toolbar listener, so toolbar selection changes arrive in onSubToolBarChange, and
 * as a save listener, so detail screens can ask for a full rebuild or a single-row reload through
 * onSave.
 */
public class FTaskList extends CFragment implements SubToolBar.OnChangeListener, CFragment.OnSaveListener{
    /**
     * Rebuilt in onCreate from the id in the arguments; its tab field holds the toolbar item to
     * restore and is written back on every toolbar change.
     */
    public CProfile profile = null;
    /**
     * Created when the field is initialised, before onCreate runs, with the general filter and
     * this fragment as its listener; its views are attached only later in onCreateView.
     */
    public SubToolBar subTollBar = new SubToolBar(SubToolBar.FilterType.general,this);

    /**
     * Both stay null until onCreateView, which is why onSubToolBarChange returns early while
     * listAdapter is still null.
     */
    ListView listView = null;
    TaskListAdapter listAdapter = null;

    /**
     * Only the profile's _id goes into the arguments bundle, under the key "profile"; the fragment
     * never keeps pr itself, so onCreate builds a separate CProfile from that id.
     */
    public static FTaskList newInstance(CProfile pr) {
        FTaskList fragment = new FTaskList();
        Bundle args = new Bundle();
        args.putInt("profile", pr._id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to id 0 if the argument is missing.
        int id = getArguments().getInt("profile", 0);
        // A new profile object is built here, and the rest of the fragment reads and saves this
        // one.
        profile = new CProfile(id);
    }

    @Override
    public String getFragmentTag() {
        return "TaskList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Стандартные действия для создания фрагмента
        View view = inflater.inflate(R.layout.fragment_task_list, container, false);
        // The toolbar views go into the layout's tabBar, and the saved tab is selected before the
        // adapter is filled, so the first updateList already uses the restored item.
        LinearLayout tabBar = (LinearLayout) view.findViewById(R.id.tabBar);
        subTollBar.addViews(tabBar,inflater,getActivity());
        subTollBar.setSelected(profile.tab);
        listView = (ListView) view.findViewById(R.id.listView);

        // The adapter needs the inflater for its rows; updateList chooses its sections from the
        // third argument, the toolbar's selected item, so the first fill matches the tab just
        // restored.
        listAdapter = new TaskListAdapter(inflater);
        listAdapter.updateList(subTollBar.filter, subTollBar.selected,subTollBar.getSelectedItem());

        // Rows carry their entity as the tag, set at the end of getItemView. Placeholder rows
        // return before that, so their tag is null and a tap does nothing here. The exact class
        // comparison also skips note rows, whose tag is a CNote, so only task-type rows open the
        // task viewer.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (view.getTag()==null) return;
                if(view.getTag().getClass()==CTask.class){
                    CTask task = (CTask)view.getTag();
                    MainActivity activity = (MainActivity) getActivity();
                    activity.setDetailFragment("Task","View",task._id);
                }
            }
        });
        // The adapter is attached after the listener, so the first rows shown can already be
        // tapped.
        listView.setAdapter(listAdapter);

        // Stores this fragment's tag under the profile id in the activity's tabTaskTagArray, so
        // each profile maps to the tag of the list built for it.
        MainActivity activity = (MainActivity) getActivity();
        activity.tabTaskTagArray.put(profile._id,getTag());
        return view;
    }

    /**
     * Called by the toolbar when its selection changes; the null check covers any call that comes
     * before onCreateView has created the adapter.
     */
    @Override
    public void onSubToolBarChange() {
        if (listAdapter==null) return;
        // With the topic filter the second argument is selectedTopicId() instead of the plain
        // selected index; with any other filter both this path and onCreateView pass selected.
        if(subTollBar.filter== SubToolBar.FilterType.topic) listAdapter.updateList(subTollBar.filter,subTollBar.selectedTopicId(),subTollBar.getSelectedItem());
        else listAdapter.updateList(subTollBar.filter,subTollBar.selected,subTollBar.getSelectedItem());
        // The chosen tab is saved into the profile at once, so it is restored the next time
        // onCreateView runs.
        profile.tab = subTollBar.selected;
        profile.saveMe();
        // Setting the same adapter again makes the ListView rebuild every row from the new arrays.
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onSubToolBarLongClic(View v) {

    }

    /**
     * Any icon tool, whatever its mode or view, opens the TopicList detail screen with id 0.
     */
    @Override
    public void onIconToolsSelect(int mode,View view) {
        MainActivity activity = (MainActivity)getActivity();
        activity.setDetailFragment("TopicList","",0);
    }

    /**
     * A save that reports selected=true rebuilds the whole list through onSubToolBarChange, which
     * also saves the profile tab; otherwise only the entity with item_id is reloaded in place.
     */
    @Override
    public void onSave(int item_id, boolean selected) {
        if(selected){
            onSubToolBarChange();
        }else{
            listAdapter.updateListItem(item_id);
        }
    }

    @Override
    public void refreshFragment() {

    }

    /**
     * Keeps two parallel arrays: section i shows headerList[i] as its header and draws its rows
     * from taskList[i]. updateList always replaces both arrays together, so their lengths stay
     * equal.
     */
    class TaskListAdapter extends ASectionListAdapter {
        /**
         * Both arrays start empty, so before the first updateList getSectionCount returns 0 and
         * nothing is drawn.
         */
        protected ADataSet[] taskList = new LTask[0];
        protected String[] headerList = new String[0];

        public TaskListAdapter(LayoutInflater inflater){
            super(inflater);
        }

        /**
         * The sections are chosen by period alone, which is the toolbar's selected item from 1 to
         * 4; any other value leaves the previous arrays in place.
         */
        public void updateList(SubToolBar.FilterType filter,int index, int period) {
            // Next free slot in the header and data arrays while the non-empty period lists of
            // case 1 are added in order.
            int iterator = 0;
            LTask dayList;
            LTask weekList;
            LTask monthList;
            LTask singleList;
            switch (period){
                // Builds one list per repeat period and first counts the non-empty ones, so the
                // arrays have exactly that many slots and none stays null. Example: day has 3
                // tasks, week 0, month 2 and single 0; lenght becomes 2, so slot 0 is the daily
                // section and slot 1 the monthly one.
                case 1:
                    dayList = new LTask(profile,CTask.TaskPeriodType.Day);
                    weekList = new LTask(profile,CTask.TaskPeriodType.Week);
                    monthList = new LTask(profile,CTask.TaskPeriodType.Month);
                    singleList = new LTask(profile,CTask.TaskPeriodType.Single);
                    int lenght = 0;
                    if(dayList.size()>0)lenght++;
                    if(weekList.size()>0)lenght++;
                    if(monthList.size()>0)lenght++;
                    if(singleList.size()>0)lenght++;

                    headerList = new String[lenght];
                    taskList = new LTask[lenght];

                    // The fixed order here (day, week, month, single) sets the order of the
                    // sections on screen; empty periods are skipped and do not leave a gap.
                    if(dayList.size()>0){
                        headerList[iterator]="Каждый день";
                        taskList[iterator]=dayList;
                        iterator++;
                    }
                    if(weekList.size()>0){
                        headerList[iterator]="Каждую неделю";
                        taskList[iterator]=weekList;
                        iterator++;
                    }
                    if(monthList.size()>0){
                        headerList[iterator]="Каждый месяц";
                        taskList[iterator]=monthList;
                        iterator++;
                    }
                    if(singleList.size()>0){
                        headerList[iterator]="Разовые задачи";
                        taskList[iterator]=singleList;
                        iterator++;
                    }
                    // No period had any tasks, so both arrays are replaced by one section whose
                    // list is built with the string constructor and the header "Список задач".
                    if(taskList.length == 0){
                        headerList = new String[1];
                        taskList = new LTask[1];
                        headerList[0]="Список задач";
                        taskList[0] = new LTask("Task");
                    }
                    break;
                // One section of tasks selected with "is_check"; if it is empty it is replaced by
                // the string-built "Check" list.
                case 2:
                    headerList = new String[1];
                    taskList = new LTask[1];
                    headerList[0]="Вопросы для самоотчета";
                    taskList[0] = new LTask(profile,"is_check");
                    if(taskList[0].size()==0){
                        taskList[0] = new LTask("Check");
                    }
                    break;
                // Notes are grouped by month: getMonthList yields one DateManager per month, which
                // gives both the header text through toString(context) and the filter for
                // selectByPeriod. Both arrays therefore get dmlist.length entries.
                case 3:
                    LNote noteList = new LNote(profile);

                    DateManager[] dmlist = noteList.getMonthList();
                    headerList= new String[dmlist.length];
                    for(int i=0;i<dmlist.length;i++){
                        headerList[i]=dmlist[i].toString(getActivity().getApplicationContext());
                    }

                    // The array's runtime type is LNote[], so putting an LTask into it would throw
                    // ArrayStoreException. That is why the empty case below builds new LTask
                    // arrays instead of writing into this one.
                    taskList = new LNote[dmlist.length];
                    for(int i=0;i<dmlist.length;i++){
                        taskList[i]=noteList.selectByPeriod(dmlist[i]);
                    }

                    // No months came back, so a single fallback section with the header "Список
                    // заметок" takes the place of the empty arrays.
                    if(taskList.length==0){
                        headerList = new String[1];
                        taskList = new LTask[1];
                        headerList[0]="Список заметок";
                        taskList[0] = new LTask("Note");
                    }
                    break;
                // One section of tasks selected with "is_alarm"; if it is empty the string-built
                // "Alarm" list stands in.
                case 4:
                    headerList = new String[1];
                    taskList = new LTask[1];
                    headerList[0]="Напоминания в течение дня";
                    taskList[0] = new LTask(profile,"is_alarm");
                    if(taskList[0].size()==0){
                        taskList[0] = new LTask("Alarm");
                    }
                    break;
            }
        }

        /**
         * Chooses the row layout from the toolbar's current item, not from the type of item, so
         * the data must have been built by updateList for that same item; a CNote reaching a task
         * branch would fail its cast. A new view is inflated every time and convertView is not
         * reused.
         */
        @Override
        public View getItemView(final ADataEntity item, View convertView, ViewGroup parent) {
            final CTask task;
            final CNote note;
            switch(subTollBar.getSelectedItem()){
                case 1: {
                    // A null entity comes from a section in demo mode (see getItemEntity). It gets
                    // a fixed placeholder row from string resources, and a tap anywhere on it
                    // opens a menu anchored at the row's menu button.
                    if(item==null){
                        View v = mInflater.inflate(R.layout.item_today_list, parent, false);
                        TextView header = (TextView) v.findViewById(R.id.header);
                        header.setText(R.string.demo_task_header);
                        TextView title = (TextView) v.findViewById(R.id.title);
                        title.setText(R.string.demo_task_title);
                        TextView comment = (TextView) v.findViewById(R.id.comment);
                        comment.setText(R.string.demo_task_comment);
                        ImageView done = (ImageView) v.findViewById(R.id.done);
                        done.setVisibility(View.INVISIBLE);

                        // Declared final because the click listener below uses it as the popup's
                        // anchor.
                        final ImageView menuButton = (ImageView) v.findViewById(R.id.button);

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This placeholder menu uses the support-library PopupMenu, while
                                // real rows use android.widget.PopupMenu; both are anchored to a
                                // view and respond to item ids in the same way.
                                PopupMenu popup_menu = new PopupMenu(getActivity(), menuButton);
                                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Создать новую задачу");
                                popup_menu.getMenu().add(Menu.NONE, 2, 2, "Открыть подробное описание");

                                popup_menu.setOnMenuItemClickListener
                                        (new PopupMenu.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                switch (item.getItemId()) {
                                                    case 1:
                                                        MainActivity activity = (MainActivity) getActivity();
                                                        // Item 1 opens the task editor with id 0, item 2
                                                        // opens the help screen in Task mode; returning true
                                                        // marks the click as handled.
                                                        activity.setDetailFragment("Task", "Edit", 0);
                                                        break;
                                                    case 2:
                                                        MainActivity activity1 = (MainActivity) getActivity();
                                                        activity1.setDetailFragment("HelpMaster", "Task", 0);
                                                        break;
                                                }
                                                return true;
                                            }
                                        });
                                popup_menu.show();
                            }
                        });

                        // Returned before the setTag call at the end of the method, so the
                        // placeholder row keeps a null tag.
                        return v;
                    }
                    task = (CTask) item;

                    convertView = mInflater.inflate(R.layout.item_task_list, parent, false);

                    TextView time = (TextView) convertView.findViewById(R.id.time);
                    // The time column, title and alarm text all come from formatting methods on
                    // the task.
                    time.setText(task.getTimeStr());
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    title.setText(task.title);
                    TextView comment = (TextView) convertView.findViewById(R.id.comment);
                    comment.setText(task.getAlarmStr());

                    // The count column shows "Всегда" for tasks with finish 0, meaning no end
                    // date. When the start lies after the start of today it shows the short start
                    // date; otherwise it shows the task's own count text.
                    DateManager today = new DateManager();
                    TextView count = (TextView) convertView.findViewById(R.id.count);
                    if(task.finish==0){
                        count.setText("Всегда");
                    }else{
                        if(task.start>today.getStartTime()){
                            today = new DateManager(task.start);
                            count.setText(today.toStringShort(getActivity().getApplicationContext()));
                        }else{
                            count.setText(task.getCountStr());
                        }
                    }

                    TextView info = (TextView) convertView.findViewById(R.id.info);
                    CRegister lastReg = task.findLastRegister();

                    // Non-alarm tasks (is_alarm 0) describe their last completion; any other value
                    // describes the last rating. Either way a task with no register gets a plain
                    // "not yet" text.
                    if (task.is_alarm==0){
                        if(lastReg!=null){
                            info.setText("Выполнено "+lastReg.getTimeStr(getActivity().getApplicationContext()));
                        }else{
                            info.setText("Еще не выполнялось");
                        }
                    }else{
                        if(lastReg!=null){
                            info.setText("Последняя оценка "+lastReg.getTimeStr(getActivity().getApplicationContext()));
                        }else{
                            info.setText("Регистрации выполнения нет");
                        }
                    }

                    // Final because the row menu changes this icon after a registration or a
                    // cancel. Alarm tasks never show it. A single task shows the OK mark once any
                    // register exists. A daily task checks for a register in today's period, and
                    // other periods build a DateManager from today's start and the task's period
                    // to find the register for the current week or month.
                    final ImageView done = (ImageView) convertView.findViewById(R.id.done);
                    if(task.is_alarm==1){
                        done.setVisibility(View.INVISIBLE);
                    }else {
                        if (task.period == CTask.TaskPeriodType.Single) {
                            if (lastReg == null) {
                                done.setVisibility(View.INVISIBLE);
                            } else {
                                done.setImageResource(R.mipmap.ico_main_card_ok);
                            }
                        } else if (task.period == CTask.TaskPeriodType.Day) {
                            DateManager dm = new DateManager();
                            CRegister regByDm = task.findRegisterByPeriod(dm);
                            if (regByDm == null) {
                                done.setImageResource(R.mipmap.ico_main_card_false);
                            } else {
                                done.setImageResource(R.mipmap.ico_main_card_ok);
                            }
                        } else {
                            DateManager todayDM = new DateManager();
                            DateManager dm = new DateManager(todayDM.getStartTime(), task.period);
                            CRegister regByDm = task.findRegisterByPeriod(dm);
                            if (regByDm == null) {
                                done.setImageResource(R.mipmap.ico_main_card_false);
                            } else {
                                done.setImageResource(R.mipmap.ico_main_card_ok);
                            }
                        }
                    }
                    // Only tasks with a non-zero finish can be inactive. A task is inactive if its
                    // start is later than the start of today or its finish is earlier than
                    // todayDM.getEndTime(); for example, a finish time earlier today is below that
                    // end time, so the row is shown as finished.
                    boolean isActive = true;
                    DateManager todayDM = new DateManager();
                    if(task.finish!=0){
                        if(task.start>todayDM.getStartTime())isActive=false;
                        if(task.finish<todayDM.getEndTime())isActive=false;
                    }
                    // An inactive row has its text greyed, its info text replaced with "not
                    // started yet" or "finished" (chosen by comparing the start with today), and
                    // its done icon hidden whatever the code above set.
                    if(!isActive){
                        time.setTextColor(getResources().getColor(R.color.black30));
                        title.setTextColor(getResources().getColor(R.color.black30));
                        comment.setTextColor(getResources().getColor(R.color.black30));
                        info.setTextColor(getResources().getColor(R.color.black30));
                        if(task.start>todayDM.getStartTime()){
                            info.setText("Курс выполнения еще не начался");
                        }else{
                            info.setText("Курс выполнения закончился");
                        }
                        done.setVisibility(View.INVISIBLE);
                    }

                    ImageView menuButton = (ImageView) convertView.findViewById(R.id.button);
                    // The menu is built on every tap from the register found for the current
                    // moment. Example: multi-registration off and a register already there gives
                    // only items 2, 3 and 4; no register and timer_on gives items 0, 1, 3 and 4.
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CRegister reg = task.findRegisterByPeriod(new DateManager());

                            android.widget.PopupMenu popup_menu = new android.widget.PopupMenu(getActivity(), v);
                            // Reads the REG_MODE_MULTI bit of reg_mode; when it is set,
                            // registering stays offered even after this period already has a
                            // register.
                            boolean multi_reg = Environment.getBitParam(task.reg_mode, CTask.REG_MODE_MULTI);
                            if( (reg==null)||(multi_reg) ){
                                if(task.timer_on) popup_menu.getMenu().add(Menu.NONE, 0, 0, "Выполнить по таймеру");
                            }
                            if ((reg==null)||(multi_reg)) {
                                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Регистрация выполнения");
                            } else {
                                popup_menu.getMenu().add(Menu.NONE, 2, 2, "Отменить выполнение");
                            }
                            popup_menu.getMenu().add(Menu.NONE, 3, 3, "История выполнения");
                            popup_menu.getMenu().add(Menu.NONE, 4, 4, "Настройка параметров задачи");

                            popup_menu.setOnMenuItemClickListener
                                    (new android.widget.PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            switch (item.getItemId()) {
                                                case 0:
                                                    MainActivity activity0 = (MainActivity) getActivity();
                                                    activity0.setDetailFragment("Timer", "Reg", task._id);
                                                    break;
                                                case 1:
                                                    // In rating mode registration goes through the
                                                    // RegForm screen, and the break inside the if skips
                                                    // the direct registration below.
                                                    if (Environment.getBitParam(task.reg_mode, CTask.REG_MODE_RATING)) {
                                                        MainActivity activity = (MainActivity) getActivity();
                                                        activity.setDetailFragment("RegForm", "Reg", task._id);
                                                        break;
                                                    }
                                                    DateManager dm = new DateManager();
                                                    // Direct registration for the current moment. This
                                                    // row's info text and done icon are updated in place
                                                    // from the newest register, without rebuilding the
                                                    // list.
                                                    task.setRegisterByPeriod(dm);
                                                    CRegister reg2 = task.findLastRegister();
                                                    if (reg2 != null) {
                                                        info.setText("Выполнено " + reg2.getTimeStr(getActivity().getApplicationContext()));
                                                    } else {
                                                        info.setText("Еще не выполнялось");
                                                    }
                                                    done.setVisibility(View.VISIBLE);
                                                    done.setImageResource(R.mipmap.ico_main_card_ok);
                                                    break;
                                                // Cancels the register for the current period, then
                                                // shows the newest remaining register, or "not yet",
                                                // and hides the done icon.
                                                case 2:
                                                    DateManager dm2 = new DateManager();
                                                    task.cancelRegisterByPeriod(dm2);
                                                    CRegister reg3 = task.findLastRegister();
                                                    if (reg3 != null) {
                                                        info.setText("Выполнено " + reg3.getTimeStr(getActivity().getApplicationContext()));
                                                    } else {
                                                        info.setText("Еще не выполнялось");
                                                    }
                                                    done.setVisibility(View.INVISIBLE);
                                                    break;
                                                case 3:
                                                    MainActivity activity3 = (MainActivity) getActivity();
                                                    // History opens the Report screen in TaskList mode,
                                                    // and settings open the task editor, both with this
                                                    // task's id.
                                                    activity3.setDetailFragment("Report","TaskList", task._id);
                                                    break;
                                                case 4:
                                                    MainActivity activity = (MainActivity) getActivity();
                                                    activity.setDetailFragment("Task", "Edit", task._id);
                                                    break;
                                            }
                                            return true;
                                        }
                                    });
                            popup_menu.show();
                        }
                    });
                    break;
                }
                case 2: {
                    // Placeholder for an empty question list. Unlike the other placeholders it
                    // sets no header, title or comment text, so the layout's own texts show. Its
                    // create item opens the task screen in Register mode.
                    if(item==null){
                        View v = mInflater.inflate(R.layout.item_today_list, parent, false);
                        TextView header = (TextView) v.findViewById(R.id.header);
                        TextView title = (TextView) v.findViewById(R.id.title);
                        TextView comment = (TextView) v.findViewById(R.id.comment);
                        ImageView done = (ImageView) v.findViewById(R.id.done);
                        done.setVisibility(View.INVISIBLE);

                        final ImageView menuButton = (ImageView) v.findViewById(R.id.button);

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupMenu popup_menu = new PopupMenu(getActivity(), menuButton);
                                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Создать новый вопрос");
                                popup_menu.getMenu().add(Menu.NONE, 2, 2, "Открыть подробное описание");

                                popup_menu.setOnMenuItemClickListener
                                        (new PopupMenu.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                switch (item.getItemId()) {
                                                    case 1:
                                                        MainActivity activity = (MainActivity) getActivity();
                                                        activity.setDetailFragment("Task", "Register", 0);
                                                        break;
                                                    case 2:
                                                        MainActivity activity1 = (MainActivity) getActivity();
                                                        activity1.setDetailFragment("HelpMaster", "Check", 0);
                                                        break;
                                                }
                                                return true;
                                            }
                                        });
                                popup_menu.show();
                            }
                        });

                        return v;
                    }
                    task = (CTask) item;

                    // A question row has a title and a block of seven mark images named star_1 to
                    // star_7 in the layout.
                    convertView = mInflater.inflate(R.layout.item_check_list, parent, false);

                    TextView title2 = (TextView) convertView.findViewById(R.id.title);
                    title2.setText(task.title);

                    LinearLayout starBlock = (LinearLayout) convertView.findViewById(R.id.star_block);

                    // today stays fixed at the moment the row was built; the click listener below
                    // uses it to look up today's answer.
                    DateManager today = new DateManager();
                    // dm is moved back one day at a time until isWeekStart() is true. Example: on
                    // the third day of the week it moves back two days, so the seven slots cover
                    // the current week.
                    DateManager dm = new DateManager();
                    while (!dm.isWeekStart()) dm.addDays(-1);

                    for (int i=0;i<7;i++){
                        CRegister regByDm = task.findRegisterByPeriod(dm);
                        // The mark view is found by its resource name: slot i=0 looks up star_1,
                        // slot i=6 looks up star_7.
                        ImageView starImage = (ImageView)starBlock.findViewById(getResources().getIdentifier("star_"+Integer.toString(i+1),"id",getActivity().getPackageName()));
                        // A day with no answer is hidden if it starts after today, and shows the
                        // question icon if it is today or earlier.
                        if(regByDm==null){
                            if(dm.getStartTime()>today.getStartTime()){
                                starImage.setVisibility(View.INVISIBLE);
                            }else{
                                starImage.setImageResource(R.mipmap.ico_question_rating);
                            };
                        }else {
                            // With rating mode the icon is taken by name from the stored value,
                            // with 0 treated as 1. Example: value 3 loads ico_rating_star_3.
                            // Without rating mode the slot keeps its layout image.
                            if (Environment.getBitParam(task.reg_mode, CTask.REG_MODE_RATING)) {
                                int value = regByDm.value;
                                if(value==0)value = 1;
                                int id = getResources().getIdentifier("ico_rating_star_"+Integer.toString(value),"mipmap",getActivity().getPackageName());
                                starImage.setImageResource(id);
                            }
                        }
                        // Moves dm forward one day for the next slot, so after the loop it points
                        // to the start of the next week.
                        dm.addDays(1);
                    }

                    ImageView menuButton = (ImageView) convertView.findViewById(R.id.button);
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.widget.PopupMenu popup_menu = new android.widget.PopupMenu(getActivity(), v);
                            boolean multi_reg = Environment.getBitParam(task.reg_mode, CTask.REG_MODE_MULTI);
                            // Ответ за сегодняшний день, read on each tap, as it may have been
                            // given since the row was built.
                            CRegister reg = task.findRegisterByPeriod(today);
                            // The answer item appears only when today has no answer yet or
                            // multiple answers are allowed; history and settings are always
                            // present.
                            if( (reg==null)||(multi_reg) ){
                                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Ответить на вопрос");
                            }
                            popup_menu.getMenu().add(Menu.NONE, 2, 2,"История выполнения");
                            popup_menu.getMenu().add(Menu.NONE, 3, 3,"Настройка параметров");

                            popup_menu.setOnMenuItemClickListener
                                    (new android.widget.PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            switch (item.getItemId()) {
                                                case 1:
                                                    // Rating mode goes to the RegForm screen. Otherwise
                                                    // a register is stored at once for the current
                                                    // moment, and this row's marks are left as they are.
                                                    if (Environment.getBitParam(task.reg_mode, CTask.REG_MODE_RATING)) {
                                                        MainActivity activity = (MainActivity) getActivity();
                                                        activity.setDetailFragment("RegForm", "Reg", task._id);
                                                        break;
                                                    }
                                                    DateManager dm = new DateManager();
                                                    task.setRegisterByPeriod(dm);
                                                    break;
                                                case 2:
                                                    MainActivity activity3 = (MainActivity) getActivity();
                                                    activity3.setDetailFragment("Report","TaskList", task._id);
                                                    break;
                                                case 3:
                                                    MainActivity activity = (MainActivity) getActivity();
                                                    activity.setDetailFragment("Task", "Edit", task._id);
                                                    break;
                                                case 4:
                                                    for (int i=0;i<taskList.length;i++){
                                                        taskList[i].deleteItem(task);
                                                    }
                                                    task.deleteMe();
                                                    listAdapter.notifyDataSetChanged();
                                                    break;
                                            }
                                            return true;
                                        }
                                    });
                            popup_menu.show();
                        }
                    });
                    break;
                }
                case 3: {
                    // Placeholder for an empty note list, filled from the note demo strings; its
                    // create item opens the note editor with id 0.
                    if(item==null){
                        View v = mInflater.inflate(R.layout.item_today_list, parent, false);
                        TextView header = (TextView) v.findViewById(R.id.header);
                        header.setText(R.string.demo_note_header);
                        TextView title = (TextView) v.findViewById(R.id.title);
                        title.setText(R.string.demo_note_title);
                        TextView comment = (TextView) v.findViewById(R.id.comment);
                        comment.setText(R.string.demo_note_comment);
                        ImageView done = (ImageView) v.findViewById(R.id.done);
                        done.setVisibility(View.INVISIBLE);

                        final ImageView menuButton = (ImageView) v.findViewById(R.id.button);

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupMenu popup_menu = new PopupMenu(getActivity(), menuButton);
                                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Создать новую заметку");
                                popup_menu.getMenu().add(Menu.NONE, 2, 2, "Открыть подробное описание");

                                popup_menu.setOnMenuItemClickListener
                                        (new PopupMenu.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                switch (item.getItemId()) {
                                                    case 1:
                                                        MainActivity activity = (MainActivity) getActivity();
                                                        activity.setDetailFragment("Note", "Edit", 0);
                                                        break;
                                                    case 2:
                                                        MainActivity activity1 = (MainActivity) getActivity();
                                                        activity1.setDetailFragment("HelpMaster", "Note", 0);
                                                        break;
                                                }
                                                return true;
                                            }
                                        });
                                popup_menu.show();
                            }
                        });

                        return v;
                    }
                    // A note row reuses the item_today_list layout: the header holds the note's
                    // time, the title and content fill the other lines, and the done icon is
                    // always hidden.
                    note = (CNote) item;

                    convertView = mInflater.inflate(R.layout.item_today_list, parent, false);

                    TextView header2 = (TextView) convertView.findViewById(R.id.header);
                    header2.setText(note.getTimeStr(getActivity().getApplicationContext()));
                    TextView title2 = (TextView) convertView.findViewById(R.id.title);
                    title2.setText(note.title);
                    TextView comment2 = (TextView) convertView.findViewById(R.id.comment);
                    comment2.setText(note.content);

                    ImageView done2 = (ImageView) convertView.findViewById(R.id.done);
                    done2.setVisibility(View.INVISIBLE);

                    // A note with a non-zero _id_work is greyed out, and its menu below leaves out
                    // the two items that turn it into a reminder or a regular task.
                    if(note._id_work!=0){
                        header2.setTextColor(getResources().getColor(R.color.black30));
                        title2.setTextColor(getResources().getColor(R.color.black30));
                        comment2.setTextColor(getResources().getColor(R.color.black30));
                    }

                    ImageView menuButton2 = (ImageView) convertView.findViewById(R.id.button);
                    menuButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.widget.PopupMenu popup_menu = new android.widget.PopupMenu(getActivity(), v);
                            // Both conversion items open the task screen with the note's id, in
                            // Alarm or Task mode; editing always stays available.
                            if(note._id_work==0){
                                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Сделать напоминанием");
                                popup_menu.getMenu().add(Menu.NONE, 2, 2, "Сделать регулярной задачей");
                            }
                            popup_menu.getMenu().add(Menu.NONE, 3, 3, "Редактировать заметку");

                            popup_menu.setOnMenuItemClickListener
                                    (new android.widget.PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            switch (item.getItemId()) {
                                                case 1:
                                                    MainActivity activity = (MainActivity) getActivity();
                                                    activity.setDetailFragment("Task", "Alarm", note._id);
                                                    break;
                                                case 2:
                                                    MainActivity activity3 = (MainActivity) getActivity();
                                                    activity3.setDetailFragment("Task", "Task", note._id);
                                                    break;
                                                case 3:
                                                    MainActivity activity4 = (MainActivity) getActivity();
                                                    activity4.setDetailFragment("Note", "Edit", note._id);
                                                    break;
                                                }
                                                return true;
                                        }
                                    });
                            popup_menu.show();
                        }
                    });
                    break;
                }
                case 4: {
                    // Placeholder for an empty reminder list, filled from the alarm demo strings;
                    // its create item opens the task screen in Alarm mode with id 0.
                    if(item==null){
                        View v = mInflater.inflate(R.layout.item_today_list, parent, false);
                        TextView header = (TextView) v.findViewById(R.id.header);
                        header.setText(R.string.demo_alarm_header);
                        TextView title = (TextView) v.findViewById(R.id.title);
                        title.setText(R.string.demo_alarm_title);
                        TextView comment = (TextView) v.findViewById(R.id.comment);
                        comment.setText(R.string.demo_alarm_comment);
                        ImageView done = (ImageView) v.findViewById(R.id.done);
                        done.setVisibility(View.INVISIBLE);

                        final ImageView menuButton = (ImageView) v.findViewById(R.id.button);

                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupMenu popup_menu = new PopupMenu(getActivity(), menuButton);
                                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Создать новое напоминание");
                                popup_menu.getMenu().add(Menu.NONE, 2, 2, "Открыть подробное описание");

                                popup_menu.setOnMenuItemClickListener
                                        (new PopupMenu.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                switch (item.getItemId()) {
                                                    case 1:
                                                        MainActivity activity = (MainActivity) getActivity();
                                                        activity.setDetailFragment("Task", "Alarm", 0);
                                                        break;
                                                    case 2:
                                                        MainActivity activity1 = (MainActivity) getActivity();
                                                        activity1.setDetailFragment("HelpMaster", "Alarm", 0);
                                                        break;
                                                }
                                                return true;
                                            }
                                        });
                                popup_menu.show();
                            }
                        });

                        return v;
                    }
                    task = (CTask) item;

                    convertView = mInflater.inflate(R.layout.item_task_list, parent, false);

                    TextView time = (TextView) convertView.findViewById(R.id.time);
                    // With the alarm on, the time column shows alarm_time followed by "/дн" (5
                    // gives "5/дн"); otherwise it shows "Откл.".
                    if (task.alarm_on) time.setText(Long.toString(task.alarm_time) + "/дн");
                    else time.setText("Откл.");
                    TextView title3 = (TextView) convertView.findViewById(R.id.title);
                    title3.setText(task.title);
                    TextView comment3 = (TextView) convertView.findViewById(R.id.comment);
                    // Reminder rows show the description in the comment line, where task rows show
                    // the alarm text.
                    comment3.setText(task.description);

                    DateManager today = new DateManager();
                    // The count column follows the same rules as task rows: "Всегда" for no finish
                    // date, the short start date if the start is still ahead, otherwise the count
                    // text.
                    TextView count3 = (TextView) convertView.findViewById(R.id.count);
                    if(task.finish==0){
                        count3.setText("Всегда");
                    }else{
                        if(task.start>today.getStartTime()){
                            today = new DateManager(task.start);
                            count3.setText(today.toStringShort(getActivity().getApplicationContext()));
                        }else{
                            count3.setText(task.getCountStr());
                        }
                    }

                    TextView info3 = (TextView) convertView.findViewById(R.id.info);
                    CRegister lastReg3 = task.findLastRegister();

                    // The info line always speaks of ratings here, whatever is_alarm is: the last
                    // rating's time, or "no rating yet today".
                    if(lastReg3!=null){
                        info3.setText("Последняя оценка "+lastReg3.getTimeStr(getActivity().getApplicationContext()));
                    }else{
                        info3.setText("Сегодня оценки еще нет");
                    }

                    final ImageView done3 = (ImageView) convertView.findViewById(R.id.done);
                    // The done icon follows the same period rules as task rows, and is hidden when
                    // is_alarm is 1.
                    if(task.is_alarm==1){
                        done3.setVisibility(View.INVISIBLE);
                    }else {
                        if (task.period == CTask.TaskPeriodType.Single) {
                            if (lastReg3 == null) {
                                done3.setVisibility(View.INVISIBLE);
                            } else {
                                done3.setImageResource(R.mipmap.ico_main_card_ok);
                            }
                        } else if (task.period == CTask.TaskPeriodType.Day) {
                            DateManager dm = new DateManager();
                            CRegister regByDm = task.findRegisterByPeriod(dm);
                            if (regByDm == null) {
                                done3.setImageResource(R.mipmap.ico_main_card_false);
                            } else {
                                done3.setImageResource(R.mipmap.ico_main_card_ok);
                            }
                        } else {
                            DateManager todayDM = new DateManager();
                            DateManager dm = new DateManager(todayDM.getStartTime(), task.period);
                            CRegister regByDm = task.findRegisterByPeriod(dm);
                            if (regByDm == null) {
                                done3.setImageResource(R.mipmap.ico_main_card_false);
                            } else {
                                done3.setImageResource(R.mipmap.ico_main_card_ok);
                            }
                        }
                    }
                    // Same active-period rule as task rows; an inactive reminder is greyed, gets
                    // the not-started or finished text, and loses its done icon.
                    boolean isActive3 = true;
                    DateManager todayDM = new DateManager();
                    if(task.finish!=0){
                        if(task.start>todayDM.getStartTime())isActive3=false;
                        if(task.finish<todayDM.getEndTime())isActive3=false;
                    }
                    if(!isActive3){
                        time.setTextColor(getResources().getColor(R.color.black30));
                        title3.setTextColor(getResources().getColor(R.color.black30));
                        comment3.setTextColor(getResources().getColor(R.color.black30));
                        info3.setTextColor(getResources().getColor(R.color.black30));
                        if(task.start>todayDM.getStartTime()){
                            info3.setText("Курс выполнения еще не начался");
                        }else{
                            info3.setText("Курс выполнения закончился");
                        }
                        done3.setVisibility(View.INVISIBLE);
                    }

                    // A switched-off alarm greys the text as well, separately from the active
                    // check, but keeps the info text and done icon that were set above.
                    if(!task.alarm_on){
                        time.setTextColor(getResources().getColor(R.color.black30));
                        title3.setTextColor(getResources().getColor(R.color.black30));
                        comment3.setTextColor(getResources().getColor(R.color.black30));
                        info3.setTextColor(getResources().getColor(R.color.black30));
                    }

                    ImageView menuButton3 = (ImageView) convertView.findViewById(R.id.button);
                    menuButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CRegister reg3 = task.findRegisterByPeriod(new DateManager());

                            android.widget.PopupMenu popup_menu = new android.widget.PopupMenu(getActivity(), v);
                            boolean multi_reg = Environment.getBitParam(task.reg_mode, CTask.REG_MODE_MULTI);
                            // The menu rules match task rows: the timer item needs timer_on and
                            // either no register in this period or multi-registration; register
                            // and cancel replace each other.
                            if((reg3==null)||(multi_reg)){
                                if(task.timer_on) popup_menu.getMenu().add(Menu.NONE, 0, 0, "Выполнить по таймеру");
                            }

                            if ((reg3==null)||(multi_reg)) {
                                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Регистрация выполнения");
                            } else {
                                popup_menu.getMenu().add(Menu.NONE, 2, 2, "Отменить выполнение");
                            }
                            popup_menu.getMenu().add(Menu.NONE, 3, 3,"История выполнения");
                            popup_menu.getMenu().add(Menu.NONE, 4, 4,"Настройка параметров");

                            popup_menu.setOnMenuItemClickListener
                                    (new android.widget.PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            switch (item.getItemId()) {
                                                case 0:
                                                    MainActivity activity0 = (MainActivity) getActivity();
                                                    activity0.setDetailFragment("Timer", "Reg", task._id);
                                                    break;
                                                case 1:
                                                    if (Environment.getBitParam(task.reg_mode, CTask.REG_MODE_RATING)) {
                                                        MainActivity activity = (MainActivity) getActivity();
                                                        activity.setDetailFragment("RegForm", "Reg", task._id);
                                                        break;
                                                    }
                                                    DateManager dm = new DateManager();
                                                    // After a direct registration the info text switches
                                                    // to the "Выполнено" wording, even though the row
                                                    // was first drawn with the rating wording.
                                                    task.setRegisterByPeriod(dm);
                                                    CRegister reg2 = task.findLastRegister();
                                                    if (reg2 != null) {
                                                        info3.setText("Выполнено " + reg2.getTimeStr(getActivity().getApplicationContext()));
                                                    } else {
                                                        info3.setText("Еще не выполнялось");
                                                    }
                                                    done3.setVisibility(View.VISIBLE);
                                                    done3.setImageResource(R.mipmap.ico_main_card_ok);
                                                    break;
                                                case 2:
                                                    DateManager dm2 = new DateManager();
                                                    task.cancelRegisterByPeriod(dm2);
                                                    CRegister reg3 = task.findLastRegister();
                                                    if (reg3 != null) {
                                                        info3.setText("Выполнено " + reg3.getTimeStr(getActivity().getApplicationContext()));
                                                    } else {
                                                        info3.setText("Еще не выполнялось");
                                                    }
                                                    done3.setVisibility(View.INVISIBLE);
                                                    break;
                                                case 3:
                                                    MainActivity activity3 = (MainActivity) getActivity();
                                                    activity3.setDetailFragment("Report","TaskList", task._id);
                                                    break;
                                                case 4:
                                                    MainActivity activity = (MainActivity) getActivity();
                                                    activity.setDetailFragment("Task", "Edit", task._id);
                                                    break;
                                            }
                                            return true;
                                        }
                                    });
                            popup_menu.show();
                        }
                    });
                    break;
                }
            }
            // Only real rows get here, so every tag the list's click handler reads is a CTask or a
            // CNote.
            convertView.setTag(item);
            return convertView;
        }

        @Override
        public int getSectionCount() {
            // One section per entry in taskList; headerList always has the same length.
            return taskList.length;
        }

        @Override
        public int getItemsInSection(int section) {
            // A demo-mode list counts as a single row whatever its size, and that row becomes the
            // placeholder.
            if(taskList[section].demoMode)return 1;
            else return taskList[section].size();
        }

        @Override
        public String getHeaderInSection(int section) {
            return headerList[section];
        }

        /**
         * Returns null for demo-mode sections, which is the signal getItemView uses to draw a
         * placeholder; otherwise it casts the list element at position to ADataEntity.
         */
        @Override
        public ADataEntity getItemEntity(int section, int position) {
            if(taskList[section].demoMode)return null;
            else {
                return (ADataEntity) taskList[section].getList().get(position);
            }
        }

        /**
         * Looks for the entity with item_id section by section and stops at the first match. If
         * one is found it reloads its data by that id. notifyDataSetChanged runs either way, so
         * the rows are redrawn from the current arrays.
         */
        @Override
        public void updateListItem(int item_id) {
            switch(subTollBar.getSelectedItem()){
                // Item 3 searches the sections as note lists; every other item searches them as
                // task lists.
                case 3:
                    CNote note = null;
                    for (int i=0;i<taskList.length;i++){
                        note = ((LNote)taskList[i]).getItemByID(item_id);
                        if(note!=null)break;
                    }
                    if(note!=null) note.loadMe(item_id);
                    notifyDataSetChanged();
                    break;
                default:
                    CTask task = null;
                    for (int i=0;i<taskList.length;i++){
                        task = ((LTask)taskList[i]).getItemByID(item_id);
                        if(task!=null)break;
                    }
                    if(task!=null) task.loadMe(item_id);
                    notifyDataSetChanged();
            }
        }
    }
}
