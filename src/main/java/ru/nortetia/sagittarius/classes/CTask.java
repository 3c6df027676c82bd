/*
 * Models one row of the task table plus its alarm and timer settings. Constructors build the
 * different kinds: plain daily tasks, reminder tasks with an alarm, checkpoint reports, and tasks
 * read from XML nodes. Display getters turn the period, time and schedule codes into Russian
 * labels, and the register methods read, add, comment and delete completion records in the
 * register table for a DateManager period. Persistence runs through the ADataEntity overrides:
 * setData fills cv with dates converted by DateManager.dateToStamp, cursorToFields reads a row
 * back and pulls in the linked CAlarm and CTimerProgram, and onAfterSaved syncs the alarm once the
 * row has an _id.
 */
package ru.nortetia.sagittarius.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.Settings;

public class CTask extends ADataEntity{
	
    /**
     * Stored in the database by ordinal (setData writes period.ordinal() and cursorToFields
     * indexes values()), so reordering or inserting constants changes the meaning of rows already
     * saved.
     */
    public enum TaskPeriodType {
        Single,	
        Day,
        Week,
        Month,
        Quarter
    }
    
	/**
	 * Foreign keys written to the profile, topic and head columns; 0 means not linked.
	 */
	public int _id_profile, _id_topic, _id_head;
	public String title;
	public int order;
	public String description;
	public int category;
	public TaskPeriodType period;
	/**
	 * Held in DateManager's own units in memory and converted with dateToStamp and stampToDate
	 * only when positive. A finish of 0 means no end date, and -1 is a marker that isNowActive
	 * treats as inactive.
	 */
	public long start, finish;
	/**
	 * Used by getDateStr and getAlarmTitle for Single tasks: 0 shows the start date, 1 means this
	 * week, 2 this month.
	 */
	public int date_mode;
	/**
	 * Seconds since midnight, as getTimeStr splits it with time / 3600 and the remainder / 60. For
	 * example, 36000 reads as 10:00.
	 */
	public int time;
	/**
	 * Selects the time label in getTimeStr and getAlarmTitle. Only 4 formats the exact time field;
	 * 0, 2 and 5 all read as daytime.
	 */
	public int time_mode;
	public int duration;	
	/**
	 * Flag set read with Environment.getBitParam: indexes 1 to 7 are weekdays for Week tasks and 1
	 * to 31 are month days for Month tasks.
	 */
	public int schedule;	
	public int _id_alarm, _id_note, _id_timer;
	public String timer_sound, timer_alarm;
	/**
	 * Built with Environment.setBitParam from the REG_MODE_* constants; getRegModeStr ignores the
	 * REG_MODE_MULTI flag when picking a label.
	 */
	public int reg_mode;	
	public int archive; 
	/**
	 * 0/1 flags describing the kind of row. Checkpoint constructors set is_check to 1, and
	 * getArchHeader checks it before the period.
	 */
	public int is_task, is_check, is_alarm;
	
	//-------Надстройки, не лежащие в основной таблице-----
	
	//Будильник
	public boolean alarm_on = false;
	public int alarm_mode = 0;  //5-однократное уведомление, 4-много раз в день
	public int alarm_param = 0; //Только для режима 4 - количество раз на день
	public long alarm_time = 0;

	//Таймер
	public boolean timer_on = false;
	/**
	 * Filled from CTimerProgram by cursorToFields when the timer column is non-zero.
	 */
	public int timer_waking = 0;
	public int timer_advance = 0;
	public int timer_floating = 0;
	

	//Константы
	public static final int CHECK_MODE_DAILY = 1;
	public static final int CHECK_MODE_MONEY = 2;
	public static final int CHECK_MODE_TIME = 3;
	public static final int CHECK_MODE_REG = 4;
	public static final int CHECK_MODE_EVENT = 5;

