package ru.nortetia.sagittarius.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.SubToolBar;
import ru.nortetia.sagittarius.classes.ADataEntity;
import ru.nortetia.sagittarius.classes.ADataSet;
import ru.nortetia.sagittarius.classes.ASectionListAdapter;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTopic;

/**
 * Acts as the SubToolBar listener, receiving tab selection and long-press events for the topic
 * tabs, and as a CFragment save listener; instances are meant to be created through newInstance so
 * the course id is in the arguments.
 */
public class FCourseTab extends CFragment implements SubToolBar.OnChangeListener, CFragment.OnSaveListener {

    /**
     * Holds the topic list (topicList), the selected tab index (selected) and the filter that
     * every list reload and menu in this class reads; it is created in onCreateView, so it is null
     * until the view exists.
     */
    public SubToolBar subTollBar = null;
    /**
     * Container the tab views are added to; kept so updateSubToolBar can clear and refill it after
     * topics are added or deleted.
     */
    LinearLayout tabBar = null;
    /**
     * Inflater saved from onCreateView and reused by updateSubToolBar and by the adapter's
     * getItemView to inflate every row.
     */
    LayoutInflater mInflater = null;
    /**
     * The course shown; loaded in onCreate from the id in the arguments and left null when that id
     * is not positive.
     */
    CCourse courseItem = null;
    ListView listView = null;
    CourseListAdapter listAdapter = null;

