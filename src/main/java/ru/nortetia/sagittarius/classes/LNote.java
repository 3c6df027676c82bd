package ru.nortetia.sagittarius.classes;

import java.util.ArrayList;

import ru.nortetia.sagittarius.DateManager;

/**
 * Note list; each constructor hands the superclass one SQL query and its bound arguments.
 */
public class LNote extends ADataSet<CNote> {
	
	public  LNote() {}
	
	public  LNote(CTask oTask) {
    	  super("SELECT  *  from note WHERE task=?"
        	+ " ORDER BY time", new String[] {Integer.toString(oTask._id)});
	}

	public  LNote(CProfile oProfile) {
    	  super("SELECT  *  from note WHERE profile=?"
        	+ " ORDER BY time DESC", new String[] {Integer.toString(oProfile._id)});
	}
	public  LNote(int profile, int topic) {  // Not archived notes of the topic
    	  super("SELECT  *  from note WHERE archive='0' AND topic=?"
        	+ " ORDER BY time DESC", new String[] {Integer.toString(topic)});
	}

	/**
	 * sortmode is pasted into the SQL text rather than bound, so it must be ASC, DESC or empty
	 * (SQLite then sorts ascending).
	 */
	public  LNote(int profile, int topic,String sortmode) {  // All notes of the topic
    	  super("SELECT  *  from note WHERE topic=?"
        	+ " ORDER BY time "+sortmode, new String[] {Integer.toString(topic)});
	}

	/**
	 * orderby follows the same rule as sortmode.
	 */
	public  LNote(int topic, String orderby) {  // Notes of the topic without a task
    	  super("SELECT  *  from note WHERE task='0' AND topic=?"
        	+ " ORDER BY time "+orderby, new String[] {Integer.toString(topic)});
	}

	public  LNote(int topic, String orderby, int archive) {  // Notes of the topic without a task, by archive flag
    	  super("SELECT  *  from note WHERE task='0' AND topic=?"
    	  	+" AND archive=?"
        	+ " ORDER BY time "+orderby, new String[] {Integer.toString(topic), Integer.toString(archive)});
	}

	public  LNote(CTopic oTopic, int archive,String orderby) {  // Notes under the head topic without a task
    	  super("SELECT  *  from note WHERE task='0' AND head=?"
            +" AND archive=?"
        	+ " ORDER BY time "+orderby, new String[] {Integer.toString(oTopic._id),Integer.toString(archive)});
	}

	/**
	 * BETWEEN includes both ends; if timea is greater than timez, no rows match.
	 */
	public  LNote(int topic, long timea,long timez) {  // All notes by selected period
    	  super("SELECT  *  from note WHERE (time BETWEEN ? AND ?) AND topic=?"
        	+ " ORDER BY time ASC", new String[] {Long.toString(timea),Long.toString(timez),Integer.toString(topic)});
	}
	/**
	 * The search text is wrapped in % so it matches anywhere; any % or _ inside it also act as
	 * LIKE wildcards.
	 */
	public  LNote(String search, int archive) {  // Notes matching the text in title or content
      super("SELECT  *  from note WHERE archive=?"
      + " AND (title LIKE ? OR content LIKE ?)"
      + " ORDER BY time DESC", new String[]{Integer.toString(archive),"%"+search+"%","%"+search+"%"});
	}
	
	/**
	 * work is always matched against the fixed value -3, not a field of oReg.
	 */
	public  LNote(CRegister oReg) {  // Notes attached to the register entry
    	  super("SELECT  *  from note WHERE task=? AND head=? AND work=?",
    			  new String[] {Integer.toString(oReg._id_task),Integer.toString(oReg._id),"-3"});
	}
	public LNote(int i, CTask currentRoutine) {
	  super("SELECT  *  from note WHERE work=? ", new String[] {Integer.toString(currentRoutine._id)});
	
	}
	  /**
	   * One day entry per distinct day among the notes, in order of first appearance, so a DESC
	   * query gives the newest day first. An empty list gives an empty array.
	   */
	  public DateManager[] getDayList(){
		  ArrayList<DateManager> dmlist = new ArrayList<DateManager>();
			boolean done; long time;
		  for(int i=0; i<size(); i++){
			  done = false; time = this.list.get(i).time;
			  // check in list
			  for (int j=0; j<dmlist.size(); j++)
				  if (dmlist.get(j).inside(time)) done = true;
			  // add news to the list
			  if (!done) dmlist.add(new DateManager(time,CTask.TaskPeriodType.Day));
		  } // for
		  DateManager[] arr = new DateManager[dmlist.size()]; // create array
		  for(int i=0;i<dmlist.size();i++) arr[i] = dmlist.get(i);  // copy data
		  return arr;
	  }
	  
//  Returning an array of months with records
	  public DateManager[] getMonthList(){  // List of months with records
		  ArrayList<DateManager> dmlist = new ArrayList<DateManager>();
			boolean done; long time;
		  for(int i=0; i<size(); i++){
			  done = false; time = this.list.get(i).time;
			  // check in list
			  for (int j=0; j<dmlist.size(); j++)
				  if (dmlist.get(j).inside(time)) done = true;
			  // add news to the list
			  if (!done) dmlist.add(new DateManager(time,CTask.TaskPeriodType.Month));
		  } // for
		  DateManager[] arr = new DateManager[dmlist.size()]; // create array
		  for(int i=0;i<dmlist.size();i++) arr[i] = dmlist.get(i);  // copy data
		  return arr;
	  }

	  /**
	   * Returns a new list holding the same CNote objects, not copies, for the notes whose time
	   * lies inside dm.
	   */
	  public LNote selectByPeriod(DateManager dm){
		  LNote newList = new LNote();
		  CNote note;
		  for(int i=0; i<this.size(); i++){
			  note = this.list.get(i);
			  if (dm.inside(note.time)) newList.list.add(note);  
		  }
		  return newList;
	  }

	@Override
	CNote getNew() {
		return new CNote();
	}
	
	/**
	 * Linear search; the first match wins and null means no note has that id.
	 */
	public CNote getItemByID(int id){
		for(int i=0; i<this.list.size(); i++){
			if (this.list.get(i)._id == id) return this.list.get(i);
		}
		return  null;
	}
	
}
