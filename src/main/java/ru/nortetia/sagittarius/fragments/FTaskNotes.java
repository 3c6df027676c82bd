/*
 * Shows the notes of one task as a list split into one section per day, under a header with the
 * task title and its topic or course. newInstance stores only the task id and a mode string in the
 * arguments, and onCreate re-creates the task from that id. onCreateView then builds the header
 * and the inner adapter, which loads the notes through LNote and draws each row with an expand
 * toggle and an edit/delete menu. Tapping a note, choosing edit, or pressing the toolbar icon
 * opens FNote as a child fragment in "FromTask" mode. After a delete, a fragment tagged
 * "TaskForm", if present, is told to reload its own note list.
 */
package ru.nortetia.sagittarius.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.SubToolBar;
import ru.nortetia.sagittarius.classes.ADataEntity;
import ru.nortetia.sagittarius.classes.ASectionListAdapter;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LNote;

public class FTaskNotes extends CFragment  implements SubToolBar.OnChangeListener {
  CTask task=null;
  String mode="";
  ListView listView = null;
  TaskNotesListAdapter listAdapter = null;

  /**
   * Only the task's _id goes into the arguments, so the task object is rebuilt from the database
   * id in onCreate rather than kept between instances.
   */
  public static FTaskNotes newInstance(CTask task,String mode) {
    FTaskNotes fragment = new FTaskNotes();
    Bundle args = new Bundle();
    args.putInt("task",task._id);
    args.putString("mode",mode);
    fragment.setArguments(args);
    return fragment;
  }

