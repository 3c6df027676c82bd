/*
 * Loads topic rows by category code, by code range or by title search, or fills the list from a
 * string-array resource. The profileID and category fields record what the list was built for;
 * getHeader turns the category into a label, and addTopic gives each new topic the same profile
 * and category.
 */
package ru.nortetia.sagittarius.classes;

import android.content.Context;

import ru.nortetia.sagittarius.R;

public class LTopic extends ADataSet<CTopic>{

	/**
	 * Stays 0 for every constructor except the profile-filtered one; addTopic and the course
	 * header read it.
	 */
	public int profileID;
	public int category;
	
	/**
	 * These codes are stored in topic.category.
	 */
	public final static int TOPIC_CATOGORY_TASK = 1;
	public final static int TOPIC_CATOGORY_NOTE = 3;
	public final static int TOPIC_CATOGORY_CHECK = 5;
	public final static int TOPIC_CATOGORY_COURSE = 7;
	public final static int TOPIC_ARCHIVE_SECTION = 31;
	public final static int TOPIC_CATOGORY_ARCHIVE = 9;


	public final static int TOPIC_DAYMAP_TUNE = 21;
	public final static int TOPIC_DAYMAP_FOCUS = 22;
	public final static int TOPIC_DAYMAP_GOAL = 23;
	public final static int TOPIC_DAYMAP_NOTE = 24;

    public final static int TOPIC_DAY_CHECK = 16;
    public final static int TOPIC_DAY_TIMING = 17;
    public final static int TOPIC_DAY_NOTES = 18;

	public LTopic() {
		super();
	}


    /**
     * Only a mode containing SelectZenHint fills the list, with one CTopic per resource string and
     * profile and category set to 0. Any other mode adds nothing, and a null mode throws.
     */
    public LTopic(Context context, String mode) {
         // Mode mini instructions for Zen mode
        if (mode.contains("SelectZenHint")){
            String[] items = context.getResources().getStringArray(R.array.select_hint_array);
            for (int i=0; i<items.length;i++) list.add(new CTopic(items[i],0,0));
        }
    }

    /**
     * The range is inclusive, so 16 to 18 returns categories 16, 17 and 18. category keeps the
     * lower bound, so getHeader labels the list by it.
     */
    public LTopic(int category1, int category2, int profile){  // Topics in the category range
		super("SELECT * from topic WHERE category BETWEEN ? AND ? ORDER BY category",new String[]{Integer.toString(category1),Integer.toString(category2)});
		this.profileID = 0;
		this.category = category1;
		}
		
	
	public LTopic(int category){
		super("SELECT * from topic WHERE category=? ORDER BY _id",new String[]{Integer.toString(category)});
		this.profileID = 0;
		this.category = category;
		}
	
	// Search topics of the category by title
	public LTopic(String search, int category){
		super("SELECT  *  from topic WHERE category=? AND title LIKE ? ORDER BY _order ASC",new String[]{Integer.toString(category),"%"+search+"%"});
		}

		
	//For profiles
	public LTopic(int profile, int category){
        // courses and archive sections are filtered by profile
	      super((category==TOPIC_CATOGORY_COURSE || category==TOPIC_ARCHIVE_SECTION) ? 
	    		"SELECT * from topic WHERE category=? AND profile=? ORDER BY _id" : "SELECT * from topic WHERE category=? ORDER BY _id",
	    		(category==TOPIC_CATOGORY_COURSE || category==TOPIC_ARCHIVE_SECTION) ? 
	    		new String[]{Integer.toString(category),Integer.toString(profile)}:
	    		new String[]{Integer.toString(category)});
	        // The profile is stored even when the query did not filter by it. For example,
	        // category 3 with profile 2 queries only category 3, yet addTopic still tags new
	        // topics with profile 2.
	        this.profileID = profile;
			this.category = category;
	      }
	
	/**
	 * Categories 1, 3 and 5 map to fixed labels, 7 maps to the title of a CCourse built from
	 * profileID, and every other code gives an empty string.
	 */
	public String getHeader() {
		switch ( this.category ){
        case TOPIC_CATOGORY_TASK: return "Закладка ЗАДАЧИ";
        case TOPIC_CATOGORY_NOTE: return "Закладка ЗАМЕТКИ";
        case TOPIC_CATOGORY_CHECK: return "Закладка ОТЧЕТЫ";
        case TOPIC_CATOGORY_COURSE: return (new CCourse(this.profileID)).title; 
        default: return "";
        }
	  }
			
	/**
	 * Returns the position of the first topic with that _id, or -1 when none matches.
	 */
	public int findIndexByID(int id){
		int i = 0;
		for(i=0; i<this.size(); i++){
			if (this.list.get(i)._id==id) return i;
		}
		return -1;
	}
	
	@Override
	CTopic getNew() {
		return new CTopic();
	}

	
	public void addTopic(String title) {
    //  create topic object 
    CTopic item = new CTopic(title,this.profileID,this.category);
    //  write to db and update id 
    item.saveMe();
    this.list.add(item);
  }

	
	
}
