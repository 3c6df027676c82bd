/*
 * Pairs a display title with a click listener on ADataEntity's "relation" table; setData and
 * cursorToFields handle only _id, so title, listener and the separate id field stay in memory.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;
import android.view.View;

public class CLink extends ADataEntity {

	public int		id;
    public String   title;
    public View.OnClickListener  listener;
	
	public CLink() {
		super("relation");
		
		_id = 0;
		title = "";
	}
	
	public CLink(String name, View.OnClickListener lst) {
		super("relation");
		
		_id = 0;
		title = name;
		listener = lst;
	}
	
	@Override
	protected void setData() {
		if(_id > 0)
			cv.put("_id", _id);
	}

	@Override
	protected int cursorToFields(Cursor c) {
		int res = 0;
		
		try 
		{
			_id = c.getInt(c.getColumnIndex("_id"));
		}
		catch (Exception e)
		{
			res = -1;
		}

		return res;
	}

}
