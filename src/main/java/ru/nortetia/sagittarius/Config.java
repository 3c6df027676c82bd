/*
 * Provides the fixed labels, ids, icons and option lists that the rest of the app uses to build
 * tabs, floating-action menus and pickers. It holds no state: every method builds a fresh array on
 * each call, so callers can change the result without affecting later calls. Title arrays and id
 * arrays come in pairs that callers index in parallel, so any pair must keep the same length and
 * order. The three fab methods pick their arrays from the tab id and, on the today tab, from the
 * sub-toolbar item currently selected in the given fragment.
 */
package ru.nortetia.sagittarius;

import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.fragments.FTodayList;

public class Config {

    /**
     * Pairs a display string with an int code; the code, not the position in the list, is what a
     * picker's choice carries, so several lists use gaps or negative codes.
     */
    public static class ListItem {

        public String title;
        public int value;

        public ListItem(String title, int value){
            this.title = title;
            this.value = value;
        }
    }

    public static String tabDefaultTitle(){
        // The literal "ZenMaster" equals none of the three compared literals, so all three checks
        // are false and the method always returns the last title; the same holds for every
        // literal-comparison method below.
        if ("ZenMaster".equals("Sagittarius")) return "Планирование";
        if ("ZenMaster".equals("SelfManager")) return "Мои дела";
        if ("ZenMaster".equals("EveryCalc")) return "Мои дела";
        return "Список дел";
    }

