/*
 * Loads the register rows of one task, either all of them or those within a period, and
 * getTotalReg folds them into a single summary entry.
 */
package ru.nortetia.sagittarius.classes;

import ru.nortetia.sagittarius.DateManager;

public class LRegister extends ADataSet<CRegister>{
	CTask task;
	DateManager dm;
	
	public  LRegister() {};
	public  LRegister(CTask oTask) {
      super("SELECT  *  from register WHERE task=? ORDER BY time DESC", new String[] {Integer.toString(oTask._id)});
      this.task = oTask;
      this.dm = null;
	}
	/**
	 * Both bounds are inclusive and come from the period's start and end times.
	 */
	public  LRegister(CTask oTask, DateManager mdate) {  // registers for the period
	      super("SELECT  *  from register WHERE task=? AND time>=? AND time<=? ORDER BY time DESC",
	    		  new String[] {Integer.toString(oTask._id), Long.toString(mdate.getStartTime()), Long.toString(mdate.getEndTime())});
	      this.task = oTask;
	      this.dm = mdate;
		} ; 	

	/**
	 * An empty list gives CRegister(task, dm, true). Otherwise value and total both hold the int
	 * sum of all values; for example, values 3, 5 and -2 give 6.
	 */
	public CRegister getTotalReg(){
		CRegister oReg;
		if (this.size()==0) {
			oReg = new CRegister(task,dm,true);
			return oReg;
		}
		int value = 0;
		for(int i=0; i<this.size(); i++) value += this.list.get(i).value;
		oReg = new CRegister(task,dm,false);
		oReg.value = value;
		oReg.total = value;
		return oReg;
	}
	@Override
	CRegister getNew() {
		return new CRegister();
	}
}
