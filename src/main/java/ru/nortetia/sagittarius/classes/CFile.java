/*
 * Stores a file attachment row through ADataEntity under "files". The owner constructors copy the
 * owner's ids: a file made from a task has noteID 0, and one made from a note has taskID 0; both
 * take the topic from the owner. setData and cursorToFields map the fields to columns, with type
 * stored under mime.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;

public class CFile extends ADataEntity {
	
	public int		taskID;
	public int 		noteID;
	public int 		topicID;
	public String  	path;
	public String  	title;
	/**
	 * A long, read back with getLong, so values beyond the int range survive the round trip.
	 */
	public long		size;
	public String  	type;
	public String  	storageURL;
	public String  	comment;
		
	/**
	 * 
	 * constructor
	 */
	public CFile() {
		super("files");
		
		_id = 0;
		taskID = 0;
		noteID = 0;
		topicID= 0;
		path = "";
		title = "";
		size = 0;
		type = "";
		storageURL = "";
		comment = "";
	}
	

	/**
	 * Copies the task's _id and topic; if the task is unsaved, taskID is 0, the same as a file
	 * with no task.
	 */
	public CFile(CTask task) {
		super("files");
		
		_id = 0;
		taskID = task._id;
		noteID = 0;
		topicID= task._id_topic;
		path = "";
		title = "";
		size = 0;
		type = "";
		storageURL = "";
		comment = "";
	}
	
	public CFile(CNote note) {
		super("files");
		
		_id = 0;
		taskID = 0;
		noteID = note._id;
		topicID= note._id_topic;
		path = "";
		title = "";
		size = 0;
		type = "";
		storageURL = "";
		comment = "";
	}

	public CFile(int id) {
		this();
		loadMe(id);
	}
	
	@Override
	protected void setData() {
		// _id is sent only when positive, so a new file with _id 0 sends none.
		if(_id > 0)
			cv.put("_id", _id);
		
		cv.put("task", taskID);
		cv.put("note", noteID);
		cv.put("topic", topicID);
		cv.put("path", path);
		cv.put("title", title);
		cv.put("size", size);
		cv.put("mime", type);
		cv.put("storage_url", storageURL);
		cv.put("comment", comment);
	}

	@Override
	protected int cursorToFields(Cursor c) {
		// Returns 0 on success and -1 when any column read throws; fields read before the failure
		// keep their new values.
		int res = 0;
		
		try 
		{
			_id = c.getInt(c.getColumnIndex("_id"));
			taskID = c.getInt(c.getColumnIndex("task"));
			noteID = c.getInt(c.getColumnIndex("note"));
			topicID= c.getInt(c.getColumnIndex("topic"));
			path = c.getString(c.getColumnIndex("path"));
			title = c.getString(c.getColumnIndex("title"));
			size = c.getLong(c.getColumnIndex("size"));
			type = c.getString(c.getColumnIndex("mime"));
			storageURL = c.getString(c.getColumnIndex("storage_url"));
			comment = c.getString(c.getColumnIndex("comment"));
		}
		catch (Exception e)
		{
			res = -1;
		}

		return res;
	}

}
