/*
 * Maps one row of the profile table to public fields. setData copies the fields into cv under
 * their column names for writing, and cursorToFields fills them back from a cursor row. The int
 * constructor loads an existing row by id through loadMe.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;

public class CProfile extends ADataEntity {
	public String title = "";
	public int order = 0;
	public int tab;
	public int gravity;
	public int taskMode;
	public int checkMode;
	public int noteMode;
	public int topicMode;
	public int preset;
	public int period;

	public CProfile () {
		super("profile");
		_id = 0;
	}
	
	public CProfile (String title) {
		super("profile");
		_id = 0;
		this.title = title;
	}
	
	public CProfile (String title, CTopic topic) {
		super("profile");
		_id = 0;
		this.title = title;
		// The profile keeps only the topic's id, stored in the topic_mode column.
		topicMode = topic._id;
	}
	
	public CProfile (int _id) {
		this();
		loadMe(_id);
	}

	@Override
	protected void setData() {
		// The id is put only when positive, so a new profile with id 0 leaves _id out of the
		// written values.
		if (_id>0)
			cv.put("_id", _id);
		cv.put("title", title);
		cv.put("_order", order);
		cv.put("gravity", gravity);
		cv.put("tab", tab);
		cv.put("task_mode", taskMode);
		cv.put("check_mode", checkMode);
		cv.put("note_mode", noteMode);
		cv.put("topic_mode", topicMode);
		cv.put("preset", preset);
		cv.put("period", period);
	}


	@Override
	protected int cursorToFields(Cursor c) {
		int res = 0;
		// A failed read of any column makes the method return -1. Fields read before the failure
		// keep their new values.
		try {
			_id = c.getInt(c.getColumnIndex("_id"));
			title = c.getString(c.getColumnIndex("title"));
			order = c.getInt(c.getColumnIndex("_order"));
			gravity = c.getInt(c.getColumnIndex("gravity"));
			tab = c.getInt(c.getColumnIndex("tab"));
			taskMode = c.getInt(c.getColumnIndex("task_mode"));
			checkMode = c.getInt(c.getColumnIndex("check_mode"));
			noteMode = c.getInt(c.getColumnIndex("note_mode"));
			topicMode = c.getInt(c.getColumnIndex("topic_mode"));
			preset = c.getInt(c.getColumnIndex("preset"));
			period = c.getInt(c.getColumnIndex("period"));
		} catch (Exception e) {
			res = -1;
		}
		return res;
	}
}
