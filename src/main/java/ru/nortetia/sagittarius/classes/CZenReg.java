/*
 * Maps one row of the register table: an item id, a time, a value, a rating and a comment. It also
 * finds the register row for an item within a period.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;

import ru.nortetia.sagittarius.DateManager;

public class CZenReg extends ADataEntity {
	public int item;
	public long time;
	public int value;
	public int rating;
	public String comment;

	public CZenReg () {
		super("register");
		_id = 0;
	}
	
	/**
	 * A new record starts with value 0, rating 5 and an empty comment.
	 */
	public CZenReg (CItem item, long time) {
		this();
		this.item = item._id;
		this.time = time;
		value = 0;
		rating = 5;
		comment = "";
	}
	
	public CZenReg (int id) {
		this();
		loadMe(id);
	}

	@Override
	void setData() {
		if (_id>0)
			cv.put("_id", _id);
		cv.put("item", item);
		cv.put("time", time);
		cv.put("value", value);
		cv.put("rating", rating);
		cv.put("comment", comment);
	}


	@Override
	int cursorToFields(Cursor c) {
		int res = 0;
		try {
			_id = c.getInt(c.getColumnIndex("_id"));
			item = c.getInt(c.getColumnIndex("item"));
			time = c.getLong(c.getColumnIndex("time"));
			value = c.getInt(c.getColumnIndex("value"));
			rating = c.getInt(c.getColumnIndex("rating"));
			comment = c.getString(c.getColumnIndex("comment"));
		} catch (Exception e) {
			res = -1;
		}
		return res;
	}
	
	public static CZenReg getRegByItem (CItem item, DateManager period) {
		LZenReg res = new LZenReg(item, period);
		// Returns null when nothing matches. Otherwise only the first row is used, and it is
		// reloaded by id with a second query.
		if (res.size()==0) return null;
		return new CZenReg(res.getList().get(0)._id);
	}
}
