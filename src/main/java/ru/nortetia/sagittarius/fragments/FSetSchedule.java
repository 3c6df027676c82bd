/*
 * Edits a schedule as a set of bits over one of three lists: times within a day (mode 0), weekdays
 * (mode 1) or days of the month (mode 2). The incoming schedule value is used directly as the
 * multi-select state when the rows are drawn. save remaps the chosen rows to the bits given by
 * each item's value.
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

public class FSetSchedule	extends FMenu {
	
	int mode = 0;
	int schedule = 0;
	Config.ListItem[] items = null;
	
	public static FSetSchedule newInstance(int mode, int schedule, String lst) {
		FSetSchedule f = new FSetSchedule();
		Bundle args = new Bundle();
		args.putBoolean("multi", true);
		args.putInt("mode", mode); 
		args.putInt("schedule", schedule); 
		args.putString("listener", lst);
		f.setArguments(args);

		return f;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();
        mode = param.getInt("mode", 0);
        schedule = param.getInt("schedule", 0);
    }
	
   	@Override
   	void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws){
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container, false);
   		TextView hdtext = ll.findViewById(R.id.header);
   		// The header text and the item list both depend on mode, so the two switches must stay in
   		// step.
   		switch(mode){
   		case 0:
   	   		hdtext.setText("В течение дня");
   	   		break;
   		case 1:
   	   		hdtext.setText("По дням недели");
   	   		break;
   		case 2:
   	   		hdtext.setText("По числам месяца");
   	   		break;
   		}
		ws.addView(ll);

		switch(mode){
   		case 0:
   			items = Config.scheduleDayList();
   			break;
   		case 1:
   			items = Config.scheduleWeekList();
   			break;
   		case 2:
   			items = Config.scheduleMonthList();
   			break;
   		}		
		
		arrImage = new ImageView[items.length];
   		for(int i=0; i<items.length; i++){
			ws.addView(addViewItem1(inflater, container, items[i].title, i));
			if(i!=items.length-1)
				addDiv(inflater, container, ws);
			}
		// The stored schedule is handed straight to setMultiSelected as the selection state,
		// without remapping it through the item values.
		selectedMode = schedule;
		setMultiSelected(arrImage, selectedMode);

   	}

	@Override
	String headerText(){
		return "Расписание";
		}

	@Override
	String okButtonText(){
		return "Сохранить";
		}
	
	@Override
	boolean save(){
		int result = 0;
   		for(int i=0; i<items.length; i++){
   			// Row i is tested as bit i+1 and, when set, turns on the bit named by items[i].value.
   			// If item values equal i+1 the value passes through unchanged.
   			if(Environment.getBitParam(selectedMode, i+1))
   				result = Environment.setBitParam(result, items[i].value);
   			}
   		selectedMode = result;
		return true;
		}

	@Override
	public String getFragmentTag(){
		return "SetSchedule";
		}
	
}
