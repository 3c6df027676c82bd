/*
 * Represents a course that ADataEntity persists under the name "course", with setData and
 * cursorToFields mapping each stored field to and from a column. A course can be built with empty
 * defaults, as a new active course with a random UUID, loaded by id, or imported from an XML
 * stream. Import takes the title from each sgt-course element, calls saveMe, and then builds one
 * CTopic per topic element. xmlExport goes the other way: it reads the course's topics through
 * LTopic and, for each topic, its tasks, notes and checks through LTask and LNote, then writes
 * them as nested elements. The inner MetaDataXML writes a single sgt-meta-data element that
 * includes the outer course's extID.
 */
package ru.nortetia.sagittarius.classes;

import android.database.Cursor;
import android.util.Xml;
import android.view.View;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Course entity
 */
public class CCourse extends ADataEntity {
	/**
	 * Codes stored in the status column; the no-argument constructor leaves status at 0, which
	 * matches none of them, while the named constructor sets ACTIVE.
	 */
	public static final int 	COURSE_STATUS_ACTIVE = 1;
	public static final int 	COURSE_STATUS_DEFERRED = 2;
	public static final int		COURSE_STATUS_EXECUTED = 3;
	public static final int 	COURSE_STATUS_ARCHIVED = 4;

	/**
	 * A random UUID string for courses created by name, empty after the no-argument constructor
	 * until loaded; getXML also writes it as the extid attribute.
	 */
	public String				extID;
	public String 				title;
	public String 				comment;
	/**
	 * Stored in the _order column rather than one named order.
	 */
	public int 					order;
	public String 				source;
	public int 					status;
	public int 					setting;
	public int 					level;
	public String				storage;
	public String				reference;

	/**
	 * In memory only: neither setData nor cursorToFields reads or writes expanded, view or
	 * metaData.
	 */
	public boolean 				expanded = false;
	public android.widget.TextView view = null;
	public MetaDataXML			metaData = null;
	
	/**
	 * 
	 * constructor
	 */
	public CCourse() {
		// Defaults that the loading and import constructors start from: _id 0, the placeholder
		// title, every other string empty and every number 0.
		super("course");
		
		_id = 0;
		extID = "";
		title = "Новый курс";
		comment = "";
		order = 0;
		source = "";
		status = 0;
		setting = 0;
		level = 0;
		storage = "";
		reference = "";
	}

	/**
	 * Builds a new active course named name at position o, with a fresh UUID as extID and source
	 * "Created"; _id stays 0 until saved.
	 */
	public CCourse(String name, int o) {
		super("course");
		
		_id = 0;
		extID = UUID.randomUUID().toString();
		title = name;
		comment = "";
		order = o;
		source = "Created";
		status = COURSE_STATUS_ACTIVE;
		setting = 0;
		level = 0;
		storage = "";
		reference = "";
	}
	
