/*
 * Lists timer rows as CTimerProgram items: either the rows with task above zero, in _order, or
 * every row when an int is passed.
 */
package ru.nortetia.sagittarius.classes;

public class LTimerProgram extends ADataSet<CTimerProgram>{

	public LTimerProgram() {
	      super("SELECT  *  from timer WHERE task>'0' ORDER BY _order",new String[]{});
		}
	
	public LTimerProgram(int mode) {
		super("SELECT  *  from timer",new String[]{});
		}

	@Override
	CTimerProgram getNew() {
		return new CTimerProgram();
	}

}