	/**
	 * Passed as the flag argument to Environment.setBitParam and clearBitParam rather than used as
	 * plain values.
	 */
	public static final int REG_MODE_BOOLEAN = 1;
	public static final int REG_MODE_RATING = 2;
	public static final int REG_MODE_MINUTE = 3;	
	public static final int REG_MODE_HOUR = 4;
	public static final int REG_MODE_RUB = 5;
	public static final int REG_MODE_VALUE = 7;
	public static final int REG_MODE_MULTI = 11;
	
	
	/**
	 * Defaults for a blank task: a Day period, a time of 36000 (10:00 as getTimeStr reads it),
	 * rating disabled (reg_mode 0) and no alarm. Start, finish, date_mode and schedule keep Java's
	 * zero defaults.
	 */
	public CTask(){
		//По умолчанию - ежедневная задача без оценки
		super("task");
		_id = 0;
		_id_profile = 0;
		_id_topic = 0;
		_id_head = 0;
		title = "";
		order = 0;
		description = "";
		category = 0;
		period = TaskPeriodType.Day;
		time = 36000;
		time_mode = 0;
		duration = 0;
		timer_sound = "";
		timer_alarm = "";
		reg_mode = 0;
		archive = 0;
		is_task = 1;
		is_check = 0;
		is_alarm = 0;
	}

	/**
	 * Builds a reminder-style row (is_alarm 1) rated with REG_MODE_RATING plus REG_MODE_MULTI. dur
	 * is a count of days: 0 leaves finish at 0, meaning no end, while dur 3 moves the DateManager
	 * forward 2 days so finish is the end of the third day counting today.
	 */
	public CTask(final CProfile profile, final String title,
				 final String text, final int dur, final int alarm)
	{
		super("task");
		_id = 0;
		_id_profile = profile._id;
		_id_topic = 0;
		_id_head = 0;
		this.title = title;
		order = 0;
		description = text;
		category = 0;
		period = TaskPeriodType.Day;
		time = 36000;
		time_mode = 0;
		duration = 0;
		timer_sound = "";
		timer_alarm = "";		
		reg_mode = Environment.setBitParam(0, REG_MODE_RATING);
		reg_mode = Environment.setBitParam(reg_mode, REG_MODE_MULTI);
		archive = 0;
		is_task = 0;
		is_check = 0;
		is_alarm = 1;

		DateManager dm = new DateManager();
		start = dm.getStartTime();
		if(dur == 0) finish = 0;
		else {
			dm.addDays(dur-1);
			finish = dm.getEndTime();
		}
		
		//Установка будильника
		if(alarm > 0){
			alarm_on = true;
			alarm_mode = CAlarm.ALARM_MODE_DAY_ALARM;
			alarm_param = 0;
			alarm_time = alarm;
		}
	}	
	
	/**
	 * Checkpoint report constructor (is_check 1, category -2) with time 0. For a mode outside
	 * CHECK_MODE_DAILY..CHECK_MODE_EVENT, the default branch leaves period null and reg_mode 0,
	 * and setData would then fail on period.ordinal().
	 */
	public CTask(CTopic topic, String title, int mode){
		//Конструктор задачи-контрольной точки
		super("task");

		_id = 0;
		_id_profile = Settings.profileID;
		_id_topic = topic._id;
		_id_head = 0;
		this.title = title;
		order = 0;
		description = "";
		time = 0;
		time_mode = 0;
		date_mode = mode;
		duration = 0;
		timer_sound = "";
		timer_alarm = "";		
		archive = 0;
		is_task = 0;
		is_check = 1;
		is_alarm = 0;

		// Both CHECK_MODE_DAILY and CHECK_MODE_EVENT end with a Day period and a single rating
		// flag, so the two kinds differ only in the stored date_mode.
		category = -2; //"Контрольная точка"
		
		DateManager dm = new DateManager();
		start = dm.getStartTime();
		finish = 0;
		switch(mode){
		case CHECK_MODE_DAILY: //Комментарий за день
			period = TaskPeriodType.Day;
			reg_mode = Environment.setBitParam(0, REG_MODE_RATING);
			break;
		case CHECK_MODE_MONEY: //Комментарий с валютной оценкой
			period = TaskPeriodType.Month;
			reg_mode = Environment.setBitParam(0, REG_MODE_RUB);
			reg_mode = Environment.setBitParam(reg_mode, REG_MODE_MULTI);
			break;
		case CHECK_MODE_TIME: //Комментарий во времени
			period = TaskPeriodType.Month;
			reg_mode = Environment.setBitParam(0, REG_MODE_HOUR);
			reg_mode = Environment.setBitParam(reg_mode, REG_MODE_MULTI);
			break;
		case CHECK_MODE_REG: //Комментарий с регистрацией
			period = TaskPeriodType.Day;
			reg_mode = Environment.setBitParam(0, REG_MODE_VALUE);
			reg_mode = Environment.setBitParam(reg_mode, REG_MODE_MULTI);
			break;
		case CHECK_MODE_EVENT: //Событие как комментарий с оценкой
			period = TaskPeriodType.Day;
			reg_mode = Environment.setBitParam(0, REG_MODE_RATING);
			break;
		default:
			break;
		}
	}

