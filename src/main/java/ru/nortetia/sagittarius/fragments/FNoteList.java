/*
 * Shows the current profile's notes in a list with a row of topic tabs above it, and handles the
 * actions on those tabs and on each note. SubToolBar supplies the tabs and calls back
 * onSubToolBarChange when one is chosen. The chosen tab id then goes to
 * NoteListAdapter.updateList, which rebuilds the sections before the adapter is set on the
 * ListView again. Two tab sets are used: the topic set and a search set built by setSearchMode;
 * updateSubToolBar brings back the topic set. Detail screens are opened through MainActivity, and
 * onSave reloads either one row or the whole list.
 */
package ru.nortetia.sagittarius.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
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
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTopic;

public class FNoteList extends CFragment implements SubToolBar.OnChangeListener, CFragment.OnSaveListener {

    /**
     * Owns the tab strip: its filter picks the tab set, and the selected tab id picks the topic
     * whose notes are listed; ids -1, -2 and -3 stand for commands, not topics.
     */
    SubToolBar subTollBar = null;
    LinearLayout tabBar=null;
    /**
     * Kept after onCreateView because the tab strip is rebuilt later by setSearchMode and
     * updateSubToolBar, and the adapter inflates its rows with it.
     */
    LayoutInflater mInflater = null;
    ListView listView = null;
    NoteListAdapter listAdapter = null;
    /**
     * Query given to setSearchMode; updateList in search mode reads it both as the single section
     * header and as the LNote filter.
     */
    String search = "";

    public String getFragmentTag() {
        return "NoteList";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The tab strip is created before the layout exists and only gets its views once tabBar
        // has been looked up below.
        subTollBar = new SubToolBar( SubToolBar.FilterType.notes, this);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_task_list, container, false);
        mInflater = inflater;

        tabBar = (LinearLayout)view.findViewById(R.id.tabBar);

        subTollBar.addViews( tabBar, inflater,getActivity());
        subTollBar.scroll=(HorizontalScrollView)view.findViewById(R.id.tabScroll);
        // Brings back the topic saved in Settings, so reopening the screen shows the last topic
        // that was chosen.
        subTollBar.setSelectedById(Settings.noteTopicID);

        listView = (ListView) view.findViewById(R.id.listView);
        listAdapter = new NoteListAdapter(inflater);

