/*
 * Defines the app's SQLite schema as string constants and creates it through Android's
 * SQLiteOpenHelper. Each table-name constant is followed by the constants for its column names,
 * which other code uses to build queries and read cursors. The helper opens the database named by
 * dbName at version 3. The framework calls onCreate when no database file exists and onUpgrade
 * when the stored version is lower. Tables refer to each other through INTEGER columns that hold
 * another row's _id, with no declared foreign keys, so the code that writes rows must keep those
 * links consistent.
 */
package ru.nortetia.sagittarius;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {

  /**
   * The file name given to SQLiteOpenHelper. Changing it makes the app open a separate, empty
   * database instead of the existing one.
   */
  static final String dbName = "Sagittarius";

  /**
   * Topic, task, note and alarm rows each carry a profile column meant to hold a profile _id.
   */
  public static final String tableProfile = "profile";
    public static final String tableProfileTitle = "title";
    /**
     * The ordering column is named _order because ORDER is an SQL keyword and cannot be a bare
     * column name. The same spelling is used in every table that has an order column.
     */
    public static final String tableProfileOrder = "_order";
    public static final String tableProfileGravity = "gravity";
    /**
     * The gravity, tab, mode, preset and period columns are all INTEGER.
     */
    public static final String tableProfileTab = "tab";
    public static final String tableProfileTaskMode = "task_mode";
    public static final String tableProfileCheckMode = "check_mode";
    public static final String tableProfileNoteMode = "note_mode";
    public static final String tableProfileTopicMode = "topic_mode";
    public static final String tableProfilePreset = "preset";
    public static final String tableProfilePeriod = "period";

  /**
   * onCreate builds this table's title column from tableProfileTitle, which has the same value
   * "title" as tableTopicTitle. Renaming either constant would make them differ.
   */
  public static final String tableTopic = "topic";
    public static final String tableTopicIDProfile = "profile";
    public static final String tableTopicTitle = "title";
    public static final String tableTopicCategory = "category";
    public static final String tableTopicOrder = "_order";

  /**
   * A task row holds profile, topic and head INTEGER references plus the scheduling fields below.
   */
  public static final String tableTask = "task";
    public static final String tableTaskIDProfile = "profile";
    public static final String tableTaskIDTopic = "topic";
    public static final String tableTaskIDHead = "head";        // подзадача
    public static final String tableTaskTitle = "title";
    public static final String tableTaskOrder = "_order";
    public static final String tableTaskDescription = "description";
    public static final String tableTaskCategory = "category";
    public static final String tableTaskPeriod = "period";
    /**
     * start, finish, time and duration are INTEGER columns, so any date, time or length is stored
     * as a number.
     */
    public static final String tableTaskStart = "start";
    public static final String tableTaskFinish = "finish";
    public static final String tableTaskDateMode = "date_mode";
    public static final String tableTaskTime = "time";
    public static final String tableTaskTimeMode = "time_mode";
    public static final String tableTaskDuration = "duration";
    public static final String tableTaskSchedule = "schedule";        // 7 бит будильников
    public static final String tableTaskIDAlarm = "alarm";        // набор будильников
    public static final String tableTaskIDNote = "note";
    /**
     * timer_program is INTEGER, while timer_sound and timer_alarm below are TEXT columns.
     */
    public static final String tableTaskIDTimer = "timer_program";        // программа таймеров
  public static final String tableTaskTimerSound = "timer_sound";        // звук таймера
  public static final String tableTaskTimerAlarm = "timer_alarm";        // запуск будильников

    public static final String tableTaskRegMode = "reg_mode";           // режим регистрации
    public static final String tableTaskArchive = "archive";            // не показывать, но выполнять
    /**
     * SQLite has no boolean type, so is_task, is_check and is_alarm are stored as INTEGER.
     */
    public static final String tableTaskTaskMode = "is_task";
    public static final String tableTaskCheckMode = "is_check";
    public static final String tableTaskAlarmMode = "is_alarm";

  /**
   * A timer row refers to a task through its task column and carries its own _order for sorting
   * within that task.
   */
  public static final String tableTimer = "timer";
    public static final String tableTimerIDTask = "task";
    public static final String tableTimerTitle = "title";
    public static final String tableTimerOrder = "_order";
    public static final String tableTimerTime = "time";
    public static final String tableTimerSound = "sound";
    public static final String tableTimerWaking = "waking";
    public static final String tableTimerAdvance = "advance";

  /**
   * A register row refers to a task. Its reg_mode column has the same name as the task table's
   * reg_mode column.
   */
  public static final String tableRegister = "register";
    public static final String tableRegisterIDTask = "task";
    public static final String tableRegisterTime = "time";
    public static final String tableRegisterValue = "value";
    public static final String tableRegisterMode = "reg_mode";
    public static final String tableRegisterComment = "comment";

  /**
   * A note row has INTEGER columns profile, topic, task, head and work, plus time and archive.
   * Only title and content are TEXT.
   */
  public static final String tableNote = "note";
    public static final String tableNoteTitle = "title";
    public static final String tableNoteContent = "content";
    public static final String tableNoteOrder = "_order";
    public static final String tableNoteIDProfile = "profile";
    public static final String tableNoteIDTopic = "topic";
    public static final String tableNoteIDTask = "task";
    public static final String tableNoteIDHead = "head";
    public static final String tableNoteTime = "time";
    public static final String tableNoteArchive = "archive";
    public static final String tableNoteIDWorkTask = "work";

  /**
   * tableAlarmIDGroup maps to the column named topic, so in code this column appears as a group
   * but in SQL it is topic.
   */
  public static final String tableAlarm = "alarm";
    public static final String tableAlarmTitle = "title";
    public static final String tableAlarmText = "comment";
    public static final String tableAlarmTime = "alarm_time";
    public static final String tableAlarmFinish = "alarm_finish";
    public static final String tableAlarmIDProfile = "profile";
    public static final String tableAlarmIDGroup = "topic";
    public static final String tableAlarmIDTask = "task";
  /**
   * In the CREATE statement these two columns come right after comment, before alarm_time. Reads
   * of cursor columns by position follow that order, not the order declared here.
   */
  public static final String tableAlarmMode = "alarm_mode";     // режим
  public static final String tableAlarmParam = "alarm_param";    // параметр

  /**
   * A term row holds a TEXT key with task, note and relation INTEGER columns.
   */
  public static final String tableTerm = "term";          // привязка ключей к заметкам
    public static final String tableTermKey = "key";
    public static final String tableTermIDTask = "task";
    public static final String tableTermIDNote = "note";
    public static final String tableTermRelation = "relation";

  /**
   * The string "relation" names both this table and a column of the term table. Each use depends
   * on which constant is passed.
   */
  public static final String tableRelation = "relation";      // связи между заметками
    public static final String tableRelationIDTask1 = "task1";
    public static final String tableRelationIDTask2 = "task2";
    public static final String tableRelationIDNote1 = "note1";
    public static final String tableRelationIDNote2 = "note2";
    public static final String tableRelationRelation = "relation";

  /**
   * A files row can refer to a task, note or topic. In the CREATE statement note comes before
   * topic, unlike the order declared here.
   */
  public static final String tableFiles = "files";
    public static final String tableFilesIDTask = "task";
    public static final String tableFilesIDTopic = "topic";
    public static final String tableFilesIDNote = "note";
    public static final String tableFilesPath = "path";
    public static final String tableFilesTitle = "title";
    public static final String tableFilesSize = "size";
    /**
     * The file's MIME type is stored in the column named mime.
     */
    public static final String tableFilesType = "mime";
    public static final String tableFilesStorageURL = "storage_url";
    public static final String tableFilesComment = "comment";

  public static final String tableCourse = "course";
    /**
     * ext_id is a TEXT column separate from the table's INTEGER _id primary key.
     */
    public static final String tableCourseID = "ext_id";
    public static final String tableCourseTitle = "title";
    public static final String tableCourseOrder = "_order";
    public static final String tableCourseSetting = "setting";
    public static final String tableCourseComment = "comment";
    public static final String tableCourseSource = "source";            // откуда он добавлен
    public static final String tableCourseStatus = "status";            // онлайн, оффлайн
    public static final String tableCourseReference = "reference";      // ссылка на курс
    public static final String tableCourseLevel = "level";              // сложность
    public static final String tableCourseStorage = "storage";          // ссылка на хранилище оффлайн

  /**
   * Version 3 is the current schema version. Raising it makes SQLiteOpenHelper call onUpgrade on
   * existing databases, which must then bring them to the new schema.
   */
  public Database(Context context) {
    super(context, dbName, null, 3);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Every table gets an autoincrement _id primary key, the column name Android's cursor adapters
    // expect.
    db.execSQL("CREATE TABLE " + tableProfile + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableProfileTitle + " TEXT, " + tableProfileOrder + " INTEGER, " + tableProfileGravity + " INTEGER, " + tableProfileTab + " INTEGER, " + tableProfileTaskMode + " INTEGER, " + tableProfileCheckMode + " INTEGER, " + tableProfileNoteMode + " INTEGER, " + tableProfileTopicMode + " INTEGER, " + tableProfilePreset + " INTEGER, " + tableProfilePeriod + " INTEGER)");
    db.execSQL("CREATE TABLE " + tableTopic + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableProfileTitle + " TEXT, " + tableTopicIDProfile + " INTEGER, " + tableTopicCategory + " INTEGER, " + tableTopicOrder + " INTEGER)");
    db.execSQL("CREATE TABLE " + tableTask + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableTaskIDProfile + " INTEGER, " + tableTaskIDTopic + " INTEGER, " + tableTaskIDHead + " INTEGER, " + tableTaskTitle + " TEXT, " + tableTaskOrder + " INTEGER, " + tableTaskDescription + " TEXT, " + tableTaskCategory + " INTEGER, " + tableTaskPeriod + " INTEGER, " + tableTaskStart + " INTEGER, " + tableTaskFinish + " INTEGER, " + tableTaskDateMode + " INTEGER, " + tableTaskTime + " INTEGER, " + tableTaskTimeMode + " INTEGER, " + tableTaskDuration + " INTEGER, " + tableTaskSchedule + " INTEGER, " + tableTaskIDAlarm + " INTEGER, " + tableTaskIDNote + " INTEGER, " + tableTaskIDTimer + " INTEGER, " + tableTaskTimerSound + " TEXT, " + tableTaskTimerAlarm + " TEXT, " + tableTaskRegMode + " INTEGER, " + tableTaskArchive + " INTEGER, " + tableTaskTaskMode + " INTEGER, " + tableTaskCheckMode + " INTEGER, " + tableTaskAlarmMode + " INTEGER)");
    db.execSQL("CREATE TABLE " + tableTimer + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableTimerIDTask + " INTEGER, " + tableTimerTitle + " TEXT, " + tableTimerOrder + " INTEGER, " + tableTimerTime + " INTEGER, " + tableTimerSound + " TEXT, " + tableTimerWaking + " INTEGER, " + tableTimerAdvance + " INTEGER)");
    db.execSQL("CREATE TABLE " + tableRegister + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableRegisterIDTask + " INTEGER, " + tableRegisterTime + " INTEGER, " + tableRegisterValue + " INTEGER, " + tableRegisterMode + " INTEGER, " + tableRegisterComment + " TEXT)");
    db.execSQL("CREATE TABLE " + tableNote + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableNoteTitle + " TEXT, " + tableNoteContent + " TEXT, " + tableNoteOrder + " INTEGER, " + tableNoteIDProfile + " INTEGER, " + tableNoteIDTopic + " INTEGER, " + tableNoteIDTask + " INTEGER, " + tableNoteIDHead + " INTEGER, " + tableNoteTime + " INTEGER, " + tableNoteArchive + " INTEGER, " + tableNoteIDWorkTask + " INTEGER)");
    db.execSQL("CREATE TABLE " + tableAlarm + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableAlarmTitle + " TEXT, " + tableAlarmText + " TEXT, " + tableAlarmMode + " INTEGER, " + tableAlarmParam + " INTEGER, " + tableAlarmTime + " INTEGER, " + tableAlarmFinish + " INTEGER, " + tableAlarmIDProfile + " INTEGER, " + tableAlarmIDGroup + " INTEGER, " + tableAlarmIDTask + " INTEGER)");
    db.execSQL("CREATE TABLE " + tableTerm + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableTermKey + " TEXT, " + tableTermIDTask + " INTEGER, " + tableTermIDNote + " INTEGER, " + tableTermRelation + " INTEGER)");
    db.execSQL("CREATE TABLE " + tableRelation + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableRelationIDTask1 + " INTEGER, " + tableRelationIDTask2 + " INTEGER, " + tableRelationIDNote1 + " INTEGER, " + tableRelationIDNote2 + " INTEGER, " + tableRelationRelation + " INTEGER)");
    db.execSQL("CREATE TABLE " + tableFiles + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableFilesIDTask + " INTEGER, " + tableFilesIDNote + " INTEGER, " + tableFilesIDTopic + " INTEGER, " + tableFilesPath + " TEXT, " + tableFilesTitle + " TEXT, " + tableFilesSize + " INTEGER, " + tableFilesType + " TEXT, " + tableFilesStorageURL + " TEXT, " + tableFilesComment + " TEXT)");
    // The files and course tables are created both here and in onUpgrade. The two pairs of
    // statements must stay identical so that new and upgraded databases match.
    db.execSQL("CREATE TABLE " + tableCourse + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableCourseID + " TEXT, " + tableCourseTitle + " TEXT, " + tableCourseComment + " TEXT, " + tableCourseOrder + " INTEGER, " + tableCourseSource + " TEXT, " + tableCourseStatus + " INTEGER, " + tableCourseSetting + " INTEGER, " + tableCourseLevel + " INTEGER, " + tableCourseStorage + " TEXT, " + tableCourseReference + " TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    // Only databases at version 1 or lower get the files and course tables here; a database at
    // version 2 passes through unchanged. CREATE TABLE has no IF NOT EXISTS, so it throws if
    // either table already exists.
    if (oldVersion <= 1 && newVersion >= 3) {

      db.execSQL("CREATE TABLE " + tableFiles + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableFilesIDTask + " INTEGER, " + tableFilesIDNote + " INTEGER, " + tableFilesIDTopic + " INTEGER, " + tableFilesPath + " TEXT, " + tableFilesTitle + " TEXT, " + tableFilesSize + " INTEGER, " + tableFilesType + " TEXT, " + tableFilesStorageURL + " TEXT, " + tableFilesComment + " TEXT)");
      db.execSQL("CREATE TABLE " + tableCourse + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + tableCourseID + " TEXT, " + tableCourseTitle + " TEXT, " + tableCourseComment + " TEXT, " + tableCourseOrder + " INTEGER, " + tableCourseSource + " TEXT, " + tableCourseStatus + " INTEGER, " + tableCourseSetting + " INTEGER, " + tableCourseLevel + " INTEGER, " + tableCourseStorage + " TEXT, " + tableCourseReference + " TEXT)");
    }
  }
}
