/*
 * Shows a form for registering that a task was done on a date, creating or editing one CRegister
 * record for the CTask named in the fragment arguments. onCreate loads the task and record and
 * picks the mode flags. onCreateView builds either a numeric "result" form (seek bar plus typed
 * value) or a five-star score form. Both forms share the date picker, the comment link and the
 * save button. The save button copies the chosen value and a mode code into the record, saves it,
 * logs and refreshes the main list unless opened from a notification, and finishes the hosting
 * activity.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.NotificationActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.dialogs.CDateDialog;

public class FRegForm extends CFragment implements FMenu.OnSaveListener{

    //model
    CTask task = null;
    /**
     * Record being filled in: loaded by id in edit mode, otherwise built fresh from the task and
     * date, and saved only by the save button or by the comment link.
     */
    CRegister regRating = null;
    /**
     * Set when the "mode" argument contains "Edit"; in the result form it decides whether the seek
     * bar starts from the stored value.
     */
    boolean isEditMode = false;
    /**
     * Set when the "mode" argument contains "Ntf"; it makes back-navigation finish the activity
     * and skips event logging and the main list refresh on save.
     */
    boolean ntfMode = false;
    /**
     * True only for check tasks (is_check == 1) whose date_mode is neither 1 nor 5; it selects the
     * numeric result layout instead of the star layout.
     */
    boolean resMode = false;

    TextView dateView = null;
    TextView valueView = null;
    SeekBar seekBar = null;

    /**
     * Current star score, 0 to 5; 0 means nothing picked yet, and the thumb icon sets it straight
     * to 5.
     */
    int rating = 0;
    /**
     * Five star images in order, so index i-1 holds star i; only filled in the score form and null
     * in the result form.
     */
    ImageView[] arrRating = null;
    TextView ratingView = null;
    ImageView okView = null;
    EditText commentView = null;
    ImageView commentIcon = null;

    /**
     * Builds a new-registration form for a given time; "date" is non-zero, so onCreate uses it as
     * the registration day.
     */
    public static FRegForm newInstance(CTask task, long date) {
        FRegForm fragment = new FRegForm();
        Bundle arg = new Bundle();
        arg.putInt("task", task._id);
        arg.putLong("date", date);
        arg.putString("mode", "Reg");
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Stores date 0, so onCreate falls back to the default DateManager, and a caller-chosen mode
     * string whose "Edit"/"Ntf" substrings set the flags.
     */
    public static FRegForm newInstance(CTask task, String mode) {
        FRegForm fragment = new FRegForm();
        Bundle arg = new Bundle();
        arg.putInt("task", task._id);
        arg.putLong("date", 0);
        arg.putString("mode", mode);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Opens an existing record for editing: mode "Edit" makes onCreate load the record by the
     * "reg" id instead of creating a new one.
     */
    public static FRegForm newInstance(CRegister reg) {
        FRegForm fragment = new FRegForm();
        Bundle arg = new Bundle();
        arg.putInt("task", reg._id_task);
        arg.putLong("date", 0);
        arg.putString("mode", "Edit");
        arg.putInt("reg", reg._id);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Rebuilds the model from the arguments alone, so whichever factory was used, the task, the
     * record and all three flags are ready before onCreateView reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //obtain parameters
        Bundle param = getArguments();
        // A missing "task" argument gives id 0, which is passed to CTask unchanged.
        int id = param.getInt("task", 0);
        String mode = param.getString("mode");
        long dt = param.getLong("date");
        //load task
        this.task = new CTask(id);
        DateManager date = new DateManager();
        // Date 0 means no day was given, so the default DateManager is kept; otherwise the stored
        // time is wrapped as a day-period date.
        if (dt != 0) date = new DateManager(dt, CTask.TaskPeriodType.Day);
        // Substring checks mean a mode such as "EditNtf" would set both edit mode and notification
        // mode.
        if (mode.contains("Edit")) {
            isEditMode = true;
            this.regRating = new CRegister(param.getInt("reg"));
        }
        else {
            isEditMode = false;
            this.regRating = new CRegister(this.task, date);
        }
        if (mode.contains("Ntf")) ntfMode = true;
        else ntfMode = false;
        //special mode
        if (task.is_check == 1) {
            // Example: is_check 1 with date_mode 3 gives resMode true; date_mode 1 or 5, or any
            // task with is_check 0, gives false.
            if ((task.date_mode != 1)&&(task.date_mode != 5)) resMode = true;
            else resMode = false;
        }
        else resMode = false;

    }

    @Override
    public String getFragmentTag() {
        return "RegForm";
    }

    /**
     * Inflates one of two layouts and wires every control to the shared record; the fields set
     * here are used later by the update methods, which therefore must not run before this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflation because it only changes the inherited app bar and window, not this
        // fragment's views.
        updateHeader();

        View view;

        if (resMode) view = inflater.inflate(R.layout.fragment_reg_res_form, container, false);
        else view = inflater.inflate(R.layout.fragment_reg_form, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consumes clicks so they don't reach the views beneath
            }
        });

        ImageView navButton = view.findViewById(R.id.navButton);
        // Icon choice follows the host activity's class, while the click behaviour below follows
        // ntfMode instead.
        if (getActivity().getClass() == NotificationActivity.class)
            navButton.setImageResource(R.mipmap.ico_nav_close);
        else
            navButton.setImageResource(R.mipmap.ico_nav_back);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From a notification there is no fragment stack to go back through, so the whole
                // activity is closed; otherwise the host is cast to FragmentActivity to pop this
                // fragment.
                if (ntfMode) getActivity().finish();
                else {
                    FragmentActivity activity = (FragmentActivity) getActivity();
                    activity.backFragment();
                }
            }
        });

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(this.task.title);
        TextView headerView = view.findViewById(R.id.header);
        headerView.setText("Регистрация выполнения за");
        dateView = view.findViewById(R.id.date);
        updateDate();
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For category 9 tasks with a period other than Day the date cannot be changed,
                // matching updateDate, which shows a week or month label for them.
                if ((task.category == 9)&&(task.period != CTask.TaskPeriodType.Day)) {
                    return;
                }
                DatePickerDialog.OnDateSetListener lst = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The picked day becomes the start time of that day, so the stored time
                        // never carries a time of day; the year is passed with 1900 added.
                        DateManager dm = new DateManager(day, month , year+1900);
                        regRating.time = dm.getStartTime();
                        updateDate();
                    }
                };
                // The dialog opens on the record's current time, so repeated edits start from the
                // last choice.
                CDateDialog dialog = new CDateDialog(getActivity(), lst,new DateManager(regRating.time));
                dialog.show();
            }
        });

        //rating view tuner
        this.ratingView = view.findViewById(R.id.rating);
        // Bit 5 of reg_mode is checked before bit 4, so when both are set the money variant wins;
        // the same order is used for the seek bar range, the dialog message and the saved mode.
        if (resMode) {
            if (Environment.getBitParam(this.task.reg_mode,5) ) ratingView.setText("рублей");
            else if (Environment.getBitParam(this.task.reg_mode,4) )ratingView.setText("время в часах");
            else ratingView.setText("количество");
            //mark form
            this.valueView = view.findViewById(R.id.value);
            this.seekBar = view.findViewById(R.id.seekBar);
            // Every progress change, from a drag or from setProgress, rewrites the value label
            // through updateValue, keeping label and bar in step.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    updateValue();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Ranges: 0–100000 for bit 5, 0–12 for bit 4, 0–100 otherwise.
            if (Environment.getBitParam(this.task.reg_mode,5) ) seekBar.setMax(100000);
            else if (Environment.getBitParam(this.task.reg_mode,4) )seekBar.setMax(12);
            else seekBar.setMax(100);

            // A new record keeps progress 0, so its label starts at "0".
            if (isEditMode ) seekBar.setProgress(this.regRating.value);

            // Tapping the number lets the user type a value instead of dragging the bar.
            this.valueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Введите значение");
                    if (Environment.getBitParam(task.reg_mode,5) ) alert.setMessage("в рублях");
                    else if (Environment.getBitParam(task.reg_mode,4) )alert.setMessage("в часах");

                    final EditText input = new EditText(getActivity());
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setText("");

                    FrameLayout container = new FrameLayout(getActivity());
                    FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = Environment.convertDpToPixel(20,getActivity());
                    params.rightMargin = Environment.convertDpToPixel(20,getActivity());
                    input.setLayoutParams(params);
                    container.addView(input);

                    alert.setView(container);

                    alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The typed text is shown first; if setProgress then changes the
                            // progress, the listener overwrites it with the bar's value. Example:
                            // progress 3, max 12, typed 250 → bar is clamped to 12 and the label
                            // becomes "12".
                            String str = input.getText().toString();
                            valueView.setText(str);
                            int value;
                            try {
                                value = Integer.parseInt(str);
                            } catch (NumberFormatException e) {
                                // restore the shown value from the seek bar
                                updateValue();
                                return;
                            }
                            // The typed number goes into the bar, not the record; the record is
                            // filled from the label only when saving.
                            seekBar.setProgress(value);
                        }
                    });

                    alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    alert.show();
                }
            });

            // Shows the initial progress, since the listener fires only on later changes.
            updateValue();
        } else {
            //score form
            if (isEditMode) this.rating = this.regRating.value;
            // The thumb icon is white once any score exists and cyan while the score is 0.
            this.okView = view.findViewById(R.id.thumb_up);
            if (rating > 0) okView.setColorFilter(getResources().getColor(R.color.white));
            else okView.setColorFilter(getResources().getColor(R.color.dark_cyan));
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only an empty score is set, to the full 5; a score already picked is left
                    // unchanged.
                    if (rating == 0) {
                        rating = 5;
                        updateRating();
                        okView.setColorFilter(getResources().getColor(R.color.white));
                    }
                }
            });

            this.ratingView.setText("Оценка выполнения");

            // Filled in star order so updateRating can map score n to the first n images.
            arrRating = new ImageView[5];
            ImageView image = view.findViewById(R.id.star1);
            arrRating[0] = image;
            image = view.findViewById(R.id.star2);
            arrRating[1] = image;
            image = view.findViewById(R.id.star3);
            arrRating[2] = image;
            image = view.findViewById(R.id.star4);
            arrRating[3] = image;
            image = view.findViewById(R.id.star5);
            arrRating[4] = image;

            View.OnClickListener starListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i;
                    // The star's view id gives its score 1–5; any other id keeps the current
                    // score.
                    switch (view.getId()){
                        case R.id.star1 : i = 1; break;
                        case R.id.star2 : i = 2; break;
                        case R.id.star3 : i = 3; break;
                        case R.id.star4 : i = 4; break;
                        case R.id.star5 : i = 5; break;
                        default : i = rating; break;
                    }
                    rating = i;
                    updateRating();
                }
            };

            // One listener serves all five stars and tells them apart by view id.
            for (int i=1; i<=5; i++) {
                arrRating[i-1].setOnClickListener(starListener);
            }

            updateRating();
        }

        // The comment field shows one line and takes no focus, so a tap opens the note screen
        // instead of editing text here.
        commentView  = view.findViewById(R.id.comment);
        commentView.setText(this.regRating.comment);
        commentView.setLines(1);
        commentView.setFocusable(false);
        commentIcon  = view.findViewById(R.id.сommicon);

        // Opens the note screen: an existing note goes in from the tag set by updateComment,
        // otherwise a new note is built for this task and record.
        View.OnClickListener lst = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CNote note = (CNote)v.getTag();
                // A new record has id 0 and is saved first, so the note can refer to a stored
                // record even if the form is later left without saving.
                if (regRating._id == 0) regRating.saveMe();
                if (note != null) {
                    setChildFragment(FNote.newInstance(note,"FromReg"));
                } else {
                    setChildFragment(FNote.newInstance(task, regRating, "FromReg"));
                }
            }
        };

        commentIcon.setOnClickListener(lst);
        commentView.setOnClickListener(lst);
        updateComment();

        // Remove the line under EditText.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            commentView.setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        }

        ImageView menuButton = view.findViewById(R.id.menuButton);
        // The top-right button is a "more" menu in the result form and a timer shortcut in the
        // score form.
        if (resMode) menuButton.setImageResource(R.drawable.ico_nav_more);
        else menuButton.setImageResource(R.drawable.ico_nav_alarm);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (resMode) {
                    PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                    // Items get ids 2 and 3, which the switch below maps to the report screen and
                    // the task edit screen.
                    popup_menu.getMenu().add(0,2,2,"Показать отчет");
                    popup_menu.getMenu().add(0,3,3,"Настроить параметры");
                    popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 1: setChildFragment(FSetRegMode.newInstance(task.reg_mode, task.is_check, false, getFragmentTag())); break;
                                case 2: setChildFragment(FTaskReport.newInstance(task, "RegForm")); break;
                                case 3: setChildFragment(FTask.newInstance(task, "Edit")); break;
                            }
                            return true;
                        }
                    });
                    popup_menu.show();
                } else {
                    // Logged only outside notification mode, where MainActivity.instance is used.
                    if (!ntfMode) MainActivity.instance.logEvent("Timer","StartFromReg");
                    setChildFragment(FTimer.newInstance(task));
                }
            }
        });

        // Saving writes the record and always finishes the host activity.
        Button btn = view.findViewById(R.id.ok_button);
        btn.setText("СОХРАНИТЬ");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (resMode) {
                    // The label text is parsed as an integer, so the saved value is whatever the
                    // label shows at this moment.
                    int value = Integer.parseInt(valueView.getText().toString());
                    regRating.value = value;
                    // Mode code follows the same bit 5, then bit 4, order as the form setup; the
                    // result form stores 5, 4 or 7, the score form stores 2.
                    if (Environment.getBitParam(task.reg_mode,5) ) regRating.mode = 5;
                    else if (Environment.getBitParam(task.reg_mode,4) )regRating.mode = 4;
                    else regRating.mode = 7;
                } else {
                    regRating.value = rating;
                    regRating.mode = 2;
                }

                regRating.saveMe();
                if (!ntfMode) {
                    if (task.is_check == 1) MainActivity.instance.logEvent("RegCheckDone", Config.checkModeTitle(task.date_mode));
                    else MainActivity.instance.logEvent("RegTaskDone", task.period.toString());
                }

                // Refreshes the task's row in the main list so it reflects the new record; skipped
                // in notification mode.
                if (!ntfMode) MainActivity.instance.updateListItem(task, false);
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Needs seekBar and valueView, so it may only run in the result form.
     */
    public void updateValue() {
        int value = seekBar.getProgress();
        valueView.setText(Integer.toString(value));
    }

    /**
     * The default text comes from the record itself; for category 9 tasks with a Week or Month
     * period it is replaced by the period label built from the record time.
     */
    public void updateDate() {
        dateView.setText(regRating.getTimeStr(getActivity().getApplicationContext()));
        if ((task.category == 9)&&(task.period != CTask.TaskPeriodType.Day)) {
            DateManager dm = new DateManager(regRating.time, task.period);
            if (task.period == CTask.TaskPeriodType.Week) dateView.setText(dm.toString(getActivity()));
            if (task.period == CTask.TaskPeriodType.Month) {
                // Month labels get the year appended, e.g. month text followed by ", " and the
                // year from dm.getYear().
                dateView.setText(dm.toStringMonth(getActivity())+", "+Integer.toString(dm.getYear()));
            }
        }
    }

    /**
     * Star i turns white when i ≤ rating and green otherwise; e.g. rating 3 gives stars 1–3 white
     * and 4–5 green, rating 0 gives all green.
     */
    public void updateRating() {
        for (int i=1; i<=5; i++) {
            if (i <= rating) arrRating[i-1].setImageResource(R.mipmap.ico_timer_rating_star_big_white);
            else arrRating[i-1].setImageResource(R.mipmap.ico_timer_rating_star_big_green);
        }
        // okView is assigned in onCreateView just before it is used, so the null check covers
        // calls made before that point.
        if (okView != null) {
            if (rating > 0) okView.setColorFilter(getResources().getColor(R.color.white));
            else okView.setColorFilter(getResources().getColor(R.color.dark_cyan));
        }
    }

    /**
     * Makes the score label and all five stars visible; it uses arrRating, which is only filled in
     * the score form.
     */
    public void updateRegMode() {
        ratingView.setVisibility(View.VISIBLE);
        for (int i = 0; i < 5; i++) arrRating[i].setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the note tied to this record and stores it, or null, as the tag of both comment
     * views; the click listener reads that tag to choose between opening the note and creating
     * one.
     */
    public void updateComment() {
        CNote note = CNote.getNoteByReg(regRating);
        if (note != null) {
            commentIcon.setTag(note);
            commentView.setTag(note);
            commentView.setText("Открыть комментарий");
        } else {
            commentIcon.setTag(null);
            commentView.setTag(null);
            commentView.setText("Добавить комментарий");
        }
    }

    /**
     * Called back with the new registration mode; only the SET_REG_MODE tag is handled, and the
     * task is saved at once so the new mode outlasts this form.
     */
    @Override
    public void onSave(int tag, int mode, int param, DateManager date) {
        if (tag == FTask.SET_REG_MODE){
            task.reg_mode = mode;
            task.saveMe();
            updateRegMode();
        }
    }

    /**
     * Hides the inherited title, comment and tool icon and sets the app bar height to 0, because
     * this form has its own header; it also sets the app bar and status bar colours.
     */
    @Override
    public void updateHeader() {

        appTitle.setVisibility(View.INVISIBLE);
        appComment.setVisibility(View.INVISIBLE);
        toolIcon.setVisibility(View.INVISIBLE);

        int heightAppBar = 0;
        ViewGroup.LayoutParams lp;
        lp = appBar.getLayoutParams();
        lp.height = heightAppBar;
        appBar.setLayoutParams(lp);

        appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue));

        // Status bar colouring needs the system-bar-backgrounds flag and is only available from
        // Lollipop, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
        }
    }

    /**
     * Re-applies the header when the fragment is refreshed, since another screen may have changed
     * the shared app bar.
     */
    @Override
    public void refreshFragment() {
        updateHeader();
    }

}
