/*
 * Builds lists of CTask items from task-table queries, with each constructor choosing its own
 * filter on the archive, check, period, topic or profile columns. One constructor instead derives
 * tasks from the entries of a timer program, and addTask saves a new task before appending it.
 * getItemByID searches the loaded list only, while the two static checks query the database
 * directly for rows of one category.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ru.nortetia.sagittarius.Environment;

public class LTask extends ADataSet<CTask>{

	public LTask() {
	}

	// tasks of the demo block
	public LTask(String demo){demoMode=true;demoBlock = demo;}

	/**
	 * Periods are matched by their ordinal, so reordering the TaskPeriodType constants changes
	 * which rows match.
	 */
	public LTask(CTask.TaskPeriodType period){
		super("SELECT  *  from task WHERE period=? ORDER BY _id",new String[]{Integer.toString(period.ordinal())});
		}

	public LTask(CTask.TaskPeriodType period,int is_event){
		super("SELECT  *  from task WHERE _order=? AND period=? AND is_check='0' ORDER BY _id",new String[]{Integer.toString(is_event),Integer.toString(period.ordinal())});
		}

	public LTask(int topic, CTask.TaskPeriodType period){
		super("SELECT  *  from task WHERE topic=? AND period=? AND is_check='0' ORDER BY _id",new String[]{Integer.toString(topic),Integer.toString(period.ordinal())});
		}
	
	public LTask(CProfile oProfile) {
		super("SELECT  *  from task WHERE profile=? AND archive='0' ORDER BY _order",new String[] {Integer.toString(oProfile._id)});
        }

	public LTask(CProfile oProfile, CTask.TaskPeriodType period) {
		super("SELECT  *  from task WHERE archive='0' AND is_task='1' AND is_alarm='0' AND is_check='0' AND period=? ORDER BY _id",new String[] {Integer.toString(period.ordinal())});
		}

	public LTask(int profile, int topic, CTask.TaskPeriodType period) {
		super("SELECT  *  from task WHERE topic=? AND archive='0' AND category<>'15' AND period=? ORDER BY _id",new String[] {Integer.toString(topic),Integer.toString(period.ordinal())});
		}
			
	// tasks having the given flag column set
	public LTask(CProfile oProfile, String column) {
		// column is pasted into the SQL text, so it must name an existing column of task.
		super("SELECT  *  from task WHERE archive='0' AND " + column + "='1' ORDER BY _id", new String[]{});
		}
	
	/**
	 * All three filters are exact matches, so archive 0 and archive 1 give disjoint lists for the
	 * same topic.
	 */
	public LTask(int topic, int is_check, int archive) {
		super("SELECT  *  from task WHERE topic=? AND is_check=? AND archive=? ORDER BY _id",new String[] {Integer.toString(topic), Integer.toString(is_check),Integer.toString(archive)});
		}
 
	/**
	 * Only rows with category 0 are listed, narrowed further by is_check.
	 */
	public LTask(int is_check) {
		super("SELECT  *  from task WHERE category=0 AND is_check=? ORDER BY _id",new String[] {Integer.toString(is_check)});
		}	

	public LTask(CTopic oTopic, int archive) {
		super("SELECT  *  from task WHERE head=? AND archive=? ORDER BY _id", new String[] {Integer.toString(oTopic._id), Integer.toString(archive)});
		}
	
	public LTask(CProfile oProfile, int topic_id, int is_check) {
		super("SELECT  *  from task WHERE archive='0' AND topic=? AND is_check=? ORDER BY _id", new String[] {Integer.toString(topic_id),Integer.toString(is_check)});
		}

	/**
	 * The search text is wrapped in % on both sides, so it matches anywhere in the title or
	 * description, and any % or _ inside it acts as a LIKE wildcard.
	 */
	public LTask(String search, int is_check) {  // List of tasks by title and description
		super("SELECT  *  from task WHERE archive='1' AND is_check=? AND (title LIKE ? OR description LIKE ?) ORDER BY _order ASC", new String[] {Integer.toString(is_check),"%"+search+"%","%"+search+"%"});
	      }

	public LTask(int profile,CTask.TaskPeriodType periodtype,int date_mode) {
		  super("SELECT  *  from task WHERE archive='0' AND profile=? AND is_check='1' AND period=? AND date_mode=? ORDER BY _id",new String[] {Integer.toString(profile),Integer.toString(periodtype.ordinal()),Integer.toString(date_mode)});
		}

    // One task for each entry of the timer program
    public LTask(LTimerProgram list) {
      // Tasks follow the program's order, and two entries with the same _id_task yield two
      // separate CTask objects.
      for(int i=0; i<list.size(); i++){
        CTask item = new CTask(list.list.get(i)._id_task);
        this.list.add(item);
        }
      }

    /**
     * Factory override for ADataSet; each call returns a fresh CTask.
     */
    @Override CTask getNew() {
		return new CTask();
	}

	// Add a new task
	public void addTask(String title) {
		// create task object
		CTask oTask = new CTask();
		// Only the title is set, and every other field keeps what the no-argument constructor gave
		// it.
		oTask.title = title;
		// write to db and update id
		oTask.saveMe();		
		this.list.add(oTask);
		}
		
	/**
	 * A linear scan that returns the first item with a matching _id, or null when none is loaded.
	 */
	public CTask getItemByID(int id){
		for (int i=0; i<list.size();i++){
			if (list.get(i)._id == id) return list.get(i);
		}
		return null;
	}
	
	/**
	 * Returns true when at least one task row has category -1; a null cursor or an SQLException
	 * gives false.
	 */
	public static boolean isDemoTask(){
		String constQueryOneTask = "SELECT  *  from task WHERE category=?";
		String[] arg = {"-1"};
		Cursor cursor;
		try {SQLiteDatabase db  = Environment.db.getReadableDatabase();
			cursor = db.rawQuery(constQueryOneTask, arg);
			if (cursor==null) return false;
			// Only the row count matters, so the cursor is closed before the result is returned.
			int num = cursor.getCount(); // number of records
			cursor.close();
			return num>0;
      	} catch (SQLException e) { return false; }
	}

    /**
     * The same check as isDemoTask, but for category -2.
     */
    public static boolean isDemoCheck(){
        String constQueryOneTask = "SELECT  *  from task WHERE category=?";
        String[] arg = {"-2"};
        Cursor cursor;
        try {SQLiteDatabase db  = Environment.db.getReadableDatabase();
            cursor = db.rawQuery(constQueryOneTask, arg);
            if (cursor==null) return false;
            int num = cursor.getCount(); // number of records
            cursor.close();
            return num>0;
        } catch (SQLException e) { return false; }
    }

}