    /**
     * Upper bound on the number of tabs.
     */
    public static int tabMaxCount(){
        return 7;
    }
    /**
     * Index-aligned with taskListTabItems: entry i here labels the id at entry i there. Since
     * every comparison is false, both return empty arrays.
     */
    public static String[] taskListTabTitles(){
        if ("ZenMaster".equals("Sagittarius")) return new String[]{"Задачи", "Заметки", "Напоминания"};
        if ("ZenMaster".equals("SelfManager")) return new String[]{"Заметки", "Задачи", "Учет"};
        if ("ZenMaster".equals("EveryCalc")) return new String[]{"Заметки", "Задачи", "Учет"};
        return new String[]{};
    }
    /**
     * Paired with calendarTabItems; with the comparison false, both are empty.
     */
    public static String[] calendarTabTitles(){
        if ("ZenMaster".equals("Sagittarius")) return new String[]{"День", "Неделя", "Месяц"};
        return new String[]{};
    }
    /**
     * Paired with todayTabItems; both are empty because the comparison is false.
     */
    public static String[] todayTabTitles(){
        if ("ZenMaster".equals("Sagittarius")) return new String[]{"Задачи", "Фокус", "Дневник"};
        return new String[]{};
    }
    /**
     * Paired by index with taskReportTabItems, so "Группировка" maps to TAB_REPORT_ALL and
     * "Список" to TAB_REPORT_DONE.
     */
    public static String[] taskReportTabTitles(){
        return new String[]{"Группировка", "Список"};
    }
    public static int[] taskReportTabItems(){
        return new int[]{SubToolBar.TAB_REPORT_ALL, SubToolBar.TAB_REPORT_DONE};
    }
    /**
     * Paired by index with taskResourceTabItems: the week label maps to TAB_REPORT_WEEK and the
     * month label to TAB_REPORT_MONTH.
     */
    public static String[] taskResourceTabTitles(){
        return new String[]{"Неделя", "Месяц"};
    }
    public static int[] taskResourceTabItems(){
        return new int[]{SubToolBar.TAB_REPORT_WEEK, SubToolBar.TAB_REPORT_MONTH};
    }
    /**
     * Each ordering is the id order matching the title order in taskListTabTitles for the same
     * branch; change both together.
     */
    public static int[] taskListTabItems(){
        if ("ZenMaster".equals("Sagittarius")) return new int[]{SubToolBar.TAB_TASK_LIST, SubToolBar.TAB_NOTE_LIST, SubToolBar.TAB_ALARM_LIST};
        if ("ZenMaster".equals("SelfManager")) return new int[]{SubToolBar.TAB_NOTE_LIST, SubToolBar.TAB_TASK_LIST, SubToolBar.TAB_CHECK_LIST};
        if ("ZenMaster".equals("EveryCalc")) return new int[]{SubToolBar.TAB_NOTE_LIST, SubToolBar.TAB_TASK_LIST, SubToolBar.TAB_CHECK_LIST};
        return new int[]{};
    }
    public static int[] calendarTabItems(){
        if ("ZenMaster".equals("Sagittarius")) return new int[]{SubToolBar.TAB_CALENDAR_TODAY, SubToolBar.TAB_CALENDAR_WEEK, SubToolBar.TAB_CALENDAR_MONTH};
        return new int[]{};
    }
    public static int[] todayTabItems(){
        if ("ZenMaster".equals("Sagittarius")) return new int[]{SubToolBar.TAB_TODAY_TASK, SubToolBar.TAB_TODAY_MAP, SubToolBar.TAB_TODAY_CHECK};
        return new int[]{};
    }
    /**
     * Labels for the floating-button menu. Entry i corresponds to entry i of fabMenuItems and
     * fabMenuImages for the same tab and submode, so all three switches must change in step.
     */
    public static String[] fabMenuTitles(int tab, FTodayList todayFragment){
        // Starting value used whenever the sub-toolbar is not read, that is, off the today tab or
        // with a null fragment.
        int submode = 11;
        // The fragment is read only on the today tab and only if it is non-null, so other tabs
        // never touch todayFragment.
        if (tab == MainActivity.TAB_ITEM_TODAY && todayFragment!=null){
            submode = todayFragment.subTollBar.getSelectedItem();
        }
        switch(tab){
            case MainActivity.TAB_ITEM_NAVIGATOR:
                return new String[]{"Запланировать задачу", "Запланировать курс практики", "Добавить новый тренинг"};
            // The nested switch picks one of three menus by the selected today sub-tab; any
            // selection other than the check and map items falls to the default menu.
            case MainActivity.TAB_ITEM_TODAY:
                switch (submode) {
                    // journal
                    case SubToolBar.TAB_TODAY_CHECK:
                        return new String[]{"Добавить пункт в чек-лист", "Добавить заметку", "Запланировать курс практики"};
                    // focus
                    case SubToolBar.TAB_TODAY_MAP:
                        return new String[]{"Создать фокус", "Добавить заметку", "Запланировать курс практики"};
                    default:
                        return new String[]{"Запланировать задачу", "Запланировать курс практики", "Добавить новый тренинг"};
                }
            case MainActivity.TAB_ITEM_COURSE:
                return new String[]{"Добавить практику", "Добавить заметку", "Добавить контрольный отчет"};

            case MainActivity.TAB_ITEM_PLANING:
                return new String[]{"Запланировать задачу", "Запланировать курс практики", "Добавить новый раздел"};
            case MainActivity.TAB_ITEM_NOTE:
                return new String[]{"Добавить заметку", "Диктовать заметку голосом",  "Добавить новый раздел"};

            case MainActivity.TAB_ITEM_CHECK:
                return new String[]{"Добавить новый отчет", "Регистрация по отчету", "Добавить новый раздел"};
            case MainActivity.TAB_ITEM_ARCHIVE:
                return new String[]{"Запланировать задачу", "Запланировать курс практики", "Добавить новый тренинг"};
            // Unknown tab ids give an empty array, so callers get no menu entries rather than an
            // exception.
            default:
                return new String[]{};
        }
    }
    /**
     * Returns the action ids a caller dispatches on; the case layout mirrors fabMenuTitles
     * exactly, so title i and action i describe the same entry.
     */
    public static int[] fabMenuItems(int tab, FTodayList todayFragment){
        int submode = 11;
        if (tab == MainActivity.TAB_ITEM_TODAY && todayFragment!=null){
            submode = todayFragment.subTollBar.getSelectedItem();
        }
        switch(tab){
            case MainActivity.TAB_ITEM_NAVIGATOR:
                return new int[]{MainActivity.FAB_ACTION_NEW_SINGLE_TASK, MainActivity.FAB_ACTION_NEW_REPEAT_TASK, MainActivity.FAB_ACTION_NEW_TRAINING};
            case MainActivity.TAB_ITEM_TODAY:
                switch (submode) {
                    // journal
                    case SubToolBar.TAB_TODAY_CHECK:
                        // Ordered to match the check-list titles: new check-list item, new note,
                        // new repeating course.
                        return new int[]{MainActivity.FAB_ACTION_NEW_CHECK_LIST, MainActivity.FAB_ACTION_NEW_CHECK_NOTE, MainActivity.FAB_ACTION_NEW_REPEAT_TASK};
                    // focus
                    case SubToolBar.TAB_TODAY_MAP:
                        return new int[]{MainActivity.FAB_ACTION_NEW_MAP_FOCUS, MainActivity.FAB_ACTION_NEW_MAP_NOTE, MainActivity.FAB_ACTION_NEW_REPEAT_TASK};
                    default:
                        return new int[]{MainActivity.FAB_ACTION_NEW_SINGLE_TASK, MainActivity.FAB_ACTION_NEW_REPEAT_TASK, MainActivity.FAB_ACTION_NEW_TRAINING};
                }
            case MainActivity.TAB_ITEM_COURSE:
                return new int[]{MainActivity.FAB_ACTION_NEW_REPEAT_TASK, MainActivity.FAB_ACTION_NEW_NOTE, MainActivity.FAB_ACTION_NEW_CHECK_TASK};

            case MainActivity.TAB_ITEM_PLANING:
                return new int[]{MainActivity.FAB_ACTION_NEW_SINGLE_TASK, MainActivity.FAB_ACTION_NEW_REPEAT_TASK, MainActivity.FAB_ACTION_NEW_TOPIC};
            case MainActivity.TAB_ITEM_NOTE:
                return new int[]{MainActivity.FAB_ACTION_NEW_NOTE, MainActivity.FAB_ACTION_NEW_NOTE_VOICE, MainActivity.FAB_ACTION_NEW_TOPIC};

            case MainActivity.TAB_ITEM_CHECK:
                return new int[]{MainActivity.FAB_ACTION_NEW_CHECK_TASK, MainActivity.FAB_ACTION_NEW_CHECK_ITEM, MainActivity.FAB_ACTION_NEW_TOPIC};
            case MainActivity.TAB_ITEM_ARCHIVE:
                return new int[]{MainActivity.FAB_ACTION_NEW_SINGLE_TASK, MainActivity.FAB_ACTION_NEW_REPEAT_TASK, MainActivity.FAB_ACTION_NEW_TRAINING};
            default:
                return new int[]{};
        }
    }
    /**
     * Icons for the same menu entries. The today sub-cases are listed in a different order than in
     * the other two methods, but a switch matches by value, so only the array contents decide
     * which icon goes with which title.
     */
    public static int[] fabMenuImages(int tab, FTodayList todayFragment){
        int submode = 11    ;
        if (tab == MainActivity.TAB_ITEM_TODAY && todayFragment!=null){
            submode = todayFragment.subTollBar.getSelectedItem();
        }
        switch(tab){
            case MainActivity.TAB_ITEM_NAVIGATOR:
                return new int[]{R.mipmap.ico_fab_comment, R.mipmap.ico_fab_task, R.mipmap.ico_fab_hint};
            case MainActivity.TAB_ITEM_TODAY:
                switch (submode) {
                    // focus
                    case SubToolBar.TAB_TODAY_MAP:
                        return new int[]{R.mipmap.ico_fab_comment, R.mipmap.ico_fab_hint, R.mipmap.ico_fab_task};
                    // journal
                    case SubToolBar.TAB_TODAY_CHECK:
                        return new int[]{R.mipmap.ico_fab_hint, R.mipmap.ico_fab_comment, R.mipmap.ico_fab_task};
                    default:
                        return new int[]{R.mipmap.ico_fab_comment, R.mipmap.ico_fab_task, R.mipmap.ico_fab_hint};
                }
            case MainActivity.TAB_ITEM_COURSE:
                return new int[]{R.mipmap.ico_fab_hint, R.mipmap.ico_fab_comment, R.mipmap.ico_fab_task};

            case MainActivity.TAB_ITEM_PLANING:
                return new int[]{R.mipmap.ico_fab_task, R.mipmap.ico_fab_comment, R.mipmap.ico_fab_hint};
            case MainActivity.TAB_ITEM_NOTE:
                return new int[]{R.mipmap.ico_fab_task, R.mipmap.ico_fab_comment, R.mipmap.ico_fab_hint};

            case MainActivity.TAB_ITEM_CHECK:
                return new int[]{R.mipmap.ico_fab_task, R.mipmap.ico_fab_comment, R.mipmap.ico_fab_hint};
            case MainActivity.TAB_ITEM_ARCHIVE:
                return new int[]{R.mipmap.ico_fab_comment, R.mipmap.ico_fab_task, R.mipmap.ico_fab_hint};
            default:
                return new int[]{};
        }
    }