  public FTaskNotes() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle param = getArguments();
    // Falls back to 0 when the key is missing, and CTask is then built from 0.
    int id = param.getInt("task", 0);
    task = new CTask(id);
    mode = param.getString("mode");
  }

  @Override
  public String getFragmentTag() {
    return "TaskNoteList";
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    // updateHeader runs before inflation. It only touches header views inherited from CFragment,
    // but it reads task, so onCreate must already have run.
    updateHeader();
    final View view = inflater.inflate(R.layout.fragment_tasknotes_form, container, false);
    listView = view.findViewById(R.id.listView);
    listAdapter = new TaskNotesListAdapter(inflater);
    listAdapter.updateList();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        // Only rows tagged with exactly a CNote open the editor; getItemView sets that tag, and
        // rows with no tag or another tag type are ignored.
        if(item.getTag()!=null && item.getTag().getClass()==CNote.class){
          CNote note = (CNote) item.getTag();
          setChildFragment(FNote.newInstance(note, "FromTask"));
        }
      }
    });
    listView.setAdapter(listAdapter);
    return view;
  }

  public void updateHeader(){
    appTitle.setVisibility(View.VISIBLE);
    appComment.setVisibility(View.VISIBLE);
    toolIcon.setVisibility(View.INVISIBLE);
    float scale = getResources().getDisplayMetrics().density;
    // Converts 122 dp to pixels and rounds to nearest: at density 2.0 this is 122*2+0.5=244.5,
    // cast to 244; at 1.5 it is 183.5, cast to 183.
    int heightAppBar = (int) (122 * scale + 0.5f);
    ViewGroup.LayoutParams lp = appBar.getLayoutParams();
    lp.height = heightAppBar;
    appBar.setLayoutParams(lp);
    appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue));
    navIcon.setImageResource(R.mipmap.ico_nav_back);
    toolHeader.setText("Список заметок");
    navIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity activity = (FragmentActivity) getActivity();
        activity.backFragment();
      }
    });
    appTitle.setText(task.title);
    appTitle.setBackground(null);
    appComment.setTextColor(getResources().getColor(R.color.black40));
    // A positive topic id shows the topic; a category-7 topic with a positive profileID gets the
    // course title as a prefix, e.g. "Course - Topic". A task with no topic shows the fixed
    // general-section text.
    if(task._id_topic>0){
      CTopic topic = new CTopic(task._id_topic);
      if(topic.category==7 && topic.profileID>0){
        CCourse course = new CCourse(topic.profileID);
        appComment.setText(course.title+" - "+topic.title);
      }else{
        appComment.setText(topic.title);
      }
    }else{
      appComment.setText("Общий раздел");
    }

    toolIcon.setVisibility(View.VISIBLE);
    toolIcon.setImageResource(R.drawable.icon_add);
    toolIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes a fresh CTask loaded from the same id rather than a CNote, so FNote starts from
        // the task instead of an existing note.
        setChildFragment(FNote.newInstance(new CTask(task._id), "FromTask"));
      }
    });
    // Window.setStatusBarColor exists only from API 21, and the colour only shows when
    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      Window window = getActivity().getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
    }
  }

  /**
   * Called from outside to sync after a note changes: allRefresh rebuilds every day section,
   * otherwise only the note with note._id is reloaded in place, and updateListItem notifies the
   * view itself.
   */
  public void updateNoteList(CNote note, boolean allRefresh){
    if(allRefresh){
      listAdapter.updateList();
      listAdapter.notifyDataSetChanged();
    }else{
      listAdapter.updateListItem(note._id);
    }
  }

  @Override
  public void onSubToolBarChange(){
    // The callback can arrive before onCreateView has built the adapter; setting the adapter again
    // makes the ListView rebuild all rows.
    if (listAdapter != null){
      listAdapter.updateList();
      listView.setAdapter(listAdapter);
    }
  }

  @Override
  public void onSubToolBarLongClic(View view){

  }

  @Override
  public void onIconToolsSelect(int command, View view){

  }

  @Override
  public void refreshFragment(){
    // Only the header is redrawn here; the note list is not reloaded.
    updateHeader();
  }

  class TaskNotesListAdapter extends ASectionListAdapter{
    /**
     * Parallel arrays: headerList[i] labels the section whose notes are noteList[i]. Both must
     * keep the same length, since section count comes from noteList and headers are indexed by the
     * same number.
     */
    protected LNote[] noteList = new LNote[0];
    protected String[] headerList = new String[0];

    public TaskNotesListAdapter(LayoutInflater inflater) {
      super(inflater);
    }

    /**
     * Each day returned by getDayList becomes one section, filled by selectByPeriod; notes on
     * three days give three headers and three LNote lists. With no days, one placeholder section
     * with the "list is still empty" header and a no-arg LNote is used instead.
     */
    public void updateList() {
      LNote noteLoader = new LNote(task);
      DateManager[] dmlist = noteLoader.getDayList();
      headerList = new String[dmlist.length];
      for(int i = 0; i<dmlist.length; i++){
        // getActivity() is null once the fragment is detached, so this must only run while it is
        // attached.
        headerList[i] = dmlist[i].toString(getActivity().getApplicationContext());
      }
      noteList = new LNote[dmlist.length];
      for(int i=0; i<dmlist.length; i++){
        noteList[i] = noteLoader.selectByPeriod(dmlist[i]);
      }
      if(noteList.length==0){
        headerList = new String[1];
        noteList = new LNote[1];
        headerList[0] = "Список заметок пока пустой";
        noteList[0] = new LNote();
      }
    }

    public View getItemView(final ADataEntity item, View convertView, ViewGroup viewGroup) {
      final CNote note = (CNote) item;
      // convertView is not reused, so every call inflates a new row.
      final View itemView = mInflater.inflate(R.layout.item_note_list, viewGroup, false);
      final TextView headerView = itemView.findViewById(R.id.header);
      headerView.setText(note.getTimeOfDate(getActivity().getApplicationContext()));
      final TextView titleView = itemView.findViewById(R.id.title);
      titleView.setText(note.title);
      final TextView textView = itemView.findViewById(R.id.comment);
      // Line limits follow note.expanded, which is kept on the CNote itself so it survives row
      // rebuilds while the same CNote instances stay in the list.
      if(note.expanded){
        textView.setMaxLines(255);
      }else{
        textView.setMaxLines(3);
      }

      textView.setText(note.content);
      final ImageView doneImage = itemView.findViewById(R.id.done);
      if(note.expanded) {
        doneImage.setImageResource(R.drawable.exp_less);
      }else{
        doneImage.setImageResource(R.drawable.exp_more);
      }
      doneImage.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // note.view is this row's comment TextView, set at the end of getItemView. Its maxLines
          // property is animated: to 3 over 150 ms when collapsing, to 1000 over 1000 ms when
          // expanding. The flag is flipped only after the animation is started.
          if(note.view!=null){
            if(note.expanded){
              Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
              v.startAnimation(anim);
              ObjectAnimator animation = ObjectAnimator.ofInt(note.view, "maxLines", 3);
              animation.setDuration(150);
              animation.start();
              notifyDataSetChanged();
            }else{
              Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
              v.startAnimation(anim);
              ObjectAnimator animation = ObjectAnimator.ofInt(note.view, "maxLines", 1000);
              animation.setDuration(1000); // 1 second
              animation.start();
              notifyDataSetChanged();
            }
            note.expanded = !note.expanded;
          }
        }
      });

      final ImageView menuButton = itemView.findViewById(R.id.button);
      menuButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          PopupMenu popup_menu = new PopupMenu(getActivity(), v);
          // The item ids 1 and 2 are the values the switch below dispatches on.
          popup_menu.getMenu().add(0, 1, 1, "Редактировать заметку");
          popup_menu.getMenu().add(0, 2, 2, "Удалить заметку");
          popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              switch (item.getItemId()){
                case 1:
                  setChildFragment(FNote.newInstance(note, "FromTask"));
                  break;
                case 2:
                  AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                  dialog.setTitle("Удаление заметки");
                  dialog.setMessage("Восстановить заметку будет невозможно, удалить навсегда ?");
                  // The dialog can't be cancelled by touch or back, so only its two buttons close
                  // it.
                  dialog.setCancelable(false);
                  dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      // Deletes, reloads all sections and redraws; then the task form, if it is in
                      // the fragment manager, does a full reload of its own list.
                      note.deleteMe();
                      updateList();
                      notifyDataSetChanged();
                      FragmentActivity activity = (FragmentActivity) getActivity();
                      FTask fr = (FTask) activity.getFragmentManager().findFragmentByTag("TaskForm");
                      if(fr!=null){
                        fr.updateNoteList(note,true);
                      }
                    }
                  });
                  dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                  });
                  dialog.show();
                  break;
              }
              // Returns true for any item so the click counts as handled.
              return true;
            }
          });
          popup_menu.show();
        }
      });

      // Links the note to its current row for the expand handler, and tags the row for the
      // ListView click listener.
      note.view = textView;
      itemView.setTag(item);
      return itemView;
    }

    public int getSectionCount() { return noteList.length; }
    public int getItemsInSection(int section) {
      return noteList[section].size();
    }
    public String getHeaderInSection(int section) { return headerList[section]; }

    public ADataEntity getItemEntity(int section, int position) {
      return noteList[section].getList().get(position);
    }

    @Override
    public void updateListItem(int id){
      CNote note = null;
      for(int i=0; i<noteList.length; i++){
        note = noteList[i].getItemByID(id);
        if(note!=null){ break; }
      }
      if(note!=null){
        note.loadMe(id);
      }
      notifyDataSetChanged();
    }

  }

}
