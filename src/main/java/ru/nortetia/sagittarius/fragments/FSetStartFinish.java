/*
 * Edits a task's active period: its start and finish, in seconds, along with a day count. onCreate
 * derives the count and the selected row from finish. addViewItems rebuilds the whole list each
 * time, adding start and finish date rows only when the limited-duration row is chosen. The number
 * dialog and both date pickers change start, finish and count, then rebuild. save turns the row
 * into its mode value and, for a limited course, fills the field dm from start and count.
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

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.dialogs.CDateDialog;
import ru.nortetia.sagittarius.dialogs.CNumberDialog;

public class FSetStartFinish	extends FMenu implements CNumberDialog.OnNumberInputListener {
	
	TextView dateText;
	TextView finishText;
	Config.ListItem items[] = null;
	Config.ListItem extItems[] = null;
	long start;
	long finish = 0;
	int count = 0;

	public static FSetStartFinish newInstance(long start, long finish, String lst) {
		FSetStartFinish f = new FSetStartFinish();
		Bundle args = new Bundle();
		args.putInt("tag", FTask.SET_START_FINISH);
		args.putBoolean("multi", false);
		args.putLong("start", start);
		args.putLong("finish", finish);
		args.putString("listener", lst);
		f.setArguments(args);

		return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();
        start = param.getLong("start", 0);
        finish = param.getLong("finish", 0);
        // The count includes both ends: with finish − start = 6 × 86400 it is 7 days. A finish of
        // 0 or -1 means no fixed end.
        if(finish > 0)
        	count = (int)((finish-start)/86400L)+1;
        else
        	count = 0;
        // finish above 0 selects row 1 (the limited course), -1 selects row 0 and 0 selects row 2.
        // A negative finish other than -1 leaves selectedMode untouched.
        if(finish > 0)
        	selectedMode= 1;
        else if(finish == -1)
        	selectedMode = 0;
        else if(finish == 0)
        	selectedMode = 2;
	}

	@Override
	void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws){
   		// Clears the earlier rows so that repeated calls after every change redraw the list rather
   		// than append to it.
   		ws.removeAllViewsInLayout();
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container, false);
   		TextView hdText = ll.findViewById(R.id.header);
   		hdText.setText("Продолжительность курса");
		ws.addView(ll);

		// The count is passed in so the item list is built from the current day count.
		items = Config.taskLongItems(count);
		arrImage = new ImageView[items.length];
   		for(int i=0; i<items.length; i++){
			ws.addView(addViewItem1(inflater, container, items[i].title, i));
			addDiv(inflater, container, ws);
			}
   		if(items[selectedMode].value == FTask.TASK_CONT_MODE_LIMITED){
   			LinearLayout exthd = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container, false);
   			TextView exttext = exthd.findViewById(R.id.header);
   			exttext.setText("Дата начала курса");
   			ws.addView(exthd);
   			
   			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.menu_item_value, container, false);
   			dateText = rl.findViewById(R.id.value);
   			rl.setOnClickListener(new View.OnClickListener() {
   				
	    		@Override
    		    public void onClick(View view) {
    		    	DatePickerDialog.OnDateSetListener lst = new DatePickerDialog.OnDateSetListener(){
    		    		
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				        	DateManager dm = new DateManager(day,month,year+1900);
				        	start = dm.getStartTime();
				        	// Picking a start later than finish moves finish forward to match, so
				        	// start never exceeds finish. count is then recomputed from the two
				        	// dates.
				        	if(start>finish)
				        		finish = start;
				        	count = (int)((finish-start)/86400L)+1;
				        	updateList();
						}
    		    	};
    		    	CDateDialog dlg = new CDateDialog(getActivity(), lst, new DateManager(start));
    		    	dlg.show();
    		    }
   			});
			ws.addView(rl);

   			LinearLayout finhd = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container, false);
   			TextView fintext = finhd.findViewById(R.id.header);
   			fintext.setText("Дата завершения куса");
   			ws.addView(finhd);
   			
   			RelativeLayout finishview = (RelativeLayout)inflater.inflate(R.layout.menu_item_value, container, false);
   			finishText = finishview.findViewById(R.id.value);
   			finishview.setOnClickListener(new View.OnClickListener() {
   				
	    		@Override
    		    public void onClick(View view) {
    		    	DatePickerDialog.OnDateSetListener lst = new DatePickerDialog.OnDateSetListener(){
    		    		
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				        	DateManager dm = new DateManager(day,month,year+1900);
				        	finish = dm.getStartTime();
				        	// The mirror rule: a finish earlier than start pulls start back to it.
				        	if(finish<start)
				        		start = finish;
				        	count = (int)((finish-start)/86400L)+1;
				        	updateList();
						}
    		    	};
    		    	CDateDialog dlg = new CDateDialog(getActivity(), lst, new DateManager(finish));
    		    	dlg.show();
    		    }
   			});
			ws.addView(finishview);

   			// Called only inside the limited branch, because dateText and finishText exist only
   			// when these rows were built.
   			updateDateText();
   			}
	}
	
	void updateDateText(){
    	DateManager dm = new DateManager(start);
    	DateManager fm;
    	dateText.setText(dm.toString(getActivity().getApplicationContext()));
    	fm = new DateManager(finish);
    	finishText.setText(fm.toString(getActivity().getApplicationContext()));
    }
	
	@Override
    void onMasterItemChange(int mode){
    	// Choosing row 0 drops the day count before the list is rebuilt.
    	if(mode==0)	
    		count = 0;
    	addViewItems(inflater, container, ws);
    }
   
   	@Override
	void afterMasterItemChange(int mode){
   		if(items[selectedMode].value == FTask.TASK_CONT_MODE_LIMITED){
   			// Opens a 3–90 day dialog starting at the current count, or at 7 days when none is
   			// set. The answer arrives in onInput.
   			int cnt = count > 0 ? count : 7;
			CNumberDialog dlg = CNumberDialog.newInstance("Количество дней", 3, 90, cnt, getFragmentTag());
			dlg.show(getFragmentManager(), "TaskDuration");
		}
   	}
    
    
	@Override
	public void	onInput(String tag, int result){
		if(result == -1){
			// A cancelled dialog returns to row 0 only if no count was set yet; otherwise the
			// earlier limited course stays.
			if(count == 0){
				selectedMode=0;
				addViewItems(inflater, container, ws);
			}
		}
		else{
			count=result;
			// With no start yet, the course begins today.
			if(start==0){
	   			DateManager dm = new DateManager();
				start = dm.getStartTime();
			}
			// Finish is the start of the last day. For count 7 it is start + 6 × 86400 = start +
			// 518400. At most 89 × 86400 here, which fits in int.
			finish = start+(count-1)*24*3600;
			addViewItems(inflater, container, ws);
		}
		arrImage[selectedMode].setVisibility(ImageView.VISIBLE);		
	}

	private void updateList(){
		addViewItems(inflater, container, ws);
		// After a date change the limited-course row (row 1) is selected again on the rebuilt
		// list.
		setSelected(1);
	}
	
	
	
	@Override
	String headerText(){
		return "Период активности";
	}
	
	@Override
	String okButtonText(){
		return "Сохранить";
	}
		
	@Override
	boolean save(){
		// selectedMode now returns the mode value of the chosen row rather than its index.
		selectedMode = items[selectedMode].value;
		if(selectedMode == FTask.TASK_CONT_MODE_LIMITED){
			dm = new DateManager(start,CTask.TaskPeriodType.Day);
			// Adds count − 1 days because the start day is already part of the course.
			dm.addDaysToFinish(count-1);
		}
		return true;
	}

	@Override
	public String getFragmentTag(){
		return "SetStartFinish";
	}

}