	/**
	 * Topic task with a rating, category -1 and time 39600 (11:00). dur follows the same
	 * end-of-day rule as the reminder constructor.
	 */
	public CTask(final CTopic topic, final String title,
				 final String comm, final TaskPeriodType period,
				 final int time_mode, final int dur, final boolean alarm,
				 final int count)
	{
			super("task");

			_id = 0;
			_id_profile = Settings.profileID;
			_id_topic = topic._id;
			_id_head = 0;
			this.title = title;
			order = 0;
			description = comm;
			category = 0;
			this.period = period;
			time = 39600;
			this.time_mode = time_mode;
			duration = 0;
			timer_sound = "";
			timer_alarm = "";		
			reg_mode = Environment.setBitParam(0, REG_MODE_RATING);
			archive = 0;
			is_task = 1;
			is_check = 0;
			is_alarm = 0;

			category = -1;

			DateManager dm = new DateManager();
			start = dm.getStartTime();
			if(dur == 0)
				finish = 0;
			else {
				dm.addDays(dur-1);
				finish = dm.getEndTime();
			}			

			//Установка будильника по времени
			if(alarm){
				this.alarm_on = true;			
				this.alarm_mode = CAlarm.ALARM_MODE_FUZZY_REPEAT;
				alarm_param = count;
				alarm_time = time_mode; // Здесь время в секундах в поле времени мода хранится
			}
	}
	
	/**
	 * this() sets the defaults first, so any field the loaded row does not overwrite keeps its
	 * default value.
	 */
	public CTask(final int _id){
		//Загрузка задачи по id
		this();
        loadMe(_id);
	}
	
	/**
	 * Builds the object in memory only; unlike the XML constructors, it does not save.
	 */
	public CTask(final String title, final TaskPeriodType period, final CTopic topic, final int category){
		this();
		this.title = title;		
		this.period = period;
		_id_topic = topic._id;
		this.category = category;
		this.finish = 0;
        this.time_mode = 0;
	}
	
	
	/**
	 * Imports a task from an XML element and saves it at once, so constructing it writes a row. A
	 * missing attribute makes getNamedItem return null and throws a NullPointerException; period
	 * must match an enum name exactly (such as "Week") or valueOf throws. Category 7 is the value
	 * deleteByCourse matches.
	 */
	public CTask(final CTopic topic, final Node task){
		this();//Process node

		NamedNodeMap attr = task.getAttributes();
		this._id_topic = topic._id;
		this._id_profile = topic.profileID;
		this.category = 7;
		this.title = attr.getNamedItem("title").getNodeValue();
		this.period = TaskPeriodType.valueOf(attr.getNamedItem("period").getNodeValue());
		this.time = Integer.parseInt(attr.getNamedItem("time").getNodeValue());
		this.time_mode = Integer.parseInt(attr.getNamedItem("time_mode").getNodeValue());
		this.date_mode = Integer.parseInt(attr.getNamedItem("date_mode").getNodeValue());

		saveMe();
	}

	/**
	 * Checkpoint variant of the XML import: it reads date_mode from the "mode" attribute and does
	 * not read time or time_mode, so those keep the defaults from this(). The isAnswer argument is
	 * not read.
	 */
	public CTask(final CTopic topic, final Node task, boolean isAnswer){
		this();//Process node

		NamedNodeMap attr = task.getAttributes();

		this.is_task = 0;
		this.is_check = 1;
		this.is_alarm = 0;

		this._id_topic = topic._id;
		this._id_profile = topic.profileID;
		this.category = 7;
		this.title = attr.getNamedItem("title").getNodeValue();
		this.period = TaskPeriodType.valueOf(attr.getNamedItem("period").getNodeValue());
		this.date_mode = Integer.parseInt(attr.getNamedItem("mode").getNodeValue());

		saveMe();
	}
	
//-----------Методы-------------------

