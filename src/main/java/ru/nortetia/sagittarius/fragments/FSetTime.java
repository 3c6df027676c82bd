/*
 * Lets the user choose when in the day a task runs, either from preset options or, for the
 * exact-time option, from a 24-hour time picker. The chosen time is held in `time` as seconds
 * since midnight. onCreate replaces the 36000 (10:00) initializer with extParam. addViewItems
 * rebuilds the list on each master change, and in exact-time mode it adds a value row whose picker
 * writes back into `time` and refreshes the label. save copies `time` into extParam.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.R;

public class FSetTime extends FMenu {
    TextView timeText;
    /**
     * Seconds since midnight in whole minutes, because both pickers set h*3600 + m*60; for example
     * 10*60*60 = 36000 is 10:00.
     */
    int time = 10 * 60 * 60;

    /**
     * The initial time in seconds goes in as "param", the preselected option as "mode", and the
     * listener's tag as "listener".
     */
    public static FSetTime newInstance(int time, int mode, String lst) {
        FSetTime fragment = new FSetTime();
        Bundle args = new Bundle();
        args.putInt("tag", FTask.SET_TIME);
        args.putBoolean("multi", false);
        args.putInt("mode", mode);
        args.putInt("param", time);
        args.putString("listener", lst);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the time comes from extParam rather than from the
        // 36000 default.
        time = this.extParam;
    }

    void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws) {
        // The list is cleared first because this method runs again on every master change, and
        // rows would otherwise pile up.
        ws.removeAllViewsInLayout();
        LinearLayout ll;
        ll = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
        ((TextView) ll.findViewById(R.id.header)).setText("Время выполнения задачи");
        ws.addView(ll);

        // There are six slots because option ids run from 0 to 5. The id passed to addViewItem1 is
        // not the display order, so "Several times a day" (5) is listed before "Set exact time"
        // (4).
        arrImage = new ImageView[6];
        ws.addView(addViewItem1(inflater, container, "В течение дня", 0));
        addDiv(inflater, container, ws);
        ws.addView(addViewItem1(inflater, container, "Утром", 1));
        addDiv(inflater, container, ws);
        ws.addView(addViewItem1(inflater, container, "Днем", 2));
        addDiv(inflater, container, ws);
        ws.addView(addViewItem1(inflater, container, "Вечером", 3));
        addDiv(inflater, container, ws);

        ws.addView(addViewItem1(inflater, container, "Несколько раз в день", 5));
        addDiv(inflater, container, ws);

        ws.addView(addViewItem1(inflater, container, "Задать точное время", 4));

        // Only the exact-time option gets the value row. timeText is assigned here and nowhere
        // else, so updateTimeText must not run before this branch has.
        if(selectedMode==FTask.TASK_TIME_SELECT) {
            RelativeLayout dateView = (RelativeLayout) inflater.inflate(R.layout.menu_item_value, container, false);
            timeText = dateView.findViewById(R.id.value);
            ((ImageView)dateView.findViewById(R.id.image)).setImageResource(R.mipmap.ico_task_active_time);
            updateTimeText();
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TimePickerDialog.OnTimeSetListener lst = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int h, int m) {
                            // Seconds are dropped; for example 14:30 becomes 14*3600 + 30*60 =
                            // 52200.
                            time = h*60*60 + m*60;
                            updateTimeText();
                        }
                    };

                    // The final true opens the picker in 24-hour mode, starting from the currently
                    // held time.
                    TimePickerDialog dialog = new TimePickerDialog(getActivity(), lst,
                            Environment.getHourFromTime(time), Environment.getMinFromTime(time), true);
                    dialog.show();
                }
            });
            ws.addView(dateView);
        }
    }

    @Override
    void onMasterItemChange(int mode) {
        addViewItems(inflater, container, ws);
    }

    @Override
    void afterMasterItemChange(int mode) {
        // Choosing the exact-time option opens the picker straight away, with the same update
        // logic as the row's click handler.
        if(selectedMode==FTask.TASK_TIME_SELECT) {
            TimePickerDialog.OnTimeSetListener lst = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int h, int m) {
                    time = h*60*60 + m*60;
                    updateTimeText();
                }
            };

            TimePickerDialog dialog = new TimePickerDialog(getActivity(), lst,
                    Environment.getHourFromTime(time), Environment.getMinFromTime(time), true);
            dialog.show();
        }
    }

    void updateTimeText() {
        // For example, 32700 gives hour 9 and min (32700-32400)/60 = 5, shown as "9:05"; only the
        // minutes are zero-padded.
        int hour = time/3600;
        int min = (time-hour*60*60)/60;
        String shour = Integer.toString(hour);
        String smin = Integer.toString(min);
        if(smin.length()==1)
            smin = "0" + smin;
        timeText.setText(shour + ":" + smin);
    }

    @Override
    String headerText() {
        return "Выбор времени";
    }

    @Override
    String okButtonText() {
        return "Сохранить";
    }

    @Override
    boolean save() {
        // Stores the time in seconds back into extParam and returns true unconditionally.
        extParam = time;
        return true;
    }

    public String getFragmentTag() {
        return "SetTime";
    }
}
