/*
 * Builds a row of tabs whose labels and ids depend on a filter type, and reports tab selection and
 * long presses to an OnChangeListener. setFilter fills two parallel arrays: arrTitles holds the
 * label and arrItems holds the id at the same index. The arrays come from Config or from topic
 * lists, and a trailing add tab is appended where topics are listed. addViews then inflates one
 * view per label into arrViews and leaves nothing selected. setSelected moves the highlight,
 * scrolls the tab into view and notifies the listener, so setFilter must run before addViews and
 * addViews before any selection call.
 */
package ru.nortetia.sagittarius;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LTopic;

public class SubToolBar {
    private int courseID=0;
    /**
     * Commands passed to onIconToolsSelect by the extra icons that addViews adds; in the calendar
     * row the calendar icon sends TOOL_COMMAND_TODAY, while in the today row it sends
     * TOOL_COMMAND_CLDR.
     */
    public static final int TOOL_COMMAND_CLDR=1;
    public static final int TOOL_COMMAND_NEXT=2;
    public static final int TOOL_COMMAND_TODAY=3;
    Context context;
    String arrTitles[];
    int arrItems[];
    LinearLayout arrViews[];
    /**
     * Set only by the course branch of setFilter; updateStatus and selectedTopicId index it with
     * tab positions, which line up only because course tabs have no leading common tab.
     */
    public LTopic topicList=null;
    public HorizontalScrollView scroll;
    OnChangeListener lst;
    public enum  FilterType{
        period,topic,today,notes,general,report,task,calendar,check,course,resource,search,archive;