    public static String getPeriodStr(final TaskPeriodType period, boolean checkMode) {
    	// Returns a recurrence label, or a reporting-span label when checkMode is true.
    	switch(period){
    	case Single: if(!checkMode) return "Разовая задача"; else return "За все время";
    	case Day: if(!checkMode) return "Ежедневно"; else return "За каждый день";
    	case Week: if(!checkMode) return "Каждую неделю"; else return "За неделю";
    	case Month: if(!checkMode) return "Каждый месяц"; else return "За месяц";
    	case Quarter: if(!checkMode) return "Раз в три месяца"; else return "За квартал";
    	default: return "";
    	}
    }
    
    /**
     * Clears REG_MODE_MULTI before comparing, so a rating with or without the multi flag gets the
     * same label. The combined case adds the two single-flag values, and any other mix falls back
     * to the no-rating label.
     */
    public static String getRegModeStr(final int regmode){
    	int mode = Environment.clearBitParam(regmode, REG_MODE_MULTI);
    	if(mode == Environment.setBitParam(0, REG_MODE_RATING)) return "Фиксировать оценку";    	
    	if(mode == Environment.setBitParam(0, REG_MODE_VALUE)) return "Числовой параметр";
    	if(mode == Environment.setBitParam(0, REG_MODE_RATING) + Environment.setBitParam(0, REG_MODE_VALUE))
    		return "Рейтинг + параметр";
    	return "Без оценки";
    }
    

    public String getDateStr(final Context context){
    	// Repeating periods return their label straight away; only Single falls through to the
    	// date_mode logic below, and Quarter yields an empty string.
    	switch(period){
    	case Single:
            break;
    	case Day:
    		return "Ежедневно";
    	case Week:
    		return "Каждую неделю";
    	case Month:
    		return "Каждый месяц";
    	case Quarter:
    		return "";
    	default:
    		return "";
    	}

    	//Разовая задача - дата или период
    	if(date_mode == 0){
    		DateManager dm = new DateManager(start);
    		return dm.toStringShort(context);
    	}
    	else if(date_mode == 1)
    		return "На этой неделе";
    	else
    		return "В этом месяце";
    }    
    
	public String getPeriodHeader(){
		//Функция выдает заголовок для архивного сообщения
		switch(period){
		case Day: return "Ежедневно";
		case Week: return "Еженедельно";
		case Month: return "Ежемесячно";
		default: return "Задача";
		}
	}
	
	public String getArchHeader(){
		//Функция выдает заголовок для архивного сообщения
		if(is_check == 1)
			return "Контрольный отчет";
		
		// A checkpoint (is_check 1) gets its header regardless of period; Quarter falls to the
		// generic task header.
		switch(period){
		case Single: return "Разовая задача";
		case Day: return "Ежедневная задача";
		case Week: return "Еженедельная задача";
		case Month: return "Ежемесячная задача";
		default: return "Задача";
		}
	}
	
	public String getTimeStr(){
		 //Функция генерации времени задачи-строки
		switch(time_mode){
		case 0: return "День";
		case 1: return "Утро";
		case 2: return "День";
		case 3: return "Вечер";
		case 4: 
			// Splits the seconds into hours and zero-padded minutes. For example, 39600 gives
			// "11:00" and 3900 gives "1:05"; the hour is not padded.
			int hour = this.time / 3600;
			int min = (this.time - hour * 60 * 60) / 60;
			String shour = Integer.toString(hour);
			String smin = Integer.toString(min);
			if(smin.length() == 1) smin = "0"+smin;
			return shour + ":" + smin;
		case 5: return "День";
		default: return "";
		}
	}
	
	public String getAlarmStr(){
		//Функция генерации строки будильника для списка задач
		if(alarm_on) return "Уведомления включены"; else return "Уведомлений нет";
	}
	
	/**
	 * Shows progress as day N of M: both differences are divided by 3600*24, and cur is capped at
	 * dur. For example, a 5-day task started two days ago shows "3/5", and after it ends it stays
	 * "5/5".
	 */
	public String getCountStr(){
		DateManager today = new DateManager();
		int cur = (int) (today.getStartTime()-this.start)/3600/24+1;
		int dur = (int) (this.finish-this.start)/3600/24+1;
		if(cur > dur) cur = dur;
		return Integer.toString(cur) + "/" +
				Integer.toString(dur);
	}

