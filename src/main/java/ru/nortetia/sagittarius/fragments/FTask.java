/*
 * Drives one screen for creating, editing or viewing a single task, a repeated practice course, a
 * reminder or a self-check question, all held in one CTask. onCreate either builds a new task from
 * the fragment arguments or loads an existing one, and it fixes taskType, isEditMode, isNewObject
 * and isCheckItem. onCreateView then calls updateHeader, updateItemList, updateButtonOK and
 * updateView(SET_ALL) in that order. Each row builder keeps its TextViews in fields, and
 * updateView(tag) rewrites only the rows whose field is non-null. Results from child setting
 * screens arrive in onSave and results from number dialogs in onInput; both change the task and
 * refresh the matching rows. saveTaskParams derives alarm_mode, saves the task and links the note
 * and timer program to it. Files are attached through picker results and a microphone recorder,
 * and audio files are played by a MediaPlayer that this fragment owns.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.Settings;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CFile;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTimerProgram;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LFile;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.dialogs.CDateDialog;
import ru.nortetia.sagittarius.dialogs.CNumberDialog;

public class FTask  extends CFragment implements FMenu.OnSaveListener, CNumberDialog.OnNumberInputListener {

    /* constants */
    public static final int TASK_TIME_DAY = 0;		// весь день
    /**
     * Together with TASK_TIME_DAY, these are the values of task.time_mode. viewTime also uses them
     * directly as popup item ids, so a menu choice is stored in the field without any mapping.
     * Only TASK_TIME_SELECT makes task.time meaningful.
     */
    public static final int TASK_TIME_MORNING = 1;	// с утра
    public static final int TASK_TIME_AFTERNOON = 2;	// днем
    public static final int TASK_TIME_EVENING = 3;	// вечером
    public static final int TASK_TIME_SELECT = 4;	// точное время
    public static final int TASK_TIME_DAY_MULTI = 5;	// несколько раз в день

    /**
     * These are values of task.date_mode for single tasks. updateView formats date_mode by number:
     * 0 as a day, 1 as a week, 2 as a month, and anything else as a fresh DateManager.
     * updateItemList hides the time row when date_mode equals TASK_DATE_WEEK or TASK_DATE_MONTH.
     */
    public static final int TASK_DATE_TODAY = 0;   	// сегодня
    public static final int TASK_DATE_TOMORROW = 1; 	// завтра
    public static final int TASK_DATE_SELECT = 2; 	// дата
    public static final int TASK_DATE_WEEK = 3; 	// эта неделя
    public static final int TASK_DATE_MONTH = 4;       // в течение месяца

    /**
     * These are start choices for a course. They are separate from the date_mode values above,
     * even though some of the numbers are the same.
     */
    public static final int TASK_START_TODAY = 0;     // сегодня
    public static final int TASK_START_TOMORROW = 1;  // завтра
    public static final int TASK_START_MONDAY = 2;    // в понедельник
    public static final int TASK_START_SELECT = 3;    // дата

    /**
     * These are the mode values that onSave handles for SET_START_FINISH. viewStartFinish also
     * uses 0 and -1 as popup ids. The task keeps the result in finish: 0 means no end date, and -1
     * with start 0 means the course is deferred.
     */
    public static final int TASK_CONT_MODE_ALWAYS = 0;      // всегда
    public static final int TASK_CONT_MODE_LIMITED = -1;    // срок указать надо
    public static final int TASK_CONT_MODE_DEFER = -100;   // отложить день

    /* fragment actions */
    static final int SET_ALL = 0;               // обновить все элементы
    /**
     * These tags are passed to updateView and arrive as onSave's tag. Each block in updateView
     * tests for its own tag or SET_ALL, so SET_ALL (0) refreshes every row that exists.
     */
    static final int SET_TYPE_PERIOD = 1;       // вид и период выполнения
    static final int SET_ALARM = 2;             // настройка напоминаний
    static final int SET_TIME = 3;              // выполнение в указанное время
    static final int SET_TOPIC = 4;             // категория темы
    static final int SET_REG_MODE = 5;          // режим регистрации расписания
    static final int SET_START_FINISH = 6;      // дата окончания курса
    static final int SET_TIMER = 7;             // таймер
    static final int SET_NOTES = 8;             // записи
    static final int SET_CHECK_MODE = 9;        // тип отчета

    /**
     * These are the values of taskType. onCreate derives taskType from is_alarm and period, while
     * onSave(SET_TYPE_PERIOD) takes it directly from the child screen's mode and rebuilds the
     * rows.
     */
    public static final int TYPE_SINGLE = 0;    // разовое зпдание
    public static final int TYPE_REPEATED = 1;  // повторяющееся задание
    public static final int TYPE_ALARM = 2;     // напоминание

    /**
     * These are bit numbers that onSave(SET_TIMER) reads from param with Environment.getBitParam.
     * Each bit becomes one 0/1 timer field on the task.
     */
    public static final int TIMER_WAKING = 1;	// таймер пробуждения
    public static final int TIMER_ADVANCE = 2;	// предупредить заранее
    public static final int TIMER_FLOATING = 3;	// перенос практики

    /* items */
    ViewGroup container;
    /**
     * inflater and container are kept so that updateItemList can inflate rows again later, for
     * example after onSave changes the task type.
     */
    LayoutInflater inflater;
    /**
     * ws is the layout that updateItemList empties and refills with one view per row.
     */
    LinearLayout ws;
    Button okButton;
    /**
     * taskType selects the row set, the header title and how alarm settings are stored. It is
     * recomputed in onCreate and replaced in onSave(SET_TYPE_PERIOD).
     */
    int taskType;
    /**
     * When true, the screen is the settings form with a Save button. When false, it is the read
     * view, where the OK button registers, closes or restarts the task.
     */
    boolean isEditMode;
    /**
     * isNewObject is true only when the task id argument was 0. It chooses the new-item titles and
     * hides the toolbar action icon.
     */
    boolean isNewObject;
    /**
     * isCheckItem marks a self-check question. It replaces the whole row set and the titles, and
     * saveTaskParams forces is_check to 1 when it is set.
     */
    boolean isCheckItem;
    /**
     * task is the object that every row, dialog and child result reads and changes. Nothing is
     * stored until saveMe runs, either directly or through saveTaskParams.
     */
    CTask task = null;
    /**
     * mode holds the read-mode OK action, which updateButtonOK sets to Reg, Close or Restart and
     * the click handler tests with contains. It is a different variable from the local mode in
     * onCreate.
     */
    String mode = "";
    /**
     * The row builders cache their TextViews in these fields. updateView writes only to the
     * non-null ones, so a row that is missing from the current layout is skipped.
     */
    TextView tvType = null;
    TextView tvPeriod = null;
    TextView tvTime = null;
    TextView tvTopic = null;
    TextView tvAlarm = null;
    TextView tvRegMode = null;
    TextView tvStartFinish = null;
    /**
     * ttCheckMode is the title of the check-mode row and is bound in both modes. tvCheckMode, the
     * comment view, is bound only in edit mode.
     */
    TextView ttCheckMode = null;
    TextView tvCheckMode = null;
    TextView tvNoteHeader = null;
    TextView tvNoteComment = null;
    TextView tvTimer = null;
    /**
     * viewFiles sets filesHeader and filesBox. updateFileList writes to both, so updateFileList
     * must run only after viewFiles has built the files row.
     */
    TextView filesHeader;
    LinearLayout filesBox;
    /**
     * This is the add-files popup listener created in viewFiles. updateFileList reuses it on the
     * placeholder box when there are no files.
     */
    View.OnClickListener lstAddFiles;
    /**
     * timer_id is the id of a timer program passed in the arguments. saveTaskParams replaces it
     * with the id of the task's own program and links that program back to the task.
     */
    int timer_id = 0;
    /**
     * The recorder exists only between the start of a microphone recording and the Finish button.
     * It is set back to null when the recording is stopped or fails.
     */
    private MediaRecorder mediaRecorder;
    /**
     * mediaPlayer plays audio attachments in read mode. It is replaced when another file is played
     * and released in onDestroyView.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * currentFile is the row of the file loaded in mediaPlayer. markPlaingFile changes this row's
     * font and icon, and playLst compares rows with it to decide between toggle and switch.
     */
    RelativeLayout currentFile = null;

    /***
     * Создание нового фрагмента
     */

    /**
     * Редактирование или выполнение задачи
     * @param task - задача
     * @param mode - режим запуска
     */
    public static FTask newInstance(CTask task, String mode) {
        // Only the task id goes into the arguments. onCreate builds the task again from this id
        // with new CTask(id) and opens it in edit or read mode according to mode.
        FTask fr = new FTask();
        Bundle args = new Bundle();
        args.putInt("task", task._id);
        args.putString("mode", mode);
        fr.setArguments(args);
        return fr;
    }

    /**
     * Новая задача с указанием темы
     */
    public static FTask newInstance(int topic, String mode) {
        FTask fr = new FTask();
        Bundle args = new Bundle();
        // Task id 0 makes onCreate create a new CTask. topic becomes _id_topic, and a topic in
        // category 7 also moves the task to that topic's profile.
        args.putInt("task", 0);
        args.putInt("topic", topic);
        args.putString("mode", mode);
        fr.setArguments(args);
        return fr;
    }

    /**
     * Новая задача с указанием темы и наименования
     */
    public static FTask newInstance(int topic, String mode, String title) {
        FTask fr = new FTask();
        Bundle args = new Bundle();
        args.putInt("task", 0);
        args.putInt("topic", topic);
        args.putString("mode", mode);
        // The title argument becomes the starting task.title, unless a note id is also given, in
        // which case the note's title replaces it.
        args.putString("title", title);
        fr.setArguments(args);
        return fr;
    }

    /**
     * Новая задача с указанием темы, наименования и параметров расписания
     */
    public static FTask newInstance(int topic, String mode, String title, int period, long pointer) {
        FTask fr = new FTask();
        Bundle args = new Bundle();
        args.putInt("task", 0);
        args.putInt("topic", topic);
        args.putString("mode", mode);
        args.putString("title", title);
        // period is a TaskPeriodType ordinal that the Single and Repeat branches of onCreate read.
        // pointer, when non-zero, gives the time used to derive the start.
        args.putInt("period", period);
        args.putLong("pointer", pointer);
        fr.setArguments(args);
        return fr;
    }

    /**
     * Creates a new daily task that will be tied to a timer program. When the task is saved,
     * saveTaskParams links the program to it, and the Save button then opens the Timer detail for
     * the task.
     */
    public static FTask newInstance(int topic, String mode, String title, int timer) {
        FTask fr = new FTask();
        Bundle args = new Bundle();
        args.putInt("task", 0);
        args.putInt("topic", topic);
        args.putString("mode", mode);
        args.putString("title", title);
        // The period is fixed to the Day ordinal and pointer is 0, so onCreate derives the start
        // from today instead of from a passed time.
        args.putInt("period", CTask.TaskPeriodType.Day.ordinal());
        args.putLong("pointer", 0);
        args.putInt("timer", timer);

        fr.setArguments(args);
        return fr;
    }

    /**
     * Новая задача
     */
    public static FTask newInstance(String mode) {
        FTask fr = new FTask();
        Bundle args = new Bundle();
        args.putInt("task", 0);
        args.putString("mode", mode);
        fr.setArguments(args);
        return fr;
    }

    public static FTask newInstance(String mode, int note_id) {
        FTask fr = new FTask();
        Bundle args = new Bundle();
        args.putInt("task", 0);
        args.putInt("topic", 0);
        // The outer mode is always Edit. The caller's mode goes under note_mode, which onCreate
        // maps to Single or Repeat.
        args.putString("mode", "Edit");
        args.putString("note_mode", mode);
        // The note id makes onCreate copy the note's title and content into the new task and keep
        // the link in _id_note.
        args.putInt("note", note_id);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must have been set by one of the newInstance factories. Each key below is
        // read with a default, so keys a factory leaves out take 0 or an empty string.
        Bundle param = getArguments();

        int id = param.getInt("task", 0);
        int note_id = param.getInt("note", 0);
        int period = param.getInt("period", 0);
        long pointer = param.getLong("pointer", 0);
        // This local mode hides the field of the same name. Here it only chooses how a new task is
        // initialised, or whether an existing task opens in edit mode.
        String mode = param.getString("mode", "Edit");
        String note_mode = param.getString("note_mode", "");
        // A note-based launch overrides mode. SingleByNote gives Single and RepeatByNote gives
        // Repeat, so the matching initialisation branch below runs.
        if(note_mode.equals("SingleByNote")) mode = "Single";
        if(note_mode.equals("RepeatByNote")) mode = "Repeat";

        // Id 0 starts a new object, which always opens in edit mode, with defaults that depend on
        // mode.
        if(id == 0) {
            isNewObject = true;
            isEditMode = true;
            task = new CTask();
            // The current profile is the default owner. The topic check below can replace it.
            task._id_profile = Settings.profileID;
            task._id_topic = param.getInt("topic", 0);
            if (task._id_topic > 0) {
                CTopic topic = new CTopic(task._id_topic);
                // A topic of category 7 ties the task to the topic's own profileID and also marks
                // the task category 7. Topics of other categories keep Settings.profileID.
                if (topic.category == 7) {
                    task._id_profile = topic.profileID;
                    task.category = 7;
                }
            }

            // The note link is kept now. saveTaskParams later writes the saved task id back into
            // the note's _id_work.
            task._id_note = note_id;
            timer_id = param.getInt("timer", 0);
            task.title = param.getString("title", "");

            // A note's title and content override the title argument whenever a note id is given.
            if(note_id != 0) {
                CNote note = new CNote(note_id);
                task.title = note.title;
                task.description = note.content;
            }

            if(mode.equals("Single")) {
                taskType = TYPE_SINGLE;
                task.period = CTask.TaskPeriodType.Single;
                task.is_task = 1;
                task.is_check = 0;
                task.is_alarm = 0;
                // A single task starts with registration flag 1 and no alarm. date_mode starts as
                // TODAY, and the next two lines change it to TOMORROW for period 2 or SELECT for
                // period 3.
                task.reg_mode = Environment.setBitParam(0, 1);
                task.date_mode = TASK_DATE_TODAY;
                if(period == 2) task.date_mode = TASK_DATE_TOMORROW;
                if(period == 3) task.date_mode = TASK_DATE_SELECT;
                // The start is the beginning of the values()[period] period that contains pointer,
                // or that contains today when pointer is 0. period indexes TaskPeriodType
                // directly, so it must be a valid ordinal.
                if(pointer != 0) {
                    DateManager dm = new DateManager(pointer, CTask.TaskPeriodType.values()[period]);
                    task.start = dm.getStartTime();
                } else {
                    DateManager dm = new DateManager();
                    dm = new DateManager(dm.getStartTime(), CTask.TaskPeriodType.values()[period]);
                    task.start = dm.getStartTime();
                }
                // A finish of 0 on a single task means no end; only start carries the plan.
                task.finish = 0;
            }

            if(mode.equals("Repeat")) {
                taskType = TYPE_REPEATED;
                // A period of 0 falls back to Day, and any other value is used as an ordinal of
                // TaskPeriodType.
                if(period == 0) { task.period = CTask.TaskPeriodType.Day; }
                else { task.period = CTask.TaskPeriodType.values()[period]; }
                task.is_task = 1;
                task.is_check = 0;
                task.is_alarm = 0;
                task.reg_mode = Environment.setBitParam(0, 2);
                // For period values above 1 both dates are left at 0. Otherwise the course starts
                // at pointer, or at the start of today, and finish is the end of the day 20 days
                // later. A course starting Monday therefore ends at the end of the Monday three
                // weeks on, covering 21 days including the first.
                if(period > 1) {
                    task.start = 0; task.finish = 0;
                } else {
                    DateManager dm = new DateManager();
                    if(pointer != 0) {
                        task.start = pointer;
                    } else task.start = dm.getStartTime();
                    dm = new DateManager(task.start);
                    dm.addDays(20);
                    task.finish = dm.getEndTime();
                }
            }

            if(mode.equals("Check")) {
                taskType = TYPE_REPEATED;
                isCheckItem = true;

                task.period = CTask.TaskPeriodType.Day;
                // A check question starts as daily with date_mode 1, which is the kind that
                // updateItemList shows with the weekly stars in read mode.
                task.date_mode = 1;

                // Check questions are not tasks: is_task 0 and is_check 1. Registration flag 2 and
                // an open end date starting today complete the setup.
                task.is_task = 0;
                task.is_check = 1;
                task.is_alarm = 0;
                task.reg_mode = Environment.setBitParam(0, 2);
                DateManager dm = new DateManager();
                task.start = dm.getStartTime();
                task.finish = 0;
            }

        } else {
            isNewObject = false;
            // An existing task is loaded by id, and its stored flags decide taskType below.
            task = new CTask(id);
            // Any mode other than Edit opens the read view with registration actions.
            if(mode.equals("Edit")) { isEditMode = true; }
            else { isEditMode = false; }
            // isCheckItem for a loaded task comes only from its stored is_check.
            if(task.is_check == 1) { isCheckItem = true; };
        }

        // taskType is recomputed here for both new and loaded tasks. The alarm flag wins;
        // otherwise a Single period gives TYPE_SINGLE and any other period gives TYPE_REPEATED.
        if(task.is_alarm == 1) taskType = TYPE_ALARM;
        else {
            if (task.period == CTask.TaskPeriodType.Single) taskType = TYPE_SINGLE;
            else taskType = TYPE_REPEATED;
        }
    }

    /**
     * This tag is passed to every child settings screen and number dialog opened from this form.
     */
    @Override
    public String getFragmentTag() { return "TaskForm"; }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup cont, Bundle savedInstanceState) {

        // inflater and container are kept because updateItemList inflates rows again whenever the
        // row set must change.
        inflater = inf;
        container = cont;
        // updateHeader runs before the layout is inflated, because it only touches the app bar
        // views (appTitle, appComment, navIcon, toolIcon, appBar) and not ws.
        updateHeader();

        View v = inflater.inflate(R.layout.fragment_task_form, container, false);
        ws = v.findViewById(R.id.work_space);
        okButton = v.findViewById(R.id.ok_button);

        // The order matters. Rows must exist before updateView(SET_ALL) fills their texts, and
        // updateButtonOK needs the okButton found above.
        updateItemList();
        updateButtonOK();
        updateView(SET_ALL);

        return v;
    }

    /**
     * Добавить элемент - Настройка периода повторяемости
     */
    private RelativeLayout viewTypePeriod(RelativeLayout view) {

        // The icon shows whether the task repeats or is planned for a date.
        ImageView image = view.findViewById(R.id.image);
        if(taskType == TYPE_REPEATED) { image.setImageResource(R.mipmap.ico_task_active_retry); }
        else { image.setImageResource(R.mipmap.ico_task_active_calendar); }
        // Image, title and comment all open FSetTypePeriod with the live task and this fragment's
        // tag, so the whole row acts as one tap target.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setChildFragment(FSetTypePeriod.newInstance(taskType, task, getFragmentTag()));
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setChildFragment(FSetTypePeriod.newInstance(taskType, task, getFragmentTag()));
            }
        });

        TextView comment = view.findViewById(R.id.comment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setChildFragment(FSetTypePeriod.newInstance(taskType, task, getFragmentTag()));
            }
        });

        // This row's title and comment become tvType and tvPeriod, which
        // updateView(SET_TYPE_PERIOD) rewrites. viewTaskHeader binds the same fields in read mode.
        tvType = title;
        tvPeriod = comment;

        // настроечный блок
        ImageView select = view.findViewById(R.id.select);
        // The select icon is made visible here and opens a quick popup, as a shortcut to the full
        // child screen.
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                // Menu ids carry meaning. For single tasks, 2, 3 and 4 are date choices. For
                // repeated tasks, the ids are TaskPeriodType ordinals, so the handler can index
                // values() directly. A reminder gets an empty menu.
                switch(taskType) {
                    case TYPE_SINGLE: // разовая задача
                        popup_menu.getMenu().add(Menu.NONE, 2, 1, "Выбрать дату");
                        popup_menu.getMenu().add(Menu.NONE, 3, 2, "На этой неделе");
                        popup_menu.getMenu().add(Menu.NONE, 4, 3, "В течение месяца"); break;
                    case TYPE_REPEATED: // повторяющаяся
                        popup_menu.getMenu().add(Menu.NONE, CTask.TaskPeriodType.Day.ordinal(), 1, "Каждый день");
                        popup_menu.getMenu().add(Menu.NONE, CTask.TaskPeriodType.Week.ordinal(), 2, "Каждую неделю");
                        popup_menu.getMenu().add(Menu.NONE, CTask.TaskPeriodType.Month.ordinal(), 3, "Каждый месяц"); break;
                }
                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // For single tasks, a date choice rewrites date_mode, start and finish
                        // together and then refreshes the type/period row.
                        if(taskType == TYPE_SINGLE) {
                            DatePickerDialog.OnDateSetListener lst;
                            switch (item.getItemId()) {
                                case 2:
                                    lst = new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                            // The picked day becomes a one-day plan: date_mode 0,
                                            // start at that day's beginning and no finish.
                                            DateManager dm = new DateManager(day, month, year + 1900);
                                            task.date_mode = TASK_DATE_TODAY;
                                            task.start = dm.getStartTime();
                                            task.finish = 0;
                                            updateView(SET_TYPE_PERIOD);
                                        }
                                    };
                                    // The date dialog opens on the task's current start.
                                    CDateDialog dlg = new CDateDialog(getActivity(), lst, new DateManager(task.start));
                                    dlg.show();
                                    break;
                                case 3:
                                    // date_mode 1 is formatted by updateView as a week, and start
                                    // becomes the beginning of the week period that contains
                                    // today.
                                    task.date_mode = 1;
                                    DateManager td = new DateManager();
                                    DateManager dm = new DateManager(td.getStartTime(), CTask.TaskPeriodType.Week);
                                    task.start = dm.getStartTime();
                                    task.finish = 0;
                                    updateView(SET_TYPE_PERIOD);
                                    break;
                                // Id 4 uses date_mode 2, which updateView formats as a month, with
                                // start at the beginning of the current month period.
                                case 4:
                                    task.date_mode = 2;
                                    td = new DateManager();
                                    dm = new DateManager(td.getStartTime(), CTask.TaskPeriodType.Month);
                                    task.start = dm.getStartTime();
                                    task.finish = 0;
                                    updateView(SET_TYPE_PERIOD);
                                    break;
                            }
                        }

                        // The item id is a TaskPeriodType ordinal. Only the period changes, and
                        // start, finish and schedule keep their values.
                        if(taskType == TYPE_REPEATED) {
                            task.period = CTask.TaskPeriodType.values()[item.getItemId()];
                            updateView(SET_TYPE_PERIOD);
                        }

                        return true;
                    }
                });
                popup_menu.show();
            }
        });

        return view;
    }

    /**
     * Добавить элемент - Время выполнения
     */
    private RelativeLayout viewTime(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_time);
        // Each tap opens FSetTime with the current exact time and time mode. onSave(SET_TIME) then
        // stores the returned param as task.time and the mode as time_mode.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetTime.newInstance(task.time, task.time_mode, getFragmentTag()));
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText("Время");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetTime.newInstance(task.time, task.time_mode, getFragmentTag()));
            }
        });

        TextView comment = view.findViewById(R.id.comment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetTime.newInstance(task.time, task.time_mode, getFragmentTag()));
            }
        });

        // The comment view shows the time text and the title keeps the fixed word.
        tvTime = comment;

        ImageView select = view.findViewById(R.id.select);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                // Each item id equals the time_mode constant it selects. The exact-time entry is
                // listed last but has id 4.
                popup_menu.getMenu().add(Menu.NONE, TASK_TIME_DAY, 1, "В течение дня");
                popup_menu.getMenu().add(Menu.NONE, TASK_TIME_MORNING, 2, "Утром");
                popup_menu.getMenu().add(Menu.NONE, TASK_TIME_AFTERNOON, 3, "Днем");
                popup_menu.getMenu().add(Menu.NONE, TASK_TIME_EVENING, 4, "Вечером");
                popup_menu.getMenu().add(Menu.NONE, TASK_TIME_DAY_MULTI, 5, "Несколько раз в день");
                popup_menu.getMenu().add(Menu.NONE, TASK_TIME_SELECT, 6, "Задать точное время");
                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // Preset modes reset task.time to 0, because only TASK_TIME_SELECT uses an
                        // exact time.
                        if(item.getItemId() != TASK_TIME_SELECT) {
                            task.time = 0;
                            task.time_mode = item.getItemId();
                            updateView(SET_TIME);
                        } else {
                            TimePickerDialog.OnTimeSetListener lst = new TimePickerDialog.OnTimeSetListener() {
                                public void onTimeSet(TimePicker timePicker, int h, int m) {
                                    // The time is kept as seconds from midnight: 07:30 gives
                                    // 7*3600 + 30*60 = 27000.
                                    task.time = h*60*60+m*60;
                                    task.time_mode = TASK_TIME_SELECT;
                                    updateView(SET_TIME);
                                }
                            };
                            // The picker opens on the hour and minute that Environment derives
                            // from task.time and uses a 24-hour clock, since the last argument is
                            // true.
                            TimePickerDialog tDialog = new TimePickerDialog(getActivity(),
                                    lst, Environment.getHourFromTime(task.time), Environment.getMinFromTime(task.time), true);
                            tDialog.show();
                        }
                        return true;
                    }
                });
                popup_menu.show();
            }
        });
        return view;
    }

    /**
     * Добавить элемент - Тема занятия
     */
    private RelativeLayout viewTopic(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_description);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The topic list is always opened for category 1, with the task's profile and the
                // current _id_topic preselected. onSave(SET_TOPIC) stores the returned param as
                // the new topic id.
                int category = 1;
                setChildFragment(FTopicList.newInstance(task._id_profile, category, task._id_topic, getFragmentTag(), "select"));
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int category = 1;
                setChildFragment(FTopicList.newInstance(task._id_profile, category, task._id_topic, getFragmentTag(), "select"));
            }
        });

        TextView comment = view.findViewById(R.id.comment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int category = 1;
                setChildFragment(FTopicList.newInstance(task._id_profile, category, task._id_topic, getFragmentTag(), "select"));
            }
        });

        // tvTopic is the title view, not the comment, so updateView shows the topic name as the
        // row's title.
        tvTopic = title;
        return view;
    }

    /**
     * Добавить элемент - Режим регистрации
     */
    private RelativeLayout viewRegMode(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_checkbox_ok);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FSetRegMode receives the current reg_mode, is_check and isCheckItem, and
                // onSave(SET_REG_MODE) takes the result from its mode.
                setChildFragment(FSetRegMode.newInstance(task.reg_mode, task.is_check, isCheckItem, getFragmentTag()));
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText("Регистрация выполнения");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetRegMode.newInstance(task.reg_mode, task.is_check, isCheckItem, getFragmentTag()));
            }
        });

        TextView comment = view.findViewById(R.id.comment);
        // This placeholder is replaced by CTask.getRegModeStr in updateView(SET_REG_MODE).
        comment.setText("Оценка результата");
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetRegMode.newInstance(task.reg_mode, task.is_check, isCheckItem, getFragmentTag()));
            }
        });

        // настроечный блок
        ImageView select = view.findViewById(R.id.select);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup_menu = new PopupMenu(getActivity(), v);

                // The item ids are flag numbers. Id 0 clears reg_mode entirely, and id 2 sets only
                // flag 2, dropping any other flags already set.
                popup_menu.getMenu().add(Menu.NONE, 0, 1, "Без оценки");
                popup_menu.getMenu().add(Menu.NONE, 2, 1, "Фиксировать оценку");

                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch(item.getItemId()) {
                            case 0: task.reg_mode = 0; break;
                            case 2: task.reg_mode = Environment.setBitParam(0, 2); break;
                        }
                        updateView(SET_REG_MODE);
                        return true;
                    }
                });

                popup_menu.show();
            }
        });

        // The comment view carries the registration text, and the title keeps its fixed label.
        tvRegMode = comment;
        return view;
    }

    /**
     * Добавить элемент - Длительность курса
     */
    private RelativeLayout viewStartFinish(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_calendar);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FSetStartFinish receives the current start and finish. Its result comes back to
                // onSave(SET_START_FINISH) as one of the TASK_CONT_MODE values.
                setChildFragment(FSetStartFinish.newInstance(task.start, task.finish, getFragmentTag()));
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText("Длительность курса");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetStartFinish.newInstance(task.start, task.finish, getFragmentTag()));
            }
        });

        TextView comment = view.findViewById(R.id.comment);
        comment.setText("Длительность курса");
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetStartFinish.newInstance(task.start, task.finish, getFragmentTag()));
            }
        });
        // The comment text is replaced by updateView(SET_START_FINISH): no limit, deferred, or a
        // short date range.
        tvStartFinish = comment;

        ImageView select = view.findViewById(R.id.select);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                // Ids 7 and 30 are day counts, while -1 and 0 are the TASK_CONT_MODE values, so
                // the default branch can use the id itself as a length.
                popup_menu.getMenu().add(Menu.NONE, 7, 1, "7 дней");
                popup_menu.getMenu().add(Menu.NONE, 30, 2, "30 дней");
                popup_menu.getMenu().add(Menu.NONE, -1, 3, "Задать кол-во дней");
                popup_menu.getMenu().add(Menu.NONE, TASK_CONT_MODE_ALWAYS, 4, "Без ограничения");

                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch(item.getItemId()) {
                            case TASK_CONT_MODE_LIMITED:
                                int value = 7;
                                String title = "Количество дней";
                                // The dialog offers 3 to 90 days and starts at 7. Its tag holds no
                                // AlarmCount, so onInput treats the number as a course length.
                                CNumberDialog dlg = CNumberDialog.newInstance(title, 3, 90, value, getFragmentTag());
                                dlg.show(getFragmentManager(), "TaskDuration");
                                break;
                            // With no limit, the course starts today and finish is 0, which
                            // updateView shows as having no end.
                            case TASK_CONT_MODE_ALWAYS:
                                DateManager dm = new DateManager();
                                task.start = dm.getStartTime();
                                task.finish = 0;
                                break;
                            default:
                                dm = new DateManager();
                                task.start = dm.getStartTime();
                                // For 7 days, start is today's beginning, addDays(6) moves six
                                // days ahead, and finish is the end of that day, so the course
                                // covers 7 calendar days including today.
                                dm.addDays(item.getItemId()-1);
                                task.finish = dm.getEndTime();
                        }

                        // This refresh runs for every choice. In the dialog case the dates are
                        // still unchanged here, and onInput refreshes them again later.
                        updateView(SET_START_FINISH);

                        return true;
                    }
                });
                popup_menu.show();
            }
        });

        return view;
    }

    /**
     * Добавить элемент - Настройка напоминаний
     */
    private RelativeLayout viewAlarm(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_notification);

        // The alarm-type flag is captured when the row is built. A type change in onSave rebuilds
        // all rows, so a fresh value is captured then.
        final boolean isAlarmItem = (taskType == TYPE_ALARM) ? true : false;
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap opens FSetAlarm with the live task. onSave(SET_ALARM) interprets the
                // returned mode and param according to the type and time mode.
                setChildFragment(FSetAlarm.newInstance(task, isAlarmItem, getFragmentTag()));
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetAlarm.newInstance(task, isAlarmItem, getFragmentTag()));
            }
        });

        TextView comment = view.findViewById(R.id.comment);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetAlarm.newInstance(task, isAlarmItem, getFragmentTag()));
            }
        });

        // Both texts are placeholders until updateView(SET_ALARM) writes the actual reminder
        // summary into the comment.
        comment.setText("Настройка уведомлений");
        title.setText("Настройка уведомлений");
        tvAlarm = comment;

        // настроечный блок
        ImageView select = view.findViewById(R.id.select);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fuzzy reminder choices are offered for weekly and monthly courses, and for
                // single tasks whose date_mode is above 0, that is, any plan other than a single
                // day.
                boolean extraFuzzyMode = false;
                if(task.period == CTask.TaskPeriodType.Week || task.period == CTask.TaskPeriodType.Month){
                    extraFuzzyMode = true;
                }
                if (task.period == CTask.TaskPeriodType.Single && task.date_mode > 0) {
                    extraFuzzyMode = true;
                }
                Config.ListItem[] items;
                // Exact-time tasks get the alarm time list and all other tasks the repeat list.
                // Config supplies the titles and values, and each value becomes the item id
                // handled below.
                if(task.time_mode == TASK_TIME_SELECT) { items = Config.alarmTimeItems(); }
                else { items = Config.alarmRepeatItems(extraFuzzyMode, false); }
                PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                for (int i=0; i<items.length; i++) {
                    popup_menu.getMenu().add(Menu.NONE, items[i].value, i, items[i].title);
                }

                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // Id 0 turns reminders off, -1 asks for a custom daily count, and any
                        // other id is a concrete setting.
                        switch(item.getItemId()) {
                            case 0:
                                task.alarm_on = false;
                                task.alarm_mode = 0;
                                task.alarm_param = 0;
                                task.alarm_time = 0;

                                // Read mode has no Save button, so switching reminders off is
                                // stored at once. Edit mode leaves it to Save.
                                if (!isEditMode) {
                                    task.saveMe();
                                }

                                updateView(SET_ALARM);
                                break;

                            case -1:
                                // The dialog starts at the current alarm_param when that is
                                // positive, otherwise at 3, within 1 to 25. Its AlarmCount tag
                                // routes the number to onInput's reminder branch.
                                int value = 3;
                                if (task.alarm_param > 0) value = task.alarm_param;
                                String title = "Кол-во уведомлений в день";
                                CNumberDialog dlg = CNumberDialog.newInstance(title, 1, 25, value, getFragmentTag());
                                dlg.show(getFragmentManager(), "AlarmCount");
                                break;

                            default:
                                task.alarm_on = true;

                                // With an exact time, the id is passed through
                                // Environment.setBitParam on an empty value, and updateView later
                                // reads the result with getBitParam. Otherwise the id itself is
                                // the number of reminders per day.
                                if (task.time_mode == TASK_TIME_SELECT) {
                                    task.alarm_param = Environment.setBitParam(0, item.getItemId());
                                }
                                else { task.alarm_param = item.getItemId(); }

                                // alarm_time is cleared here. saveTaskParams then sets alarm_mode
                                // from the type and time mode.
                                task.alarm_time = 0;

                                // If a repeated task without an exact time (where alarm_param is a
                                // bitmask) gets more than one reminder per day, it is forced into
                                // "several times a day". In read mode there is no time
                                // row, so the period text, which also shows the time mode, is
                                // refreshed instead.
                                if (taskType == TYPE_REPEATED && task.time_mode != TASK_TIME_SELECT && task.alarm_param > 1) {
                                    task.time_mode = TASK_TIME_DAY_MULTI;
                                    if (isEditMode) { updateView(SET_TIME); }
                                    else { updateView(SET_TYPE_PERIOD); }
                                }

                                // saveTaskParams sets alarm_mode and also calls task.saveMe, so a
                                // popup choice is stored at once in both edit and read mode, even
                                // for a new task.
                                saveTaskParams();
                                updateView(SET_ALARM);
                                break;
                        }
                        return true;
                    }
                });

                popup_menu.show();
            }
        });

        return view;
    }

    /**
     * Добавить элемент - Настройка таймера
     */
    private RelativeLayout viewSetTimer(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_continuance);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every tap opens FSetTimer with the live task. onSave(SET_TIMER) decodes its
                // result into the timer flags.
                setChildFragment(FSetTimer.newInstance(task, getFragmentTag()));
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetTimer.newInstance(task, getFragmentTag()));
            }
        });

        TextView comment = view.findViewById(R.id.comment);
        // The comment keeps this fixed text, while updateView(SET_TIMER) writes the on/off state
        // into the title.
        comment.setText("Использование таймера");
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FSetTimer.newInstance(task, getFragmentTag()));
            }
        });

        // tvTimer is the title view, so the timer state replaces the title and the comment stays
        // fixed.
        tvTimer = title;
        return view;
    }

    /**
     * Builds the row for the kind of self-check report. In edit mode a popup chooses one of five
     * kinds, and in read mode only the kind's title is shown.
     */
    private RelativeLayout viewCheckMode(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        // The icon looks active in edit mode and disabled in read mode, matching whether the kind
        // can be changed.
        if(isEditMode) {
            image.setImageResource(R.mipmap.ico_task_active_description);
        } else image.setImageResource(R.mipmap.ico_task_disable_description);

        // Taps on the image, title and comment have no effect; only the select popup changes the
        // kind.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Запретим переключение вида отчета в режиме редактирования отчета
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText("Вид отчета");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Запретим переключение вида отчета в режиме редактирования отчета
            }
        });

        // The comment view is bound only in edit mode, so in read mode tvCheckMode stays null and
        // updateView never writes a comment there.
        if(isEditMode) {
            TextView comment = view.findViewById(R.id.comment);
            comment.setText("Вид отчета");
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Запретим переключение вида отчета в режиме редактирования отчета
                }
            });
            tvCheckMode = comment;
        }
        ttCheckMode = title;

        // In read mode the method returns before the select icon is made visible, so the popup is
        // never offered.
        if(isEditMode) {

        } else return view;

        // настроечный блок
        ImageView select = view.findViewById(R.id.select);
        select.setVisibility(View.VISIBLE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                // Ids 1 to 5 are the report kinds. Config.checkModeTitle gives each title, and the
                // chosen id is stored as date_mode.
                for(int i=1; i<=5; i++) {
                    popup_menu.getMenu().add(Menu.NONE, i, i, Config.checkModeTitle(i));
                }
                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // Each kind sets date_mode, period and reg_mode together. Kinds 1 and 5
                        // are daily with flag 2, kinds 2 and 3 are monthly with flag 5 or 4 plus
                        // 11, and kind 4 is daily with flags 7 and 11.
                        switch(item.getItemId()) {
                            case 1:
                                task.date_mode = 1;
                                task.period = CTask.TaskPeriodType.Day;
                                task.reg_mode = Environment.setBitParam(0, 2);
                                break;
                            case 2:
                                task.date_mode = 2;
                                task.period = CTask.TaskPeriodType.Month;
                                task.reg_mode = Environment.setBitParam(0, 5);
                                task.reg_mode = Environment.setBitParam(task.reg_mode, 11);
                                break;
                            case 3:
                                task.date_mode = 3;
                                task.period = CTask.TaskPeriodType.Month;
                                task.reg_mode = Environment.setBitParam(0, 4);
                                task.reg_mode = Environment.setBitParam(task.reg_mode, 11);
                                break;
                            case 4:
                                task.date_mode = 4;
                                task.period = CTask.TaskPeriodType.Day;
                                task.reg_mode = Environment.setBitParam(0, 7);
                                task.reg_mode = Environment.setBitParam(task.reg_mode, 11);
                                break;
                            case 5:
                                task.date_mode = 5;
                                task.period = CTask.TaskPeriodType.Day;
                                task.reg_mode = Environment.setBitParam(0, 2);
                                break;
                        }
                        // Only the check-mode texts are refreshed. In read mode, updateItemList
                        // uses date_mode 1 to choose between the weekly stars and the summary row.
                        updateView(SET_CHECK_MODE);
                        return true;
                    }
                });

                popup_menu.show();
            }
        });

        return view;
    }

    /**
     * Добавить элемент - Записи
     */
    private RelativeLayout viewComment(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_comment);

        TextView title = view.findViewById(R.id.title);
        title.setText("Заметки по практике");

        // The title and comment become the note count fields that updateView(SET_NOTES) rewrites.
        tvNoteHeader = title;

        TextView comment = view.findViewById(R.id.comment);
        comment.setText("Заметок нет");

        tvNoteComment = comment;

        View.OnClickListener lst = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A new task is saved first, so the notes list opens for a real task id.
                if(task._id == 0) task.saveMe();
                setChildFragment(FTaskNotes.newInstance(task, "ListView"));
            }
        };

        // The whole row view is the tap target, so tapping anywhere on it opens the list.
        view.setOnClickListener(lst);

        // In read mode a plus icon opens the notes list and then a note form for this task.
        if(!isEditMode){
            ImageView addImage = view.findViewById(R.id.select);
            addImage.setImageResource(R.drawable.ico_add_dack);
            addImage.setVisibility(View.VISIBLE);
            addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(task._id == 0) task.saveMe();
                    setChildFragment(FTaskNotes.newInstance(task, "ListView"));
                    // The note form gets a CTask rebuilt from the task id, opened after the list.
                    setChildFragment(FNote.newInstance(new CTask(task._id), "FromTask"));
                }
            });
        }

        return view;
    }

    /**
     * Добавить элемент - Файлы
     */
    private RelativeLayout viewFiles(RelativeLayout view) {

        ImageView filesIcon = view.findViewById(R.id.image);
        filesIcon.setImageResource(R.drawable.attach_files);

        // These fields must be set before the updateFileList call at the end of this method, which
        // writes to both.
        filesHeader = view.findViewById(R.id.title);
        filesBox = view.findViewById(R.id.files_box);

        // One listener serves the files icon, the header and the placeholder box, and it offers
        // recording and pickers.
        lstAddFiles = new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                PopupMenu popup_menu = new PopupMenu(getActivity(), v);

                // Group dividers exist only from Android P. Group 1 holds recording and group 2
                // the pickers, so older versions show one plain list.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    popup_menu.getMenu().setGroupDividerEnabled(true);
                }

                // The item ids select the handler branch: 5 records from the microphone, 1 picks
                // an image and 4 picks any file.
                popup_menu.getMenu().add(1, 5, 1, "Записать аудио");
                popup_menu.getMenu().add(2, 1, 2, "Добавить фото");
                popup_menu.getMenu().add(2, 4, 3, "Добавить файл");

                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                // Each picker first checks storage permission through Environment
                                // and stops when it is missing. The request codes 300 to 600 tell
                                // onActivityResult which source returned.
                                if(Environment.checkStoragePermission(getActivity())) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, 300);
                                    } catch (ActivityNotFoundException a) {
                                        // This is reached when no installed app handles the pick
                                        // intent; a long toast is shown instead.
                                        Toast.makeText(getActivity(),
                                                "Не удалось найти приложение для выбора фото",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                                break;
                            case 2:
                                if(Environment.checkStoragePermission(getActivity())) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setType("video/*");
                                        startActivityForResult(intent, 400);
                                    } catch (ActivityNotFoundException a) {
                                        Toast.makeText(getActivity(),
                                                "Не удалось найти приложение для выбора видео",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                                break;
                            case 3:
                                if(Environment.checkStoragePermission(getActivity())) {
                                    try {
                                        // The audio picker lists entries from the shared external
                                        // MediaStore audio collection.
                                        Intent audio_picker_intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(audio_picker_intent, 500);
                                    } catch (ActivityNotFoundException a) {
                                        Toast.makeText(getActivity(),
                                                "Не удалось найти приложение для выбора аудио файла",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                                break;
                            case 4:
                                if(Environment.checkStoragePermission(getActivity())) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("*/*");
                                        startActivityForResult(intent, 600);
                                    } catch (ActivityNotFoundException a) {
                                        Toast.makeText(getActivity(),
                                                "Не удалось найти приложение для выбора файла",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                                break;

                            case 5:
                                // Without record-audio permission the choice ends here and no
                                // dialog is shown.
                                if(!Environment.checkRecordAudioPermission(getActivity())) break;
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle("Запись аудио файла");
                                dialog.setMessage("с микрофона");

                                dialog.setCancelable(true);
                                dialog.setPositiveButton("Начать запись", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int arg1) {

                                        // outFile is final so that the Finish handler can reach
                                        // it. It is a new temp file in the app cache directory,
                                        // named with prefix mic and suffix .mp4.
                                        final File outFile;
                                        try {
                                            // Any recorder left from an earlier attempt is
                                            // released first, so only one instance holds the
                                            // microphone.
                                            if(mediaRecorder != null) { mediaRecorder.release();  mediaRecorder = null; }
                                            outFile = File.createTempFile("mic", ".mp4", getActivity().getCacheDir());
                                            mediaRecorder = new MediaRecorder();
                                            // MediaRecorder requires this order: source, output
                                            // format, encoder, output file, then prepare and
                                            // start. The audio is AMR narrowband inside an MPEG-4
                                            // container.
                                            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                                            mediaRecorder.setOutputFile(outFile.getAbsolutePath());
                                            mediaRecorder.prepare();
                                            mediaRecorder.start();
                                        } catch (Exception e) {
                                            // On any failure the recorder is released and the
                                            // handler returns before the recording dialog is
                                            // built, so the user sees only the error toast.
                                            if(mediaRecorder != null) { mediaRecorder.release();  mediaRecorder = null; }
                                            Toast.makeText(getActivity(), "При аудиозаписи вознкла ошибка", Toast.LENGTH_LONG).show();
                                            return ;
                                        }

                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle("Идет запись аудио файла");
                                        dialog.setMessage("говорите в микрофон");
                                        // The dialog is not cancelable, so the recording can only
                                        // end through the Finish button, which stops and releases
                                        // the recorder.
                                        dialog.setCancelable(false);

                                        dialog.setPositiveButton("Завершить", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface d, int arg1) {

                                                // The stop steps run only while a recorder is still
                                                // held.
                                                if (mediaRecorder != null) {
                                                    mediaRecorder.stop();
                                                    mediaRecorder.release();
                                                    mediaRecorder = null;

                                                    Uri fileUri = Uri.fromFile(outFile);
                                                    // A new task is saved first so that the CFile built
                                                    // next belongs to a real task id.
                                                    if (task._id == 0) task.saveMe();

                                                    CFile fileDB = new CFile(task);
                                                    // copyFileToStorage receives the cached recording's
                                                    // URI and fileDB. A database record is named and
                                                    // saved only when it returns true.
                                                    if (Environment.copyFileToStorage(getActivity(), fileUri, fileDB)) {
                                                        LFile files = new LFile(task);
                                                        // The title is audio plus one more than the current
                                                        // audio count, so with two audio files already
                                                        // attached the new one becomes audio3.
                                                        int count = files.audioFileCount()+1;
                                                        fileDB.title = "audio" + new Integer(count).toString();
                                                        // The type contains audio, so in read mode
                                                        // updateFileList gives this file a play button.
                                                        fileDB.type = "mic/audio";
                                                        fileDB.saveMe();
                                                        updateFileList();
                                                        MainActivity.instance.logEvent("FileAttach","Mic-Record-OK");
                                                    } else {
                                                        MainActivity.instance.logEvent("FileAttach","Mic-Record-Error");
                                                    }

                                                    // The cache copy is deleted whether or not the copy
                                                    // to storage succeeded.
                                                    outFile.delete();
                                                }
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                });
                                dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                dialog.create().show();
                                break;
                        }
                        return true;
                    }
                });

                popup_menu.show();
            }
        };

        updateFileList();
        filesIcon.setOnClickListener(lstAddFiles);
        filesHeader.setOnClickListener(lstAddFiles);

        return view;
    }

    /***
     * Представление задания после создания в режиме чтения
     */

    private RelativeLayout viewTaskHeader(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_calendar);

        TextView title = view.findViewById(R.id.title);
        TextView comment = view.findViewById(R.id.comment);
        // The extra line spacing suits the two-line period text that updateView builds in read
        // mode.
        comment.setLineSpacing(0, 1.4f);

        // The read-view header reuses tvType and tvPeriod, so updateView(SET_TYPE_PERIOD) fills it
        // the same way as the edit row.
        tvType = title;
        tvPeriod = comment;

        View.OnClickListener lst = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CRegister reg = null;
                // Only single tasks are checked for a register. A completed single task opens its
                // report, and every other case opens this task again in edit mode.
                if(task.period == CTask.TaskPeriodType.Single) reg = task.findLastRegister();
                if(reg != null) {
                    setChildFragment(FTaskReport.newInstance(task, "ViewTask"));
                } else {
                    setChildFragment(FTask.newInstance(task, "Edit"));
                }
            }
        };

        image.setOnClickListener(lst);
        title.setOnClickListener(lst);
        view.setOnClickListener(lst);

        if(isCheckItem) comment.setLines(1);
        else comment.setLines(2);

        ImageView select = view.findViewById(R.id.select);

        // The course menu icon is shown only for daily repeated tasks; in all other cases it keeps
        // its layout visibility.
        if(task.period == CTask.TaskPeriodType.Day && taskType == TYPE_REPEATED)
            select.setVisibility(View.VISIBLE);

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deferring is offered only while isNowActive returns true, and setting the active
                // period is always offered.
                boolean active = task.isNowActive();

                PopupMenu popup_menu = new PopupMenu(getActivity(), v);

                if(active && taskType == TYPE_REPEATED)
                    popup_menu.getMenu().add(Menu.NONE, 3, 3, "Временно отложить курс");

                popup_menu.getMenu().add(Menu.NONE, 5, 5, "Задать период активности");
                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch(item.getItemId()) {
                            case 1: task.order = -1;
                                task.saveMe();
                                updateView(SET_TYPE_PERIOD);
                                MainActivity.instance.updateListItem(task, true);
                                break;
                            case 2: task.order = 0;
                                task.saveMe();
                                updateView(SET_TYPE_PERIOD);
                                MainActivity.instance.updateListItem(task, true);
                                break;
                            // Deferring stores start 0 and finish -1, the same pair that onSave
                            // writes for TASK_CONT_MODE_DEFER, and it resets order. The change is
                            // saved at once and the main list refreshed, because read mode has no
                            // Save button.
                            case 3: task.start = 0; task.finish = -1; task.order = 0;
                                task.saveMe();
                                updateView(SET_TYPE_PERIOD);
                                MainActivity.instance.updateListItem(task, true);
                                break;
                            // Opens the start/finish screen. Because isEditMode is false here,
                            // onSave saves the chosen range immediately.
                            case 5: setChildFragment(FSetStartFinish.newInstance(task.start, task.finish, getFragmentTag()));
                                break;
                        }
                        return true;
                    }
                });

                popup_menu.show();
            }
        });

        return view;
    }

    /**
     * Процесс выполнения курса
     */
    private RelativeLayout viewTaskProcess(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_disable_retry);

        TextView title = view.findViewById(R.id.title);
        TextView comment = view.findViewById(R.id.comment);
        comment.setLines(1);

        // finish 0 means no limit. Otherwise the title compares the dates with today: finished,
        // planned or still running.
        if(task.finish == 0) {
            title.setText("Длительность курса");
            comment.setText("Без ограничения");
        } else {
            DateManager today = new DateManager();

            // Today's start is compared with finish and today's end with start, so a course that
            // ends today or starts today counts as running.
            if(today.getStartTime() > task.finish) { title.setText("Курс завершен"); }
            else if(today.getEndTime() < task.start) { title.setText("Курс запланирован"); }
            else { title.setText("Курс продолжается"); }

            // Both dates are shown in short form joined by a dash.
            DateManager dm = new DateManager(task.start);
            String str1 = dm.toStringShort(getActivity().getApplicationContext());

            dm = new DateManager(task.finish);
            String str2 = dm.toStringShort(getActivity().getApplicationContext());

            comment.setText(str1+" - "+str2);
        }

        return view;
    }

    /**
     * Добавить элемент - Открыть таймер
     */
    private RelativeLayout viewTimer(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_continuance);

        TextView title = view.findViewById(R.id.title);
        title.setText("Открыть таймер");

        TextView comment = view.findViewById(R.id.comment);
        comment.setText("Для выполнения практики");

        View.OnClickListener lst = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A new task is saved first so the timer runs for a stored id; the launch is
                // logged before FTimer opens.
                if(task._id == 0) task.saveMe();
                MainActivity.instance.logEvent("Timer","StartFromTask");
                setChildFragment(FTimer.newInstance(task));
            }
        };

        view.setOnClickListener(lst);

        return view;
    }

    /**
     * Builds the course-range line that updateView appends for non-single tasks in read mode:
     * finish 0 means no limit, -1 means deferred, and otherwise the course is finished, planned or
     * running, shown with its short dates.
     */
    private String getTaskProcess() {

        // These two special finish values are tested before any date is formatted, so they never
        // reach DateManager.
        if(task.finish == 0) return "Без ограничения по датам";
        else if(task.finish == -1) return "Курс пока отложен";
        else {
            DateManager today = new DateManager();
            DateManager dm = new DateManager(task.start);
            String str1 = dm.toStringShort(getActivity().getApplicationContext());
            dm = new DateManager(task.finish);
            String str2 = dm.toStringShort(getActivity().getApplicationContext());
            // A finished course shows only its end date, a planned one only its start date, and a
            // running one both dates.
            if (today.getStartTime() > task.finish) return "Курс завершен " + str2;
            else if (today.getEndTime() < task.start) return "Курс запланирован " + str1;
            else return "Курс " + str1 + " - " + str2;
        }

    }

    /**
     * Builds a week strip of seven stars, one per day from the start of the current week. Each
     * star shows that day's registered rating, or a tappable question mark for a past day with no
     * registration.
     */
    private RelativeLayout viewTaskReport(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_description);

        TextView title = view.findViewById(R.id.title);
        title.setText("Отчеты по выполнению");

        // today decides which days count as future and which header cell is shown in bold.
        DateManager today = new DateManager();

        // dm steps back one day at a time until DateManager reports a week start, so the loop
        // below begins on this week's first day.
        DateManager dm = new DateManager();
        DateManager week = new DateManager(dm.getStartTime(), CTask.TaskPeriodType.Week);
        while(!dm.isWeekStart()) dm.addDays(-1);

        // Tapping a question-mark star opens the registration form for the day kept in its tag as
        // a long start time.
        View.OnClickListener lst = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                setChildFragment(FRegForm.newInstance(task, (long)v.getTag()));
            }
        };

        // Star views are found by the names star_1 to star_7 at run time, so the layout must
        // define all seven; otherwise getIdentifier returns 0 and the lookup finds no view.
        for (int i = 0; i < 7; i++) {

            CRegister reg = task.findRegisterByPeriod(dm);
            ImageView star = view.findViewById(getResources().getIdentifier("star_"+Integer.toString(i+1), "id", getActivity().getPackageName()));

            // Future days without a register are hidden. Today and past days without one become
            // tappable question marks.
            if(reg == null) {
                if(dm.getStartTime() > today.getStartTime()) {
                    star.setVisibility(View.INVISIBLE);
                } else {
                    star.setImageResource(R.mipmap.ico_question_rating);
                    star.setOnClickListener(lst);
                    star.setTag(dm.getStartTime());
                }
            } else {
                int rating = reg.value;
                // With several registrations the rating is the integer mean: total 7 over count 2
                // gives 3. Rating 0 uses the green star, and any other rating n uses
                // ico_rating_star_n, so a matching mipmap must exist for each value.
                if(reg.count > 1) rating = reg.total/reg.count;
                int id;
                if(rating == 0) {
                    id = getResources().getIdentifier("ico_timer_rating_star_big_green", "mipmap", getActivity().getPackageName());
                } else {
                    id = getResources().getIdentifier("ico_rating_star_" + Integer.toString(rating), "mipmap", getActivity().getPackageName());
                }
                star.setImageResource(id);
            }
            // dm moves forward one day per star, so star i is the i-th day of the week.
            dm.addDays(1);
        }

        // The add icon always opens a new registration form, whatever day it is.
        ImageView addIcon = view.findViewById(R.id.add);
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FRegForm.newInstance(task, "Reg"));
            }
        });

        LinearLayout header = view.findViewById(R.id.star_header);
        // Day of week d selects header child d-1. getChildAt returns null for a missing index, and
        // that case is skipped.
        TextView tv = (TextView) header.getChildAt(today.getDayOfWeek()-1);
        if(tv != null) {
            tv.setTypeface(null, Typeface.BOLD);
        }

        // A tap anywhere else on the row opens the full report view.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setChildFragment(FTaskReport.newInstance(task, "ViewTask"));
            }
        });

        return view;
    }

    /**
     * Builds the summary row for check items whose date_mode is not 1. Kind 5 shows the time of
     * the last execution, and every other kind shows the totals for today, this week and this
     * month.
     */
    private RelativeLayout viewTaskResReport(RelativeLayout view) {

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ico_task_active_description);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FTaskReport.newInstance(task, "ViewTask"));
            }
        });

        TextView title = view.findViewById(R.id.title);
        TextView comment = view.findViewById(R.id.comment);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChildFragment(FTaskReport.newInstance(task, "ViewTask"));
            }
        });


        // Kind 5 records single events, so it shows only the last registration instead of totals.
        if(task.date_mode == 5) {
            title.setText("История");

            CRegister reg = task.findLastRegister();
            if(reg != null) {
                DateManager dm = new DateManager(reg.time);
                comment.setText("Последнее выполнение:\n"+dm.toString(getActivity().getApplicationContext()));
            }  else {
                comment.setText("Событие ни разу не выполнялось");
            }

        } else {
            title.setText("Итоги");
            // All three periods are built from today's start, so each lookup finds the register
            // for the period that contains today.
            long time = new DateManager().getStartTime();

            DateManager today = new DateManager(time, CTask.TaskPeriodType.Day);
            DateManager week = new DateManager(time, CTask.TaskPeriodType.Week);
            DateManager month = new DateManager(time, CTask.TaskPeriodType.Month);
            CRegister reg;

            String str = "";

            // A missing register is shown as 0; otherwise reg.total is shown, one period per line.
            reg = task.findRegisterByPeriod(today);
            str = str + "За сегодня: ";
            if(reg != null) {
                str = str + Integer.toString(reg.total)+"\n";
            }  else {
                str = str + "0\n";
            }

            reg = task.findRegisterByPeriod(week);
            str = str + "За неделю "+week.toString(getActivity().getApplicationContext())+": ";
            if(reg != null) {
                str = str + Integer.toString(reg.total)+"\n";
            }  else {
                str = str + "0\n";
            }

            reg = task.findRegisterByPeriod(month);
            str = str + "За "+month.toString(getActivity().getApplicationContext())+": ";
            if(reg != null) {
                str = str + Integer.toString(reg.total)+"\n";
            }  else {
                str = str + "0\n";
            }

            comment.setText(str);
        }

        return view;
    }

    /***
     * Обновление элементов фрагмента
     */
    private void updateView(int item) {

        // период повторения
        if(item == SET_TYPE_PERIOD || item == SET_ALL) {

            // A null value means the type/period row is not in the current layout, so neither text
            // is touched.
            if(tvPeriod != null) {
                //  замена текста типа записи
                switch(taskType) {
                    case TYPE_SINGLE:
                        // An unsaved task has no registers, so the lookup is skipped and the task
                        // is shown as planned.
                        if(task._id == 0) tvType.setText("Задача запланирована");
                        else {
                            CRegister reg = task.findLastRegister();
                            if(reg != null) tvType.setText("Задача выполнена");
                            else tvType.setText("Задача запланирована");
                        }
                        break;
                    case TYPE_REPEATED:
                        // Edit mode shows a fixed label. Read mode uses the task's own period
                        // header, or Фокус дня when order is -1.
                        if(isEditMode) { tvType.setText("Регулярность выполнения"); }
                        else {
                            String str = task.getPeriodHeader();
                            if(task.order == -1) str = "Фокус дня";
                            tvType.setText(str);
                        }

                        break;
                    case TYPE_ALARM:
                        tvType.setText("Напоминание");
                        break;
                }

                // A check item always overrides whatever type text was set above.
                if(isCheckItem) tvType.setText("Вопрос для самоотчета");

                // замена текста периода
                switch(taskType) {
                    case TYPE_SINGLE:
                        DateManager dm;
                        // date_mode selects the period that is formatted: 0 a day, 1 a week, 2 a
                        // month. Any other value formats a fresh DateManager.
                        switch(task.date_mode) {
                            case 0: dm = new DateManager(task.start, CTask.TaskPeriodType.Day); break;
                            case 1: dm = new DateManager(task.start, CTask.TaskPeriodType.Week); break;
                            case 2: dm = new DateManager(task.start, CTask.TaskPeriodType.Month); break;
                            default: dm = new DateManager(); break;
                        }
                        tvPeriod.setText(dm.toString(getActivity().getApplicationContext()));
                        break;
                    case TYPE_REPEATED:
                        // Repeated tasks set the period text only in edit mode. In read mode, the
                        // block below builds the text from scratch.
                        if(isEditMode) tvPeriod.setText(CTask.getPeriodStr(task.period, false)+" "+task.getScheduleShort());
                        break;
                    case TYPE_ALARM:
                        // A disabled reminder shows a fixed text and skips the count.
                        if(!task.alarm_on) {
                            tvPeriod.setText("Уведомления отключены");
                            break;
                        }
                        if(task.alarm_time == 3) { tvPeriod.setText("Повторять 3 раза в день"); break; }
                        tvPeriod.setText("Повторять " + Long.toString(task.alarm_time) + " раз в день");
                        break;
                }

                // In read mode the text grows to two lines. A completed single task gets a План:
                // prefix and its completion time. A course shows schedule and time of day on the
                // first line and the range from getTaskProcess on the second.
                if(!isEditMode) {
                    String str = tvPeriod.getText().toString();
                    CRegister reg = task.findLastRegister();

                    if(task.period == CTask.TaskPeriodType.Single && !str.isEmpty() && reg != null){
                        str = "План: "+str;
                    }

                    // For courses the date text is replaced by the time of day, so the earlier
                    // text survives only if time_mode falls outside the six known values.
                    if(task.period != CTask.TaskPeriodType.Single) switch(task.time_mode){
                        case TASK_TIME_DAY: str ="В течение дня"; break;
                        case TASK_TIME_MORNING: str ="Утром"; break;
                        case TASK_TIME_AFTERNOON: str ="Днем"; break;
                        case TASK_TIME_EVENING: str ="Вечером"; break;
                        case TASK_TIME_SELECT: str = DateManager.timeToString(task.time); break;
                        case TASK_TIME_DAY_MULTI: str ="Несколько раз в день"; break;
                    }
                    // When schedule text exists it prefixes the line, for example "<schedule>:
                    // Утром".
                    if(!task.getScheduleShort().isEmpty()) str = task.getScheduleShort() + ": "+str;

                    if(task.period == CTask.TaskPeriodType.Single){
                        if(reg != null) { str += "\nВыполнена: "+reg.getTimeStr(getActivity().getApplicationContext());}
                        else { str += "\nНе выполнена"; }
                    } else {
                        str += "\n" + getTaskProcess();
                    }

                    tvPeriod.setText(str);
                }
            }
        }

        // время выполнения
        if(item == SET_TIME || item == SET_ALL) {
            // The time text follows time_mode, and only TASK_TIME_SELECT formats the stored
            // seconds.
            if(tvTime != null) {
                switch(task.time_mode) {
                    case TASK_TIME_DAY: tvTime.setText("В течение дня"); break;
                    case TASK_TIME_MORNING: tvTime.setText("Утром"); break;
                    case TASK_TIME_AFTERNOON: tvTime.setText("Днем"); break;
                    case TASK_TIME_EVENING: tvTime.setText("Вечером"); break;
                    case TASK_TIME_SELECT: tvTime.setText(DateManager.timeToString(task.time)); break;
                    case TASK_TIME_DAY_MULTI: tvTime.setText("Несколько раз в день"); break;
                }
            }
        }

        // замена текста категории
        if(item == SET_TOPIC || item == SET_ALL) {
            if(tvTopic != null) {
                if(task._id_topic == 0) {
                    tvTopic.setText("Без категории");
                } else {
                    // The topic title is loaded by id each time, so a rename made elsewhere shows
                    // after any SET_TOPIC or SET_ALL refresh.
                    CTopic topic = new CTopic(task._id_topic);
                    tvTopic.setText(topic.title);
                }
            }
        }

        // настройка напоминаний
        if(item == SET_ALARM || item == SET_ALL) {
            if(tvAlarm != null) {
                if(task.alarm_on) {

                    // The word form changes only when the count is exactly 3.
                    String s = "раз";
                    if(task.alarm_time == 3) s = "раза";

                    // Reminder-type tasks keep their daily count in alarm_time, not alarm_param.
                    if(taskType == TYPE_ALARM) { tvAlarm.setText("Напоминать " + Long.toString(task.alarm_time) + " "+s); }
                    else if(task.time_mode == TASK_TIME_SELECT) {
                    // задание с точным временем
                        String n = "";
                        String m = "";
                        String t = "";
                        // The lead-time bits are tested in the order 1, 2, 3, so when several are
                        // set the last match wins: 60 over 30 over 15. Bit 5 adds the on-time text
                        // and bit 6 the morning text. With bits 5 and 2 the result is "Напомнить
                        // точно вовремя, за 30 мин."
                        if(Environment.getBitParam(task.alarm_param, 6)) m = " утром";
                        if(Environment.getBitParam(task.alarm_param, 1)) n = "15 ";
                        if(Environment.getBitParam(task.alarm_param, 2)) n = "30 ";
                        if(Environment.getBitParam(task.alarm_param, 3)) n = "60 ";
                        if(Environment.getBitParam(task.alarm_param, 5)) t = " точно вовремя";
                        // The parts are joined with commas in a fixed order: on time, then
                        // morning, then the lead time.
                        String str = t;
                        if(!m.isEmpty()) {
                            if(!str.isEmpty()) str = str+",";
                            str = str + m;
                        }
                        if(!n.isEmpty()) {
                            if(!str.isEmpty()) str = str+",";
                            str = str + " за " + n + "мин.";
                        }
                        tvAlarm.setText("Напомнить"+str);
                    } else {
                    // задание без точного времени
                        tvAlarm.setText("Напоминать " + Long.toString(task.alarm_param) + " " + (task.alarm_param == 3 ? "раза" : "раз") + " в день");
                    }
                } else {
                    tvAlarm.setText("Уведомления выключены");
                }
            }
        }

        // режим регистрации
        if(item == SET_REG_MODE || item == SET_ALL) {
            if(tvRegMode != null) {
                // CTask.getRegModeStr turns the flag value into the row text.
                tvRegMode.setText(CTask.getRegModeStr(task.reg_mode));
            }
        }

        // дата окончания
        if(item == SET_START_FINISH || item == SET_ALL) {
            if(tvStartFinish != null) {
                // finish 0 and -1 are the unlimited and deferred markers; any other value is
                // formatted together with start as a short range.
                if(task.finish == 0) {
                    tvStartFinish.setText("Без ограничения");
                } else if(task.finish == -1) {
                    tvStartFinish.setText("Курс пока отложен");
                } else {
                    DateManager dm = new DateManager(task.start);
                    String str1 = dm.toStringShort(getActivity().getApplicationContext());
                    dm = new DateManager(task.finish);
                    String str2 = dm.toStringShort(getActivity().getApplicationContext());
                    tvStartFinish.setText(str1 + " - " + str2);
                }
            }
        }

        // таймер
        if(item == SET_TIMER || item == SET_ALL) {
            if(tvTimer != null) {
                // Only the on/off state is shown, not which timer flags are set.
                if(task.timer_on) {
                    tvTimer.setText("Таймер включен");
                } else {
                    tvTimer.setText("Таймер не используется");
                }
            }
        }

        // вид отчета
        if(item == SET_CHECK_MODE || item == SET_ALL) {
            if(ttCheckMode != null) {
                // The check-mode title comes from date_mode, which holds the report kind for check
                // items.
                ttCheckMode.setText(Config.checkModeTitle(task.date_mode));
            }
            if(tvCheckMode != null) {
                tvCheckMode.setText(Config.checkModeComment(task.date_mode));
            }
        }

        // обновление кол-ва заметок
        if(item == SET_NOTES || item == SET_ALL) {
            // An unsaved task has no notes, so an empty LNote is used until _id is positive.
            LNote list = new LNote();
            if(task._id > 0) list = new LNote(task);
            if(tvNoteHeader != null) {
                if(list.size() == 0){
                    tvNoteHeader.setText("Добавить заметки");
                } else {
                    tvNoteHeader.setText("Список заметок");
                }
            }
            if(tvNoteComment != null) {
                // Counts 1 to 4 are spelled out with their word form, 0 shows the empty text, and
                // every other count uses the form N заметок.
                if(list.size() == 0){
                    tvNoteComment.setText("Заметок нет");
                } else if(list.size() == 1) {
                    tvNoteComment.setText("1 заметка");
                }  else if(list.size() == 2) {
                    tvNoteComment.setText("2 заметки");
                } else if(list.size() == 3) {
                    tvNoteComment.setText("3 заметки");
                } else if(list.size() == 4) {
                    tvNoteComment.setText("4 заметки");
                } else {
                    tvNoteComment.setText( new Integer(list.size()).toString()+" заметок");
                }
            }
        }

    }

    private void saveTaskParams() {
        // alarm_mode changes only when reminders are on. Single tasks get 1 for an exact time
        // today and 3 otherwise; repeated tasks get 2 with an exact time and 4 otherwise.
        // Reminder-type tasks keep the value set in onSave.
        if(task.alarm_on) {
            if(taskType == TYPE_SINGLE) {

                if(task.time_mode == TASK_TIME_SELECT && task.date_mode == TASK_DATE_TODAY) {
                    task.alarm_mode = 1;
                } else task.alarm_mode = 3;

            } else if(taskType == TYPE_REPEATED) {

                if(task.time_mode == TASK_TIME_SELECT) {
                    task.alarm_mode = 2;
                } else task.alarm_mode = 4;

            }
        }

        // The program is created from the one loaded by timer_id and saved, and its new _id
        // replaces timer_id. Only the first call copies it; later calls find it is the task's own.
        if(timer_id != 0 && task._id_timer != timer_id) {
            CTimerProgram timer = new CTimerProgram(new CTimerProgram(timer_id));
            timer.saveMe();
            timer_id = timer._id;
            task._id_timer = timer_id;
        }

        // Check items are saved with is_check 1 every time.
        if(isCheckItem) task.is_check = 1;
        // The task is saved before the note and timer updates, because both need task._id, which a
        // new task receives when it is first saved.
        task.saveMe();

        if(task._id_note != 0) {
            CNote note = new CNote(task._id_note);
            // The note is written only when its link differs, so repeated calls do not save it
            // again.
            if (note._id_work != task._id) {
                note._id_work = task._id;
                note.saveMe();
            }
        }

        // The program behind timer_id, which is the task's own copy after the step above, is
        // linked to the task and saved.
        if(timer_id != 0) {
            CTimerProgram timer = new CTimerProgram(timer_id);
            timer._id_task = task._id;
            timer.saveMe();
        };
    }

    /***
     * Формирование списка элементов
     */
    private void updateItemList() {

        // All rows are removed and built again, and each row builder rebinds its own fields.
        ws.removeAllViewsInLayout();

        // Check items use their own row set, decided by isCheckItem before the edit/read split.
        if(!isCheckItem) {

            // The edit layout has type/period except for reminders, start/finish for courses and
            // reminders, and time unless a single task is planned for a week or month, followed by
            // alarms, notes and files.
            if(isEditMode) {

                // настройка повтора
                if(taskType != TYPE_ALARM) ws.addView(viewTypePeriod((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));

                // при регулярных курсах и напоминаниях есть дата начала и окончания
                if(taskType == TYPE_REPEATED  || taskType == TYPE_ALARM) {
                    // Courses and reminders have a start and an end, so they get the duration row.
                    ws.addView(viewStartFinish((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));
                }

                // установка времени
                if((taskType == TYPE_SINGLE  || taskType == TYPE_REPEATED)
                        && task.date_mode != TASK_DATE_WEEK && task.date_mode != TASK_DATE_MONTH)
                    ws.addView(viewTime((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));

                // настройка уведомлений
                ws.addView(viewAlarm((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));

                if(taskType == TYPE_SINGLE  || taskType == TYPE_REPEATED || taskType == TYPE_ALARM) {
                    // Notes use item_task_view here but item_task_form in read mode. Files always
                    // use item_task_files, which provides files_box.
                    ws.addView(viewComment((RelativeLayout) inflater.inflate(R.layout.item_task_view, container, false)));
                    ws.addView(viewFiles((RelativeLayout) inflater.inflate(R.layout.item_task_files, container, false)));

                }

            } else {
                // режим чтения

                // общие сведения
                if(task.archive == 0) {
                    // Archived tasks get no header row and no alarm row.
                    ws.addView(viewTaskHeader((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));
                }

                // настройка уведомлений
                if(task.archive == 0) {
                    // In read mode a single task shows the alarm row only until it is registered
                    // as done, and a course only while isNowActive is true.
                    if(task.period == CTask.TaskPeriodType.Single) {
                        if(task.findLastRegister() == null) {
                            ws.addView(viewAlarm((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));
                        }
                    } else if(task.isNowActive()) {
                        ws.addView(viewAlarm((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));
                    }
                }

                // отчеты
                if(taskType == TYPE_REPEATED && (task.period == CTask.TaskPeriodType.Day || (task.period == CTask.TaskPeriodType.Week && task.schedule != 0))) {
                    // Weekly stars are shown for daily courses, and for weekly ones with a
                    // non-zero schedule.
                    ws.addView(viewTaskReport((RelativeLayout) inflater.inflate(R.layout.item_task_report, container, false)));
                };

                // заметки
                ws.addView(viewComment((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));

                // The timer shortcut appears only for daily repeated tasks that are not archived.
                if(task.archive == 0 && taskType == TYPE_REPEATED && task.period == CTask.TaskPeriodType.Day) {
                    ws.addView(viewTimer((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));
                }

                // файлы
                ws.addView(viewFiles((RelativeLayout) inflater.inflate(R.layout.item_task_files, container, false)));
            }

        } else {
            // режим формы проверочного отчета
            if(isEditMode) {

                // настройка режима проверки выполнения
                ws.addView(viewCheckMode((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));

                // записи
                ws.addView(viewComment((RelativeLayout) inflater.inflate(R.layout.item_task_view, container, false)));

            } else {
                // режим чтения
                ws.addView(viewCheckMode((RelativeLayout) inflater.inflate(R.layout.item_task_view_hd, container, false)));
                // записи
                ws.addView(viewComment((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));

                // In read mode, check items of kind 1 get the weekly stars and every other kind
                // gets the summary row.
                if(task.date_mode == 1) {
                    ws.addView(viewTaskReport((RelativeLayout) inflater.inflate(R.layout.item_task_report, container, false)));
                } else ws.addView(viewTaskResReport((RelativeLayout) inflater.inflate(R.layout.item_task_view, container, false)));
            }
        }
    }

    /***
     * Обновление панели фрагмента
     */
    @Override
    public void updateHeader() {

        // toolIcon starts hidden, and the end of this method shows it again for existing objects.
        appTitle.setVisibility(View.VISIBLE);
        appComment.setVisibility(View.VISIBLE);
        toolIcon.setVisibility(View.INVISIBLE);

        // The app bar height is 122 dp converted to pixels and rounded. Density 2.0 gives 122*2 +
        // 0.5 = 244.5, cut to 244; density 1.5 gives 183.5, cut to 183.
        final float scale = getResources().getDisplayMetrics().density;
        int heightAppBar = (int) (122 * scale + 0.5f);

        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        lp.height = heightAppBar;
        appBar.setLayoutParams(lp);

        // The bar colour tells edit mode from read mode, matching the status bar colour set at the
        // end of this method.
        if(isEditMode) { appBar.setBackgroundColor(getResources().getColor(R.color.purply_pink)); }
        else { appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue)); }

        // The close icon appears only when editing an existing task; new tasks and the read view
        // show back.
        if(isEditMode && !isNewObject) { navIcon.setImageResource(R.mipmap.ico_nav_close); }
        else { navIcon.setImageResource(R.mipmap.ico_nav_back); }

        // The header title is decided in steps, with later ones overriding earlier ones:
        // new/edit/read, then reminder, then course, then check item. A check item therefore
        // always ends with a report title.
        if(isNewObject) { toolHeader.setText("Новая задача"); }
        else if(isEditMode) { toolHeader.setText("Настройка задачи"); }
        else { toolHeader.setText("Задача"); }

        if(taskType == TYPE_ALARM) {
            if(isNewObject) toolHeader.setText("Новое напоминание");
            else toolHeader.setText("Напоминание");
        }

        if(taskType == TYPE_REPEATED) {
            if(isNewObject) toolHeader.setText("Новый курс практики");
            else toolHeader.setText("Курс практики");
        }

        if(isCheckItem) {
            if(isNewObject) toolHeader.setText("Новый отчет");
            else toolHeader.setText("Отчет");
        }

        // Back is delegated to the host activity, which must be the project's FragmentActivity for
        // the cast to succeed.
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = (FragmentActivity) getActivity();
                activity.backFragment();
            }
        });

        // The title field shows task.title, and in edit mode every change is copied back below.
        appTitle.setText(task.title);

        if(isEditMode) {
            appTitle.setBackground(getResources().getDrawable(R.drawable.title_border));
        } else {
            appTitle.setBackground(null);
        }

        // In edit mode the title field becomes focusable on first touch, and each edit is copied
        // into task.title, which the Save button checks.
        if(isEditMode) {
            appTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    return false;
                }
            });

            appTitle.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    task.title = s.toString();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        appComment.setTextColor(getResources().getColor(R.color.black40));
        if(isNewObject) {
            if(isCheckItem) {
                appComment.setText("Название отчета");
            } else if (taskType == TYPE_REPEATED) {
                appComment.setText("Название практики");
            } else appComment.setText("Название задачи");
        } else {
            // An existing task shows its topic. A category-7 topic with a profile shows the course
            // title and the topic title joined by a dash.
            if(task._id_topic > 0) {
                CTopic topic = new CTopic(task._id_topic);
                if (topic.category == 7 && topic.profileID > 0) {
                    CCourse course = new CCourse(topic.profileID);
                    appComment.setText(course.title + " - " + topic.title);
                } else appComment.setText(topic.title);
            } else appComment.setText("Общий раздел");
        }

        appTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter key events are consumed, so the title cannot gain a new line; other editor
                // actions pass through.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return true;
                }
                return false;
            }
        });

        // The same icon deletes in edit mode and opens the action menu in read mode.
        if(isEditMode) {
            toolIcon.setImageResource(R.mipmap.ico_nav_delete);
        } else toolIcon.setImageResource(R.mipmap.ico_nav_more);

        // New objects hide the icon, so there is nothing to delete or move before the first save.
        if(isNewObject) { toolIcon.setVisibility(View.INVISIBLE); }
        else { toolIcon.setVisibility(View.VISIBLE); }

        toolIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In edit mode the icon asks for confirmation and then deletes the task, refreshes
                // the main list and finishes the host activity.
                if(isEditMode) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    if(isCheckItem) {
                        dialog.setTitle("Удаление отчета");
                        dialog.setMessage("Восстановить отчет и регистрацию по нему будет невозможно, удалить навсегда ?");
                    } else if (taskType == TYPE_REPEATED) {
                        dialog.setTitle("Удаление практики");
                        dialog.setMessage("Восстановить практику и отчеты по ней будет невозможно, удалить навсегда ?");
                    } else {
                        dialog.setTitle("Удаление задачи");
                        dialog.setMessage("Восстановить задачу и отчеты по ней будет невозможно, удалить навсегда ?");
                    }
                    dialog.setCancelable(false);
                    dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            task.deleteMe();
                            MainActivity.instance.updateListItem(task, true);
                            getActivity().finish();
                        }
                    });
                    dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    });
                    dialog.show();
                } else {
                    // The read-mode menu offers edit (4), move (3) and delete (5), and the delete
                    // label depends on the kind of item.
                    PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                    popup_menu.getMenu().add(Menu.NONE, 4, 3, "Изменить настройки");
                    popup_menu.getMenu().add(Menu.NONE, 3, 4, "Переместить в другой раздел");
                    if(isCheckItem) popup_menu.getMenu().add(Menu.NONE, 5, 5, "Удалить отчет");
                    else {
                        if(taskType == TYPE_REPEATED) popup_menu.getMenu().add(Menu.NONE, 5, 5, "Удалить курс практики");
                        else popup_menu.getMenu().add(Menu.NONE, 5, 5, "Удалить задачу");
                    }
                    popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch(item.getItemId()) {
                                case 1: setChildFragment(FTaskReport.newInstance(task, "ViewTask")); break;
                                case 2:
                                    if(task._id == 0) task.saveMe();
                                    setChildFragment(FTaskNotes.newInstance(task, "ListView"));
                                    break;
                                case 3:
                                    // Check items and tasks open the topic list in different move
                                    // modes, each with the task id.
                                    if(isCheckItem)
                                        setChildFragment(FTopicList.newInstance(task._id_profile, "MoveCheck", task._id, getFragmentTag()));
                                    else
                                        setChildFragment(FTopicList.newInstance(task._id_profile, "MoveTask", task._id, getFragmentTag()));
                                    break;
                                case 4: setChildFragment(FTask.newInstance (task, "Edit")); break;
                                case 5:
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                    if(isCheckItem) {
                                        dialog.setTitle("Удаление отчета");
                                        dialog.setMessage("Восстановить отчет и регистрацию по нему будет невозможно, удалить навсегда ?");
                                    } else if(taskType == TYPE_REPEATED) {
                                        dialog.setTitle("Удаление практики");
                                        dialog.setMessage("Восстановить практику и отчеты по ней будет невозможно, удалить навсегда ?");
                                    } else {
                                        dialog.setTitle("Удаление задачи");
                                        dialog.setMessage("Восстановить задачу и отчеты по ней будет невозможно, удалить навсегда ?");
                                    }
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                            task.deleteMe();
                                            MainActivity.instance.updateListItem(task, true);
                                            getActivity().finish();
                                        }
                                    });
                                    dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) { }
                                    });
                                    dialog.show();
                                    break;
                            }
                            return true;
                        }
                    });

                    popup_menu.show();
                }
            }});

        // Status bar colours exist from Lollipop onward, where setStatusBarColor needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if(isEditMode) {
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_back2));
            } else window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
        }
    }

    /**
     * Sets the OK button text and the read-mode action in mode, then attaches one click handler
     * that saves in edit mode or acts on mode in read mode.
     */
    public void updateButtonOK() {

        if(isEditMode) {
            okButton.setText("Сохранить");
        } else {
            if(!isCheckItem) {
                // A single task gets Close once it is registered, otherwise Reg. A course gets Reg
                // while active, otherwise Restart.
                if(task.period == CTask.TaskPeriodType.Single) {
                    CRegister reg = task.findLastRegister();
                    if(reg != null) {
                        mode = "Close";
                        okButton.setText("Закрыть");
                    } else {
                        mode = "Reg";
                        okButton.setText("Выполнение");
                    }
                } else {
                    if(task.isNowActive()) {
                        mode = "Reg";
                        okButton.setText("Выполнение");
                    } else {
                        mode = "Restart";
                        okButton.setText("Возобновить");
                    }
                }

            } else {
                // Check items always use Reg; only the label differs for kind 1.
                if(task.date_mode == 1) {
                    mode = "Reg";
                    okButton.setText("Ответить на вопрос");
                } else {
                    mode = "Reg";
                    okButton.setText("Регистрация");
                }
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isEditMode) {
                    // A title of spaces only counts as empty. Only spaces are stripped, so other
                    // whitespace is kept.
                    if(task.title.replace(" ", "").isEmpty()) {
                        Toast.makeText(getActivity(), "Не задано название", Toast.LENGTH_LONG).show();
                    } else {
                        // saveTaskParams saves everything before the events are logged with the
                        // period name or report kind and alarm_param.
                        saveTaskParams();
                        if(isCheckItem) {
                            MainActivity.instance.logEvent("SaveCheckTask", Config.checkModeTitle(task.date_mode));
                        } else {
                            MainActivity.instance.logEvent("SaveTask", task.period.toString());
                            MainActivity.instance.logEvent("SaveNtfMode", Integer.toString(task.alarm_param));
                        }

                        // The activity is finished first, and the list refresh goes through the
                        // MainActivity instance, not through this fragment's activity.
                        getActivity().finish();
                        MainActivity.instance.updateListItem(task, true);
                        if(task._id_note != 0) {
                            CNote note = new CNote(task._id_note);
                            MainActivity.instance.updateListItem(note, false);
                        }
                        // A task created from a timer program opens the Timer detail for its new
                        // id.
                        if(timer_id != 0) MainActivity.instance.setDetailFragment("Timer", "Task", task._id);
                    }
                } else {

                    if(mode.contains("Reg")) {

                        CRegister reg = null;
                        // For tasks without several daily registrations, an existing register for
                        // the current period is reopened rather than duplicated. Check items and
                        // several-times-a-day tasks always start a new registration.
                        if(!isCheckItem && task.time_mode != TASK_TIME_DAY_MULTI) reg = task.findRegisterByPeriod(new DateManager());
                        if(reg != null) {
                            setChildFragment(FRegForm.newInstance(reg));
                        } else {
                           // The registration form gets a CTask rebuilt from the stored id.
                           setChildFragment(FRegForm.newInstance(new CTask(task._id), "Reg"));
                        }

                    }

                    // An inactive course is restarted by opening this task in edit mode.
                    if(mode.contains("Restart")) {
                        setChildFragment(FTask.newInstance (task, "Edit"));
                    }

                    if(mode.contains("Close")) {
                        getActivity().finish();
                    }
                }
            }
        });
    }



    /**
     * Note callback: whatever note changed, only the note count row is refreshed.
     */
    public void updateNoteList(CNote note, boolean added) {
        updateView(SET_NOTES);
    }

    /***
     * Обработчики внешних событий
     */

    @Override
    public void onSave(int tag, int mode, int param, DateManager date) {

        // tag is the SET_ constant of the screen that reported. The meaning of mode and param
        // depends on it, and some branches read date, so callers must pass one there.
        switch(tag) {

            case SET_TYPE_PERIOD:
                // mode is the new taskType. The task's flags and period are reset to fit it, then
                // every row is rebuilt, because the row set depends on the type.
                taskType = mode;

                switch(mode) {
                    case TYPE_SINGLE:
                        task.is_alarm = 0;
                        task.reg_mode = 0;
                        // A single task has no alarm flag and reg_mode 0, and the date choice
                        // below sets its plan.
                        task.period = CTask.TaskPeriodType.Single;
                        // For single tasks, param is the picker choice (Config.taskDateItems): 2
                        // is a chosen date, 3 this week and 4 this month, which updateView shows
                        // as date_mode 0, 1 and 2. Other values leave the dates unchanged.
                        switch(param) {
                            case 2:
                                task.date_mode = TASK_DATE_TODAY;
                                task.start = date.getStartTime();
                                task.finish = 0;
                                break;
                            case 3:
                                task.date_mode = TASK_DATE_TOMORROW;
                                task.start = date.getStartTime();
                                task.finish = 0;
                                break;
                            case 4:
                                task.date_mode = TASK_DATE_SELECT;
                                task.start = date.getStartTime();
                                task.finish = 0;
                                break;
                        }
                        break;

                    case TYPE_REPEATED:
                        task.is_alarm = 0;
                        // A repeated task gets reg_mode 1, the period from the param ordinal, a
                        // start today, no end, and the schedule from date.schedule, so date must
                        // not be null here.
                        task.reg_mode = 1;
                        task.period = CTask.TaskPeriodType.values()[param];
                        DateManager dm = new DateManager();
                        task.start = dm.getStartTime();
                        task.finish = 0;
                        task.schedule = date.schedule;
                        break;

                    case TYPE_ALARM:
                        task.is_alarm = 1;
                        task.reg_mode = 0;
                        task.period = CTask.TaskPeriodType.Day;
                        dm = new DateManager();
                        task.start = dm.getStartTime();
                        task.finish = 0;

                        // For reminders, param is the daily count. 0 switches them off; any other
                        // value sets alarm_mode 5 with the count in alarm_time, shown as
                        // "Напоминать N раз".
                        if(param == 0) {
                            task.alarm_on = false;
                            task.alarm_mode = 0;
                            task.alarm_param = 0;
                            task.alarm_time = 0;
                        } else {
                            task.alarm_on = true;
                            task.alarm_mode = 5;
                            task.alarm_param = 0;
                            task.alarm_time = param;
                        }
                        break;
                }
                // The rows are rebuilt before the full refresh, so the new row set is in place
                // when updateView writes its texts.
                updateItemList();
                updateView(SET_ALL);
                break;

            case SET_TIME:

                // param is the time in seconds and mode the time_mode constant.
                task.time = param;
                task.time_mode = mode;

                updateView(SET_TIME);
                break;

            case SET_TOPIC:
                // param is the new topic id, and 0 means no category.
                task._id_topic = param;
                updateView(SET_TOPIC);
                break;

            case SET_REG_MODE:
                // The chosen registration flags arrive in mode.
                task.reg_mode = mode;
                updateView(SET_REG_MODE);
                break;

            case SET_START_FINISH:
                switch(mode) {
                    case TASK_CONT_MODE_ALWAYS:
                        DateManager dm = new DateManager();
                        // With no limit, an existing start is kept and today is used only when
                        // start is 0; finish is then cleared.
                        if(task.start == 0) task.start = dm.getStartTime();
                        task.finish = 0;
                        break;

                    // A limited course takes its range from date, from the start of its first day
                    // to the end of its last.
                    case TASK_CONT_MODE_LIMITED:
                        task.start = date.getStartTime();
                        task.finish = date.getEndTime();
                        break;

                    // Deferring uses start 0 and finish -1, the pair that the range texts show as
                    // deferred.
                    case TASK_CONT_MODE_DEFER:
                        task.start = 0;
                        task.finish = -1;
                        break;
                }

                // Read mode has no Save button, so the change is stored and the main list
                // refreshed at once; edit mode waits for Save.
                if(!isEditMode) {
                    task.saveMe();
                    MainActivity.instance.updateListItem(task, true);
                }

                // Read mode has no start/finish row, because the range is part of the header text,
                // so the period row is refreshed instead.
                if(isEditMode) updateView(SET_START_FINISH);
                else updateView(SET_TYPE_PERIOD);

                break;

            case SET_ALARM:

                // For exact-time cases, mode and param are added together into alarm_param and the
                // off state needs both at 0. Otherwise mode alone is stored and mode 0 turns
                // reminders off.
                if(isCheckItem) {
                    if(mode == 0 && param == 0) {
                        task.alarm_on = false;
                        task.alarm_mode = 0;
                        task.alarm_param = 0;
                        task.alarm_time = 0;
                    } else {
                        // Check items use alarm_mode 6 and do not depend on the time mode.
                        task.alarm_on = true;
                        task.alarm_mode = 6;
                        task.alarm_param = mode + param;
                        task.alarm_time = 0;
                    }
                }
                else
               if(taskType == TYPE_SINGLE) {
                   // A single task with an exact time today gets alarm_mode 1, and alarm_time
                   // copies the task time in seconds, so a 07:30 task stores 27000.
                   if(task.time_mode == TASK_TIME_SELECT && task.date_mode == TASK_DATE_TODAY) {
                       // разовое задание с точным временем сегодня
                       if(mode == 0 && param == 0) {
                           task.alarm_on = false;
                           task.alarm_mode = 0;
                           task.alarm_param = 0;
                           task.alarm_time = 0;
                       } else {
                           task.alarm_on = true;
                           task.alarm_mode = 1;
                           task.alarm_param = mode + param;
                           task.alarm_time = task.time;
                       }
                   } else {
                      // разовое задание с точным временем завтра и в другие дни
                      if(mode == 0) {
                          task.alarm_on = false;
                          task.alarm_mode = 0;
                          task.alarm_param = 0;
                          task.alarm_time = 0;
                       } else {
                          // Other single tasks get alarm_mode 3 with alarm_param set to mode. Mode
                          // -1 sets alarm_time to the start of the day three days ahead, and any
                          // other mode stores the time_mode number in alarm_time.
                          task.alarm_on = true;
                          task.alarm_mode = 3;
                          task.alarm_param = mode;

                          if(mode == -1) {
                              DateManager dm = new DateManager();
                              dm.addDays(3);
                              task.alarm_time = dm.getStartTime();
                          } else {
                              task.alarm_time = task.time_mode;
                          }
                       }
                   }

               } else if(taskType == TYPE_REPEATED) {
                    // A repeated task with an exact time gets alarm_mode 2, with alarm_time taken
                    // from the task time.
                    if(task.time_mode == TASK_TIME_SELECT) {
                        if(mode == 0 && param == 0) {
                            task.alarm_on = false;
                            task.alarm_mode = 0;
                            task.alarm_param = 0;
                            task.alarm_time = 0;
                        } else {
                            task.alarm_on = true;
                            task.alarm_mode = 2;
                            task.alarm_param = mode + param;
                            task.alarm_time = task.time;
                        }
                    } else {
                        // Without an exact time, mode is the number of reminders per day, stored
                        // in alarm_param with alarm_mode 4, and alarm_time keeps the time_mode
                        // number.
                        if(mode == 0) {
                            task.alarm_on = false;
                            task.alarm_mode = 0;
                            task.alarm_param = 0;
                            task.alarm_time = 0;
                        } else {
                            task.alarm_on = true;
                            task.alarm_mode = 4;
                            task.alarm_param = mode;
                            task.alarm_time = task.time_mode;
                        }
                    }
                } else if(taskType == TYPE_ALARM) {
                    // Reminder-type tasks keep their daily count in alarm_time under alarm_mode 5.
                    if(mode == 0) {
                        task.alarm_on = false;
                        task.alarm_mode = 0;
                        task.alarm_param = 0;
                        task.alarm_time = 0;
                    } else {
                        task.alarm_on = true;
                        task.alarm_mode = 5;
                        task.alarm_param = 0;
                        task.alarm_time = mode;
                    }
                }

                updateView(SET_ALARM);

                // This runs after updateView(SET_ALARM), so the alarm row shows first and then the
                // time row switches to "several times a day" for more than one daily reminder. With
                // an exact time alarm_param is a bitmask, and the time is kept.
                if(taskType == TYPE_REPEATED && task.time_mode != TASK_TIME_SELECT && task.alarm_param > 1) {
                    task.time_mode = TASK_TIME_DAY_MULTI;
                    updateView(SET_TIME);
                }

                // Read mode saves at once, and edit mode leaves saving to the Save button.
                if(!isEditMode) task.saveMe();
                break;

            case SET_TIMER:
                // Mode 0 turns the timer off and clears all three flags. Otherwise param is
                // decoded with getBitParam at TIMER_WAKING, TIMER_ADVANCE and TIMER_FLOATING into
                // 0/1 fields.
                if(mode == 0) {
                    task.timer_on = false;
                    task.timer_advance = 0;
                    task.timer_waking = 0;
                    task.timer_floating = 0;
                } else {
                    task.timer_on = true;
                    if(Environment.getBitParam(param, TIMER_WAKING)) { task.timer_waking = 1; }
                    else { task.timer_waking = 0; }
                    if(Environment.getBitParam(param, TIMER_ADVANCE)) { task.timer_advance = 1; }
                    else { task.timer_advance = 0; }
                    if(Environment.getBitParam(param, TIMER_FLOATING)) { task.timer_floating = 1; }
                    else { task.timer_floating = 0; }
                }
                updateView(SET_TIMER);
                break;
        }

        // The header is refreshed after every result, because the title, icons and subtitle can
        // depend on the new type or topic.
        updateHeader();
    }

    /***
     * Обновление параметров при возврате
     */
    @Override
    public void refreshFragment() {
        // On return from a child, a saved task is reloaded so changes stored there take effect. An
        // unsaved task keeps its values in memory. The rows themselves are not rebuilt here.
        if(task._id > 0) task.loadMe(task._id);
        updateHeader();
        // The OK action is recomputed, because a registration or restart in the child can change
        // it.
        updateButtonOK();
    }

    /***
     * Обработка ввода числа
     */

    @Override
    public void onInput(String tag, int value) {
        // A value of -1 is ignored. Otherwise the tag decides: AlarmCount sets the daily reminder
        // count, and any other tag is a course length in days.
        if(value == -1) { } else

        if(tag.contains("AlarmCount")) {
            task.alarm_on = true;
            // A custom count is always stored as a plain number of reminders, without the bit form
            // used for exact times.
            task.alarm_param = value;
            task.alarm_time = 0;

            // This follows the same rule as the alarm popup, including refreshing the period text
            // in read mode, where there is no time row.
            if(taskType == TYPE_REPEATED && task.alarm_param > 1) {
                task.time_mode = TASK_TIME_DAY_MULTI;
                if(isEditMode) {
                    updateView(SET_TIME);
                } else {
                    updateView(SET_TYPE_PERIOD);
                }
            }

            // The task is saved through saveTaskParams, which also sets alarm_mode before the row
            // is refreshed.
            saveTaskParams();
            updateView(SET_ALARM);

        } else {
            // For a course of n days, start is today's beginning and finish is the end of the day
            // n-1 later, so 10 gives ten calendar days including today.
            DateManager dm = new DateManager();
            task.start = dm.getStartTime();
            dm.addDays(value-1);
            task.finish = dm.getEndTime();
            updateView(SET_START_FINISH);
        }

    }

    /**
     * Rebuilds filesBox from the task's stored files, one row per file with a menu on its title,
     * plus a play button for audio types in read mode, or a placeholder row when there are none.
     */
    public void updateFileList() {
        // An unsaved task has no files, so an empty LFile is used until _id is set.
        LFile list = new LFile();

        if(task._id != 0){
            list = new LFile(task);
        }

        if(list.size() == 0){
            filesHeader.setText("Добавить файлы");
        } else {
            filesHeader.setText("Вложенные файлы");
        }

        // Rows are removed before new ones are added, so calling this after each change never
        // duplicates them.
        filesBox.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout fileView;
        TextView fileTitle;
        ImageView filePlay;

        View.OnClickListener onClickLst = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The title's tag holds the CFile that the chosen action works on.
                final CFile fileDB = (CFile) v.getTag();
                PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Открыть файл");
                popup_menu.getMenu().add(Menu.NONE, 2, 3, "Переименовать файл");
                popup_menu.getMenu().add(Menu.NONE, 3, 3, "Удалить файл");
                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch(item.getItemId()) {
                            case 1:
                                // The file is opened through FileProvider with a content URI and
                                // read permission for the viewer, using the stored type as the
                                // MIME type.
                                File file = new File(fileDB.path);
                                Intent intent = new Intent(Intent.ACTION_VIEW);

                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The authority must match a FileProvider declared in the
                                // manifest, and the path must lie inside one of its configured
                                // roots; otherwise getUriForFile throws IllegalArgumentException.
                                Uri uri = FileProvider.getUriForFile(getActivity(), "ru.nortetia.zen.free", file);
                                intent.setDataAndType(uri, fileDB.type);

                                PackageManager pm = getActivity().getPackageManager();

                                // resolveActivity is checked first, so a missing viewer shows a
                                // toast instead of throwing.
                                if (intent.resolveActivity(pm) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(), "Не удалось открыть файл", Toast.LENGTH_LONG).show();
                                }

                                break;
                            case 2:
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                final EditText input = new EditText(getActivity());
                                input.setLines(1);

                                alert.setTitle("Переименование файла");
                                input.setHint("Введите новое имя файла");
                                alert.setMessage(fileDB.title);

                                FrameLayout container = new FrameLayout(getActivity());
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                // The input gets 20 dp side margins inside a FrameLayout, because
                                // the dialog's view would otherwise fill the full width.
                                params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                                params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                                input.setLayoutParams(params);
                                container.addView(input);
                                alert.setView(container);

                                input.setFocusable(true);
                                input.setFocusableInTouchMode(true);

                                alert.setPositiveButton("Переименовать", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String title = input.getText().toString();
                                        // Only an empty name is rejected. The new title goes to
                                        // the database record alone, and the stored path stays the
                                        // same.
                                        if(!title.isEmpty()) {
                                            fileDB.title = title;
                                            fileDB.saveMe();
                                            updateFileList();
                                        } else Toast.makeText(MainActivity.instance.getApplicationContext(),
                                                "Имя файла не может быть пустым", Toast.LENGTH_LONG).show();
                                    }
                                });

                                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });

                                alert.show();
                                break;

                            case 3:
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle("Удаление файла");
                                dialog.setMessage("Удалить навсегда файл: "+fileDB.title+" ?");
                                dialog.setCancelable(false);
                                dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // The disk file is deleted first, and the database record
                                        // only once the file is gone, so a failed delete keeps
                                        // both.
                                        File file = new File(fileDB.path);
                                        file.delete();
                                        if(file.exists()) {
                                            Toast.makeText(getActivity(), "Не удалось удалить файл", Toast.LENGTH_LONG).show();
                                        } else {
                                            fileDB.deleteMe();
                                            updateFileList();
                                        }
                                    }
                                });
                                dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) { }
                                });
                                dialog.show();
                                break;
                        }
                        return true;
                    }
                });

                popup_menu.show();
            }
        };

        // Play buttons work against the single shared mediaPlayer, so only one file plays at a
        // time.
        View.OnClickListener playLst = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The button's tag is its row view, and the row's tag is the CFile.
                RelativeLayout fileView = (RelativeLayout) v.getTag();

                // Tapping the current row's button toggles pause and resume on the existing
                // player.
                if(fileView == currentFile) {
                    if(mediaPlayer != null) {
                        if(mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            markPlaingFile(false);
                        } else {
                            mediaPlayer.start();
                            markPlaingFile(true);
                        }
                    }
                } else {
                    // For another row, the old player is released and its row unmarked before a
                    // new player is prepared for this file.
                    if(mediaPlayer != null) mediaPlayer.release();
                    markPlaingFile(false);

                    CFile file = (CFile) fileView.getTag();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // When playback ends, the row is reset to idle and no file is current any
                    // more.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            markPlaingFile(false);
                            currentFile = null;
                        }
                    });

                    try {
                        mediaPlayer.setDataSource(getActivity(), FileProvider.getUriForFile(getActivity(),
                                "ru.nortetia.zen.free", new File(file.path)));
                        // prepare is synchronous, so the UI thread waits until the file is ready
                        // to play.
                        mediaPlayer.prepare();
                        mediaPlayer.setVolume(1, 1);
                        mediaPlayer.start();
                        // currentFile is set only after playback starts. If prepare fails, the
                        // player is let go and no row is current.
                        currentFile = fileView;
                        markPlaingFile(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        currentFile = null;
                        Toast.makeText(getActivity(), "Не удалось воспроизвести файл", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };


        for(int i=0; i<list.size(); i++) {
            CFile fileItem = list.getList().get(i);

            fileView = (RelativeLayout) inflater.inflate(R.layout.file_task_item, filesBox, false);
            fileTitle = fileView.findViewById(R.id.title);
            fileTitle.setText(fileItem.title);
            // Both the title and the row carry the CFile: the title for the menu listener and the
            // row for the play listener.
            fileTitle.setTag(fileItem);
            fileView.setTag(fileItem);
            fileTitle.setOnClickListener(onClickLst);

            // Play buttons appear only in read mode and only for types containing audio, which
            // includes the mic/audio type given to recordings.
            if(!isEditMode && fileItem.type.contains("audio")) {
                filePlay = fileView.findViewById(R.id.image);
                filePlay.setVisibility(View.VISIBLE);
                filePlay.setTag(fileView);
                filePlay.setOnClickListener(playLst);
            }

            filesBox.addView(fileView);
        }


        // With no files, a placeholder row is added and the whole box opens the add menu.
        if(list.size() == 0) {
            fileView = (RelativeLayout) inflater.inflate(R.layout.file_task_item, filesBox, false);
            fileTitle = fileView.findViewById(R.id.title);
            fileTitle.setText("Вложенных файлов нет");
            filesBox.addView(fileView);
            filesBox.setOnClickListener(lstAddFiles);
        }


    }

    /**
     * Marks currentFile as playing, with a bold title and stop icon, or idle, with a normal title
     * and play icon. It does nothing when no row is current.
     */
    private void markPlaingFile(boolean play) {

        if(currentFile != null) {
            TextView fileTitle = currentFile.findViewById(R.id.title);
            if(play) {
                fileTitle.setTypeface(null, Typeface.BOLD);
            } else {
                fileTitle.setTypeface(null, Typeface.NORMAL);
            }

            ImageView fileIcon = currentFile.findViewById(R.id.image);
            if(play) {
                fileIcon.setImageResource(R.drawable.ico_stop);
            } else fileIcon.setImageResource(R.drawable.ico_play);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 300, 400, 500 and 600 come from the picker intents, and each branch runs
        // only on RESULT_OK. Every branch saves a new task, copies the picked URI into storage
        // with a new CFile, saves the record and refreshes the list.
        if(requestCode == 300 && resultCode == getActivity().RESULT_OK) {
            Uri imageUri = data.getData();

            // The task is saved first if new, so the file record is tied to a real id.
            if(task._id == 0) task.saveMe();
            CFile fileDB = new CFile(task);
            // A failed copy stores no record and only logs the error event.
            if (Environment.copyFileToStorage(getActivity(), imageUri, fileDB)) {
                fileDB.saveMe();
                updateFileList();
                MainActivity.instance.logEvent("FileAttach","Task-Photo-OK");
            } else {
                MainActivity.instance.logEvent("FileAttach","Task-Photo-Error");
            }
        } else if(requestCode == 400 && resultCode == getActivity().RESULT_OK) {

            Uri videoUri = data.getData();

            if(task._id == 0) task.saveMe();
            CFile fileDB = new CFile(task);
            if (Environment.copyFileToStorage(getActivity(), videoUri, fileDB)) {
                fileDB.saveMe();
                updateFileList();
                MainActivity.instance.logEvent("FileAttach","Task-Video-OK");
            } else {
                MainActivity.instance.logEvent("FileAttach","Task-Video-Error");
            }
        } else if(requestCode == 500 && resultCode == getActivity().RESULT_OK) {

            Uri audioUri = data.getData();

            if(task._id == 0) task.saveMe();
            CFile fileDB = new CFile(task);
            if (Environment.copyFileToStorage(getActivity(), audioUri, fileDB)) {
                fileDB.saveMe();
                updateFileList();
                MainActivity.instance.logEvent("FileAttach","Task-Audio-OK");
            } else {
                MainActivity.instance.logEvent("FileAttach","Task-Audio-Error");
            }
        } else if(requestCode == 600 && resultCode == getActivity().RESULT_OK) {

            Uri fileUri = data.getData();

            if(task._id == 0) task.saveMe();
            CFile fileDB = new CFile(task);
            if (Environment.copyFileToStorage(getActivity(), fileUri, fileDB)) {
                fileDB.saveMe();
                updateFileList();
                MainActivity.instance.logEvent("FileAttach","Task-File-OK");
            } else {
                MainActivity.instance.logEvent("FileAttach","Task-File-Error");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The player is released together with the view, because it plays files listed in that
        // view.
        if(mediaPlayer != null) mediaPlayer.release();
    }

}
