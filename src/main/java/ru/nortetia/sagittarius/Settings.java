/*
 * Keeps app-wide settings in static fields that start at built-in defaults. init loads each field
 * from the given SharedPreferences and keeps that store for later writes. saveSettings then writes
 * every field back in one edit, and the counter helpers persist right after each increment. Code
 * may read the fields at any time; before init they hold only the defaults.
 */
package ru.nortetia.sagittarius;

import android.content.SharedPreferences;

/**
 * Настройки приложения (SharedPreferences "Sagittarius"). Без вызова init работают значения по
 * умолчанию, а saveSettings ничего не записывает.
 */
public class Settings {
    private static SharedPreferences prefs = null;

    /**
     * Each field below is paired with a key of the same name in both init and saveSettings. A new
     * field has to be added in both places to survive a restart.
     */
    public static int profileID = 0;
    public static int taskTopicID = 0;
    public static int noteTopicID = 0;
    public static int checkTopicID = 0;
    public static int archTopicID = 0;
    public static int todayTabID = 0;
    public static int timerProgramID = 0;

    // Секунды от полуночи: подъем в 7:00, отбой в 22:00
    public static int wakeTime = 7 * 3600;
    public static int sleepTime = 22 * 3600;

    public static boolean alarmEnable = true;
    public static boolean alarmSoundEnable = true;
    public static boolean alarmVibroEnable = true;

    // Опрос и отзыв: 0 - не было, 1 - ответ получен, -1 - отказ
    public static int flagPoll = 0;
    public static int flagReview = 0;
    public static int usingCount = 0;
    public static int tabingCount = 0;

    /**
     * Each current value serves as the fallback, so a missing key keeps its default; for example,
     * wakeTime stays 7 * 3600 = 25200.
     */
    public static void init(SharedPreferences sp) {
        prefs = sp;
        profileID = sp.getInt("profileID", profileID);
        taskTopicID = sp.getInt("taskTopicID", taskTopicID);
        noteTopicID = sp.getInt("noteTopicID", noteTopicID);
        checkTopicID = sp.getInt("checkTopicID", checkTopicID);
        archTopicID = sp.getInt("archTopicID", archTopicID);
        todayTabID = sp.getInt("todayTabID", todayTabID);
        timerProgramID = sp.getInt("timerProgramID", timerProgramID);
        wakeTime = sp.getInt("wakeTime", wakeTime);
        sleepTime = sp.getInt("sleepTime", sleepTime);
        alarmEnable = sp.getBoolean("alarmEnable", alarmEnable);
        alarmSoundEnable = sp.getBoolean("alarmSoundEnable", alarmSoundEnable);
        alarmVibroEnable = sp.getBoolean("alarmVibroEnable", alarmVibroEnable);
        flagPoll = sp.getInt("flagPoll", flagPoll);
        flagReview = sp.getInt("flagReview", flagReview);
        usingCount = sp.getInt("usingCount", usingCount);
        tabingCount = sp.getInt("tabingCount", tabingCount);
    }

    /**
     * apply() queues the write without blocking and without reporting a result.
     */
    public static void saveSettings() {
        if (prefs == null) return;
        prefs.edit()
                .putInt("profileID", profileID)
                .putInt("taskTopicID", taskTopicID)
                .putInt("noteTopicID", noteTopicID)
                .putInt("checkTopicID", checkTopicID)
                .putInt("archTopicID", archTopicID)
                .putInt("todayTabID", todayTabID)
                .putInt("timerProgramID", timerProgramID)
                .putInt("wakeTime", wakeTime)
                .putInt("sleepTime", sleepTime)
                .putBoolean("alarmEnable", alarmEnable)
                .putBoolean("alarmSoundEnable", alarmSoundEnable)
                .putBoolean("alarmVibroEnable", alarmVibroEnable)
                .putInt("flagPoll", flagPoll)
                .putInt("flagReview", flagReview)
                .putInt("usingCount", usingCount)
                .putInt("tabingCount", tabingCount)
                .apply();
    }

    /**
     * Rewrites every field, not just the counter.
     */
    public static void incUsingCount() {
        usingCount++;
        saveSettings();
    }

    public static void incTabingCount() {
        tabingCount++;
        saveSettings();
    }

    // Вкладка "Учет" входит в обязательные вкладки главного окна
    public static boolean showAccountTab() {
        return true;
    }
}
