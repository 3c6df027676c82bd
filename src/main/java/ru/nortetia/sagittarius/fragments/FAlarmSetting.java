/*
 * Builds a notification settings screen from inflated rows: three toggle rows for notifications,
 * sound and vibration, then two rows that open 24-hour time pickers for wake and sleep times. Each
 * toggle or pick writes straight into the static Settings fields and saves at once, so the Save
 * button only finishes the activity. The toggle rows share arrImage by index 0 to 2, which
 * setSelectedItem uses to flip the check mark after flipping the matching flag. Times are held as
 * seconds since midnight and shown as H:MM by the update methods, which need tvWakeTime and
 * tvSleepTime set first. updateHeader restyles the header views inherited from CFragment.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.Settings;

public class FAlarmSetting extends CFragment {
    /**
     * One check-mark image per toggle row, indexed by the row tag 0 to 2; it is created in
     * onCreateView before addCheckItem fills it.
     */
    ImageView[] arrImage = null;
    /**
     * Comment views of the two time rows, kept so the update methods can rewrite the shown time
     * after each pick.
     */
    TextView tvWakeTime;
    TextView tvSleepTime;

    /**
     * Passes mode through the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static FAlarmSetting newInstance(String mode) {
        FAlarmSetting fragment = new FAlarmSetting();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mode = getArguments().getString("mode");
    }

    @Override
    public String getFragmentTag() {
        return "AlarmSettingForm";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        // Restyles the shared app bar first; the header fields must already have been copied in by
        // setChildFragment, otherwise updateHeader hits null.
        updateHeader();
        View v = inflater.inflate(R.layout.fragment_menu, container, false);
        LinearLayout ws = v.findViewById(R.id.work_space);

        // Первая группа
        LinearLayout viewHeader = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container,
                false);
        TextView th = viewHeader.findViewById(R.id.header);
        th.setText("Режим оповещения");
        ws.addView(viewHeader);
        // Sized for exactly the three tags 0, 1 and 2 passed to addCheckItem below; a larger tag
        // would overrun it.
        arrImage = new ImageView[3];
        // Each row's initial check mark mirrors the current Settings flag, which keeps the mark
        // and the flag in step when setSelectedItem later flips both.
        RelativeLayout view = addCheckItem(inflater, container, "Включить уведомления", 0, Settings.alarmEnable);
        ws.addView(view);
        addDiv(inflater, container, ws);
        view = addCheckItem(inflater, container, "Включить стандартный звук", 1, Settings.alarmSoundEnable);
        ws.addView(view);
        addDiv(inflater, container, ws);
        view = addCheckItem(inflater, container, "Включить вибросигнал", 2, Settings.alarmVibroEnable);
        ws.addView(view);
        addDiv(inflater, container, ws);

        // Вторая группа
        viewHeader = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container,
                false);
        th = viewHeader.findViewById(R.id.header);
        th.setText("Настройка ночного режима");
        ws.addView(viewHeader);
        // Both time rows reuse the task-form row layout; the helpers fill in the icon, title and
        // listeners and remember the comment view.
        view = viewWakeTime((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false));
        ws.addView(view);
        view = viewSleepTime((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false));
        ws.addView(view);

        // Settings are already saved on every change, so Save only closes the activity.
        Button okButton = v.findViewById(R.id.ok_button);
        okButton.setText("Сохранить");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAlarmSetting.this.getActivity().finish();
            }
        });
        // Runs after both time rows exist, since these methods write into tvWakeTime and
        // tvSleepTime.
        updateWakeTime();
        updateSleepTime();
        return v;
    }

    @Override
    public void refreshFragment() {
        // Only the shared header is restyled; the setting rows are not rebuilt.
        updateHeader();
    }


    /**
     * Inflates a titled row whose image is visible when check is true; INVISIBLE rather than GONE
     * keeps the row's layout the same in both states. The tag is stored on the row so the shared
     * click handler knows which setting to flip, and the image goes into arrImage[tag], so the tag
     * must be 0 to 2 and arrImage must already exist.
     */
    protected  RelativeLayout addCheckItem(LayoutInflater inflater, ViewGroup container, String title, int tag, boolean check) {
        RelativeLayout viewNew =
                (RelativeLayout) inflater.inflate(R.layout.menu_item_1, container, false);
        TextView tt = viewNew.findViewById(R.id.title);
        tt.setText(title);
        ImageView im = viewNew.findViewById(R.id.image);
        if(check) {
            im.setVisibility(View.VISIBLE);
        } else {
            im.setVisibility(View.INVISIBLE);
        }
        viewNew.setTag(tag);
        viewNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads back the Integer tag set above and unboxes it.
                int tag = (int)v.getTag();
                setSelectedItem(tag);
            }
        });
        arrImage[tag] = im;
        return viewNew;
    }

    /**
     * The icon, title and comment all open the same picker, so a tap anywhere on the row works.
     */
    private RelativeLayout viewWakeTime(RelativeLayout view) {
        ImageView im = view.findViewById(R.id.image);
        im.setImageResource(R.mipmap.ico_task_active_time);

        final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener(){
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Stored as seconds since midnight: 7:30 gives 30 * 60 + 7 * 3600 = 27000.
                Settings.wakeTime = minute * 60 + hourOfDay * 60 * 60;
                Settings.saveSettings();
                updateWakeTime();
            }
        };

        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings.wakeTime is re-read on every tap, so the picker starts at the latest
                // saved value; true selects 24-hour display.
                TimePickerDialog dt = new TimePickerDialog(FAlarmSetting.this.getActivity(), time, Environment.getHourFromTime(Settings.wakeTime), Environment.getMinFromTime(Settings.wakeTime), true);
                dt.show();
            }
        });
        TextView tt = view.findViewById(R.id.title);
        tt.setText("Время пробуждения");
        tt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dt = new TimePickerDialog(FAlarmSetting.this.getActivity(), time, Environment.getHourFromTime(Settings.wakeTime), Environment.getMinFromTime(Settings.wakeTime), true);
                dt.show();
            }
        });
        TextView tc = view.findViewById(R.id.comment);
        tc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dt = new TimePickerDialog(FAlarmSetting.this.getActivity(), time, Environment.getHourFromTime(Settings.wakeTime), Environment.getMinFromTime(Settings.wakeTime), true);
                dt.show();
            }
        });
        // Kept so updateWakeTime can write the formatted time here.
        tvWakeTime = tc;
        return view;
    }

    /**
     * Same wiring as viewWakeTime, but it reads and writes Settings.sleepTime.
     */
    private RelativeLayout viewSleepTime(RelativeLayout view) {
        ImageView im = view.findViewById(R.id.image);
        im.setImageResource(R.mipmap.ico_task_active_time);

        final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener(){
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // For example, 23:15 gives 15 * 60 + 23 * 3600 = 900 + 82800 = 83700 seconds.
                Settings.sleepTime = minute * 60 + hourOfDay * 60 * 60;
                Settings.saveSettings();
                updateSleepTime();
            }
        };

        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dt = new TimePickerDialog(FAlarmSetting.this.getActivity(), time, Environment.getHourFromTime(Settings.sleepTime), Environment.getMinFromTime(Settings.sleepTime), true);
                dt.show();
            }
        });
        TextView tt = view.findViewById(R.id.title);
        tt.setText("Время отхода ко сну");
        tt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dt = new TimePickerDialog(FAlarmSetting.this.getActivity(), time, Environment.getHourFromTime(Settings.sleepTime), Environment.getMinFromTime(Settings.sleepTime), true);
                dt.show();
            }
        });
        TextView tc = view.findViewById(R.id.comment);
        tc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dt = new TimePickerDialog(FAlarmSetting.this.getActivity(), time, Environment.getHourFromTime(Settings.sleepTime), Environment.getMinFromTime(Settings.sleepTime), true);
                dt.show();
            }
        });
        tvSleepTime = tc;
        return view;
    }

    /**
     * Splits seconds back into hours and minutes: for 27000, 27000 / 3600 = 7 and (27000 - 25200)
     * / 60 = 30, shown as 7:30. Integer division drops any leftover seconds. Minutes get a leading
     * zero (5 becomes 05) but hours do not.
     */
    private void updateWakeTime() {
        int hour = Settings.wakeTime / (60 *60);
        int min = (Settings.wakeTime - (hour * 60 * 60)) / 60;
        String shour = Integer.toString(hour);
        String smin = Integer.toString(min);
        if(smin.length() == 1) smin = "0" + smin;
        tvWakeTime.setText(shour + ":" + smin);
    }

    /**
     * Same conversion for sleepTime: 83700 gives 23 hours and (83700 - 82800) / 60 = 15 minutes,
     * shown as 23:15.
     */
    private void updateSleepTime() {
        int hour = Settings.sleepTime / (60 *60);
        int min = (Settings.sleepTime - (hour * 60 * 60)) / 60;
        String shour = Integer.toString(hour);
        String smin = Integer.toString(min);
        if(smin.length() == 1) smin = "0" + smin;
        tvSleepTime.setText(shour + ":" + smin);
    }

    /**
     * Converts dp to pixels using the screen density, adding 0.5 before truncating to round. At
     * density 2.0 the inset is (int) 64.5 = 64 px and the height is (int) 2.5 = 2 px. The divider
     * spans the full width apart from that left inset.
     */
    protected void addDiv(LayoutInflater inflater, ViewGroup container, LinearLayout view) {
        final float scale = getResources().getDisplayMetrics().density;
        int leftMargin = (int) (32 * scale + 0.5f);
        int heightDiv = (int) (1 * scale + 0.5f);
        LinearLayout div = (LinearLayout) inflater.inflate(R.layout.menu_item_div, container, false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightDiv);
        param.leftMargin = leftMargin;
        view.addView(div, param);
    }

    /**
     * Flips and saves the Settings flag for the row, then flips the check mark separately. Both
     * start equal in addCheckItem, so they stay matched. An item outside 0 to 2 changes no flag,
     * and the array lookup throws.
     */
    protected void setSelectedItem(int item) {
        switch(item) {
            case 0:
                Settings.alarmEnable = !Settings.alarmEnable;
                Settings.saveSettings();
                break;
            case 1:
                Settings.alarmSoundEnable = !Settings.alarmSoundEnable;
                Settings.saveSettings();
                break;
            case 2:
                Settings.alarmVibroEnable = !Settings.alarmVibroEnable;
                Settings.saveSettings();
                break;
        }
        if(arrImage[item].getVisibility() == View.INVISIBLE)
            arrImage[item].setVisibility(View.VISIBLE);
        else arrImage[item].setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the title, comment and tool icon and sets the bar height to 56 dp (112 px at density
     * 2.0). It also sets the bar colour and turns the nav icon into a close button that asks the
     * host to go back.
     */
    public void updateHeader() {
        this.appTitle.setVisibility(View.INVISIBLE);
        this.appComment.setVisibility(View.INVISIBLE);
        this.toolIcon.setVisibility(View.INVISIBLE);
        final float scale = getResources().getDisplayMetrics().density;
        int heightAppBar = (int) (56 * scale + 0.5f);
        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        lp.height = heightAppBar;
        appBar.setLayoutParams(lp);
        appBar.setBackgroundColor(getResources().getColor(R.color.purply_pink));
        this.navIcon.setImageResource(R.mipmap.ico_nav_close);
        this.toolHeader.setText("Уведомления");

        this.navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // The cast requires the host to be this app's FragmentActivity; any other host
                // throws ClassCastException.
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                fragmentActivity.backFragment();
            }
        });

        // Status-bar colouring exists only from API 21, and setStatusBarColor takes effect only
        // once the window draws system bar backgrounds, hence the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_back2));
        }

    }



}
