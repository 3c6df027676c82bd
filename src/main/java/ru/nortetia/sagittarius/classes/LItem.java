/*
 * Loads the item rows of one category under several date filters and orders, and finds an item by
 * id within the loaded list.
 */
package ru.nortetia.sagittarius.classes;

import ru.nortetia.sagittarius.DateManager;

public class LItem extends ADataSet<CItem> {
	public LItem () {}	
	
	public LItem (int category) {
		super ("SELECT  *  from item WHERE category=? ORDER BY _order", 
				new String[] {Integer.toString(category)});
	}

	public LItem (int category, long sTime, long eTime) {
		// Keeps rows that started at or before sTime and finish at or after eTime. Rows whose
		// finish is 0 match whatever eTime is.
		super ("SELECT  *  from item WHERE category=? AND start<=? AND (finish>=? OR finish=?)  ORDER BY _order", 
				new String[] {Integer.toString(category), 
								Long.toString(sTime), 
								Long.toString(eTime), 
								"0"});
	}

	public LItem (int category, String sortDirection) {
		// направление сортировки допускается только ASC или DESC
		super ("SELECT  *  from item WHERE category=? ORDER BY time "+
				("DESC".equalsIgnoreCase(sortDirection) ? "DESC" : "ASC"), 
				new String[] {Integer.toString(category)});
	}
	
	public LItem (int category, DateManager dm) {
		// The start time must fall within the closed range given by the DateManager's start and
		// end times.
		super ("SELECT  *  from item WHERE category=? AND start>=? AND start<=? ORDER BY time ASC", 
				new String[] {Integer.toString(category), 
								Long.toString(dm.getStartTime()),
								Long.toString(dm.getEndTime())});
	}
	
	@Override
	CItem getNew() {
		return new CItem();
	}

	/*
	 * Возвращает описание элемента по его ID
	 * null - не найден искомый элемент
	 */
	public CItem getItemByID (int IDitem) {
		
		// Searches the loaded list in order and runs no query.
		for (int i=0; i<list.size(); i++) {
			if (list.get(i)._id==IDitem) return list.get(i);
		}
		return null;
	}
}
