/*
 * Defines the app's SQLite storage: a helper that creates three tables, for topics, items and
 * register entries, the first time the database file is opened. Items point to a topic through
 * their topic column and to another item through head. Register rows point to an item through
 * their item column. These links are plain INTEGER columns with no foreign-key constraints. The
 * public string constants name each table and column, so callers can build queries and
 * ContentValues without repeating literals.
 */
package ru.nortetia.sagittarius;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZenDB extends SQLiteOpenHelper {

    /**
     * Name of the database file the helper opens; a different name makes the helper open or create
     * a different file.
     */
    static final String dbName = "Zen-Master-22";
    static public final String tableTopic = "topic";
    static public final String tableTopicTitle = "title";
    static public final String tableTopicCategory = "category";
    /**
     * The underscore keeps this column name from clashing with the SQL keyword ORDER; the item
     * table uses the same name.
     */
    static public final String tableTopicOrder = "_order";
    static public final String tableTopicLayer = "layer";
    static public final String tableItem = "item";
    static public final String tableItemTitle = "title";
    static public final String tableItemNote = "note";
    static public final String tableItemOrder = "_order";
    static public final String tableItemTime = "time";
    /**
     * Holds the _id of the owning row in the topic table.
     */
    static public final String tableItemIDTopic = "topic";
    /**
     * Holds the _id of the item row recorded as this item's head element.
     */
    static public final String tableItemIDHead = "head";
    static public final String tableItemLayer = "layer";
    static public final String tableItemCategory = "category";
    static public final String tableItemPeriod = "period";
    static public final String tableItemStart = "start";
    static public final String tableItemFinish = "finish";
    static public final String tableItemActivity = "activity";
    static public final String tableItemSchedule = "schedule";
    static public final String tableItemRegMode = "reg_mode";
    static public final String tableItemTimerUse = "timer_use";
    static public final String tableItemTimerTime = "timer_time";
    static public final String tableItemTimerSound = "timer_sound";
    static public final String tableItemTimerAlarm = "timer_alarm";
    static public final String tableItemTimerWaking = "timer_waking";
    static public final String tableItemAlarmMode = "alarm_mode";
    static public final String tableItemAlarmParam = "alarm_param";
    static public final String tableItemAlarmSound = "alarm_sound";
    static public final String tableRegister = "register";
    /**
     * Holds the _id of the item row this register entry belongs to.
     */
    static public final String tableRegisterIDItem = "item";
    static public final String tableRegisterTime = "time";
    static public final String tableRegisterValue = "value";
    static public final String tableRegisterRating = "rating";
    static public final String tableRegisterComment = "comment";

    public ZenDB(Context context) {
        // Null selects the default cursor factory; version 1 is the schema version
        // SQLiteOpenHelper compares with the stored one to choose between onCreate and onUpgrade.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Column names here are written as
        // literals, so they must stay in step with the constants above; each table gets an
        // autoincrementing _id primary key.
        db.execSQL("CREATE TABLE " + tableTopic + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT, " +            // Заголовок
                "category INTEGER, " +      // Категория
                "_order INTEGER, " +        // Порядковый номер
                "layer INTEGER" +
                ")");
        db.execSQL("CREATE TABLE " + tableItem + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT, " +            // Заголовок
                "note TEXT, " +             // Описание
                "_order INTEGER, " +        // Порядковый номер
                "time INTEGER, " +
                "topic INTEGER, " +         // ID темы
                "head INTEGER, " +          // ID головного элемента
                "layer INTEGER, " +
                "category INTEGER, " +      // Категория
                "period INTEGER, " +
                "start INTEGER, " +
                "finish INTEGER, " +
                "schedule INTEGER, " +
                "activity INTEGER, " +
                "reg_mode INTEGER, " +
                "timer_use INTEGER, " +
                "timer_time INTEGER, " +
                "timer_sound INTEGER, " +
                "timer_alarm INTEGER, " +
                "timer_waking INTEGER, " +
                "alarm_mode INTEGER, " +
                "alarm_param INTEGER, " +
                "alarm_sound INTEGER" +
                ")");
        db.execSQL("CREATE TABLE " + tableRegister + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "item INTEGER, " +          // IDItem
                "time INTEGER, " +          // Время регистрации
                "value INTEGER, " +
                "rating INTEGER, " +        // Рейтинг регистрации
                "comment TEXT" +            // Комментарий
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
