/*
 * Loads the register rows of one item within a period as CZenReg entries, oldest first, with both
 * period bounds inclusive.
 */
package ru.nortetia.sagittarius.classes;

import ru.nortetia.sagittarius.DateManager;

public class LZenReg extends ADataSet<CZenReg>{
	  
	public LZenReg(){};
	
	public LZenReg(CItem oItem, DateManager dm){  // registry map by selected item for the period
		super("SELECT  *  from register WHERE item=? AND time>=? AND time<=? ORDER BY time ASC",
				new String[]{Integer.toString(oItem._id),Long.toString(dm.getStartTime()),Long.toString(dm.getEndTime())});
	}

	@Override
	CZenReg getNew() {
		return new CZenReg();
	}
  
}
