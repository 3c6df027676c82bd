/*
 * Shows the alarm-category items as one vertical list, rebuilt from scratch each time
 * updateAlarmList runs. Active items (activity == 1) come first, each with its period and a day
 * counter; if none is active, a single start row is shown instead. If at least one inactive item
 * (activity == 0) exists, a header row follows, then those items, each with a spacer. onCreateView
 * stores the inflater and container and registers the fragment on ZenActivity, so the list can
 * later be rebuilt from outside with the same inflater.
 */
package ru.nortetia.sagittarius.zen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.ZenActivity;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.LItem;

public class ZenAlarmFragment extends Fragment {

    LinearLayout    vList;
    LayoutInflater  inflater;
    ViewGroup       container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept because updateAlarmList inflates every row with them; both must be set before the
        // call at the end of this method.
        this.inflater = inflater;
        this.container = container;

        ((ZenActivity)getActivity()).alarmFragment = this;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_zen_alarm, container, false);

        vList = view.findViewById(R.id.list);
        ImageView add_button = view.findViewById(R.id.btn_add_task);
        // The header add button stays hidden; while no item is active, the start row offers the
        // same "Add"/"DailyAlarm" action.
        add_button.setVisibility(View.INVISIBLE);
        add_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ZenActivity) getActivity()).openZenNote("Add", "DailyAlarm");
            }
        });

        updateAlarmList();
        return view;
    }

    public void updateAlarmList() {

        // Clearing first means repeated calls replace the rows rather than appending duplicates.
        vList.removeAllViews();
        LItem list = new LItem(CItem.ZEN_ITEM_CATEGORY_ALARM);

        // Records whether the first pass found any active item; this decides whether the start row
        // is shown.
        boolean    isActive = false;
        for (int i = 0; i<list.size() ; i++) {
            // final lets the anonymous click listener capture this item.
            final
            CItem item = list.getList().get(i);
            if (item.activity == 1) { //Active
                isActive = true;
                LinearLayout main_item = (LinearLayout) inflater.inflate(R.layout.zen_active_item, container, false);
                TextView t = main_item.findViewById(R.id.title);
                t.setText(item.title);

                TextView progress = main_item.findViewById(R.id.progress);
                long currTime = (new DateManager()).getStartTime();
                // Whole days since the start, counted from 1 and truncated by integer division,
                // with times treated as seconds: a gap of 172800 gives 2 + 1 = day 3, and a gap
                // under 86400 gives day 1.
                long day = (currTime-item.start)/(24*60*60)+1;
                String st = getString(R.string.zen_alarm_cont_pre) + " " +
                Long.toString(day) + getString(R.string.zen_alarm_cont_post);

                DateManager dm = new DateManager(item.start, item.finish);
                progress.setText(dm.toStringPeriod(getActivity()) + "\n" + st);

                main_item.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ZenActivity) getActivity()).openZenNote("Edit", item._id);
                    }
                });
                vList.addView(main_item);
            }
        }
        // Shown only when no item has activity == 1; values other than 0 and 1 fall in neither
        // group.
        if( ! isActive ) { // Start a new daily
            LinearLayout main_item = (LinearLayout) inflater.inflate(R.layout.zen_start_item, container, false);
            TextView start = main_item.findViewById(R.id.new_program);
            start.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ZenActivity) getActivity()).openZenNote("Add", "DailyAlarm");
                }
            });
            vList.addView(main_item);
        }

        // A separate pass finds whether any inactive item exists, so the header row is added once
        // and before those items; it stops at the first match.
        boolean isNotActive = false;
        for (int i = 0; i<list.size() ; i++) {
            CItem item = list.getList().get(i);
            if(item.activity == 0) {
                isNotActive = true;
                break;
            }
        }
        if(isNotActive) {
            LinearLayout main_item = (LinearLayout) inflater.inflate(R.layout.zen_notact_item, container, false);
            vList.addView(main_item);
        }

        // Third pass renders the inactive items after the header, each followed by a spacer row.
        for (int i = 0; i<list.size() ; i++) {
            final
            CItem item = list.getList().get(i);
            if (item.activity == 0) { //In active
                LinearLayout main_item = (LinearLayout) inflater.inflate(R.layout.zen_alarm_item, container, false);
                TextView t = main_item.findViewById(R.id.title);
                t.setText(item.title);
                ImageView b = main_item.findViewById(R.id.button);
                b.setTag(item);
                // The per-row button is hidden; the whole row opens the editor instead.
                b.setVisibility(View.INVISIBLE);
                main_item.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ZenActivity) getActivity()).openZenNote("Edit", item._id);
                    }
                });
                vList.addView(main_item);
                LinearLayout space = (LinearLayout) inflater.inflate(R.layout.zen_space_6, container, false);
                vList.addView(space);
            }
        }
    }
}