	/**
	 * Starts from the defaults, then loadMe fills the fields for the given id.
	 */
	public CCourse(int id) {
		this();
		loadMe(id);
	}

	
	/**
	 * Imports a course from XML; any parser error is rethrown wrapped in a RuntimeException.
	 */
	public CCourse(InputStream inp) {
		this();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// refuse DOCTYPE declarations so that no external entities are resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		    
	    Document doc;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(inp);
		    Element element = doc.getDocumentElement();
		    element.normalize();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	    
	    if(doc == null)
	    	return;
	    
	    // Each sgt-course element is applied to this same object in document order.
	    NodeList nList = doc.getElementsByTagName("sgt-course");
	    
	    for (int ct = 0; ct < nList.getLength(); ct++) {
	        Node nNode = nList.item(ct);
	        
	        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	        	NamedNodeMap attributes = nNode.getAttributes();
	        	// The title attribute is required: getNamedItem returns null when it is absent,
	        	// and the chained getNodeValue call then throws NullPointerException.
	        	title = attributes.getNamedItem("title").getNodeValue();
	    		
	        	// saveMe runs before the topics are read, so each CTopic below receives this
	        	// course after its state has been saved.
	        	saveMe();
	        	
	    		// getElementsByTagName searches all descendants, so topic elements at any depth
	    		// under the course are found, not only direct children.
	    		NodeList mList = ((Element) nNode).getElementsByTagName("topic");
	    		
	    		for (int mt = 0; mt < mList.getLength(); mt++) {
	    	        Node mNode = mList.item(mt);
	    	        
	    	        if(nNode.getNodeType() == Node.ELEMENT_NODE)
	    	        	new CTopic(this, mNode);
	    		}
	        }
	    }
	}

	/**
	 * Holds one course's metadata; as an inner class it reads extID from its enclosing CCourse
	 * when it serializes.
	 */
	public class MetaDataXML {
		public String userID;
		public String pin;
		public int loaded = 0;
		public int updated = 0;
		
		public MetaDataXML() {
			this.loaded = 0;
			this.updated= 0;
		}
		
		public void loadFromServer(View.OnClickListener listener, View.OnClickListener erh) {
		}
		
		public void saveToServer() {
		}
		
		/**
		 * Produces a standalone UTF-8 document with one empty sgt-meta-data element that carries
		 * uid, extid, pin and the loaded and updated counters. userID and pin get no value in this
		 * class, so assign them before calling.
		 */
		public String getXML() {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
	
				serializer.startTag("", "sgt-meta-data");
				serializer.attribute("", "uid", userID);
				serializer.attribute("", "extid", extID);
				serializer.attribute("", "pin", pin);
				serializer.attribute("", "loaded", String.valueOf(loaded));
				serializer.attribute("", "updated", String.valueOf(updated));		
				serializer.endTag("", "sgt-meta-data");
				
				serializer.endDocument();
				
				return writer.toString();
				
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Replaces any existing metadata with a fresh object whose counters are 0.
	 */
	public void newMetaData() {
		this.metaData = new MetaDataXML();
	};
	
	@Override
	protected void setData() {
		// _id is added only when it is positive, so an unsaved course with _id 0 sends no _id
		// value.
		if(_id > 0)
			cv.put("_id", _id);

		cv.put("ext_id", extID);		
		cv.put("title", title);
		cv.put("comment", comment);
		cv.put("_order", order);
		cv.put("source", source);
		cv.put("status", status);
		cv.put("setting", setting);
		cv.put("level", level);
		cv.put("storage", storage);
		cv.put("reference", reference);
	}

	@Override
	protected int cursorToFields(Cursor c) {
		// Returns 0 when every column is read and -1 when any read throws, for example when
		// getColumnIndex returns -1 for a missing column; fields read before the failure keep
		// their new values.
		int res = 0;
		
		try 	{
			_id = c.getInt(c.getColumnIndex("_id"));
			extID = c.getString(c.getColumnIndex("ext_id"));
			title = c.getString(c.getColumnIndex("title"));
			comment = c.getString(c.getColumnIndex("comment"));
			order = c.getInt(c.getColumnIndex("_order"));
			source = c.getString(c.getColumnIndex("source"));
			status = c.getInt(c.getColumnIndex("status"));
			setting = c.getInt(c.getColumnIndex("setting"));
			level = c.getInt(c.getColumnIndex("level"));
			storage = c.getString(c.getColumnIndex("storage"));
			reference = c.getString(c.getColumnIndex("reference"));
		}
		catch (Exception e) 		{
			res = -1;
		}	
		
		return res;
	}

	
	/**
	 * Writes the layout that the InputStream constructor reads: an sgt-course root with version
	 * and title attributes, then one topic element per topic with task, note and check children.
	 */
	public String xmlExport() {

		LTopic topicList = new LTopic(_id, LTopic.TOPIC_CATOGORY_COURSE);
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
	
			serializer.startTag("", "sgt-course");
			serializer.attribute("", "version", "1.3");
			serializer.attribute("", "title", title);
	
			for (int i = 0; i < topicList.size(); i++) {
				CTopic topic = topicList.getList().get(i);
				
				// Tasks and checks both come from LTask and differ only in the last argument, 0
				// for tasks and 1 for checks; notes are requested in "ASC" order.
				LTask listTask = new LTask(null, topic._id, 0);
				LNote listNote = new LNote(topic._id, "ASC");
				LTask listCheck = new LTask(null, topic._id, 1);

				serializer.startTag("", "topic");
				serializer.attribute("", "title", topic.title);
				serializer.attribute("", "order", String.valueOf(topic.order));
	
				for (int j = 0; j < listTask.size(); j++) {
					CTask task = listTask.getList().get(j);
						
					serializer.startTag("", "task");
					serializer.attribute("", "title", task.title);
					// period is written through toString, so each exported task needs a non-null
					// period.
					serializer.attribute("", "period", task.period.toString());
					serializer.attribute("", "time", Integer.toString(task.time));
					serializer.attribute("", "time_mode", Integer.toString(task.time_mode));
				 	serializer.attribute("", "date_mode", Integer.toString(task.date_mode));
					serializer.endTag("", "task");
				}
	
				for (int j = 0; j < listNote.size(); j++) {
					CNote note = listNote.getList().get(j);
					
					serializer.startTag("", "note");
					serializer.attribute("", "title", note.title);
					serializer.attribute("", "content", note.content);
					serializer.attribute("", "order", Integer.toString(note.order));
					serializer.endTag("", "note");
				}

				for (int j = 0; j < listCheck.size(); j++) {
					CTask check = listCheck.getList().get(j);
					
					serializer.startTag("", "check");
					serializer.attribute("", "title", check.title);
					// A check writes its date_mode under the attribute name mode and has no time
					// attributes.
					serializer.attribute("", "mode", Integer.toString(check.date_mode));
					serializer.attribute("", "period", check.period.toString());
					serializer.endTag("", "check");
				}
				
				serializer.endTag("", "topic");
			}
	
			serializer.endTag("", "sgt-course");
			serializer.endDocument();
			
			return writer.toString();
			
		} catch (Exception e) {
			// A serializer failure becomes an unchecked exception, so callers get either the full
			// string or an exception.
			throw new RuntimeException(e);
		}
	}
}
