/*
 * Lets the user set a task's notifications in one of two ways. When the task's time is fuzzy or
 * extra-fuzzy, the user picks a daily count, and a custom item opens a number dialog. Otherwise
 * the user picks a multi-select set of time bits. newInstance packs the task's modes and current
 * value into the arguments, and onCreate unpacks them. addViewItems then builds the list in the
 * matching mode. save turns the final choice into selectedMode, so the two modes must agree on
 * what alarm_param holds: a count in one, a bit mask in the other.
 */
package ru.nortetia.sagittarius.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.dialogs.CNumberDialog;

public class FSetAlarm	extends	FMenu implements CNumberDialog.OnNumberInputListener{

	/**
	 * Caption under the count list. It exists only in fuzzy mode, so updateAlarmCount must not run
	 * in exact-time mode.
	 */
	TextView tvComment;
	boolean fuzzyMode = true;
	boolean extraFuzzyMode = false;			// set for weekly/monthly tasks and dated single tasks
	boolean isCheckItem = false;
	/**
	 * Holds the notification count in fuzzy modes and the bit mask of chosen times otherwise.
	 */
	int alarm_param = 0;
	
	Config.ListItem items[] = null;
	
	public static FSetAlarm newInstance(CTask task, boolean isCheckItem, String lst) {
		FSetAlarm f = new FSetAlarm();
 
		Bundle args = new Bundle();
		args.putInt("tag", FTask.SET_ALARM);
		args.putBoolean("multi", true);
		args.putInt("time_mode", task.time_mode);
		args.putInt("date_mode", task.date_mode);
		args.putInt("alarm_mode", task.alarm_mode);
		// A task with is_alarm set carries its value in alarm_time, which is cast to int here; any
		// other task carries it in alarm_param.
		if(task.is_alarm == 1)
			args.putInt("alarm_param", (int)task.alarm_time);
		else
			args.putInt("alarm_param", task.alarm_param);
		boolean extraFuzzyMode = false;
		if(task.period==CTask.TaskPeriodType.Week || task.period == CTask.TaskPeriodType.Month)
			extraFuzzyMode = true;
		if(task.period == CTask.TaskPeriodType.Single && task.date_mode>0)
			extraFuzzyMode = true;
		args.putBoolean("extraFuzzyMode", extraFuzzyMode);
		args.putBoolean("check_item", isCheckItem);

		args.putString("listener", lst);
		f.setArguments(args);

		return f;
	}	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();
        // Only TASK_TIME_SELECT gives exact-time (bit mask) mode; every other time_mode, including
        // a missing one read as 0, is fuzzy.
        if(param.getInt("time_mode", 0) == FTask.TASK_TIME_SELECT)
        	fuzzyMode = false;
        else
        	fuzzyMode = true;
        extraFuzzyMode = param.getBoolean("extraFuzzyMode", false);
        alarm_param = param.getInt("alarm_param", 0);
        isCheckItem = param.getBoolean("check_item", false);
    }

   	@Override
   	void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws){
   		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container, false);
   		TextView hdtext = ll.findViewById(R.id.header);
   		hdtext.setText("Настройка уведомлений");
		ws.addView(ll);
		
		if(fuzzyMode || extraFuzzyMode){
			// Count mode is single choice, and the selected row is found by matching each item's
			// value against the stored count.
			items = Config.alarmRepeatItems(extraFuzzyMode, isCheckItem);
			multiChoce = false;
			arrImage = new ImageView[items.length];
			int item = 0;
			for(int i=0;i<items.length;i++) {
				ws.addView(addViewItem1(inflater, container, items[i].title, i));
				if(i!=items.length-1)
					addDiv(inflater, container, ws);
				if(items[i].value == alarm_param)
					item = i;
			}
			// a count not found in the list is shown as the last (custom) item
			if(item==0 && alarm_param > 0)
				item = items.length-1;
			setSelected(item);

			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.menu_item_value, container, false);
			tvComment = rl.findViewById(R.id.value);
			ImageView iv = rl.findViewById(R.id.image);
			iv.setVisibility(View.INVISIBLE);
			ws.addView(rl);
			updateAlarmCount();
		}
		else{
			// Exact-time mode is multi-select: every item whose value bit is set in alarm_param is
			// marked.
			items = Config.alarmTimeItems();
			multiChoce = true;
			arrImage = new ImageView[items.length];
	   		for(int i=0; i<items.length; i++){
				ws.addView(addViewItem1(inflater, container, items[i].title, i));
				if(i!=items.length-1)
					addDiv(inflater, container, ws);
	   			if(Environment.getBitParam(alarm_param, items[i].value))
	   				setSelected(i);
	   		}
		}
	}

	@Override
	void afterMasterItemChange(int mode) {
		if(fuzzyMode || extraFuzzyMode){
			// An item whose value is -1 stands for a custom count. It opens a dialog limited to
			// 1–25 that starts at the current count, or at 3 when none is set. The result comes
			// back through onInput.
			if(items[selectedMode].value == -1){
				int val = alarm_param > 0 ? alarm_param : 3;
				CNumberDialog dlg = CNumberDialog.newInstance("Кол-во уведомлений в день", 1, 25, val, getFragmentTag());
				dlg.show(getFragmentManager(), "AlarmCount");
			}
			else{
				alarm_param = items[selectedMode].value;
				updateAlarmCount();
			}
		}
	}

	@Override
	public void	onInput(String tag, int result){
		// -1 from the dialog means no number was accepted: selection falls back to item 0 and the
		// count becomes 0, so the caption reads as disabled.
		if(result == -1){
			selectedMode=0;
			alarm_param = 0;
			}
		else{
			alarm_param = result;
			}
		// Marks the row that is selected after the dialog closes, either the custom row or item 0
		// after a cancel.
		arrImage[selectedMode].setVisibility(ImageView.VISIBLE);
		updateAlarmCount();		
	}

	private void updateAlarmCount(){
		String s = new String();
		// Russian plural forms. 0 reads as disabled, 1 and 21 take the singular, 2 to 4 and 22 to
		// 24 take one form ("3 уведомления") and the rest another ("7 уведомлений").
		if(alarm_param == 0)
			s = "Уведомления отключены";
		else if(alarm_param % 10 == 1 && alarm_param != 11)
			s = new Integer(alarm_param).toString()+" уведомление в день";
		else if(alarm_param % 10 >= 2 && alarm_param % 10 <= 4 && (alarm_param < 12 || alarm_param > 14))
			s = new Integer(alarm_param).toString()+" уведомления в день";
		else
			s = new Integer(alarm_param).toString()+" уведомлений в день";
		tvComment.setText(s);
		
	}
	
	@Override
	String headerText(){
		return "Уведомления";
	}

	@Override
	String okButtonText(){
		return "Сохранить";
	}
	
	@Override
	boolean save(){
		if(fuzzyMode || extraFuzzyMode){
			// In count mode, selectedMode is reused to hand back the count itself, not a row
			// index.
			selectedMode=alarm_param;
			}
		else{
			int result = 0;
			for(int i=0; i<items.length; i++){
				// Row i corresponds to bit i+1 of the selection. Each chosen row sets the bit
				// named by its item value, so the result has the same layout as the alarm_param
				// that was passed in.
				if(Environment.getBitParam(selectedMode, i+1)){
					result = Environment.setBitParam(result, items[i].value);
					}
				}
			selectedMode=result;
			}
		return true;
	}

	@Override
	public String getFragmentTag(){
		return "SetAlarm";
	}
}
