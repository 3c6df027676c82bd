/*
 * Models a scheduled item whose category is daily, diary, alarm or note; ADataEntity persists it
 * under "item" and it keeps time in Unix seconds. The category constructor sets activity, period
 * and, for daily and alarm items, a start or start-to-finish window from DateManager. alarmModeStr
 * turns alarm_mode and alarm_param into a resource string. makeNotificationSet spreads alarm_param
 * notifications over each day of the window and passes each one to setAlarm, which schedules an
 * exact wakeup broadcast to AlarmReceiver. nextOrder scans the table for the highest _order in a
 * category.
 */
package ru.nortetia.sagittarius.classes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.Random;

import ru.nortetia.sagittarius.AlarmReceiver;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.R;

public class CItem extends ADataEntity {

	public String			title;
	public String			note;
	public int				order;
	public long				time;	// timestamp в seconds
	public int				_id_topic;
	public int				_id_head;
	public int				layer;
	public int				category;
	public int				period;
	/**
	 * start and finish are in seconds; makeNotificationSet multiplies start by 1000.
	 */
	public long				start;
	public long				finish;
	/**
	 * A value equal to ZEN_ITEM_ALARM_COAN (-1) adds a coan extra to every alarm intent that
	 * setAlarm builds.
	 */
	public	int				schedule;	
	public int				activity;	
	public int				reg_mode;
	public int 				timer_use;
	public int 				timer_time;
	public int 				timer_sound;
	public int 				timer_alarm;
	public int 				timer_waking;
	public int 				alarm_mode;
	public int 				alarm_param;
	public int 				alarm_sound;
	
	public boolean 			expanded = false;
	public android.widget.TextView view = null;

	public static int ZEN_ITEM_CATEGORY_DAILY = 1;
	public static int ZEN_ITEM_CATEGORY_DIARY = 3;
	public static int ZEN_ITEM_CATEGORY_ALARM = 5;
	public static int ZEN_ITEM_CATEGORY_NOTE = 7;
	
	public static int ZEN_ITEM_PERIOD_SINGLE = 0;
	public static int ZEN_ITEM_PERIOD_DAILY = 1;
	
	/**
	 * The negative modes each map to a fixed string; ZEN (7) also uses alarm_param, which
	 * alarmModeStr maps for 3, 5, 7 or 9 and makeNotificationSet uses as the number of
	 * notifications per day; 0 maps to the off string.
	 */
	public static int ZEN_ALARM_MODE_MORNING = -1;
	public static int ZEN_ALARM_MODE_NOON = -2;
	public static int ZEN_ALARM_MODE_EVERNING = -3;
	public static int ZEN_ALARM_MODE_ZEN = 7;
	public static int ZEN_ALARM_MODE_OFF = 0;
	
	public static int ZEN_ITEM_ALARM_COAN = -1;
	public static int ZEN_ITEM_ALARM_DONE = 9;
	
	/**
	 * 
	 * constructor
	 */
	public CItem() {
		// time defaults to now, truncated to whole seconds; all other fields keep the Java
		// defaults of 0 and null.
		super("item");
		
		_id = 0;
		Date today = new Date();
		time = today.getTime()/1000; // переводим в секнды (UNIX время)
	}

	/**
	 * 
	 * constructor
	 */
	public CItem(int id) {
		this();
		loadMe(id);
	}
	
	/**
	 * creates an item of the given category
	 */
	public CItem(int cat, int ord) {
		// Each category test is a separate if, and at most one can match; any other cat leaves
		// activity, period and the window at 0.
		this();
		
		category = cat;
		order = ord;
		layer = 1;
		
		if(category == ZEN_ITEM_CATEGORY_DAILY)  {
			activity = 1;
			period = ZEN_ITEM_PERIOD_DAILY;
	
			// A daily item gets DateManager's start time and no finish.
			DateManager dm = new DateManager();
			start = dm.getStartTime();
		}
		
		if(category == ZEN_ITEM_CATEGORY_DIARY) {
			activity = 0;
			period = ZEN_ITEM_PERIOD_DAILY;
			time = new Date().getTime()/1000;
		}

		if(category == ZEN_ITEM_CATEGORY_NOTE) {
			activity = 0;
			period = ZEN_ITEM_PERIOD_SINGLE;
			time = new Date().getTime()/1000;
		}
		
		if(category == ZEN_ITEM_CATEGORY_ALARM) {
			activity = 0;
			alarm_mode = ZEN_ALARM_MODE_ZEN;
			alarm_param = 5;
			period = ZEN_ITEM_PERIOD_DAILY;
	
			// The window comes from DateManager after addDaysToFinish(6); makeNotificationSet
			// later splits this start and finish into days.
			DateManager dm = new DateManager();
			dm.addDaysToFinish(6);
			start = dm.getStartTime();
			finish = dm.getEndTime();
		}
	}
	
