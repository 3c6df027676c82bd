/*
 * Models a row of the note table. The constructors create a blank note stamped with the current
 * second, load one by id, find the note behind a reminder task, start an unsaved note for a task,
 * or import a course note from XML and save it at once. Static helpers find a registration's
 * comment through LNote and delete notes by course or profile with raw SQL, ignoring SQLException.
 * setData and cursorToFields map the fields to the columns.
 */
package ru.nortetia.sagittarius.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.format.DateUtils;
import android.widget.TextView;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.Date;

import ru.nortetia.sagittarius.Environment;

/**
 * Заметка. _id_work: id задачи-напоминания (>0), -3 комментарий к регистрации,
 * -7 заметка курса, -12 заголовок урока курса.
 */
public class CNote extends ADataEntity {
    public String title;
    public String content;
    public int order;
    public int _id_profile;
    public int _id_topic;
    public int _id_task;
    public int _id_head;
    public long time;      // секунды (UNIX время)
    public int archive;
    public int _id_work;

    /**
     * Screen state only; setData never stores these two fields.
     */
    public boolean expanded = false;
    public TextView view = null;

    public CNote() {
        super("note");
        _id = 0;
        title = "";
        content = "";
        time = new Date().getTime() / 1000;
    }

    public CNote(int id) {
        this();
        loadMe(id);
    }

    // Заметка, из которой создана задача-напоминание task
    public CNote(CTask task) {
        this();
        // Loads the first note LNote returns; if there is none, the note stays blank with _id 0.
        LNote list = new LNote(0, task);
        if (list.size() > 0) loadMe(list.getList().get(0)._id);
    }

    // Новая заметка к задаче
    public CNote(String text, CTask task) {
        this();
        title = task.title;
        content = text;
        _id_profile = task._id_profile;
        _id_topic = task._id_topic;
        _id_task = task._id;
    }

    // Импорт заметки курса из XML, запись сразу сохраняется
    public CNote(CTopic topic, Node n) {
        this();
        NamedNodeMap attr = n.getAttributes();
        _id_topic = topic._id;
        _id_profile = topic.profileID;
        _id_work = -7;
        // getNamedItem returns null for a missing attribute, so a missing title, content or order
        // throws NullPointerException. A non-numeric order throws NumberFormatException. Either
        // failure happens before saveMe, so nothing is stored.
        title = attr.getNamedItem("title").getNodeValue();
        content = attr.getNamedItem("content").getNodeValue();
        order = Integer.parseInt(attr.getNamedItem("order").getNodeValue());
        saveMe();
    }

    public String getTimeStr(Context context) {
        return DateUtils.formatDateTime(context, time * 1000,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public String getTimeOfDate(Context context) {
        return DateUtils.formatDateTime(context, time * 1000,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    // Комментарий к регистрации, null - комментария нет
    public static CNote getNoteByReg(CRegister reg) {
        LNote list = new LNote(reg);
        if (list.size() == 0) return null;
        return list.getList().get(0);
    }

    // Удаляет заметки всех тем курса
    public static void deleteByCourse(CCourse course) {
        // Matches topics whose profile column holds the course's _id and whose category is the
        // course category, then deletes their notes.
        String sql = "DELETE FROM note WHERE topic IN (SELECT _id FROM topic WHERE profile=? AND category=?)";
        String[] arg = {Integer.toString(course._id), Integer.toString(LTopic.TOPIC_CATOGORY_COURSE)};
        try {
            Environment.getWritableDatabase().execSQL(sql, arg);
        } catch (SQLException e) {
        }
    }

    public static void deleteByProfile(CProfile profile) {
        String sql = "DELETE FROM note WHERE profile=?";
        String[] arg = {Integer.toString(profile._id)};
        try {
            Environment.getWritableDatabase().execSQL(sql, arg);
        } catch (SQLException e) {
        }
    }

    @Override
    void setData() {
        // _id is written only for a saved note, so an insert lets SQLite assign the id.
        if (_id > 0)
            cv.put("_id", _id);
        cv.put("title", title);
        cv.put("content", content);
        cv.put("_order", order);
        cv.put("profile", _id_profile);
        cv.put("topic", _id_topic);
        cv.put("task", _id_task);
        cv.put("head", _id_head);
        cv.put("time", time);
        cv.put("archive", archive);
        cv.put("work", _id_work);
    }

    /**
     * Any exception, such as a missing column, returns -1; fields read before the failure keep
     * their new values.
     */
    @Override
    int cursorToFields(Cursor c) {
        int res = 0;
        try {
            _id = c.getInt(c.getColumnIndex("_id"));
            title = c.getString(c.getColumnIndex("title"));
            content = c.getString(c.getColumnIndex("content"));
            order = c.getInt(c.getColumnIndex("_order"));
            _id_profile = c.getInt(c.getColumnIndex("profile"));
            _id_topic = c.getInt(c.getColumnIndex("topic"));
            _id_task = c.getInt(c.getColumnIndex("task"));
            _id_head = c.getInt(c.getColumnIndex("head"));
            time = c.getLong(c.getColumnIndex("time"));
            archive = c.getInt(c.getColumnIndex("archive"));
            _id_work = c.getInt(c.getColumnIndex("work"));
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }
}