	public String getAlarmTitle(){
		String str = "";
		// For a repeating task, a non-empty description takes priority over the generated text.
		if(this.period != TaskPeriodType.Single && this.description.isEmpty() == false)
			return this.description;

		// For date_mode 0, an unknown time_mode returns "" immediately. date_mode 1 and 2 replace
		// the text, and any other date_mode leaves it empty.
		if(this.date_mode==0){
				str = "Запланировано ";
				switch(this.time_mode){
				case 0: str += "на сегодня"; break;
				case 1: str += "сегодня утром"; break;
				case 2: str += "сегодня днем"; break;
				case 3: str += "сегодня вечером"; break;
				case 4:
					int hour = this.time / 3600;
					int min = (this.time - hour * 60 * 60) / 60;
					String shour = Integer.toString(hour);
					String smin = Integer.toString(min);
					if(smin.length() == 1) smin = "0"+smin;
					str += "сегодня в "+shour+":"+smin; break;
				case 5: str += "на сегодня"; break;
				default: return "";
				}
			}
			if(this.date_mode==1) str="Запланировано на этой неделе";
			if(this.date_mode==2) str="Запланировано в этом месяце";
		return str;
	}
	
	public String getScheduleShort(){
		return getScheduleShort(period, schedule);
	}
	
	/**
	 * Lists the days whose schedule flags are set. For example, Week flags 1 and 3 give "Пн, Ср",
	 * and Month flags 1 and 15 give "1, 15 числа". Other periods, or an empty schedule, give "".
	 */
	public static String getScheduleShort(TaskPeriodType period, int schedule){
		//Если еженедельная или ежемесячная задача - добавить в описание дни задачи
		if(period != TaskPeriodType.Week && period != TaskPeriodType.Month) return "";
		if(schedule == 0) return "";
		String str = "";
		switch(period){
		case Week:
			for(int i=1;i<=7;i++){
				if(Environment.getBitParam(schedule, i)){
					if(str.isEmpty() == false) str+=", ";
					switch(i){
					case 1: str=str+"Пн"; break;
					case 2: str=str+"Вт"; break;
					case 3: str=str+"Ср"; break;
					case 4: str=str+"Чт"; break;
					case 5: str=str+"Пт"; break;
					case 6: str=str+"Сб"; break;
					case 7: str=str+"Вс"; break;
					}
				}
			}
			return str;
		case Month:
		for(int i=1;i<=31;i++){
			if(Environment.getBitParam(schedule, i)){
				if(str.isEmpty() == false) str+=", ";
				str=str+new Integer(i).toString();
			}
		}
			return str+" числа";
		default:
			return "";
		}
	}
	
	
	/**
	 * Single tasks are always active, and a finish of 0 means an open-ended task that stays
	 * active. With a positive finish, the task is active only if it started by today's start and
	 * does not end before today's end, so it still counts as active on its last day.
	 */
	public boolean isNowActive(){
		if(period == TaskPeriodType.Single) return true;
		if(finish == -1) return false;
		boolean flag = true;
		DateManager dm = new DateManager();
		if(finish > 0){
			if(start > dm.getStartTime()) flag = false;
			if(finish < dm.getEndTime()) flag = false;
		}
		return flag;
	}
	
	/**
	 * Saves the task first when _id is 0 so the note can be linked to a real row. After that, the
	 * first note in LNote is overwritten, or a new CNote is created if there is none.
	 */
	public void setNote(final String text){
		//Установка для задачи заметки
		//Функция будет вставлять либо обновлять заметку для задачи. Текст может быть длинным
		if(_id == 0) saveMe();
		
		LNote list = new LNote(this); 
		if(list.size() > 0){
			CNote note = list.getList().get(0);
			note.content = text;
			note.saveMe();
		} else {
			CNote note = new CNote(text, this);
			note.saveMe();
		}					
	}
	
	/**
	 * An unsaved task cannot have notes, so it returns "" without querying.
	 */
	public String getNote(){
		//Получение заметки
		if(_id == 0) return "";
		LNote list = new LNote(this);
		if(list.size() > 0){
			return list.getList().get(0).content;
		} else
			return "";
	}	