	/**
	 * 
	 * @return - string representation of the alarm mode
	 */
	public String alarmModeStr(android.content.res.Resources res) {
		
		// Returns the empty string for a ZEN alarm_param other than 3, 5, 7 or 9, and for any
		// unlisted mode.
		if (alarm_mode == ZEN_ALARM_MODE_OFF)
      	  	return res.getString(R.string.alarm_comment_off);
      	
      	if(alarm_mode == ZEN_ALARM_MODE_MORNING)
		  	return res.getString(R.string.alarm_mode_morning);
		  	
      	if(alarm_mode == ZEN_ALARM_MODE_NOON)
		  	return res.getString(R.string.alarm_mode_noon);
		 
      	if(alarm_mode == ZEN_ALARM_MODE_EVERNING)
		  	return res.getString(R.string.alarm_mode_everning);
		 
      	if(alarm_mode == ZEN_ALARM_MODE_ZEN) {

      		if (alarm_param == 3)
					return res.getString(R.string.alarm_mode_day_3);
      	
      		if (alarm_param == 5)
					return res.getString(R.string.alarm_mode_day_5);
      	
      		if (alarm_param == 7)
					return res.getString(R.string.alarm_mode_day_7);
      	
      		if (alarm_param == 9)
					return res.getString(R.string.alarm_mode_day_9);
		} 

      	return "";
	}

	
	public String getTimeStr(Context context) {
		
		// time is in seconds, so it is multiplied by 1000 to give the milliseconds DateUtils
		// expects.
		return DateUtils.formatDateTime(context, time*1000, 
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
	}

	public String getTimeOfDate(Context context) {
		
		return DateUtils.formatDateTime(context, time*1000, 
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}
	
	
	/**
	 * alarm_stamp is in milliseconds and checked against the wall clock; a stamp that is not in
	 * the future is dropped without scheduling.
	 */
	private void setAlarm(Context context, long alarm_stamp, int requestCode, int item, String title, String note, boolean finish) {
	
		if(System.currentTimeMillis() >= alarm_stamp)
			return;
			
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("alarm", "zen");
		intent.putExtra("id", item);
		intent.putExtra("title", title);
		intent.putExtra("text", note);
		if(schedule == ZEN_ITEM_ALARM_COAN)
				intent.putExtra("coan",  true);
		intent.putExtra("finish",  finish);
			
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Distinct request codes keep the PendingIntents apart, while a repeated code cancels and
		// replaces the earlier one.
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// From Android M on, setAndAllowWhileIdle lets the alarm fire while the device is idle;
		// older versions use setExact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		     alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm_stamp, pi);
		} else {
		     alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarm_stamp, pi);
		}
		
	}