        public String menuTitle(){
            switch (this){
                case period: return "Периодичность";
                case topic: return "Закладки по темам";
                case today: return "По дням: сегодня-завтра";
                case general: return "Базовая";
                case report: return "Отчеты";
                case resource: return "Отчеты";
                case course: return "Разделы";
                case search: return "Поиск";
                default: return "";
            }
        }
    };
    FilterType menuItems[]=null;
    public FilterType filter;
    // create & update
    public SubToolBar(FilterType _filter, OnChangeListener _lst){
        lst=_lst;
        menuItems=null;
        setFilter(_filter);
    }
    /**
     * courseID is assigned before setFilter because the course branch reads it; the other
     * constructor leaves it at 0.
     */
    public SubToolBar(FilterType _filter, CCourse _course, OnChangeListener _lst){
        lst=_lst;
        menuItems=null;
        courseID=_course._id;
        setFilter(_filter);
    }
    /**
     * For period and topic no branch runs, so the arrays keep whatever they held before, which is
     * null on first construction.
     */
    public void setFilter(FilterType _filter){
        filter=_filter;
        if (_filter==FilterType.today) {
            arrTitles = Config.todayTabTitles();
            arrItems = Config.todayTabItems();
        }else if (_filter==FilterType.general) {
            arrTitles = Config.taskListTabTitles();
            arrItems = Config.taskListTabItems();
        }else if (_filter==FilterType.report) {
            arrTitles = Config.taskReportTabTitles();
            arrItems = Config.taskReportTabItems();
        }else if (_filter==FilterType.resource) {
            arrTitles = Config.taskResourceTabTitles();
            arrItems = Config.taskResourceTabItems();
        }else if (_filter==FilterType.course){
            // load array here

            LTopic clist=new LTopic(courseID,LTopic.TOPIC_CATOGORY_COURSE);
            topicList=clist;
            arrTitles=new String[clist.size()+1];
            arrItems=new int[clist.size()+1];

            for (int i=0;i<clist.size();i++){
                arrTitles[i]=clist.getList().get(i).title;
                arrItems[i]=clist.getList().get(i)._id;
            }
            // Here the short "+" label needs more than one topic, while the task, check, note and
            // archive branches use it from one topic up.
            if (clist.size()>1) arrTitles[clist.size()]="+"; else arrTitles[clist.size()]="Добавить урок";
            arrItems[clist.size()]=TAB_COURSE_ADD_TOPIC;
        }else if (_filter==FilterType.search){
            arrTitles=new String[2];
            arrItems=new int[2];
            arrTitles[0]="Поиск по строке";
            arrTitles[1]="Х";
            arrItems[0]=TAB_NOTE_SEARCH_MORE;
            arrItems[1]=TAB_NOTE_SEARCH_CANCEL;

        }else if (_filter==FilterType.calendar){
            arrTitles = Config.calendarTabTitles();
            arrItems = Config.calendarTabItems();
        }else if (_filter==FilterType.task){

            // Task, check, note and archive share one layout: common tab at 0 with id 0, topics at
            // 1..n, and the add tab with id -1 at n+1; with 3 topics the arrays have length 5, and
            // with none they have length 2 and the add tab gets the long label.
            LTopic lst=new LTopic(Settings.profileID,LTopic.TOPIC_CATOGORY_TASK);
            arrTitles=new String[lst.size()+2];
            arrItems=new int[lst.size()+2];

            arrTitles[0]="Задачи";
            arrItems[0]=TAB_TASK_COMMON_TOPIC;

            for (int i=0;i<lst.size();i++){
                arrTitles[i+1]=lst.getList().get(i).title;
                arrItems[i+1]=lst.getList().get(i)._id;
            }
            if (lst.size()>0) arrTitles[lst.size()+1]="+"; else arrTitles[lst.size()+1]="Добавить раздел";
            arrItems[lst.size()+1]=TAB_TASK_ADD_TOPIC;

        }else if (_filter==FilterType.check){

            LTopic chlst=new LTopic(Settings.profileID,LTopic.TOPIC_CATOGORY_CHECK);

            arrTitles=new String[chlst.size()+2];
            arrItems=new int[chlst.size()+2];

            arrTitles[0]="Общие";
            arrItems[0]=TAB_CHECK_COMMON_TOPIC;

            for (int i=0;i<chlst.size();i++){
                arrTitles[i+1]=chlst.getList().get(i).title;
                arrItems[i+1]=chlst.getList().get(i)._id;
            }
            if (chlst.size()>0) arrTitles[chlst.size()+1]="+"; else arrTitles[chlst.size()+1]="Добавить раздел";
            arrItems[chlst.size()+1]=TAB_CHECK_ADD_TOPIC;

        }else if (_filter==FilterType.notes){

            LTopic lst=new LTopic(Settings.profileID,LTopic.TOPIC_CATOGORY_NOTE);

            arrTitles=new String[lst.size()+2];
            arrItems=new int[lst.size()+2];

            arrTitles[0]="Общие";
            arrItems[0]=TAB_NOTE_COMMON_TOPIC;

            for (int i=0;i<lst.size();i++){
                arrTitles[i+1]=lst.getList().get(i).title;
                arrItems[i+1]=lst.getList().get(i)._id;
            }
            if (lst.size()>0) arrTitles[lst.size()+1]="+"; else arrTitles[lst.size()+1]="Добавить раздел";
            arrItems[lst.size()+1]=TAB_NOTE_ADD_TOPIC;

        }else if (_filter==FilterType.archive){

            // Unlike the other topic lists, this one is loaded without the profile id.
            LTopic alist=new LTopic(LTopic.TOPIC_CATOGORY_ARCHIVE);

            arrTitles=new String[alist.size()+2];
            arrItems=new int[alist.size()+2];

            arrTitles[0]="Общий";
            arrItems[0]=TAB_ARCHIVE_COMMON_TOPIC;

            for (int i=0;i<alist.size();i++){
                arrTitles[i+1]=alist.getList().get(i).title;
                arrItems[i+1]=alist.getList().get(i)._id;
            }
            if (alist.size()>0) arrTitles[alist.size()+1]="+"; else arrTitles[alist.size()+1]="Добавить раздел";
            arrItems[alist.size()+1]=TAB_ARCHIVE_ADD_TOPIC;

        }

	}