    /**
     * Codes 0 and 1 distinguish a one-off task from a repeating one.
     */
    public static ListItem[] taskTypeItems(){
        return new ListItem[]{
                new ListItem("Разовая задача", 0),
                new ListItem("Регулярная задача", 1)
        };
    }
    /**
     * Codes are TaskPeriodType ordinals, so reordering that enum changes the codes these entries
     * carry.
     */
    public static ListItem[] taskPeriodItems(){
        return new ListItem[]{
                new ListItem("Каждый день", CTask.TaskPeriodType.Day.ordinal()),
                new ListItem("Каждую неделю", CTask.TaskPeriodType.Week.ordinal()),
                new ListItem("Каждый месяц", CTask.TaskPeriodType.Month.ordinal())
        };
    }
    /**
     * Codes 2 to 4 continue on from the 0 and 1 used in taskTypeItems, so the two lists do not
     * share a code.
     */
    public static ListItem[] taskDateItems(){
        return new ListItem[]{
                new ListItem("Конкретная дата", 2),
                new ListItem("На этой неделе", 3),
                new ListItem("В течение месяца", 4)
        };
    }
    /**
     * Each code is the number of reminders per day shown in its label; 0 means notifications are
     * switched off.
     */
    public static ListItem[] taskAlarmCountItems(){
        return new ListItem[]{
                new ListItem("3 раза в день", 3),
                new ListItem("7 раз в день", 7),
                new ListItem("12 раз в день", 12),
                new ListItem("Пока отключить уведомления", 0)
        };
    }
    /**
     * The list order differs from the code order: the on-time entry carries 5 although it is
     * listed first, so callers must match by value, not by index.
     */
    public static ListItem[] alarmTimeItems(){
        return new ListItem[]{
                new ListItem("Напомнить точно вовремя", 5),
                new ListItem("Напомнить за 15 минут", 1),
                new ListItem("Напомнить за 30 минут", 2),
                new ListItem("Напомнить за один час", 3),
                new ListItem("Напомнить утром", 6),
        };
    }
    /**
     * Both variants start with code 0 for off and end with -1 for entering a custom count; the
     * fuzzy variant offers only daily reminders between them, the other offers 1, 3 or 7 per day.
     */
    public static ListItem[] alarmRepeatItems(boolean extraFuzzyMode, boolean isAlarm){
        if (extraFuzzyMode) return new ListItem[]{
                new ListItem("Отключить уведомления", 0),
                new ListItem("Напоминать каждый день", 1),
                new ListItem("Установить кол-во уведомлений", -1),
        };
        else return new ListItem[]{
                new ListItem("Отключить уведомления", 0),
                new ListItem("Напоминать 1 раз в день", 1),
                new ListItem("Напоминать 3 раза в день", 3),
                new ListItem("Напоминать 7 раз в день", 7),
                new ListItem("Установить кол-во уведомлений", -1),
        };
    }
    /**
     * Codes 6, 7 and 8 stand for morning, midday and evening reminders.
     */
    public static ListItem[] alarmCheckItems(){
        return new ListItem[]{
                new ListItem("Напоминать утром", 6),
                new ListItem("Напоминать в обед", 7),
                new ListItem("Напоминать вечером", 8),
        };
    }
    /**
     * Codes 1 to 3 are positions, not hours: code 1 is the 5 a.m. entry, code 3 the 7 a.m. one.
     */
    public static ListItem[] scheduleDayList(){
        return new ListItem[]{
                new ListItem("5 утра", 1),
                new ListItem("6 утра", 2),
                new ListItem("7 утра", 3),
        };
    }
    /**
     * Weekdays start from Monday as 1, so Sunday is 7.
     */
    public static ListItem[] scheduleWeekList(){
        return new ListItem[]{
                new ListItem("Понедельник", 1),
                new ListItem("Вторник", 2),
                new ListItem("Среда", 3),
                new ListItem("Четверг", 4),
                new ListItem("Пятница", 5),
                new ListItem("Суббота", 6),
                new ListItem("Воскресенье", 7),
        };
    }
    /**
     * Each code equals the day of the month in its label, 1 to 31.
     */
    public static ListItem[] scheduleMonthList(){
        return new ListItem[]{
                new ListItem("1 число", 1),
                new ListItem("2 число", 2),
                new ListItem("3 число", 3),
                new ListItem("4 число", 4),
                new ListItem("5 число", 5),
                new ListItem("6 число", 6),
                new ListItem("7 число", 7),
                new ListItem("8 число", 8),
                new ListItem("9 число", 9),
                new ListItem("10 число", 10),
                new ListItem("11 число", 11),
                new ListItem("12 число", 12),
                new ListItem("13 число", 13),
                new ListItem("14 число", 14),
                new ListItem("15 число", 15),
                new ListItem("16 число", 16),
                new ListItem("17 число", 17),
                new ListItem("18 число", 18),
                new ListItem("19 число", 19),
                new ListItem("20 число", 20),
                new ListItem("21 число", 21),
                new ListItem("22 число", 22),
                new ListItem("23 число", 23),
                new ListItem("24 число", 24),
                new ListItem("25 число", 25),
                new ListItem("26 число", 26),
                new ListItem("27 число", 27),
                new ListItem("28 число", 28),
                new ListItem("29 число", 29),
                new ListItem("30 число", 30),
                new ListItem("31 число", 31),
        };
    }
    /**
     * Code 1 means done without a score, code 2 means rated on a five-point scale.
     */
    public static ListItem[] regModeItems(){
        return new ListItem[]{
                new ListItem("Выполнять без оценки", 1),
                new ListItem("Оценивать 5-ти бальным рейтингом", 2),
        };
    }
    /**
     * Builds the course-length picker, whose middle label reflects the current length in days.
     */
    public static ListItem[] taskLongItems(int count){
        String title = "Задать продолжительность курса";
        // For count zero or below the generic prompt stays. Otherwise the day word is chosen from
        // count alone: 1 gives "1 день", 3 gives "3 дня", 7 gives "7 дней".
        if (count>0) {
            if (count == 1) title = "Курс продолжается 1 день";
            else if (count < 5) title = "Курс продолжается " + Integer.toString(count) + " дня";
            else title = "Курс продолжается " + Integer.toString(count) + " дней";
        }
        // Codes: -100 means the course is paused, -1 means choose a length, 0 means active with no
        // limit.
        return new ListItem[]{
                new ListItem("Курс временно отложен", -100),
                new ListItem(title, -1),
                new ListItem("Курс активен без ограничений", 0),
        };
    }
    /**
     * A single option with code 1.
     */
    public static ListItem[] timerSetupItems(){
        return new ListItem[]{
                new ListItem("Включить плавающие напоминания в процессе практики", 1)
        };
    }

