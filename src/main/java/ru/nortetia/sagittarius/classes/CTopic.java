/*
 * Maps one row of the topic table, tied to a profile or course id and a category. It can also
 * build a course topic from an XML node: it saves the topic and then imports the node's task, note
 * and check elements as child objects. The fields expanded and view live only in memory, and
 * setData writes neither of them.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.nortetia.sagittarius.Environment;

public class CTopic extends ADataEntity {
	public String title = "";
	public int profileID = 0;
	public int category = 0;
	public int order = 0;
	
	public boolean expanded = false;
	public TextView view = null;

		
	public CTopic () {
		super("topic");
		_id = 0;
	}
	
	public CTopic (int _id) {
		this();
		loadMe(_id);
	}
	
	public CTopic (String title, int profileID, int category) {
		super("topic");
		_id = 0;
		this.title = title;
		this.profileID = profileID;
		this.category = category;
	}

	/**
	 * The title and order attributes are required. A missing one throws NullPointerException, and
	 * a non-numeric order throws NumberFormatException, in both cases before saveMe runs.
	 */
	public CTopic(CCourse course, Node n) {
		this();
		NamedNodeMap listAttributes = n.getAttributes();
		profileID = course._id;
		// категория тем курса
		category = LTopic.TOPIC_CATOGORY_COURSE;
		title = listAttributes.getNamedItem("title").getNodeValue();
		order = Integer.parseInt(listAttributes.getNamedItem("order").getNodeValue());
		// The topic is saved before its children are built, since each child is given this topic.
		saveMe();
		// tasks import
		NodeList nodes = ((Element) n).getElementsByTagName("task");			
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				new CTask(this, node);
		}
		// notes import
		nodes = ((Element) n).getElementsByTagName("note");			
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
				new CNote(this, node);
		}
		// checks import
		nodes = ((Element) n).getElementsByTagName("check");			
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Check elements are imported as CTask objects, with the extra true argument.
			if (node.getNodeType() == Node.ELEMENT_NODE)
				new CTask(this, node, true);
		}		
	}
	
	@Override
	protected void setData() {
		if (_id>0)
			cv.put("_id", _id);
		cv.put("title", title);
		cv.put("profile", profileID);
		cv.put("category", category);
		cv.put("_order", order);
	}

	
	@Override
	protected int cursorToFields(Cursor c) {
		int res = 0;
		try {
			_id = c.getInt(c.getColumnIndex("_id"));
			title = c.getString(c.getColumnIndex("title"));
			profileID = c.getInt(c.getColumnIndex("profile"));
			category = c.getInt(c.getColumnIndex("category"));
			order = c.getInt(c.getColumnIndex("_order"));
		} catch (Exception e) {
			res = -1;
		}
		return res;
	}
	
	/*
	 * Удаляет все темы по курсу,
	 * ошибки выполнения игнорируются
	 */
	public static void deleteByCourse (CCourse course) {
		// Course topics are matched by the course id stored in the profile column together with
		// the course category, both bound as strings.
		String sql = "DELETE FROM topic WHERE profile=? AND category=?";
		String arg[] = {Integer.toString(course._id), 
				        Integer.toString(LTopic.TOPIC_CATOGORY_COURSE)};
		try {
			SQLiteDatabase db = Environment.db.getWritableDatabase();
			db.execSQL(sql, arg);
		} catch (SQLException e) {
		}
	}
}