    public void addViews(LinearLayout root, LayoutInflater inflater, Activity pnt){
        // Stored for setSelected, which reads text colours through it; calling setSelected before
        // addViews would fail on this null context and on the null arrViews.
        context=pnt.getApplicationContext();
        View.OnClickListener onTabClick=new View.OnClickListener() {
            @Override
            public void onClick(final View tab) {
                // Each tab carries its index as its tag. Tapping the tab that is already selected
                // sends it to the long-press callback instead of selecting it again.
                int n=(Integer)tab.getTag();
                if (selected!=n) setSelected(n); else {
                    lst.onSubToolBarLongClic(arrViews[selected]);
                }
            }
        };

        arrViews=new LinearLayout[arrTitles.length];

        for (int i=0;i<arrTitles.length;i++) {
            LinearLayout barItem = (LinearLayout) inflater.inflate(R.layout.item_subtab, root, false);
            barItem.setTag(Integer.valueOf(i));
            barItem.setOnClickListener(onTabClick);

            barItem.setBackgroundResource(R.drawable.subtab_style);

            TextView tt = (TextView) barItem.findViewById(R.id.title);
            tt.setText(arrTitles[i]);
            barItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The tab is found by identity in arrViews, so the press selects it first and
                    // the callback then receives the newly selected view.
                    for (int i=0;i<arrViews.length;i++){
                        if (arrViews[i]==view) {
                            setSelected(i);
                            break;
                        }
                    }
                    lst.onSubToolBarLongClic(arrViews[selected]);
                    // The long press is consumed, so no click follows it.
                    return true;
                }
            });
            root.addView(barItem);
            arrViews[i]=barItem;

            // For course tabs this colours each topic by its status; for other filters it does
            // nothing and the plain style set above stays.
            updateStatus(i,barItem,false);
        }
        // The icon rows are added after the tabs and are not in arrViews, so they take no part in
        // selection.
        if (filter==FilterType.today) {
            RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.menu_icon_today, root, false);
            final ImageView cldr = (ImageView) item.findViewById(R.id.cldrIcon);
            cldr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lst.onIconToolsSelect(TOOL_COMMAND_CLDR, cldr);
                }
            });
            root.addView(item);
        }
        if (filter==FilterType.calendar) {
            RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.menu_icon_cldr, root, false);
            final ImageView cldr = (ImageView) item.findViewById(R.id.cldrIcon);
            cldr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lst.onIconToolsSelect(TOOL_COMMAND_TODAY, cldr);
                }
            });
            final ImageView next = (ImageView) item.findViewById(R.id.nextIcon);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lst.onIconToolsSelect(TOOL_COMMAND_NEXT, next);
                }
            });
            root.addView(item);
        }
        // Resets the field's initial 0, so no tab is highlighted and the first setSelected has no
        // previous tab to restore.
        selected=-1;
    }
    public void updateStatus(int n, View view, boolean isSelected){
        // Only topic tabs of a course are recoloured; indexes at or past the topic count, which is
        // the add tab, return before the lookup.
        if (filter==FilterType.course && topicList!=null) {

            if (n>=topicList.size()) return;
            CTopic topic = topicList.getList().get(n);
            // The topic is reloaded before its order is read, so the colour follows the stored
            // value rather than the copy loaded in setFilter. A zero order gives the active style,
            // a negative one the done style and a positive one the waiting or plain style.
            topic.loadMe(topic._id);
            int status = topic.order;
            if (isSelected) {
                if (status == 0) view.setBackgroundResource(R.drawable.subtab_selected_style);
                else if (status < 0) view.setBackgroundResource(R.drawable.subtab_selected_done);
                else if (status > 0) view.setBackgroundResource(R.drawable.subtab_selected_waiting);
            } else {
                if (status == 0) view.setBackgroundResource(R.drawable.subtab_style_active);
                else if (status < 0) view.setBackgroundResource(R.drawable.subtab_style_done);
                else if (status > 0) view.setBackgroundResource(R.drawable.subtab_style);
            }
        }
    }
    // user action (on, edit requests)
    public int selected=0;
    /**
     * n must be a valid tab index; a negative n fails when arrViews is indexed. The old tab goes
     * back to the plain style and black text before the new one is highlighted, and updateStatus
     * then overlays course status colours on both.
     */
    public void setSelected(int n){
        if (selected>=0) {
            arrViews[selected].setBackgroundResource(R.drawable.subtab_style);
            TextView tt = (TextView) arrViews[selected].findViewById(R.id.title);
            tt.setTextColor(context.getResources().getColor(R.color.black));
            updateStatus(selected,arrViews[selected],false);
        }
        selected=n;

        arrViews[selected].setBackgroundResource(R.drawable.subtab_selected_style);
        TextView tt = (TextView) arrViews[selected].findViewById(R.id.title);
        tt.setTextColor(context.getResources().getColor(R.color.white));
        updateStatus(selected,arrViews[selected],true);

        if (scroll!=null && selected>=0){
            Rect scrollBounds = new Rect();
            scroll.getDrawingRect(scrollBounds);
            float left=arrViews[selected].getX();
            float right=left+ arrViews[selected].getWidth();

            // The strict comparisons scroll even when the tab sits exactly on an edge of the
            // visible area. The scroll is posted 100 ms later and reads selected when it runs, so
            // a quicker second selection wins.
            if (!(scrollBounds.left < left && scrollBounds.right > right)){
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View view=arrViews[selected];
                        int xPos = (int) view.getX();
                        scroll.smoothScrollTo(xPos, 0);
                    }
                },100);
            }
        }
        // The listener is notified on every call, even when n equals the current selection.
        lst.onSubToolBarChange();
    }
    /**
     * The first tab with a matching id wins; when no id matches, the first tab is selected rather
     * than nothing.
     */
    public void setSelectedById(int tabID){
        int n=0;
        for (int i=0;i<arrItems.length;i++) if (arrItems[i]==tabID) {
            n=i;
            break;
        }
        setSelected(n);
    }
    public void setTitle(int n, String title){
        TextView tv = (TextView) arrViews[n].findViewById(R.id.title);
        tv.setText(title);
    }
	/**
	 * Reads the label array and not the view, so text changed through setTitle is not returned
	 * here.
	 */
	public String getTitle(int n){
        if (n>=0) return arrTitles[n]; else return "";
    }
    /**
     * Meaningful only for the course filter with a topic tab selected; selecting the add tab or
     * having nothing selected puts the index outside topicList.
     */
    public int selectedTopicId(){
        return topicList.getList().get(selected)._id;
    }
    public interface OnChangeListener {
        public void onSubToolBarChange();
        public void onIconToolsSelect(int toolId, View icon);
        public void onSubToolBarLongClic(View tab);
    }
    /**
     * Requires a selection; use isSelectedItem first, because selected is -1 after addViews.
     */
    public int getSelectedItem(){
        return arrItems[selected];
    }
    public boolean isSelectedItem(){
        if (selected<0) return false;
        else         return (selected<arrItems.length);
    }
    public int count(){
        return arrItems.length;
    }
    /**
     * Ids for tabs that are not stored topics: 0 marks a common tab and negative values mark
     * actions, so they share their ranges with topic ids only at these values.
     */
    public static final int TAB_ARCHIVE_COMMON_TOPIC=0;
    public static final int TAB_ARCHIVE_ADD_TOPIC=-1;

    public static final int TAB_NOTE_COMMON_TOPIC=0;
    public static final int TAB_NOTE_ADD_TOPIC=-1;
    public static final int TAB_NOTE_SEARCH_MORE=-2;
    public static final int TAB_NOTE_SEARCH_CANCEL=-3;

    public static final int TAB_TASK_COMMON_TOPIC=0;
    public static final int TAB_TASK_ADD_TOPIC=-1;

    public static final int TAB_CHECK_COMMON_TOPIC=0;
    public static final int TAB_CHECK_ADD_TOPIC=-1;

    public static final int TAB_COURSE_ADD_TOPIC=-1;

    /**
     * Fixed codes for tabs of the fixed layouts, numbered from 1 upward.
     */
    public static final int TAB_TASK_LIST=1;
    public static final int TAB_CHECK_LIST=2;
    public static final int TAB_NOTE_LIST=3;
    public static final int TAB_ALARM_LIST=4;
    public static final int TAB_TODAY_MAP=5;
    public static final int TAB_TODAY_TASK=6;
    public static final int TAB_TODAY_NOTE=7;
    public static final int TAB_TODAY_CHECK=8;
    public static final int TAB_REPORT_ALL=9;
    public static final int TAB_REPORT_DONE=10;
    public static final int TAB_CALENDAR_TODAY=11;
    public static final int TAB_CALENDAR_WEEK=12;
    public static final int TAB_CALENDAR_MONTH=13;
    public static final int TAB_REPORT_WEEK=14;
    public static final int TAB_REPORT_MONTH=15;

}