	@Override
	protected void setData() {
        // Only positive dates go through dateToStamp; 0 stays 0 and the -1 finish marker is
        // written unchanged so it survives a reload.
        long _start = 0, _finish = 0;
        if(this.start > 0) _start = DateManager.dateToStamp(this.start);
        if(this.finish > 0) _finish = DateManager.dateToStamp(this.finish);
        if(this.finish == -1) _finish = -1;
		
        // _id is included only for rows that already exist, leaving new rows to get their id on
        // insert.
        if(this._id>0) cv.put("_id", this._id);
		cv.put("profile", this._id_profile);
		cv.put("topic", this._id_topic);
		cv.put("head", this._id_head);
		cv.put("title", this.title);
		cv.put("_order", this.order);
		cv.put("description", this.description);
		cv.put("category", this.category);
		cv.put("period", this.period.ordinal());
		cv.put("start", _start);
		cv.put("finish", _finish);
		cv.put("date_mode", this.date_mode);
		cv.put("time", this.time);
		cv.put("time_mode", this.time_mode);
		cv.put("duration", this.duration);
		cv.put("schedule", this.schedule);
		cv.put("alarm", this._id_alarm);
		cv.put("note", this._id_note);
		cv.put("timer_program", this._id_timer);
		cv.put("timer_sound", this.timer_sound);
		cv.put("timer_alarm", this.timer_alarm);
		cv.put("reg_mode", this.reg_mode);
		cv.put("archive", this.archive);		
		cv.put("is_task", this.is_task);
		cv.put("is_check", this.is_check);
		cv.put("is_alarm", this.is_alarm);

	}

	@Override
	protected int cursorToFields(Cursor c) {
		int res = 0;
        try{
    		this._id = c.getInt(c.getColumnIndex("_id"));
    		this._id_profile = c.getInt(c.getColumnIndex("profile"));
    		this._id_topic = c.getInt(c.getColumnIndex("topic"));
    		this._id_head = c.getInt(c.getColumnIndex("head"));
    		this.title = c.getString(c.getColumnIndex("title"));
    		this.order = c.getInt(c.getColumnIndex("_order"));
    		this.description = c.getString(c.getColumnIndex("description"));
    		this.category = c.getInt(c.getColumnIndex("category"));
    		this.period = TaskPeriodType.values()[c.getInt(c.getColumnIndex("period"))];
    		this.start = c.getLong(c.getColumnIndex("start"));
    		this.finish = c.getLong(c.getColumnIndex("finish"));
    		this.date_mode = c.getInt(c.getColumnIndex("date_mode"));
    		this.time = c.getInt(c.getColumnIndex("time"));
    		this.time_mode = c.getInt(c.getColumnIndex("time_mode"));
    		this.duration = c.getInt(c.getColumnIndex("duration"));
    		this.schedule = c.getInt(c.getColumnIndex("schedule"));
    		this._id_alarm = c.getInt(c.getColumnIndex("alarm"));
    		this._id_note = c.getInt(c.getColumnIndex("note"));
    		this._id_timer = c.getInt(c.getColumnIndex("timer_program"));
    		this.timer_sound = c.getString(c.getColumnIndex("timer_sound"));
    		this.timer_alarm = c.getString(c.getColumnIndex("timer_alarm"));
    		this.reg_mode = c.getInt(c.getColumnIndex("reg_mode"));
    		this.archive = c.getInt(c.getColumnIndex("archive"));
    		this.is_task = c.getInt(c.getColumnIndex("is_task"));
    		this.is_check = c.getInt(c.getColumnIndex("is_check"));
    		this.is_alarm = c.getInt(c.getColumnIndex("is_alarm"));

    		// Reverses the dateToStamp conversion from setData; 0 and -1 pass through unchanged.
    		if(start > 0) start = DateManager.stampToDate(start);
    		if(finish > 0) finish = DateManager.stampToDate(finish);

    		// The linked alarm and timer rows are loaded here with extra lookups, so loading one
    		// task also reads those tables. A zero id resets the in-memory settings so stale
    		// values never remain.
    		if(_id_alarm != 0){
   				alarm_on = true;
    			CAlarm alarm = new CAlarm(_id_alarm);
   				alarm_mode = alarm.mode;
   				alarm_param = alarm.param;
    			alarm_time = alarm.time;
    		}
    		else {
    			alarm_on = false;
    			alarm_mode = 0;
    			alarm_param = 0;
    			alarm_time = 0;
    		}
    		
    		//Таймер
    		if(_id_timer != 0){
    			timer_on = true;
    			CTimerProgram timer = new CTimerProgram(_id_timer);
    			this.timer_advance = timer.advance;
    			this.timer_waking = timer.waking;
    			this.timer_floating = 0;
    		}
    		else {
    			timer_on = false;
    			timer_advance = 0;
    			timer_waking = 0;
    			timer_floating = 0;
    		}
        }
		catch(Exception e){res = -1;}
		
        return res;
	}