	public void makeNotificationSet(Context context) {
			
		DateManager dm = new DateManager(this.start, this.finish);
		// The day count is inclusive: a window whose end is 6 × 86400 s after its start gives 6 +
		// 1 = 7 days.
		long days = ((dm.getEndTime() - dm.getStartTime())/86400L) + 1;
			
		long morning = 9 * 3600000L;
		long evening = 21 * 3600000L;

		boolean finish = false;

		
		Random generator = new Random();
		// The 12-hour span is cut into alarm_param + 1 gaps so that every slot falls strictly
		// inside it; with alarm_param 5, step is 43,200,000 / 6 = 7,200,000 ms, which puts the
		// slots 11, 13, 15, 17 and 19 hours after the day's start.
		long step = (evening - morning)/(this.alarm_param + 1);

		// Incremented for every slot, including past ones that setAlarm skips, so the codes run
		// 1..days × alarm_param; 7 days × 5 gives 1..35.
		int alid = 1; // request code of the alarm, one per notification
		
		long currentDay = start*1000;
		for(int i=1; i <= days; i++) {
			for(int j = 1; j <= this.alarm_param; j++) {

				// Only the last slot of the last day carries finish = true into the intent.
				if(i == days && j == this.alarm_param)
					finish = true;
				
				// Jitter: nextGaussian() + 3 maps g = -3..3 onto min..max, and g = 0 gives 0; with
				// a 2 h step the bound is 0.382 × 7,200,000 ≈ 2,750,400 ms, about ±46 min, and
				// larger samples are not clamped.
				int min = -(int) (step*0.382);
				int max = (int) (step*0.382);
				long actualDelta = (long) (((generator.nextGaussian() + 3)*(max-min))/6 + min);
				
				// This local time shadows the time field and is in milliseconds, while the field
				// holds seconds.
				long time = currentDay + morning + j*step + actualDelta; 
				setAlarm(context, time, alid, _id, title, note, finish);
				
				alid++;
			}
			
			// Advances by a fixed 24 hours per day.
			currentDay += 86400000L;
		}
	}

	
	/**
	 * Returns one more than the highest _order in the category, 1 when it has no rows or no cursor
	 * is returned, and 0 on SQLException; orders 1, 4 and 2 give 5.
	 */
	public static int nextOrder(int category) {
	
		String sQuery = "SELECT * FROM item WHERE category=?";
		
		String[] args = new String[1];
		args[0] = Integer.toString(category);
		
		try {
			SQLiteDatabase sdb = Environment.zenDB.getReadableDatabase();
			Cursor cursor = sdb.rawQuery(sQuery, args);
			
			if(cursor != null) 	{
				if(cursor.getCount() > 0) {
					int order = 0;
					while (cursor.moveToNext()) {
						order = Math.max(order, cursor.getInt(
								cursor.getColumnIndex("_order")));
					}
					cursor.close();
					return order + 1;
				}
				else {
					cursor.close();
					return 1;
				}
			}	
			else 	{
				// случай, когда не удалось получить курсор из базы
				return 1;
			}
		} catch (SQLException e) { 
			return 0; 
		}
	}
	
	
	
	@Override
	int cursorToFields(Cursor c) {
		// Returns 0 when every column is read and -1 when any read throws; fields read before the
		// failure keep their new values.
		int res = 0;
		
		try 
		{
			_id = c.getInt(c.getColumnIndex("_id"));
			title = c.getString(c.getColumnIndex("title"));
			note = c.getString(c.getColumnIndex("note"));
			order = c.getInt(c.getColumnIndex("_order"));
			time = c.getLong(c.getColumnIndex("time"));
			_id_topic = c.getInt(c.getColumnIndex("topic"));
			_id_head = c.getInt(c.getColumnIndex("head"));			
			layer = c.getInt(c.getColumnIndex("layer"));
			category = c.getInt(c.getColumnIndex("category"));
			period = c.getInt(c.getColumnIndex("period"));			
			start = c.getLong(c.getColumnIndex("start"));
			finish = c.getLong(c.getColumnIndex("finish"));			
			schedule = c.getInt(c.getColumnIndex("schedule"));
			activity = c.getInt(c.getColumnIndex("activity"));
			reg_mode = c.getInt(c.getColumnIndex("reg_mode"));
			timer_use = c.getInt(c.getColumnIndex("timer_use"));
			timer_time = c.getInt(c.getColumnIndex("timer_time"));
			timer_sound = c.getInt(c.getColumnIndex("timer_sound"));
			timer_alarm = c.getInt(c.getColumnIndex("timer_alarm"));
			timer_waking = c.getInt(c.getColumnIndex("timer_waking"));
			alarm_mode = c.getInt(c.getColumnIndex("alarm_mode"));
			alarm_param = c.getInt(c.getColumnIndex("alarm_param"));		
			alarm_sound = c.getInt(c.getColumnIndex("alarm_sound"));
		}
		catch (Exception e)
		{
			res = -1;
		}
		
		return res;
	}


	@Override
	void setData() {
		// _id is included only when positive, so an unsaved item sends none.
		if(_id > 0)
			cv.put("_id", _id);

		cv.put("title", title);
		cv.put("note", note);
		cv.put("_order", order);
		cv.put("time", time);	
		cv.put("topic", _id_topic);
		cv.put("head", _id_head);
		cv.put("layer", layer);
		cv.put("category", category);		
		cv.put("period", period);
		cv.put("start", start);
		cv.put("finish", finish);		
		cv.put("schedule", schedule);
		cv.put("activity", activity);
		cv.put("reg_mode", reg_mode);
		cv.put("timer_use", timer_use);
		cv.put("timer_time", timer_time);
		cv.put("timer_sound", timer_sound);
		cv.put("timer_alarm", timer_alarm);
		cv.put("timer_waking", timer_waking);
		cv.put("alarm_mode", alarm_mode);
		cv.put("alarm_param", alarm_param);		
		cv.put("alarm_sound", alarm_sound);
	}
	

}