    /**
     * Maps a CTask check mode to its short label; an unrecognised mode yields an empty string
     * rather than null.
     */
    public static String checkModeTitle(int mode){
        switch(mode){
            case CTask.CHECK_MODE_DAILY: return "Вопрос в конце дня";
            case CTask.CHECK_MODE_MONEY: return "Учет финансов";
            case CTask.CHECK_MODE_TIME: return "Учет времени";
            case CTask.CHECK_MODE_REG: return "Учет количества";
            case CTask.CHECK_MODE_EVENT: return "Регистрация события";
        }
        return "";
    }
    /**
     * Longer description for the same modes as checkModeTitle; also returns an empty string for
     * any other mode.
     */
    public static String checkModeComment(int mode){
        switch(mode){
            case CTask.CHECK_MODE_DAILY: return "Используется ежедневно для регистрации своих состояний или контроля над соблюдением правил.";
            case CTask.CHECK_MODE_MONEY: return "Учет доходов или расходов в заданных разрезах.";
            case CTask.CHECK_MODE_TIME: return "Учет потраченного времени в заданных разрезах.";
            case CTask.CHECK_MODE_REG: return "Учет количества, например, при выполнении практики.";
            case CTask.CHECK_MODE_EVENT: return "Учет важных нерегулярных событий, например, редких практик, посещения мероприятий или мест и т.д.";
        }
        return "";
    }
}