	public boolean isOverdueOnDate(final DateManager date){
		//проверка что задача просрочена на дату
		return false;
	}
	
	/**
	 * Single tasks always count. Daily tasks count only while the date's period has no
	 * registration, and Week, Month and Quarter tasks never count here; isLikelyOnDate covers
	 * them.
	 */
	public boolean isActualOnDate(final DateManager date){
		//Функция отвечает действительна ли задача в полученный день или нет.

		if(this.period == TaskPeriodType.Single) return true;
		if(this.period == TaskPeriodType.Day){
			if(findRegisterByPeriod(date) == null) return true;
		}
		return false;
	}

	public boolean isLikelyOnDate(final DateManager date){
		//Функция отвечает, если задача за заданный период не выполнена
		if(this.period == TaskPeriodType.Week || this.period == TaskPeriodType.Month || this.period == TaskPeriodType.Quarter){
			if(findRegisterByPeriod(date) == null) return true;
		}
		return false;
	}

	/**
	 * Looks up registrations whose time falls inside the period, with BETWEEN including both ends.
	 * One row is loaded as is. Several rows are merged into a new CRegister that has no row id:
	 * count is the number of rows and total and value are the sum of their values. For example,
	 * values 2, 3 and 5 give count 3 and total 10.
	 */
	public CRegister findRegisterByPeriod(final DateManager period){
		//Функция для поиска выполнения на дату. Возврата отчета о выполнении
		String sql="SELECT * FROM register WHERE task=? AND (time BETWEEN ? AND ?)";
		String[] arg={Integer.toString(this._id), //Id задачи
					 Long.toString(period.getStartTime()), //Строка начала периода
					 Long.toString(period.getEndTime())}; //Строка конца периода

		try{
			SQLiteDatabase db=Environment.db.getReadableDatabase();
			Cursor cursor=db.rawQuery(sql, arg);
		
			if(cursor == null) return null;
		
			//Если запрос выбрал больше - значит есть регистрация
			if(cursor.getCount()>0){
				if(cursor.getCount() > 1){
					//Несколько регистраций - суммируем
					CRegister reg = new CRegister();
					reg._id_task = this._id;
					reg.count = 0;
					reg.total = 0;

					while(cursor.moveToNext()){
						reg.count++;
						reg.total+=cursor.getInt(cursor.getColumnIndex("value"));
					}

					reg.result = "Выполнено "+Integer.toString(reg.count);
					// Picks the Russian plural form by count: more than 4 takes "раз", otherwise
					// "раза".
					if(reg.count > 4) reg.result+=" раз"; else reg.result+=" раза";
					reg.value = reg.total;

					cursor.close();
					return reg;
				} else {

					cursor.moveToFirst();
					CRegister reg = new CRegister();
					reg.cursorToFields(cursor);

					if(reg.value==0) reg.result = "Выполнено";
					else reg.result = "Выполнено на "+ Integer.toString(reg.value)+" баллов";

					reg.total = reg.value;
					reg.count = 1;

					cursor.close();
					return reg;
				}
			} 
			
			cursor.close();
			return null;
		
		} catch(SQLException e){return null;}
	}

