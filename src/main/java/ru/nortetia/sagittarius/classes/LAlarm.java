/*
 * Loads alarm rows, either all of them or those of one profile whose topic column equals the given
 * group.
 */
package ru.nortetia.sagittarius.classes;

////////// List of alarms
public class LAlarm extends ADataSet<CAlarm> {

	public LAlarm () {
		super("SELECT  *  from alarm", new String[0]);
	}
	
	public LAlarm (CProfile profile, int group) {
		super("SELECT  *  from alarm WHERE profile=? AND topic=?", 
				new String[] {Integer.toString(profile._id), Integer.toString(group)});
	}

	@Override
	CAlarm getNew() {
		return new CAlarm();
	}

}
