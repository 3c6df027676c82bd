/*
 * Edits how a task is scheduled. It shows a single-choice list of task types from
 * Config.taskTypeItems and, below it, a second list that depends on the type: date granularity for
 * single tasks, repeat period for repeated ones, and reminder count for alarms. The task's period,
 * dates, date mode, alarm fields and schedule travel through the arguments bundle into fields in
 * onCreate. While editing, selectedMode and extParam hold list indexes, and save converts both to
 * item values and prepares dm. For repeated tasks a schedule row opens FSetSchedule as a child,
 * whose result returns through onSave into schedule.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.dialogs.CDateDialog;

public class FSetTypePeriod extends FMenu implements FMenu.OnSaveListener {
    Config.ListItem[] items = null;
    Config.ListItem[] extItems = null;
    int period;
    long start, finish;
    /**
     * 0, 1 and 2 select day, week and month granularity in updateDateText and save.
     */
    int date_mode = 0;
    int alarm_param, alarm_time;
    int schedule = 0;

    TextView dateText, scheduleText;

    public static FSetTypePeriod newInstance(int mode, CTask task, String lst) {
        FSetTypePeriod fragment = new FSetTypePeriod();
        Bundle args = new Bundle();
        args.putInt("tag", FTask.SET_TYPE_PERIOD);
        args.putBoolean("multi", false);
        args.putInt("mode", mode);
        args.putInt("period", task.period.ordinal());
        args.putLong("start", task.start);
        args.putLong("finish", task.finish);
        args.putInt("date_mode", task.date_mode);
        args.putInt("alarm_param", task.alarm_param);
        args.putInt("alarm_time", (int)task.alarm_time);
        args.putInt("schedule", task.schedule);
        args.putString("listener", lst);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();
        // The defaults apply only when a key is missing; period falls back to 1.
        this.period = param.getInt("period", 1);
        this.start = param.getLong("start", 0);
        this.finish = param.getLong("finish", 0);
        this.date_mode = param.getInt("date_mode", 0);
        this.alarm_param = param.getInt("alarm_param", 0);
        this.alarm_time = param.getInt("alarm_time", 0);
        this.schedule = param.getInt("schedule", 0);
    }

    void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws) {
        ws.removeAllViewsInLayout();
        LinearLayout ll;
        ll = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
        ((TextView) ll.findViewById(R.id.header)).setText("Тип задачи");
        ws.addView(ll);

        items = Config.taskTypeItems();
        arrImage = new ImageView[items.length];
        for(int i=0; i<items.length; i++) {
            ws.addView(addViewItem1(inflater, container, items[i].title, i));
            if(i!=items.length-1)
                addDiv(inflater, container, ws);
        }

        // selectedMode is still a list index here, yet it is compared directly with the FTask type
        // constants; save is where it becomes an item value.
        switch (selectedMode) {
            case FTask.TYPE_SINGLE: {
                ll = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                ((TextView) ll.findViewById(R.id.header)).setText("Запланированная дата");
                ws.addView(ll);

                RelativeLayout dateView = (RelativeLayout) inflater.inflate(R.layout.menu_item_value, container, false);
                dateText = dateView.findViewById(R.id.value);
                updateDateText();
                dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DatePickerDialog.OnDateSetListener lst = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // Both start and finish receive the picked day's start time.
                                DateManager dm = new DateManager(day, month, year + 1900);
                                start = dm.getStartTime();
                                finish = dm.getStartTime();
                                updateDateText();
                            }
                        };

                        // The picker opens only in day mode (date_mode 0); in week or month mode,
                        // tapping the row does nothing.
                        if(date_mode==0) {
                            CDateDialog dialog = new CDateDialog(getActivity(), lst,
                                    new DateManager(start));
                            dialog.show();
                        }
                    }
                });
                ws.addView(dateView);


                extItems = Config.taskDateItems();
                multiChoceExt = false;
                arrImageExt = new ImageView[extItems.length];
                // Maps date_mode to an item value: 0 gives 2, 1 gives 3 and 2 gives 4, while any
                // other mode keeps 2. The loop then selects the row with that value; if no row
                // matches, extParam keeps its previous value.
                int date = 2;
                if(date_mode==0) date = 2;
                else if(date_mode==1) date = 3;
                else if(date_mode==2) date = 4;
                for(int i=0; i<extItems.length; i++) {
                    ws.addView(addViewItem2(inflater, container, extItems[i].title, i));
                    if(i!=extItems.length-1)
                        addDiv(inflater, container, ws);
                    if(extItems[i].value==date)
                        extParam = i;
                }
                setSelectedParam(extParam);
                break;}

            case FTask.TYPE_REPEATED: {
                ll = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                ((TextView) ll.findViewById(R.id.header)).setText("Задача будет повторяться");
                ws.addView(ll);

                extItems = Config.taskPeriodItems();
                multiChoceExt = false;
                arrImageExt = new ImageView[extItems.length];
                for (int i = 0; i < extItems.length; i++) {
                    ws.addView(addViewItem2(inflater, container, extItems[i].title, i));
                    if (i != extItems.length - 1)
                        addDiv(inflater, container, ws);
                    // Preselects the row whose value equals the task's period, with the same
                    // no-match rule as the date list.
                    if (extItems[i].value == period)
                        extParam = i;
                }
                setSelectedParam(extParam);
                break;}

            case FTask.TYPE_ALARM: {
                ll = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
                ((TextView) ll.findViewById(R.id.header)).setText("Показывать напоминание");
                ws.addView(ll);

                extItems = Config.taskAlarmCountItems();
                multiChoceExt = false;
                arrImageExt = new ImageView[extItems.length];
                for (int i = 0; i < extItems.length; i++) {
                    ws.addView(addViewItem2(inflater, container, extItems[i].title, i));
                    if (i != extItems.length - 1)
                        addDiv(inflater, container, ws);
                    // Preselects the row whose value equals alarm_time; if none matches, extParam
                    // is left as it was.
                    if (extItems[i].value == alarm_time)
                        extParam = i;
                }
                setSelectedParam(extParam);
                break;}
        }

        // This is added after the switch so that the schedule rows sit below the period list.
        if(selectedMode==FTask.TYPE_REPEATED) {
            RelativeLayout dateView = (RelativeLayout) inflater.inflate(R.layout.menu_item_value, container, false);
            dateText = dateView.findViewById(R.id.value);
            dateText.setText("Задать расписание");
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // extParam is a row index of the period list, and row 0 shows a notice instead
                    // of the schedule editor. Any other row passes the index, the current schedule
                    // and this fragment's tag to FSetSchedule, and the result arrives in onSave.
                    if(extParam==0)
                        Toast.makeText(FSetTypePeriod.this.getActivity().getApplicationContext(),
                                "Расписание для ежедневных задач еще пока не реализовано",
                                Toast.LENGTH_LONG).show();
                    else
                        setChildFragment(FSetSchedule.newInstance(extParam, schedule, getFragmentTag()));
                }
            });
            ws.addView(dateView);

            RelativeLayout sblock = (RelativeLayout) inflater.inflate(R.layout.menu_item_1, container, false);
            scheduleText = sblock.findViewById(R.id.title);
            // INVISIBLE hides the icon but keeps its space, leaving only the schedule summary
            // text.
            sblock.findViewById(R.id.image).setVisibility(View.INVISIBLE);
            ws.addView(sblock);

            updateScheduleText();
        }
    }

    @Override
    void onMasterItemChange(int mode) {
        addViewItems(inflater, container, ws);
    }

    @Override
    void afterMasterItemChange(int mode) {
        // For a single task, the index of the picked date row becomes date_mode and the label is
        // redrawn at the new granularity.
        if(selectedMode==FTask.TYPE_SINGLE) {
            this.date_mode = mode;
            updateDateText();
        }
    }

    void updateDateText() {
        DateManager dm = null;
        // Any date_mode outside 0..2 falls back to a default DateManager. dateText must already
        // have been set by the single-task branch.
        switch (date_mode) {
            case 0: dm = new DateManager(start, CTask.TaskPeriodType.Day); break;
            case 1: dm = new DateManager(start, CTask.TaskPeriodType.Week); break;
            case 2: dm = new DateManager(start, CTask.TaskPeriodType.Month); break;
            default: dm = new DateManager();
        }

        dateText.setText(dm.toString(getActivity().getApplicationContext()));
    }

    void updateScheduleText() {
        // The order matters because later checks override earlier ones. extParam 1 with schedule 0
        // shows "No schedule set", and extParam 0 clears the text whatever the schedule is.
        // scheduleText exists only after the repeated branch has run.
        if(extParam==1) scheduleText.setText(CTask.getScheduleShort(CTask.TaskPeriodType.Week, schedule));
        if(extParam==2) scheduleText.setText(CTask.getScheduleShort(CTask.TaskPeriodType.Month, schedule));
        if(schedule==0) scheduleText.setText("Расписание не задано");
        if(extParam==0) scheduleText.setText("");
    }

    @Override
    String headerText() {
        return "Планирование";
    }

    @Override
    String okButtonText() {
        return "Сохранить";
    }

    @Override
    boolean save() {
        // extItems is whichever second list the last rebuild loaded, so extParam must be a valid
        // index into that list.
        selectedMode = items[selectedMode].value;
        extParam = extItems[extParam].value;
        // For a single task, dm carries start at the chosen granularity, and if date_mode is
        // outside 0..2, dm is left unchanged. Other types get a new DateManager that carries only
        // the schedule.
        if(selectedMode==FTask.TYPE_SINGLE) {
            switch (date_mode) {
                case 0: dm = new DateManager(start, CTask.TaskPeriodType.Day); break;
                case 1: dm = new DateManager(start, CTask.TaskPeriodType.Week); break;
                case 2: dm = new DateManager(start, CTask.TaskPeriodType.Month); break;
            }

        } else {
            dm = new DateManager();
            dm.schedule = schedule;
        }
        return true;
    }

    public String getFragmentTag() {
        return "SetTypePeriod";
    }

    @Override
    public void updateHeader() {
        toolHeader.setText(headerText());
    }

    @Override
    public void onSave(int tag, int mode, int param, DateManager dm) {
        // Only mode is used, and it becomes the new schedule; tag, param and dm are ignored. The
        // summary label is then refreshed.
        schedule = mode;
        updateScheduleText();
    }
}
