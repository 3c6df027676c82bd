/*
 * Edits how a task's completion is recorded. There are two single-choice groups: an evaluation
 * mode from Config.regModeItems, and a pair choosing between once a day and several times a day.
 * Bit 11 of the incoming reg_mode carries the second choice. onCreate splits it off, addViewItems
 * shows both groups, and save packs them back into one value in selectedMode.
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

public class FSetRegMode extends FMenu {

	Config.ListItem items[] = null;
	int reg_mode = 0;
	int check_mode = 0;
	boolean check_item = false;
	boolean multi_reg = false;

	public static FSetRegMode newInstance(int reg_mode, int check_mode, boolean isCheckItem, String lst){
		FSetRegMode f = new FSetRegMode();
 
        Bundle args = new Bundle();
        args.putInt("tag", FTask.SET_REG_MODE);
        args.putBoolean("multi", true);
        args.putInt("reg_mode", reg_mode);
        args.putInt("check_mode", check_mode);
        args.putBoolean("check_item", isCheckItem);
        args.putString("listener", lst);
        f.setArguments(args);

        return f;
	}	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();

		multiChoce=false;
		multiChoceExt = false;
		reg_mode = param.getInt("reg_mode", 0);
		check_mode = param.getInt("check_mode", 0);
		check_item = param.getBoolean("check_item", false);

		// bit 11 marks registration several times a day
		multi_reg = Environment.getBitParam(reg_mode, 11);
        // The flag is cleared so that bit 11 cannot mark any evaluation item when rows are matched
        // against reg_mode.
        reg_mode = Environment.clearBitParam(reg_mode, 11);
    }
	
	@Override
	void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws){
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container, false);
   		TextView hdtext = ll.findViewById(R.id.header);
   		hdtext.setText("Оценка результата выполнения");
		ws.addView(ll);

		items = Config.regModeItems();
		arrImage = new ImageView[items.length];
		for(int i=0; i<items.length; i++){
			ws.addView(addViewItem1(inflater, container, items[i].title, i));
			if(i!=items.length-1)
				addDiv(inflater, container, ws);
			// Evaluation rows are preselected when their value bit is set in the incoming mode.
			if(Environment.getBitParam(reg_mode, items[i].value))
				setSelected(i);
			}

		LinearLayout ll2 = (LinearLayout)inflater.inflate(R.layout.menu_item_header, container, false);
   		TextView hdtext2 = ll2.findViewById(R.id.header);
   		hdtext2.setText("Регистрировать выполнение задачи");
		ws.addView(ll2);
		// The second group uses the extended selection state, whose index ends up in extParam.
		arrImageExt = new ImageView[2];
       	ws.addView(addViewItem2(inflater, container, "Только один раз в день", 0));
		addDiv(inflater, container, ws);
       	ws.addView(addViewItem2(inflater, container, "Несколько раз в день", 1));
       	if(multi_reg)	setSelectedParam(1);
       	else			setSelectedParam(0);
		}

	@Override
	String headerText(){
		return "Результат выполнения";
	}

	@Override
	String okButtonText(){
		return "Сохранить";
	}
	
	@Override
	boolean save(){
		// Only row 1 gives an evaluation mode, encoded as bit 2; any other row saves 0.
		if(selectedMode == 1)
			selectedMode = Environment.setBitParam(0,2);
		else
			selectedMode = 0;
		
		// Row 1 of the second group ("several times a day") adds bit 11 again, matching what
		// onCreate removed.
		if(extParam == 1)
			selectedMode = Environment.setBitParam(selectedMode,11);

		return true;
	}

	@Override
	public String getFragmentTag(){
		return "SetRegMode";
	}
}
