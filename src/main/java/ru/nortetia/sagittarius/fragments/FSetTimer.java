/*
 * Edits a task's timer settings: one on/off item and, when it is on, a multi-choice list of extra
 * timer options from Config.timerSetupItems. newInstance stores the on/off state as mode 1 or 0
 * and the three extra flags as separate ints, which onCreate copies into fields. Each rebuild
 * derives the checked extras from those fields into extParam by list position. save turns that
 * position mask into a mask keyed by each item's value.
 */
package ru.nortetia.sagittarius.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CTask;

public class FSetTimer extends FMenu {
    /**
     * This stays null until the timer section has been built, and save checks for that.
     */
    Config.ListItem[] extItems = null;
    /**
     * Each of these three flags counts as enabled only when it equals 1.
     */
    int waking = 0;
    int advance = 0;
    int floating = 0;

    public static FSetTimer newInstance(CTask task, String lst) {
        FSetTimer fragment = new FSetTimer();
        Bundle args = new Bundle();
        args.putInt("tag", FTask.SET_TIMER);
        args.putBoolean("multi", true);
        if (task.timer_on)
            args.putInt("mode", 1);
        else
            args.putInt("mode", 0);
        args.putInt("timer_waking", task.timer_waking);
        args.putInt("timer_advance", task.timer_advance);
        args.putInt("timer_floating", task.timer_floating);
        args.putString("listener", lst);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle param = getArguments();

        waking = param.getInt("timer_waking", 0);
        advance = param.getInt("timer_advance", 0);
        floating = param.getInt("timer_floating", 0);
    }

    void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws) {
        ws.removeAllViewsInLayout();
        LinearLayout ll;
        ll = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
        ((TextView) ll.findViewById(R.id.header)).setText("Режим использования таймера");
        ws.addView(ll);

        // selectedMode (0 or 1, as set in newInstance) is passed as the selection for the single
        // on/off item.
        arrImage = new ImageView[1];
        ws.addView(addViewItem1(inflater, container, "Использовать таймер", 0));
        setMultiSelected(arrImage, selectedMode);

        if (selectedMode == 1) {
            ll = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
            ((TextView) ll.findViewById(R.id.header)).setText("Дополнительные настройки таймера");
            ws.addView(ll);

            // The mask is reset on each rebuild and recomputed from waking, advance and floating,
            // so the checks are re-derived from the fields loaded in onCreate.
            extParam = 0;
            extItems = Config.timerSetupItems();
            multiChoceExt = true;
            arrImageExt = new ImageView[extItems.length];
            for (int i = 0; i < extItems.length; i++) {
                ws.addView(addViewItem2(inflater, container, extItems[i].title, i));
                if (i != extItems.length - 1)
                    addDiv(inflater, container, ws);

                // Position i+1 marks list row i. For example, if row 1 has value TIMER_ADVANCE and
                // advance is 1, position 2 is set.
                if (waking == 1 && extItems[i].value==FTask.TIMER_WAKING)
                    extParam = Environment.setBitParam(extParam, i+1);
                if (advance == 1 && extItems[i].value==FTask.TIMER_ADVANCE)
                    extParam = Environment.setBitParam(extParam, i+1);
                if (floating == 1 && extItems[i].value==FTask.TIMER_FLOATING)
                    extParam = Environment.setBitParam(extParam, i+1);

            }
            setMultiSelected(arrImageExt, extParam);
        }
    }

    @Override
    void onMasterItemChange(int mode) {
        addViewItems(inflater, container, ws);
    }

    @Override
    String headerText() {
        return "Таймер для практики";
    }

    @Override
    String okButtonText() {
        return "Сохранить";
    }

    @Override
    boolean save() {
        int param = 0;
        // the extra items are only loaded once the timer has been switched on
        if (extItems != null) {
            // A set position i+1 sets position extItems[i].value in the result, so the saved mask
            // does not depend on the order of the list. If the section was never built, extParam
            // becomes 0.
            for (int i = 0; i < extItems.length; i++) {
                if (Environment.getBitParam(extParam, i + 1))
                    param = Environment.setBitParam(param, extItems[i].value);
            }
        }
        extParam = param;
        return true;
    }

    public String getFragmentTag() {
        return "SetTimer";
    }
}
