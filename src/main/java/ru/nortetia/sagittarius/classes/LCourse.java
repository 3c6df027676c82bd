/*
 * Loads course rows sorted by _order, either all of them or those with one status.
 */
package ru.nortetia.sagittarius.classes;

public class LCourse extends ADataSet<CCourse> {

	public LCourse () {
		super ("SELECT * from course ORDER BY _order",
				new String[0]);
	}
	
	public LCourse (int status) {
		super ("SELECT * from course WHERE status=? ORDER BY _order",
				new String[] {Integer.toString(status)});
	}
	
	@Override
	CCourse getNew() {
		return new CCourse();
	}
	
	/**
	 * Returns one above the highest loaded order: orders 3 and 7 give 8, and an empty list gives
	 * 1.
	 */
	public int newOrder () {
		int max = 0;
		for (int i=0; i<list.size(); i++) {
			int order = list.get(i).order;
			if (order>max) max = order;
		}
		return max+1;
	}
}