    /**
     * Stores only the course _id under the "course" key, because fragment arguments are kept by
     * the framework across recreation and onCreate reloads the full CCourse from that id.
     */
    public static FCourseTab newInstance(CCourse item) {

        FCourseTab fragment = new FCourseTab();
        Bundle args = new Bundle();
        args.putInt("course", item._id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();

        // A missing key yields the default 0, which skips loading, so courseItem stays null and
        // the rest of the fragment has no course to show.
        int id_course = param.getInt("course", 0);
        if(id_course > 0) {
            courseItem = new CCourse(id_course);
        }

        // One-time initialisation per course: while level is 0, every topic in the LTopic list
        // built from this course id and 7 gets order 1 and is saved, then level is saved as 1 so
        // later creations skip the loop. Since no topic then has order 0, onCreateView falls back
        // to selecting the first tab.
        if(courseItem != null && courseItem.level == 0) {
            LTopic clist = new LTopic(courseItem._id,7);
            for(int i = 0; i < clist.size(); i ++) {
                CTopic topic = clist.getList().get(i);
                topic.order = 1;
                topic.saveMe();
            }
            courseItem.level = 1;
            courseItem.saveMe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Records this fragment in MainActivity.arrTabFragments at the index whose arrTabCourses
        // entry has the same course id, so the two arrays stay parallel. The loop stops at the
        // first match, so with duplicate course ids only the first slot is set, and nothing is
        // recorded when arrTabCourses is null or no entry matches.
        if(MainActivity.instance.arrTabCourses != null) {
            for(int i = 0; i < MainActivity.instance.arrTabCourses.length; i ++) {
                if(MainActivity.instance.arrTabCourses[i] != null && MainActivity.instance.arrTabCourses[i]._id == courseItem._id) {
                    MainActivity.instance.arrTabFragments[i] = this;
                    break;
                }
            }
        }

        // The toolbar is given this fragment as its listener and must exist before addViews builds
        // its tabs into tabBar.
        subTollBar = new SubToolBar(SubToolBar.FilterType.course, courseItem, this);

        // The shared task list layout supplies the tab bar, its horizontal scroll view and the
        // ListView used below.
        View view = inflater.inflate(R.layout.fragment_task_list, container, false);
        mInflater = inflater;
        tabBar = (LinearLayout) view.findViewById(R.id.tabBar);
        subTollBar.addViews(tabBar, inflater, getActivity());
        subTollBar.scroll = (HorizontalScrollView)view.findViewById(R.id.tabScroll);

        // Starts on the first topic whose order is 0; if none has order 0 the index stays 0. For
        // example, orders [-1, -1, 0, 1] select index 2, while [1, 1, 1] select index 0.
        int current_line = 0;
        for(int i = 0; i < subTollBar.topicList.size(); i ++) {
            CTopic item = subTollBar.topicList.getList().get(i);
            if(item.order == 0) {
                 current_line = i;
                 break;
            }
        }
        subTollBar.setSelected(current_line);

        listView = (ListView)view.findViewById(R.id.listView);
        listAdapter = new CourseListAdapter(inflater);
        // Initial load of the sections for the selected topic id; the adapter is attached only
        // afterwards, so no notify is needed at this point.
        listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
        // Row taps are dispatched by the tag getItemView sets on each row: a CTask opens the task
        // detail in View mode, a CNote opens the note editor in Edit mode. The comparison is on
        // the exact class, so a tag of any other class, or a row without a tag, is ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if(view.getTag() != null) {
                    if(view.getTag().getClass() == CTask.class) {
                        CTask task = (CTask)view.getTag();
                        MainActivity activity = (MainActivity)getActivity();
                        activity.setDetailFragment("Task", "View", task._id);

                    } else if(view.getTag().getClass() == CNote.class) {
                        CNote note = (CNote)view.getTag();
                        MainActivity activity = (MainActivity)getActivity();
                        activity.setDetailFragment("Note", "Edit", note._id);
                    }
                }
            }
        });
        listView.setAdapter(listAdapter);
        return view;
    }

    @Override
    public String getFragmentTag() {
        return "TaskList";
    }

    @Override
    public void refreshFragment() {

    }

    /**
     * Runs when the toolbar reports a change. Nothing happens until listAdapter exists and the
     * toolbar reports a selected item. A selected item id of -1 opens the new-topic dialog instead
     * of loading a list; any other id reloads the sections, and setting the adapter again makes
     * the ListView discard its old rows and rebuild, since updateList itself sends no change
     * notification.
     */
    @Override
    public void onSubToolBarChange() {

        if(listAdapter != null && subTollBar.isSelectedItem()) {
          if(subTollBar.getSelectedItem() == -1) {
              addNewTopic();
          } else {
                listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
                listView.setAdapter(listAdapter);
          }
        }
    }

    /**
     * Builds the topic context menu for the currently selected tab, whatever view was pressed; v
     * only anchors the popup. A long press while the last tab is selected is ignored. The items
     * fall into three groups, whose ids 1 to 7 are what the switch below handles.
     */
    @Override
    public void onSubToolBarLongClic(View v) {

        if(subTollBar.selected == subTollBar.count() - 1)
            return;

        PopupMenu popup_menu=new PopupMenu(getActivity(), v);
        // Group dividers between the three menu groups need Android 9 (API 28), so older versions
        // show the groups without separators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            popup_menu.getMenu().setGroupDividerEnabled(true);
        }

        // Loads a fresh copy of the selected topic so the order checks read stored state; the menu
        // actions later change and save this same object.
        CTopic topic = new CTopic(subTollBar.getSelectedItem());

        // This branch covers a topic with positive order, neither active nor completed.
        if(topic.order > 0) {
            // has_active becomes true when any topic of the course currently has order 0. Each
            // topic is reloaded by id, so the check reads saved values rather than the objects
            // cached in topicList, which may be stale after earlier menu actions.
            boolean has_active = false;
            for(int i = 0; i < subTollBar.topicList.size(); i ++) {
                CTopic item = new CTopic(subTollBar.topicList.getList().get(i)._id);
                if(item.order == 0) {
                    has_active = true;
                    break;
                }
            }

            // plan_found stays true only when every topic before the selected one in tab order has
            // a negative order, meaning all earlier topics are completed. Example: orders [-1, -1,
            // 1] with the third selected keep it true; [-1, 1, 1] with the third selected turn it
            // false at the second topic.
            boolean plan_found = true;
            for(int i = 0; i < subTollBar.topicList.size(); i ++) {
                CTopic item = new CTopic(subTollBar.topicList.getList().get(i)._id);
                if(item._id == topic._id) {
                    break;
                } else {
                    if(item.order >= 0)
                        plan_found = false;
                }
            }

            // Activation (id 4) is offered only when no topic is active and all earlier topics are
            // completed, so inactive topics become active strictly in sequence; marking done (id
            // 5) only needs the earlier topics to be completed.
            if(!has_active) {
                if(plan_found) {
                    popup_menu.getMenu().add(1, 4, 1, "Сделать урок активным");
                }
            }

            if(plan_found) {
                popup_menu.getMenu().add(1, 5, 1, "Отметить выполненным");
            }
        } else if(topic.order == 0) {
            popup_menu.getMenu().add(1, 5, 1, "Урок выполнен");
            popup_menu.getMenu().add(1, 6, 1, "Отложить урок");
        } else if(topic.order < 0) {
            popup_menu.getMenu().add(1, 4, 1, "Сделать урок активным");
        }

        // Adding a header note (id 3) is offered only while the selected topic has none, so this
        // menu never creates a second one for the same topic.
        if(!listAdapter.isHeaderNote()) {
            popup_menu.getMenu().add(2, 3, 2, "Добавить тему урока");
        }

        // Rename (1), archive (7) and delete (2) are offered for every topic, whatever its order.
        popup_menu.getMenu().add(3, 1, 3, "Изменить название урока");
        popup_menu.getMenu().add(3, 7, 4, "Поместить в архив");
        popup_menu.getMenu().add(3, 2, 5, "Удалить урок совсем");

        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                MainActivity activity = null;
                switch(menuItem.getItemId()) {
                    case 1: {

                        // Captures the topic id when the item is chosen, so the rename is saved to
                        // that topic even if the tab changes before OK is pressed.
                        final int topic_id = subTollBar.getSelectedItem();
                        final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
                        final EditText input = new EditText(MainActivity.instance);
                        input.setLines(1);
                        // The dialog title is the current tab's label, so the user sees the old
                        // name above the empty field.
                        alert.setTitle(subTollBar.getTitle(subTollBar.selected));
                        input.setHint("Новое название урока");

                        // The EditText is placed inside a FrameLayout with 20 dp left and right
                        // margins, converted to pixels by Environment.convertDpToPixel, so the
                        // field does not touch the dialog edges.
                        FrameLayout container = new FrameLayout(MainActivity.instance);
                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = Environment.convertDpToPixel(20,MainActivity.instance);
                        params.rightMargin = Environment.convertDpToPixel(20,MainActivity.instance);
                        input.setLayoutParams(params);
                        container.addView(input);
                        alert.setView(container);

                        input.setFocusable(true);
                        input.setFocusableInTouchMode(true);

                        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String title = input.getText().toString();
                                // An empty title is rejected with a toast and nothing is saved.
                                // Otherwise the title is stored and the tab label is changed in
                                // place without rebuilding the tabs; the label update uses the
                                // selection at the moment OK is pressed.
                                if(!title.isEmpty()) {

                                    CTopic topic = new CTopic(topic_id);
                                    topic.title = title;
                                    topic.saveMe();
                                    subTollBar.setTitle(subTollBar.selected, title);
                                } else {

                                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название раздела не может быть пустое",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                        alert.show();
                    }
                    break;
                    case 7: {
                        // Archiving is handed to the TopicList detail screen in ArchiveCourseTopic
                        // mode with the selected topic id; nothing is changed in this fragment.
                        int topic_id = subTollBar.getSelectedItem();
                        activity = (MainActivity)getActivity();
                        activity.setDetailFragment("TopicList", "ArchiveCourseTopic", topic_id);
                    }
                    break;
                    case 2:
                    {

                        // Deletion is allowed only for an empty topic: the two LTask lists built
                        // with 0 and 1, which updateList shows as practice tasks and check
                        // reports, plus the topic's notes are counted, and any non-zero total
                        // shows a toast instead. Example: one note and no tasks give a count of 1,
                        // so the topic is kept.
                        final int topic_id = subTollBar.getSelectedItem();

                        LTask plain_list = new LTask(null, topic_id, 0);
                        LNote note_list = new LNote(topic_id, "ASC");
                        LTask check_list = new LTask(null, topic_id, 1);

                        int count = plain_list.size() + note_list.size() + check_list.size();
                        if(count == 0) {

                            AlertDialog.Builder confirm_dialog = new AlertDialog.Builder(MainActivity.instance);
                            confirm_dialog.setTitle(subTollBar.getTitle(subTollBar.selected));
                            confirm_dialog.setMessage("Удалить выбранный урок ?");
                            // The confirmation cannot be dismissed by back or by touching outside,
                            // so one of its two buttons must be chosen.
                            confirm_dialog.setCancelable(false);
                            confirm_dialog.setPositiveButton("Удалить",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            CTopic topic = new CTopic(topic_id);
                                            topic.deleteMe();
                                            // After deletion the tabs are rebuilt from storage so
                                            // the removed topic's tab disappears; the selection is
                                            // not changed here.
                                            updateSubToolBar();
                                        }
                                    });
                            confirm_dialog.setNegativeButton("Отменить",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            confirm_dialog.show();
                        } else {

                            Toast.makeText(getActivity(),"Удалить можно только пустой урок",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                    case 3:
                    {
                        // Creates the header note for the long-pressed topic: it is linked to the
                        // course through _id_profile and marked with _id_work -12, the value
                        // isHeaderNote and updateList use to tell header notes apart. It is saved
                        // first so it has an _id, then MainActivity is told about it with
                        // add_to_list true and the note editor opens on it.
                        CNote item = new CNote();
                        item._id_profile = courseItem._id;
                        item._id_topic = topic._id;
                        item._id_work = -12;
                        item.title = "Тема урока";
                        item.saveMe();
                        activity = (MainActivity)getActivity();
                        activity.updateListItem(item, true);
                        activity.setDetailFragment("Note", "Edit", item._id);
                    }
                    break;
                    case 4: {

                        // Activation: every topic in topicList that currently has order 0 is reset
                        // to 1 and saved, so the chosen topic ends up as the only active one among
                        // them. setSelected is called on each reset tab, and the final
                        // setSelected(current_line) returns the selection to the long-pressed tab
                        // once its order 0 is saved.
                        int current_line = subTollBar.selected;
                        for(int i = 0; i < subTollBar.topicList.size(); i ++) {
                            CTopic tp = new CTopic(subTollBar.topicList.getList().get(i)._id);
                            if(tp.order ==0) {
                                tp.order = 1;
                                tp.saveMe();
                                subTollBar.setSelected(i);
                            }
                        }

                        topic.order = 0;
                        topic.saveMe();
                        subTollBar.setSelected(current_line);
                    }
                    break;
                    case 5: {

                        // Completion stores order -1; setSelected is then called with the current
                        // index to refresh that tab after the change.
                        topic.order = -1;
                        topic.saveMe();
                        subTollBar.setSelected(subTollBar.selected);
                    }
                    break;
                    case 6: {

                        // Postponing returns the active topic to order 1, which leaves the course
                        // with no active topic until another is activated.
                        topic.order = 1;
                        topic.saveMe();
                        subTollBar.setSelected(subTollBar.selected);
                    }
                }
                // Returning true marks every click as handled, including ids the switch does not
                // match.
                return true;
            }
        });
        popup_menu.show();
    }

    /**
     * Asks for a title and creates a new topic for this course. An empty title only shows a toast
     * and creates nothing. Cancelling by button, by back or by touching outside selects the first
     * tab, so the toolbar does not remain on the tab that opened this dialog.
     */
    public void addNewTopic() {

        final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
        alert.setTitle("Новый урок");
        alert.setMessage("очередной этап тренинга");
        final EditText input = new EditText(MainActivity.instance);
        input.setLines(1);
        input.setHint("Название урока");

        FrameLayout container = new FrameLayout(MainActivity.instance);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Environment.convertDpToPixel(20,MainActivity.instance);
        params.rightMargin = Environment.convertDpToPixel(20,MainActivity.instance);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String title = input.getText().toString();
                if(!title.isEmpty()) {
                    // The topic is created with order 1, so it starts neither active nor
                    // completed, and is saved before updateSubToolBar so the rebuilt tabs include
                    // it.
                    CTopic item = new CTopic(title, courseItem._id, 7);
                    item.order = 1;
                    item.saveMe();

                    updateSubToolBar();
                    // Logs an AddTopic event with MainActivity after the topic is stored.
                    MainActivity.instance.logEvent("AddTopic", "Course");
                    // Selects index count() - 2, the tab just before the last one; with three
                    // topics after the insert and a count() of 4, that is index 2.
                    subTollBar.setSelected(subTollBar.count() - 2);
                } else {

                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название урока не может быть пустое",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                subTollBar.setSelected(0);
            }
        });

        // The cancel listener covers back presses and outside touches, which do not go through the
        // negative button but should also leave the first tab selected.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                subTollBar.setSelected(0);
            }
        });
        alert.show();
    }

    /**
     * Rebuilds every tab view: the old views are removed, the toolbar filter is reset to course,
     * and addViews recreates the tabs in tabBar. It uses tabBar and mInflater from onCreateView,
     * so it can only run after the view was created.
     */
    public void updateSubToolBar() {

        tabBar.removeAllViewsInLayout();
        subTollBar.setFilter(SubToolBar.FilterType.course);
        subTollBar.addViews(tabBar, mInflater, getActivity());
    }

    /**
     * Reloads the sections for the current tab and notifies the existing adapter, instead of
     * assigning it to the ListView again as onSubToolBarChange does.
     */
    public void updateCurrentTab() {
        listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onIconToolsSelect(int position, View v) {

    }

    @Override
    public void onSave(int command, boolean edit) {
    }

    /**
     * With add_to_list true the whole current topic is reloaded through onSubToolBarChange, which
     * covers added and deleted items; otherwise only the rows matching dataItem's class and _id
     * are reloaded in place.
     */
    public void updateListItem(ADataEntity dataItem, boolean add_to_list) {

        if(add_to_list) {
            onSubToolBarChange();
        } else {
            listAdapter.updateListItem(dataItem);
        }
    }

    /**
     * Inner adapter, so it reads the fragment's subTollBar, courseItem and mInflater directly.
     * Sections come from two parallel arrays filled by updateList: headerList[i] is the caption
     * and taskList[i] the data set of section i, and the two always have the same length.
     */
    class CourseListAdapter extends ASectionListAdapter {

        /**
         * Both arrays start empty, so before the first updateList the list has no sections.
         */
        protected String[] headerList = new String[0];
        protected ADataSet[] taskList = new ADataSet[0];

        public CourseListAdapter(LayoutInflater inflater) {

            super(inflater);
        }

        /**
         * Reloads the selected topic's notes from storage on every call and returns true at the
         * first note whose _id_work is -12; a topic with no notes returns false.
         */
        public boolean isHeaderNote() {

            LNote note_list = new LNote(subTollBar.getSelectedItem(), "ASC");
            for(int i = 0; i < note_list.size(); i ++) {
                CNote item = note_list.getList().get(i);
                if(item._id_work == -12) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds the sections in two passes: the first counts which sections are present to size
         * both arrays, the second fills them in a fixed order of header notes, practice tasks,
         * other notes and check reports. The content depends on id_item, the selected topic id.
         */
        public void updateList(SubToolBar.FilterType filter, int selected, int id_item) {

            int section_count = 0;
            CTopic topic = new CTopic(id_item);

            LNote note_list_header = new LNote();
            LNote note_list_item = new LNote();
            // Notes with _id_work -12 go to the header list and all others to the ordinary note
            // list, each keeping the order of note_list.
            LNote note_list = new LNote(id_item, "ASC");
            for(int i = 0; i < note_list.size(); i ++) {
                CNote item = note_list.getList().get(i);
                if(item._id_work == -12) {
                    note_list_header.getList().add(item);
                } else {
                    note_list_item.getList().add(item);
                }
            }
            LTask task_list = new LTask(null, id_item, 0);
            LTask check_list = new LTask(null, id_item, 1);

            // The header section exists when the topic is active or completed (order 0 or below),
            // even without a header note, or whenever a header note exists. An inactive topic with
            // no header note gets no header section.
            if(topic.order <= 0 || note_list_header.size() > 0) {
                section_count += 1;
            }

            if(task_list.size() > 0) {
                section_count += 1;
            }

            if(note_list_item.size() > 0) {
                section_count += 1;
            }

            if(check_list.size() > 0) {
                section_count += 1;
            }

            // Counting and filling must test the same conditions in the same order; otherwise a
            // write would run past the arrays or leave a null slot for getItemView.
            headerList = new String[section_count];
            taskList = new ADataSet[section_count];
            section_count = 0;

            // Caption choice: order 0 gives the active caption and a negative order the completed
            // caption, while an inactive topic or the presence of a header note blanks it, because
            // the header note row then shows the topic state itself. Example: order 0 with one
            // header note gives "", and order -1 with none gives "Урок был выполнен" over an empty
            // section.
            if(topic.order <= 0 || note_list_header.size() > 0) {

                if(topic.order == 0) {
                  headerList[section_count] = "Активный урок";
                } else if(topic.order < 0) {
                  headerList[section_count] = "Урок был выполнен";
                }

                if(topic.order > 0) {
                    headerList[section_count] = "";
                }

                if(note_list_header.size() > 0) {
                  headerList[section_count] = "";
                }

                taskList[section_count] = note_list_header;
                section_count += 1;
            }

            // Worked example: an active topic with one header note, two practice tasks, no other
            // notes and one check report gives section_count 3, with captions "", "Практические
            // задачи" and "Контрольные отчеты" in that order.
            if(task_list.size() > 0) {
                headerList[section_count] = "Практические задачи";
                taskList[section_count] = task_list;
                section_count += 1;
            }

            if(note_list_item.size() > 0) {
                headerList[section_count] = "Заметки";
                taskList[section_count] = note_list_item;
                section_count += 1;
            }

            if(check_list.size() > 0) {
                headerList[section_count] = "Контрольные отчеты";
                taskList[section_count] = check_list;
                section_count += 1;
            }

            // Only an inactive topic with no items reaches this branch: one section is created
            // holding an LTask built from the "Task" string. When that list reports demoMode,
            // getItemsInSection returns 1 and getItemEntity returns null, which getItemView draws
            // as the placeholder card.
            if(taskList.length == 0) {
                headerList = new String[1];
                taskList = new LTask[1];

                headerList[0] = "Список заданий и заметок";
                taskList[0] = new LTask("Task");
            }
        }

        @Override
        public int getSectionCount() {
            return taskList.length;
        }

        @Override
        public int getItemsInSection(int section) {

            // A demoMode data set always shows exactly one row, whatever its size, so the
            // placeholder card appears once.
            if(taskList[section].demoMode)
                return 1;

            return taskList[section].size();
        }

        @Override
        public String getHeaderInSection(int section) {
            return headerList[section];
        }

        /**
         * Inflates a new row on every call instead of reusing view, then picks a layout by entity:
         * null for the placeholder, CTask split by is_check into task rows and check report rows,
         * and CNote split by _id_work into header note rows and ordinary note rows. Each row wires
         * its own popup menu, and every row except the placeholder is tagged with its entity for
         * onItemClick.
         */
        @Override
        public View getItemView(ADataEntity taskItem, View view, ViewGroup parent) {

            // Placeholder card for a topic with nothing in it: a tap anywhere on the card opens a
            // menu, anchored to its button, to add a header note, a practice task or a note to the
            // selected topic. It returns before the tag is set, so onItemClick ignores it.
            if(taskItem == null) {
                view = mInflater.inflate(R.layout.item_today_list, parent, false);
                TextView headerView = (TextView) view.findViewById(R.id.header);
                headerView.setText(R.string.demo_course_header);
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(R.string.demo_course_title);
                TextView textView = (TextView) view.findViewById(R.id.comment);
                textView.setText(R.string.demo_course_comment);
                ImageView doneImage = (ImageView)view.findViewById(R.id.done);
                doneImage.setVisibility(View.INVISIBLE);

                ImageView menuButton = (ImageView)view.findViewById(R.id.button);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        android.support.v7.widget.PopupMenu popup_menu=new android.support.v7.widget.PopupMenu(getActivity(), menuButton);
                        popup_menu.getMenu().add( 0, 1, 1, "Добавить тему урока");
                        popup_menu.getMenu().add( 0, 2, 2, "Добавить практику");
                        popup_menu.getMenu().add( 0, 3, 3, "Добавить заметку");

                        popup_menu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                MainActivity activity = null;

                                switch(menuItem.getItemId()) {
                                    // Same header note creation as the topic menu's id 3; no
                                    // isHeaderNote check is needed because the placeholder appears
                                    // only when the topic holds no notes at all.
                                    case 1:
                                        CNote item = new CNote();
                                        item._id_profile = courseItem._id;
                                        item._id_topic = subTollBar.getSelectedItem();
                                        item._id_work = -12;
                                        item.title = "Тема урока";
                                        item.saveMe();
                                        activity = (MainActivity)getActivity();
                                        activity.updateListItem(item, true);
                                        activity.setDetailFragment("Note", "Edit", item._id);
                                        break;

                                    case 2:
                                        // Only collects a non-empty title; the task is created by
                                        // the Task detail screen opened in Repeat mode with the
                                        // selected topic id and that title. The activity is read
                                        // when the item is chosen and reused when OK is pressed.
                                        final MainActivity practiceActivity = (MainActivity)getActivity();

                                        final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
                                        final EditText input = new EditText(MainActivity.instance);
                                        input.setLines(1);
                                        alert.setTitle("Новая практика");
                                        input.setHint("Введите название");

                                        FrameLayout container = new FrameLayout(MainActivity.instance);
                                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                FrameLayout.LayoutParams.WRAP_CONTENT);
                                        params.leftMargin = Environment.convertDpToPixel(20,MainActivity.instance);
                                        params.rightMargin = Environment.convertDpToPixel(20,MainActivity.instance);
                                        input.setLayoutParams(params);
                                        container.addView(input);
                                        alert.setView(container);
                                        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                String title = input.getText().toString();
                                                if(!title.isEmpty()) {
                                                practiceActivity.setDetailFragmentWithTitle("Task", "Repeat", subTollBar.getSelectedItem(), title);
                                                } else {
                                                    Toast.makeText(MainActivity.instance.getApplicationContext(), "Название не может быть пустое",
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                        alert.show();
                                        break;

                                    case 3:
                                        // Opens the note editor in Add mode for the selected topic
                                        // id.
                                        activity = (MainActivity)getActivity();
                                        activity.setDetailFragment("Note", "Add", subTollBar.getSelectedItem());
                                        break;
                                }
                                return true;
                            }} );
                        popup_menu.show();
                    }});

                return view;
            }

            if (taskItem.getClass().equals(CTask.class)) {
                CTask task = (CTask) taskItem;
                // Tasks with is_check 0 use the task row layout; any other value is drawn as a
                // check report row in the else branch below.
                if (task.is_check == 0) {

                    view = mInflater.inflate(R.layout.item_task_list, parent, false);

                    TextView timeView = (TextView) view.findViewById(R.id.time);
                    timeView.setText(task.getTimeStr());
                    final TextView titleView = (TextView) view.findViewById(R.id.title);
                    titleView.setText(task.title);
                    final TextView commentView = (TextView) view.findViewById(R.id.comment);
                    commentView.setText(task.getAlarmStr());

                    // dm starts as the current date and supplies today's start time for the rules
                    // below unless it is replaced with the task's start date.
                    DateManager dm = new DateManager();

                    TextView countView = (TextView) view.findViewById(R.id.count);
                    // The count label follows the first matching rule: finish -1 gives an empty
                    // label, order -1 gives "Фокус", a Single task shows its start day, finish 0
                    // gives "Всегда", a start after today's start shows the start day, a finish
                    // before today's start gives "Завершен", otherwise getCountStr. Example: a
                    // repeating task that started yesterday and finishes next week reaches
                    // getCountStr.
                    if (task.finish == -1) {

                        countView.setText("");

                    } else if (task.order == -1) {

                        countView.setText("Фокус");

                    } else if (task.period == CTask.TaskPeriodType.Single) {

                        dm = new DateManager(task.start);
                        countView.setText(dm.toStringDay(getActivity().getApplicationContext()));

                    } else {

                        if(task.finish == 0) {
                            countView.setText("Всегда");
                        } else {
                            if(task.start > dm.getStartTime()) {
                                dm = new DateManager(task.start);
                                countView.setText(dm.toStringDay(getActivity().getApplicationContext()));
                            } else {
                                if(task.finish < dm.getStartTime()) { // есть дата финиша
                                    countView.setText("Завершен");
                                } else {
                                    countView.setText(task.getCountStr());
                                }
                            }
                        }
                    }

                    final TextView regView = (TextView) view.findViewById(R.id.info);
                    // The info line reports the latest registration, worded as a completion for
                    // is_alarm 0 and as a last rating otherwise, with separate texts when no
                    // registration exists; blocks further down may overwrite it.
                    CRegister register = task.findLastRegister();
                    if (task.is_alarm == 0) {
                        if (register != null) {
                            regView.setText("Выполнено " + register.getTimeStr(getActivity().getApplicationContext()));
                        } else {
                            regView.setText("Еще не выполнялось");
                        }
                    } else {
                        if (register != null) {
                            regView.setText("Последняя оценка " + register.getTimeStr(getActivity().getApplicationContext()));
                        } else {
                            regView.setText("Регистрации выполнения нет");
                        }
                    }

                    final ImageView doneImage = (ImageView) view.findViewById(R.id.done);
                    // The check mark shows only for tasks whose is_alarm is not 1 and that have a
                    // registration in the relevant span; otherwise it is made INVISIBLE, keeping
                    // its space in the row.
                    if (task.is_alarm == 1) {
                        doneImage.setVisibility(View.INVISIBLE);
                    } else {

                        // Any registration counts for a Single task, only today's for a Day task.
                        if (task.period == CTask.TaskPeriodType.Single) {

                            if (register == null) {
                                doneImage.setVisibility(View.INVISIBLE);
                            } else {
                                doneImage.setImageResource(R.mipmap.ico_main_card_ok);
                            }

                        } else if (task.period == CTask.TaskPeriodType.Day) {

                            if (task.findRegisterByPeriod(new DateManager()) == null) {
                                doneImage.setVisibility(View.INVISIBLE);
                            } else {
                                doneImage.setImageResource(R.mipmap.ico_main_card_ok);
                            }

                        } else {

                            // For other periods the DateManager is built from today's start and
                            // the task period, so a registration anywhere in the period containing
                            // today sets the mark.
                            DateManager dm2 = new DateManager();
                            dm = new DateManager(dm2.getStartTime(), task.period);
                            if (task.findRegisterByPeriod(dm) == null) {
                                doneImage.setVisibility(View.INVISIBLE);
                            } else {
                                doneImage.setImageResource(R.mipmap.ico_main_card_ok);
                            }
                        }
                    }

                    // A task is greyed out when it has a finish other than 0 and either starts
                    // after today's start or finishes before today's end, or when it is Single and
                    // already registered. Example: finish -1 is below today's end time, so a task
                    // with finish -1 is always greyed.
                    boolean active_mode = true;
                    DateManager now = new DateManager();
                    if (task.finish != 0) {
                        if (task.start > now.getStartTime())
                            active_mode = false;
                        if (task.finish < now.getEndTime())
                            active_mode = false;
                    }

                    if(task.period == CTask.TaskPeriodType.Single) {
                        if(task.findLastRegister() != null)
                            active_mode = false;
                    }

                    // The info line is overwritten in a set priority: first the not-started or
                    // ended message, then "Задача выполнена" for a Single task, and last, after
                    // this block, the postponed message for finish -1, which wins over both.
                    if(!active_mode) {

                        timeView.setTextColor(getResources().getColor(R.color.black30));
                        titleView.setTextColor(getResources().getColor(R.color.black30));
                        commentView.setTextColor(getResources().getColor(R.color.black30));
                        regView.setTextColor(getResources().getColor(R.color.black30));

                        if (task.start > now.getStartTime()) {
                            regView.setText("Курс выполнения еще не начался");
                        } else {
                            DateManager dmt = new DateManager(task.finish);
                            regView.setText("Курс закончился " + dmt.toStringDay(getActivity().getApplicationContext()));
                        }

                        if (task.period == CTask.TaskPeriodType.Single) {
                            regView.setText("Задача выполнена");
                        }

                        doneImage.setVisibility(View.INVISIBLE);
                    }

                    if (task.finish == -1) {
                        regView.setText("Курс временно отложен");
                    }

                    final ImageView menuButton = (ImageView) view.findViewById(R.id.button);
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // The menu is built at click time from today's registration, so it
                            // reflects registrations made since the row was bound.
                            final CRegister reg = task.findRegisterByPeriod(new DateManager());
                            PopupMenu popup_menu = new PopupMenu(getActivity(), v);

                            boolean multi_reg = Environment.getBitParam(task.reg_mode, CTask.REG_MODE_MULTI);
                            // Timer (0) and register (2) appear when there is no registration
                            // today or time_mode is 5, and cancel (1) when there is one and
                            // time_mode is not 5; the two conditions are complements, so exactly
                            // one of the two sets is shown.
                            if (reg == null || task.time_mode == 5) {
                                popup_menu.getMenu().add(0, 0, 0, "Выполнить по таймеру");
                                popup_menu.getMenu().add(0, 2, 1, "Регистрировать выполнение");
                            }

                            if (reg != null && task.time_mode != 5)
                                popup_menu.getMenu().add(0, 1, 2, "Отменить выполнение");

                            popup_menu.getMenu().add(0, 7, 3, "Добавить заметку");

                            if (task.period != CTask.TaskPeriodType.Single) {
                                popup_menu.getMenu().add(0, 3, 4, "Отчет по выполнению");
                            }
                            popup_menu.getMenu().add(0, 4, 5, "Настроить параметры задачи");
                            // Moving (id 6) is offered only when the tab bar holds more than two
                            // tabs.
                            if (subTollBar.count() > 2) {
                                popup_menu.getMenu().add(0, 6, 6, "Переместить в раздел");
                            }
                            popup_menu.getMenu().add(0, 5, 7, "Удалить задачу");

                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    MainActivity activity = null;
                                    switch (item.getItemId()) {
                                        case 0:
                                            activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("Timer", "Task", task._id);
                                            break;
                                        case 1:
                                            // Cancels today's registration and updates the info
                                            // line and check mark on this row directly, without
                                            // reloading the list.
                                            task.cancelRegisterByPeriod(new DateManager());
                                            CRegister register = task.findLastRegister();
                                            if (register != null) {
                                                regView.setText("Выполнено " + register.getTimeStr(getActivity().getApplicationContext()));
                                            } else {
                                                regView.setText("Еще не выполнялось");
                                            }
                                            doneImage.setVisibility(View.INVISIBLE);
                                            break;
                                        case 2:
                                            // Repeating tasks open the registration form; a Single
                                            // task is registered for today immediately and its row
                                            // is updated in place with the check mark shown.
                                            if (task.period != CTask.TaskPeriodType.Single) {

                                                activity = (MainActivity) getActivity();
                                                activity.setDetailFragment("RegForm", "Reg", task._id);
                                            } else {

                                                DateManager date = new DateManager();
                                                task.setRegisterByPeriod(date);
                                                CRegister register2 = task.findLastRegister();
                                                if (register2 != null) {
                                                    regView.setText("Выполнено " + register2.getTimeStr(getActivity().getApplicationContext()));
                                                } else {
                                                    regView.setText("Еще не выполнялось");
                                                }
                                                doneImage.setVisibility(View.VISIBLE);
                                                doneImage.setImageResource(R.mipmap.ico_main_card_ok);
                                            }
                                            break;
                                        case 3:
                                            activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("Report", "TaskList", task._id);
                                            break;
                                        case 4:
                                            activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("Task", "Edit", task._id);
                                            break;
                                        case 5:
                                            // After confirmation the task is deleted and
                                            // MainActivity is given it with add_to_list true, the
                                            // flag this fragment's updateListItem answers with a
                                            // full reload of the topic.
                                            AlertDialog.Builder confirm_dialog = new AlertDialog.Builder(getActivity());
                                            confirm_dialog.setTitle("Удаление задачи");
                                            confirm_dialog.setMessage("Восстановить задачу и отчеты по ней будет невозможно, удалить навсегда ?");
                                            confirm_dialog.setCancelable(false);
                                            confirm_dialog.setPositiveButton("Удалить",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            task.deleteMe();
                                                            MainActivity.instance.updateListItem(task, true);
                                                        }
                                                    });
                                            confirm_dialog.setNegativeButton("Отменить",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            confirm_dialog.show();
                                            break;
                                        case 6:
                                            // Moving goes through the TopicList screen in MoveTask
                                            // mode with the task id; check reports use MoveCheck
                                            // and notes MoveNote.
                                            MainActivity.instance.setDetailFragment("TopicList", "MoveTask", task._id);
                                            break;
                                        case 7:
                                            activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("Note", "Task", task._id);
                                            break;
                                    }
                                    return true;
                                }
                            });
                            popup_menu.show();
                        }
                    });
                } else {

                    // Check report rows take their caption from Config.checkModeTitle for the
                    // task's date_mode and show the mark only when a registration exists for
                    // today.
                    view = mInflater.inflate(R.layout.item_today_list, parent, false);
                    TextView headerView = (TextView) view.findViewById(R.id.header);
                    headerView.setText(Config.checkModeTitle(task.date_mode));
                    TextView titleView = (TextView) view.findViewById(R.id.title);
                    titleView.setText(task.title);
                    ImageView doneView = (ImageView) view.findViewById(R.id.done);
                    TextView commentView = (TextView) view.findViewById(R.id.comment);

                    CRegister register = task.findRegisterByPeriod(new DateManager());
                    if (register != null) {
                        doneView.setVisibility(View.VISIBLE);
                    } else {
                        doneView.setVisibility(View.INVISIBLE);
                    }

                    // Daily-mode reports show today's total as points and other modes as a plain
                    // total; event mode then replaces this with the time of the last registration,
                    // or clears it when there is none.
                    if (register == null) {
                        commentView.setText("");
                    } else {
                        if (task.date_mode == CTask.CHECK_MODE_DAILY) {
                            commentView.setText("Ответ сегодня: " + register.total + " баллов");
                        } else {
                            commentView.setText("Итого сегодня: " + register.total);
                        }
                    }

                    if (task.date_mode == CTask.CHECK_MODE_EVENT) {

                        CRegister reg = task.findLastRegister();
                        if (reg != null) {
                            DateManager dm = new DateManager(reg.time);
                            commentView.setText("Было выполнено: " + dm.toString(getActivity().getApplicationContext()));
                        } else {
                            commentView.setText("");
                        }
                    }

                    ImageView menuButton = (ImageView) view.findViewById(R.id.button);
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                            boolean multi_reg = Environment.getBitParam(task.reg_mode, CTask.REG_MODE_MULTI);

                            // register is the value found when the row was bound, not re-read on
                            // click. The registration item (id 1) appears when there was none for
                            // today or when the REG_MODE_MULTI bit is set in reg_mode, and its
                            // label depends on date_mode.
                            if (register == null || multi_reg) {

                                if (task.date_mode == CTask.CHECK_MODE_DAILY) {
                                    popup_menu.getMenu().add(0, 1, 1, "Ответить на вопрос");
                                } else if (task.date_mode == CTask.CHECK_MODE_EVENT) {
                                    popup_menu.getMenu().add(0, 1, 1, "Регистрировать событие");
                                } else {
                                    popup_menu.getMenu().add(0, 1, 1, "Регистрировать ресурс");
                                }
                            }

                            // Report (3), edit (4) and delete (5) are always offered; move (6)
                            // only when the tab bar holds more than two tabs.
                            popup_menu.getMenu().add(0, 3, 3, "Отчет по периодам");
                            popup_menu.getMenu().add(0, 4, 4, "Редактировать отчет");
                            if (subTollBar.count() > 2) {
                                popup_menu.getMenu().add(0, 6, 4, "Переместить в раздел");
                            }
                            popup_menu.getMenu().add(0, 5, 5, "Удалить отчет");
                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    MainActivity activity = null;
                                    switch (item.getItemId()) {
                                        case 1:
                                            activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("RegForm", "Reg", task._id);
                                            break;
                                        case 3:
                                            activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("Report", "TaskList", task._id);
                                            break;
                                        case 4:
                                            activity = (MainActivity) getActivity();
                                            activity.setDetailFragment("Task", "Edit", task._id);
                                            break;
                                        case 5:
                                            AlertDialog.Builder confirm_dialog = new AlertDialog.Builder(getActivity());
                                            confirm_dialog.setTitle("Удаление отчета");
                                            confirm_dialog.setMessage("Восстановить отчет и все данные по нему будет невозможно, удалить навсегда ?");
                                            confirm_dialog.setCancelable(false);
                                            confirm_dialog.setPositiveButton("Удалить",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Deletion removes the report with all its data and
                                                            // hands it to MainActivity with add_to_list true,
                                                            // the same full-reload path used for tasks.
                                                            task.deleteMe();
                                                            MainActivity.instance.updateListItem(task, true);
                                                        }
                                                    });
                                            confirm_dialog.setNegativeButton("Отменить",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            confirm_dialog.show();
                                            break;
                                        case 6:
                                            MainActivity.instance.setDetailFragment("TopicList", "MoveCheck", task._id);
                                            break;
                                    }
                                    return true;
                                }
                            });
                            popup_menu.show();
                        }
                    });
                }

            } else if (taskItem.getClass().equals(CNote.class)) {

                final CNote note = (CNote) taskItem;
                view = mInflater.inflate(R.layout.item_note_list, parent, false);

                // Header note rows show the topic state instead of a time: the note's topic is
                // reloaded by _id_topic and its order picks the caption, with order above 0 giving
                // "Урок неактивный".
                if(note._id_work == -12) {

                    String title = "";
                    CTopic topic = new CTopic(note._id_topic);
                    if(topic.order == 0) {
                      title = "Активный урок";
                    } else if(topic.order < 0) {
                      title = "Выполненный урок";
                    }

                    if(topic.order > 0) {
                        title = "Урок неактивный";
                    }

                    TextView headerView = (TextView) view.findViewById(R.id.header);
                    headerView.setText(title);
                    TextView titleView = (TextView)view.findViewById(R.id.title);
                    titleView.setText(note.title);
                    final TextView textView = (TextView)view.findViewById(R.id.comment);
                    // Collapsed notes show three lines of content; expanded ones are limited to
                    // 255 lines (0xFF).
                    if(note.expanded) {
                        textView.setMaxLines(0xFF);
                    } else {
                        textView.setMaxLines(3);
                    }
                    textView.setText(note.content);
                    final ImageView doneImage = (ImageView)view.findViewById(R.id.done);
                    if(note.expanded) {
                        doneImage.setImageResource(R.drawable.exp_less);
                    } else {
                        doneImage.setImageResource(R.drawable.exp_more);
                    }
                    // Toggles the note between collapsed and expanded: the arrow plays an
                    // animation, maxLines of the TextView in note.view is animated to 3 over 150
                    // ms or to 1000 over 1000 ms, and notifyDataSetChanged asks the list to
                    // rebind. The rebinding happens on a later layout pass, after expanded is
                    // flipped below, so the rebuilt row reads the new state. The state lives on
                    // the CNote object and lasts while that object stays in the adapter's data.
                    doneImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(note.view != null) {
                                if(note.expanded) {

                                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
                                    v.startAnimation(animation);

                                    ObjectAnimator shrinkAnimation = ObjectAnimator.ofInt(note.view, "maxLines", 3);
                                    shrinkAnimation.setDuration(150);
                                    shrinkAnimation.start();

                                    notifyDataSetChanged();
                                } else {

                                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
                                    v.startAnimation(animation);

                                    ObjectAnimator shrinkAnimation = ObjectAnimator.ofInt(note.view, "maxLines", 1000);
                                    shrinkAnimation.setDuration(1000);
                                    shrinkAnimation.start();

                                    notifyDataSetChanged();
                                }
                                note.expanded = !note.expanded;
                            }
                        }
                    });
                    final ImageView menuButton = (ImageView)view.findViewById(R.id.button);
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PopupMenu popup_menu=new PopupMenu(getActivity(),v);
                            popup_menu.getMenu().add( 0, 3, 3, "Редактировать заметку");
                            // Moving (id 5) is offered only when the tab bar holds more than two
                            // tabs; edit (3) and delete (4) always.
                            if(subTollBar.count() > 2) {
                                popup_menu.getMenu().add( 0, 5, 4, "Переместить в раздел");
                            }
                            popup_menu.getMenu().add( 0, 4, 5, "Удалить заметку");
                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    MainActivity activity = null;
                                    switch(item.getItemId()) {
                                        case 3:
                                            activity = (MainActivity)getActivity();
                                            activity.setDetailFragment("Note", "Edit", note._id);
                                            break;

                                        case 4:
                                            AlertDialog.Builder confirm_dialog = new AlertDialog.Builder(getActivity());
                                            confirm_dialog.setTitle("Удаление заметки");
                                            confirm_dialog.setMessage("Восстановить заметку будет невозможно, удалить навсегда ?");
                                            confirm_dialog.setCancelable(false);
                                            confirm_dialog.setPositiveButton("Удалить",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // After confirmation the note is deleted and handed
                                                            // to MainActivity with add_to_list true, so the
                                                            // topic is reloaded rather than the row patched.
                                                            note.deleteMe();
                                                            MainActivity.instance.updateListItem(note, true);
                                                        }
                                                    });
                                            confirm_dialog.setNegativeButton("Отменить",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            confirm_dialog.show();
                                            break;

                                        case 5:
                                            MainActivity.instance.setDetailFragment("TopicList", "MoveNote", note._id);
                                            break;
                                    }
                                    return true;
                                }} );
                            popup_menu.show();
                        }});

                    // note.view is set after the listeners, pointing at this row's TextView, so
                    // the expand handler animates the row most recently bound for this note.
                    note.view = textView;
                } else {

                    // Ordinary notes use the note's own time string as caption; the expand and
                    // menu handling mirror the header note row.
                    TextView headerView = (TextView) view.findViewById(R.id.header);
                    headerView.setText(note.getTimeStr(getActivity().getApplicationContext()));
                    TextView titleView = (TextView)view.findViewById(R.id.title);
                    titleView.setText(note.title);
                    final TextView textView = (TextView)view.findViewById(R.id.comment);
                    if(note.expanded) {
                        textView.setMaxLines(0xFF);
                    } else {
                        textView.setMaxLines(3);
                    }
                    textView.setText(note.content);
                    final ImageView doneImage = (ImageView)view.findViewById(R.id.done);
                    if(note.expanded) {
                        doneImage.setImageResource(R.drawable.exp_less);
                    } else {
                        doneImage.setImageResource(R.drawable.exp_more);
                    }
                    doneImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(note.view != null) {
                                if(note.expanded) {

                                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
                                    v.startAnimation(animation);

                                    ObjectAnimator shrinkAnimation = ObjectAnimator.ofInt(note.view, "maxLines", 3);
                                    shrinkAnimation.setDuration(150);
                                    shrinkAnimation.start();

                                    notifyDataSetChanged();
                                } else {

                                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
                                    v.startAnimation(animation);

                                    ObjectAnimator shrinkAnimation = ObjectAnimator.ofInt(note.view, "maxLines", 1000);
                                    shrinkAnimation.setDuration(1000);
                                    shrinkAnimation.start();

                                    notifyDataSetChanged();
                                }
                                note.expanded = !note.expanded;
                            }
                        }

                    });
                    final ImageView menuButton = (ImageView)view.findViewById(R.id.button);
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PopupMenu popup_menu=new PopupMenu(getActivity(),v);
                            popup_menu.getMenu().add( 0, 3, 3, "Редактировать заметку");
                            if(subTollBar.count() > 2) {
                                popup_menu.getMenu().add( 0, 5, 4, "Переместить в раздел");
                            }
                            popup_menu.getMenu().add( 0, 4, 5, "Удалить заметку");
                            popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    MainActivity activity = null;
                                    switch(item.getItemId()) {
                                        case 3:
                                            activity = (MainActivity)getActivity();
                                            activity.setDetailFragment("Note", "Edit", note._id);
                                            break;

                                        case 4:
                                            AlertDialog.Builder confirm_dialog = new AlertDialog.Builder(getActivity());
                                            confirm_dialog.setTitle("Удаление заметки");
                                            confirm_dialog.setMessage("Восстановить заметку будет невозможно, удалить навсегда ?");
                                            confirm_dialog.setCancelable(false);
                                            confirm_dialog.setPositiveButton("Удалить",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            note.deleteMe();
                                                            MainActivity.instance.updateListItem(note, true);
                                                        }
                                                    });
                                            confirm_dialog.setNegativeButton("Отменить",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            confirm_dialog.show();
                                            break;

                                        case 5:
                                            MainActivity.instance.setDetailFragment("TopicList", "MoveNote", note._id);
                                            break;
                                    }
                                    return true;
                                }} );
                            popup_menu.show();
                        }});

                    note.view = textView;
                }
            }
            // The tag lets onItemClick find the entity behind a tapped row and choose the detail
            // screen by its class.
            view.setTag(taskItem);
            return view;
        }

        /**
         * Returns null for a demoMode section, which getItemView draws as the placeholder;
         * otherwise the item at that position of the section's data list.
         */
        @Override
        public ADataEntity getItemEntity(int section, int item) {

            if(taskList[section].demoMode)
                return null;

            return (ADataEntity) taskList[section].getList().get(item);
        }

        @Override
        public void updateListItem(int position) {

        }

        /**
         * Reloads in place, through loadMe, every loaded entity with the same class and _id as
         * dataItem, and notifies once per match. The section layout is not rebuilt, so added or
         * removed items need updateList instead, and an entity not in the current topic changes
         * nothing.
         */
        public void updateListItem(ADataEntity dataItem) {

            for(int i = 0; i < taskList.length; i++) {
                for(int y = 0; y < taskList[i].getList().size(); y++) {
                    ADataEntity item = (ADataEntity)taskList[i].getList().get(y);
                    if(dataItem.getClass().equals(item.getClass())) {
                        if(dataItem._id == item._id) {
                            item.loadMe(dataItem._id);
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
