/*
 * Loads the file rows attached to one task or one note, sorted by title, and counts the audio ones
 * among them.
 */
package ru.nortetia.sagittarius.classes;

public class LFile extends ADataSet<CFile> {

	
public LFile () {}
	
	public LFile (CTask task) {
		super ("SELECT * from files WHERE task=? ORDER BY title", 
				new String[] {Integer.toString(task._id)});
	}
	
	public LFile (CNote note) {
		super ("SELECT * from files WHERE note=? ORDER BY title", 
				new String[] {Integer.toString(note._id)});		
	}
	
	/*
	 * Возвращает количество аудиофайлов в списке
	 */
	public int audioFileCount () {
		int c = 0;
		for (int i=0; i<list.size(); i++) {
			CFile f = list.get(i);
			// This is a substring test on the type, and a null type throws NullPointerException.
			if (f.type.contains("mic/audio")) c++;
		}
		return c;
	}
	
	
	@Override
	CFile getNew() {
		return new CFile();
	}

}
