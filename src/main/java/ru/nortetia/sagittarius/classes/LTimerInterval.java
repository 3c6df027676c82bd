/*
 * Holds the timer intervals of one program, ordered by _order; the no-argument form skips the
 * query and starts with one default interval.
 */
package ru.nortetia.sagittarius.classes;

public class LTimerInterval extends ADataSet<CTimerInterval> {
	
	public LTimerInterval(){
		list.add(new CTimerInterval());
	}
	
	public LTimerInterval(int id_program){
	      super("SELECT * FROM timer WHERE task=? ORDER by _order",new String[]{String.valueOf(id_program)});
		}

	@Override
	CTimerInterval getNew() {
		return new CTimerInterval();
	}
	
}
