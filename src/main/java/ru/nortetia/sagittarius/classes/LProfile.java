/*
 * Loads profile rows into a list and keeps one of them marked as current. The no-argument
 * constructor creates a default profile when the table is empty, and addProfile saves a profile,
 * appends it, selects it and stores its id in Settings.
 */
package ru.nortetia.sagittarius.classes;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.Settings;

public class LProfile extends ADataSet<CProfile>{
	public CProfile profile; private int pointer;
	public LProfile() {
		// The emptiness check below relies on this base constructor having already filled the list
		// from the query.
		super("SELECT * from profile ORDER BY _order", new String[]{});

        // create tab
		if (this.size()==0) addProfile(Config.tabDefaultTitle());
		
     }
	
	public LProfile(CTopic topic){
    	super("SELECT * from profile WHERE topic_mode=? ORDER BY _id",new String[]{Integer.toString(topic._id)});
     }

	public LProfile(int demo){
    	super("SELECT * from profile WHERE preset=?",new String[]{Integer.toString(demo)});
     }
	
	@Override
	CProfile getNew() {
		return new CProfile();
	}
	
	//  Add a new profile by title
	public void addProfile(String title) {
		// create profile object
		CProfile oProfile = new CProfile(title);
		// write to db and update id
		oProfile.saveMe();
		
		this.list.add(oProfile);
		this.profile = oProfile;
		this.pointer = this.size()-1;
		// This is read after saveMe, so the setting stores the id assigned on saving.
		Settings.profileID = this.profile._id;
		Settings.saveSettings();
	}

}