        // The adapter is filled before setAdapter, so the ListView asks for its sections only once
        // they hold data.
        listAdapter.updateList(subTollBar.filter,subTollBar.getSelectedItem());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only note rows carry a CNote tag (set at the end of getItemView); the demo row
                // has no tag, so tapping it opens no editor.
                if (view.getTag() != null && view.getTag().getClass() == CNote.class) {
                    CNote note = (CNote) view.getTag();
                    MainActivity activity = (MainActivity)getActivity();
                    activity.setDetailFragment("Note", "Edit", note._id);
                }
            }
        });

        // After this the fragment records its tag in MainActivity, which lets the activity find
        // this list again when it needs to refresh it.
        listView.setAdapter(listAdapter);

        ((MainActivity)getActivity()).tabNoteFragTag = getTag();

        return view;
    }

    /**
     * Raised while setSearchMode selects a tab in code, so that any onSubToolBarChange callback
     * caused by that selection returns at once.
     */
    boolean noclick = false;

    /**
     * Sends a chosen tab to one of four outcomes: -1 asks for a new topic, -2 opens the search
     * form, -3 leaves search, and any other id is a topic to list.
     */
    public void onSubToolBarChange() {
        // Does nothing before onCreateView has built the adapter, when no tab is selected, or
        // while noclick is raised.
        if (listAdapter!=null && subTollBar.isSelectedItem() && !noclick) {
            if (subTollBar.getSelectedItem()==-1) {
                // add new topic
                addNewTopic();
            }
            else
            if (subTollBar.getSelectedItem()==-2) {
                // search
                MainActivity activity=(MainActivity)getActivity();
                activity.openSearchNotesForm();
            }
            else
            if (subTollBar.getSelectedItem()==-3) {
                // exit from search
                updateSubToolBar();
                // After the topic tabs are rebuilt, the topic saved in Settings is selected again;
                // its id is then read back to reload the list.
                subTollBar.setSelectedById( Settings.noteTopicID );
                listAdapter.updateList(subTollBar.filter,subTollBar.getSelectedItem());
                // setAdapter is called again instead of notifyDataSetChanged, so the ListView
                // redraws from the first section.
                listView.setAdapter(listAdapter);
            } else {
                // The chosen topic is saved right away, so onCreateView can restore it and the
                // demo row's add action can use it as the target topic.
                Settings.noteTopicID = subTollBar.getSelectedItem();
                Settings.saveSettings();
                listAdapter.updateList(subTollBar.filter,subTollBar.getSelectedItem());
                listView.setAdapter(listAdapter);
            }
        }
    }

    /**
     * Opens a dialog that asks for a name and saves a new CTopic of kind 3, the same kind that the
     * demo row's add action counts; the tab strip is then rebuilt so the new topic shows up.
     */
    public void addNewTopic() {

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);

        alert.setTitle("Новый раздел");
        alert.setMessage("для заметок");


        final EditText input = new EditText(MainActivity.instance);
        input.setLines(1);
        input.setHint("Введите название раздела");

        FrameLayout container = new FrameLayout(MainActivity.instance);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Both margins are 20 dp converted to pixels, so the text field does not touch the edges
        // of the dialog.
        params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
        params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String title = input.getText().toString();
                // An empty name saves nothing; a toast is shown instead and the tab selection
                // stays as it was.
                if (!title.isEmpty()) {
                    CTopic item = new CTopic(title, Settings.profileID, 3);
                    item.saveMe();

                    updateSubToolBar();

                    MainActivity.instance.logEvent("AddTopic", "Note");
                    // After the rebuild, the tab second from the end (count()-2) is selected; with
                    // the tab set built here, that is where the new topic is expected to be.
                    subTollBar.setSelected(subTollBar.count()-2);

                } else {
                    Toast toast = Toast.makeText(MainActivity.instance.getApplicationContext(), "Название раздела не может быть пустое", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Leaving the dialog by Cancel or by a back press selects the first tab, so the
                // add-topic tab does not stay selected.
                subTollBar.setSelected(0);
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                subTollBar.setSelected(0);
            }
        });

        alert.show();

    }

    /**
     * Replaces the topic tabs with the search tab set and lists the notes that match str as a
     * single section; the -3 tab in onSubToolBarChange undoes this.
     */
    public void setSearchMode(String str) {
        // Must be set before updateList runs below, because the search branch of updateList reads
        // this field.
        search=str;

        // change tabbar to
        tabBar.removeAllViewsInLayout();
        subTollBar.setFilter(SubToolBar.FilterType.search);
        subTollBar.addViews( tabBar, mInflater,getActivity());

        // noclick is raised only for this selection, so a callback it causes cannot be taken as
        // the user choosing a tab.
        noclick = true;
        subTollBar.setSelected(0);
        noclick = false;

        // The tab id 0 is passed directly; the search branch of updateList ignores it.
        listAdapter.updateList(subTollBar.filter, 0);
        listView.setAdapter(listAdapter);
    }

    /**
     * Clears the strip and refills it with the topic tabs taken from storage; called after a topic
     * is added or deleted and when search ends.
     */
    public void updateSubToolBar() {
        tabBar.removeAllViewsInLayout();
        subTollBar.setFilter(SubToolBar.FilterType.notes);
        subTollBar.addViews( tabBar, mInflater,getActivity());
    }

    public void onIconToolsSelect(int command, View view) {

    }

    /**
     * Long press on a topic tab offers archive, rename and delete for the selected topic.
     */
    public void onSubToolBarLongClic(View view) {
        // The first tab and the last tab (count()-1) get no menu; only the tabs between them are
        // treated as topics.
        if (subTollBar.selected==0) return;
        if (subTollBar.selected==subTollBar.count()-1) return;

        PopupMenu popup_menu = new PopupMenu(getActivity(), view);

        // Group dividers are only set on Android 9 (API 28) and later; on older versions the three
        // items appear without separators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            popup_menu.getMenu().setGroupDividerEnabled(true);
        }

        popup_menu.getMenu().add(1, 1, 1, "Поместить раздел в архив");
        popup_menu.getMenu().add(1, 2, 2, "Изменить название раздела");
        popup_menu.getMenu().add(2, 3, 3, "Удалить раздел совсем");

        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The topic id is read when the menu item is tapped, not when the menu opens, so
                // each case acts on the tab selected at that moment.
                switch (item.getItemId()) {
                    case 1: {
                        final int topic_id = subTollBar.getSelectedItem();
                        ((MainActivity)getActivity()).setDetailFragment("TopicList", "ArchiveSectionNote", topic_id);
                        break;
                    }
                    case 2: {
                        final int topic_id = subTollBar.getSelectedItem();

                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);

                        final EditText input = new EditText(MainActivity.instance);
                        input.setLines(1);
                        // The dialog title shows the topic's current name, taken from the tab at
                        // the selected index.
                        alert.setTitle(subTollBar.getTitle(subTollBar.selected));
                        input.setHint("Новое название раздела");

                        FrameLayout container = new FrameLayout(MainActivity.instance);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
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
                                    // The topic is loaded by id, only its title is changed, and
                                    // then it is saved again.
                                    CTopic topic = new CTopic(topic_id);
                                    topic.title = title;
                                    topic.saveMe();

                                    // Only the text on the current tab changes; the strip is not
                                    // rebuilt, so the selection and scroll position stay.
                                    subTollBar.setTitle(subTollBar.selected, title);
                                } else {
                                    Toast toast = Toast.makeText(MainActivity.instance.getApplicationContext(), "Название раздела не может быть пустое", Toast.LENGTH_LONG);
                                    toast.show();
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
                    case 3: {
                        final int topic_id = subTollBar.getSelectedItem();
                        // The notes of this topic are loaded to count them; deleting is offered
                        // only when the count is 0, otherwise a toast says only an empty topic can
                        // be deleted.
                        LNote list = new LNote(Settings.profileID, topic_id);
                        if (list.size()==0) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.instance);

                            dialog.setTitle(subTollBar.getTitle(subTollBar.selected));
                            dialog.setMessage("Удалить выбранный раздел ?");
                            dialog.setCancelable(false);

                            dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    CTopic topic = new CTopic(topic_id);
                                    topic.deleteMe();

                                    // The deleted topic's tab goes away because the strip is
                                    // rebuilt from storage.
                                    updateSubToolBar();
                                }
                            });

                            dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            dialog.show();
                        } else {
                            Toast.makeText(getActivity(), "Удалить можно только пустой раздел", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
                return true;
            }
        });
        popup_menu.show();
    }


    /**
     * Called back when a note is saved: a new note (added true) reloads every section, since it
     * can add a new month header; an edited note is only reloaded in its existing row by id.
     */
    public void onSave(int id, boolean added) {
        if (added) {
            listAdapter.updateList(subTollBar.filter,subTollBar.getSelectedItem());
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.updateListItem( id );
        }
    }

    /**
     * Reloads the selected tab's notes and redraws the rows without setting the adapter again, so
     * the list is not reset to the top.
     */
    public void updateCurrentTab() {
        listAdapter.updateList(subTollBar.filter,subTollBar.getSelectedItem());
        listAdapter.notifyDataSetChanged();
    }

    public void refreshFragment() {
    }

    /**
     * Arranges notes into sections for the section adapter: taskList holds one data set for each
     * section and headerList holds the matching header, so both arrays must keep the same length.
     */
    class NoteListAdapter extends ASectionListAdapter {

        /**
         * Starts empty, so getSectionCount returns 0 until updateList first runs.
         */
        protected ADataSet[] taskList = new LTask[0];
        protected String[] headerList = new String[0];


        public NoteListAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        /**
         * Search mode gives one section headed by the query; topic mode gives one section for each
         * month returned by getMonthList, holding the notes from that month, for example notes
         * from two months give two headers and two sections.
         */
        public void updateList(SubToolBar.FilterType filterType, int TabID) {
            if (filterType== SubToolBar.FilterType.search) {
                headerList= new String[1];
                taskList = new LNote[1];

                headerList[0] = search;
                taskList[0] = new LNote(search,0);
            } else if (filterType== SubToolBar.FilterType.notes) {

                // The add-topic id -1 is treated as topic 0 when notes are loaded.
                if (TabID==-1) TabID=0;
                LNote noteList = new LNote(Settings.profileID, TabID);
                // Each DateManager in this array becomes a header text and the selectByPeriod
                // filter for the section at the same index.
                DateManager[] dmlist = noteList.getMonthList();

                headerList = new String[dmlist.length];
                for (int i = 0; i < dmlist.length; i++) {
                    headerList[i] = dmlist[i].toString(FNoteList.this.getActivity().getApplicationContext());
                }

                taskList = new LNote[dmlist.length];
                for (int i = 0; i < dmlist.length; i++) {
                    taskList[i] = noteList.selectByPeriod(dmlist[i]);
                }

                // When the topic has no notes, one placeholder section is used instead, so the
                // list always has at least one row to show.
                if (taskList.length==0) {
                    headerList = new String[1];
                    taskList = new LTask[1];
                    headerList[0] = "Список заметок";
                    taskList[0] = new LTask("Note");
                }
            }
        }

        @Override
        public View getItemView(ADataEntity item, View convertView, ViewGroup parent) {
            // A null entity comes from getItemEntity for a demoMode section: it becomes a demo row
            // whose tap opens a menu with add note and help.
            if (item == null) {
                View view = mInflater.inflate(R.layout.item_today_list, parent, false);
                TextView header = ((TextView) view.findViewById(R.id.header));
                header.setText(R.string.demo_note_header);
                ((TextView) view.findViewById(R.id.title)).setText(R.string.demo_note_title);
                ((TextView) view.findViewById(R.id.comment)).setText(R.string.demo_note_comment);
                ((ImageView) view.findViewById(R.id.done)).setVisibility(View.INVISIBLE);
                final ImageView menuButton = (ImageView) view.findViewById(R.id.button);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.support.v7.widget.PopupMenu popup_menu = new android.support.v7.widget.PopupMenu(FNoteList.this.getActivity(), menuButton);

                        popup_menu.getMenu().add(Menu.NONE, 1, 1, "Добавить заметку");
                        popup_menu.getMenu().add(Menu.NONE, 2, 2, "Открыть подробное описание");

                        popup_menu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1: {                                // добавить заметку
                                        MainActivity activity = (MainActivity)getActivity();

                                        // The add target depends on how many kind-3 topics exist:
                                        // none gives topic 0, one gives that topic's id, and two
                                        // or more give the topic saved in Settings.
                                        LTopic list = new LTopic(Settings.profileID, 3);

                                        if (list.size()==0) {
                                            activity.setDetailFragment("Note", "Add", 0);
                                        } else if (list.size()==1) {
                                            activity.setDetailFragment("Note", "Add", list.getList().get(0)._id);
                                        } else {
                                            activity.setDetailFragment("Note", "Add", Settings.noteTopicID);
                                        }

                                        break;
                                    }
                                    case 2: {
                                        ((MainActivity)getActivity()).setDetailFragment("HelpMaster", "Note", 0);
                                        break;
                                    }
                                }
                                return true;
                            }
                        });
                        popup_menu.show();
                    }
                });

                return view;
            }

            // Every non-null entity in this adapter is treated as a CNote; the rows below are
            // built from its fields.
            final CNote note = (CNote) item;

            View view = mInflater.inflate(R.layout.item_note_list, parent, false);

            TextView header = ((TextView) view.findViewById(R.id.header));
            header.setText(note.getTimeStr(FNoteList.this.getActivity().getApplicationContext()));

            TextView title = ((TextView) view.findViewById(R.id.title));
            title.setText(note.title);

            TextView comment = ((TextView) view.findViewById(R.id.comment));
            // The expanded flag chooses between 255 lines and 3 lines, and below it also chooses
            // the arrow icon, so a rebuilt row shows the note as it was left.
            if (note.expanded) {
                comment.setMaxLines(255);
            } else {
                comment.setMaxLines(3);
            }
            comment.setText( note.content );

            ImageView doneImage = ((ImageView) view.findViewById(R.id.done));
            if (note.expanded) {
                doneImage.setImageResource(R.drawable.exp_less);
            } else {
                doneImage.setImageResource(R.drawable.exp_more);
            }
            // The arrow animates the comment view kept in note.view: collapsing animates to 3
            // lines in 150 ms, expanding animates to 1000 lines in 1000 ms.
            doneImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (note.view != null) {
                        if (note.expanded) {
                            final Animation animation = AnimationUtils.loadAnimation(FNoteList.this.getActivity(), R.anim.exp_less);
                            view.startAnimation(animation);
                            ObjectAnimator contractAnimation = ObjectAnimator.ofInt(note.view, "maxLines", 3);
                            contractAnimation.setDuration(150);
                            contractAnimation.start();
                            // notifyDataSetChanged only asks for a new layout; the rows are
                            // rebuilt on a later pass, after expanded has been flipped below, so
                            // the rebuilt row shows the new state.
                            NoteListAdapter.this.notifyDataSetChanged();
                        } else {
                            final Animation animation = AnimationUtils.loadAnimation(FNoteList.this.getActivity(), R.anim.exp_more);
                            view.startAnimation(animation);
                            ObjectAnimator expandAnimation = ObjectAnimator.ofInt(note.view, "maxLines", 1000);
                            expandAnimation.setDuration(1000);
                            expandAnimation.start();
                            NoteListAdapter.this.notifyDataSetChanged();
                        }
                        note.expanded = !note.expanded;


                    }
                }
            });


            // A nonzero _id_work greys the header, title and comment, and in the menu below it
            // also hides the two planning items.
            if (note._id_work!=0) {
                header.setTextColor(FNoteList.this.getResources().getColor(R.color.black30));
                title.setTextColor(FNoteList.this.getResources().getColor(R.color.black30));
                comment.setTextColor(FNoteList.this.getResources().getColor(R.color.black30));
            }

            final ImageView menuButton = (ImageView) view.findViewById(R.id.button);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu popup_menu = new PopupMenu( FNoteList.this.getActivity(), v);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        popup_menu.getMenu().setGroupDividerEnabled(true);
                    }

                    // Menu items are grouped so dividers fall between planning, move and archive,
                    // and delete; the order value 4 puts move after archive (3) even though move
                    // is added first.
                    if (note._id_work==0) {
                        popup_menu.getMenu().add(1, 1, 1, "Запланировать задачу");
                        popup_menu.getMenu().add(1, 2, 2, "Запланировать курс практики");
                    }

                    // Moving is offered only when the strip has more than two tabs.
                    if (subTollBar.count()>2)
                        popup_menu.getMenu().add(2, 5, 4, "Переместить в раздел");

                    popup_menu.getMenu().add(2, 3, 3, "Поместить в архив");
                    popup_menu.getMenu().add(3, 4, 5, "Удалить заметку");

                    popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 1: {    // планировать задачу
                                    MainActivity activity = (MainActivity)getActivity();
                                    activity.setDetailFragment("Task", "SingleByNote", note._id);
                                    break;
                                }
                                case 2: {    // планировать практику
                                    MainActivity activity = (MainActivity)getActivity();
                                    activity.setDetailFragment("Task", "RepeatByNote", note._id);
                                    break;
                                }
                                case 3: {
                                    MainActivity activity = (MainActivity)getActivity();
                                    activity.setDetailFragment("TopicList", "ArchiveNote", note._id);
                                    break;
                                }
                                case 5: {
                                    MainActivity.instance.setDetailFragment("TopicList", "MoveNote", note._id);
                                    break;
                                }
                                case 4: {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                    dialog.setTitle("Удаление заметки");
                                    dialog.setMessage("Восстановить заметку будет невозможно, удалить навсегда ?");
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // After the note is deleted, MainActivity is told to
                                            // update the list for that removed note.
                                            note.deleteMe();
                                            MainActivity.instance.updateListItem(note, true);
                                        }
                                    });
                                    dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which) {}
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

            // Keeps this row's comment view on the note so the expand handler can animate it; the
            // note's entry is updated each time its row is rebuilt.
            note.view=comment;
            view.setTag(item);
            return view;
        }

        @Override
        public int getSectionCount() {
            return taskList.length;
        }

        @Override
        public int getItemsInSection(int section) {
            // A demoMode section always reports one row, whatever its size is, so the demo row is
            // drawn once.
            if (taskList[section].demoMode) return 1;
            return taskList[section].size();
        }

        @Override
        public String getHeaderInSection(int sectionIndex) {
            return headerList[sectionIndex];
        }

        @Override
        public ADataEntity getItemEntity(int section, int position) {
            // Returning null here is what tells getItemView to draw the demo row instead of a
            // note.
            if (taskList[section].demoMode) return null;
            return (ADataEntity) taskList[section].getList().get(position);
        }

        /**
         * Searches the sections in order for the first one that holds the id, reloads that note in
         * place from storage, then redraws; if no section holds it, only the redraw happens.
         */
        @Override
        public void updateListItem(int id) {
            CNote note = null;

            for (int i=0; i<taskList.length; i++) {
                note = ((LNote)taskList[i]).getItemByID(id);
                if (note!=null) break;
            }

            if (note != null) {
                note.loadMe(id);
            }

            NoteListAdapter.this.notifyDataSetChanged();
        }
    }
}