	/**
	 * Rows are sorted oldest first, so moveToLast returns the latest registration;
	 * findFirstRegister uses the same order with moveToFirst.
	 */
	public CRegister findLastRegister(){
		String sql="SELECT * FROM register WHERE task=? ORDER BY time ASC";
		String[] arg={Integer.toString(this._id)};
		try{
			SQLiteDatabase db=Environment.db.getReadableDatabase();
			Cursor cursor=db.rawQuery(sql, arg);
			if(cursor == null) return null;
			if(cursor.getCount()>0){
				cursor.moveToLast();
				CRegister reg = new CRegister();
				reg.cursorToFields(cursor);
				cursor.close();
				return reg;
			}
			cursor.close();
			return null;
		} catch(SQLException e){return null;}
	}

	public CRegister findFirstRegister(){
		String sql="SELECT * FROM register WHERE task=? ORDER BY time ASC";
		String[] arg={Integer.toString(this._id)};
		try{
			SQLiteDatabase db=Environment.db.getReadableDatabase();
			Cursor cursor=db.rawQuery(sql, arg);
			if(cursor == null) return null;
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				CRegister reg = new CRegister();
				reg.cursorToFields(cursor);
				cursor.close();
				return reg;
			}
			cursor.close();
			return null;
		} catch(SQLException e){return null;}
	}
	
	public void setRegisterByPeriod(final DateManager period){

		CRegister.registerTask(this, period);
	}
	
	/**
	 * Deletes every registration of this task inside the period, both ends included. SQL errors
	 * are swallowed, so the caller gets no failure signal.
	 */
	public void cancelRegisterByPeriod(final DateManager period){
		//отмена регистрации
		String sql="DELETE FROM register WHERE task=? AND (time BETWEEN ? AND ?)";
		String[] arg={Integer.toString(this._id), //Id задачи
					Long.toString(period.getStartTime()), //Строка начала периода
					Long.toString(period.getEndTime())}; //Строка конца периода

		try{
			SQLiteDatabase db=Environment.db.getWritableDatabase();
			db.execSQL(sql, arg);
		} catch(SQLException e){}
	}

	/**
	 * When nothing is registered for the period, a registration is created through
	 * CRegister.registerTask before the comment is attached and saved.
	 */
	public void commentRegisterByPerid(final DateManager period, final String comment){
		//Функция для записи комментария в регистрации, по периоду. При том, если ее не было - она будет создана
		CRegister reg = this.findRegisterByPeriod(period);
		if(reg == null) reg = CRegister.registerTask(this, period);
		reg.comment = comment;
		reg.saveMe();
	}

	@Override
	protected void onAfterSaved(){
		if(this.alarm_on){
    		if(this._id_alarm != 0) CAlarm.updateAlarmByTask(this);
    		else {
    			this._id_alarm = CAlarm.addAlarmByTask(this);
    			SQLiteDatabase sqldb = Environment.db.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("alarm", this._id_alarm);
    	    	sqldb.update(this.tableName, cv, "_id = ?", new String[]{String.valueOf(this._id)});    		
    		}			    		
    	} else {
    		_id_alarm = 0;
			SQLiteDatabase sqldb = Environment.db.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("alarm", this._id_alarm);
    		sqldb.update(tableName, cv, "_id = ?", new String[]{String.valueOf(this._id)});
    		CAlarm.deleteAlarmByTask(_id);
    	}			
	}
	
	@Override
	protected void onAfterDeleted(){
		CAlarm.deleteAlarmByTask(_id);
		CTimerProgram.deleteTimerByTask(_id);
	}
	
	/**
	 * Removes all matching rows with one SQL statement without loading CTask objects, so the
	 * per-task alarm and timer cleanup in onAfterDeleted does not run.
	 */
	public static void deleteByProfile(final CProfile profile){
		String sql="DELETE FROM task WHERE profile=?";
		String[] arg={Integer.toString(profile._id)};
		try{
			SQLiteDatabase db=Environment.db.getWritableDatabase();
			db.execSQL(sql, arg);
		} catch(SQLException e){}
	}
	
	/**
	 * Matches the profile column against the course's _id together with category 7, the category
	 * set by the XML import constructors.
	 */
	public static void deleteByCourse(final CCourse course){
		String sql="DELETE FROM task WHERE profile=? AND category=?";
		String[] arg={Integer.toString(course._id), Integer.toString(7)};
		try{
			SQLiteDatabase db=Environment.db.getWritableDatabase();
			db.execSQL(sql, arg);
		} catch(SQLException e){}
	}	


    public static interface OnSaveListener{
        void onTaskSave();
    }

}
