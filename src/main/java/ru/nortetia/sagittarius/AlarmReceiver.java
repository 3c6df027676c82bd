/*
 * Reacts to scheduled alarm broadcasts by posting notifications, choosing the path from the
 * "alarm" extra. The "zen" path builds a run/skip or finish notification for the item given by
 * "id", and marks the item done when "finish" is set. Other kinds load the settings and swap a
 * fresh Database into Environment.db, restoring the previous one on every exit. "today" clears all
 * notifications and reschedules today's and tomorrow's. "task" puts the task through a chain of
 * checks; if it passes, a notification is posted inside the wake window and the task's alarms are
 * rescheduled.
 */
package ru.nortetia.sagittarius;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import java.util.Random;

import ru.nortetia.sagittarius.classes.CAlarm;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras are read without null checks, so each broadcast sent here must carry an
        // "alarm" string; the zen and task paths also read "id".
        Bundle param = intent.getExtras();

        if (param.getString("alarm").equalsIgnoreCase("zen")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // Channel id "1" is created on each zen alarm; the task path uses the same id under
            // another name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "1";
                NotificationChannel mChannel = new NotificationChannel(id, "Zen", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
                builder = new Notification.Builder(context, id);
            } else {
                builder = new Notification.Builder(context);
            }

            String title = param.getString("title");
            String hint = param.getString("text");

            // A "coan" alarm replaces the given title and text with a fixed title and one riddle
            // picked at random from the string array.
            if (param.getBoolean("coan", false)) {
                title = context.getString(R.string.ntf_coan_title);
                String[] items = context.getResources().getStringArray(R.array.riddle_array);
                Random rnd = new Random();
                hint = items[rnd.nextInt(items.length)];
            }

            // Zen notifications always use lights, vibration and sound, unlike task notifications,
            // which follow the settings.
            int flags = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;

            Intent intRun = new Intent(context, NotificationActivity.class);
            intRun.putExtra("zen", true);
            intRun.putExtra("run", true);
            intRun.putExtra("id", param.getInt("id"));
            intRun.putExtra("title", title);
            intRun.putExtra("hint", hint);
            // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent and makes a new one,
            // so this alarm's title and hint reach the activity.
            PendingIntent piRun = PendingIntent.getActivity(context, param.getInt("id"), intRun, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent intSkip = new Intent(context, NotificationReceiver.class);
            intSkip.putExtra("zen", true);
            intSkip.putExtra("skip", true);
            intSkip.putExtra("id", param.getInt("id"));
            // The item id keeps each notification's skip action apart from the other items'.
            PendingIntent piSkip = PendingIntent.getBroadcast(context, param.getInt("id"), intSkip, PendingIntent.FLAG_CANCEL_CURRENT);


            BitmapFactory.Options opt = new BitmapFactory.Options();
            Bitmap pic = BitmapFactory.decodeResource(context.getResources(), R.mipmap.zen_launcher_icon_foreground, opt);

            // A finish alarm saves the item with activity 0 and the done mode before notifying,
            // and offers only an OK action that opens the activity.
            if (param.getBoolean("finish", false)) {
                // Assigned here and not restored afterwards, unlike Environment.db on the task
                // path.
                Environment.zenDB = new ZenDB(context);
                CItem item = new CItem(param.getInt("id"));
                item.activity = 0;
                item.reg_mode = CItem.ZEN_ITEM_ALARM_DONE;
                item.saveMe();
                builder
                        .setSmallIcon(R.drawable.zen_ntf_icon)
                        .setLargeIcon(pic)
                        .setContentTitle(title)
                        .setContentText(context.getString(R.string.zen_alarm_prg_finish))
                        .setDefaults(flags)
                        .addAction(0, context.getString(R.string.ok_button), piRun)
                ;
            } else {
                builder
                        .setSmallIcon(R.drawable.zen_ntf_icon)
                        .setLargeIcon(pic)
                        .setContentTitle(title)
                        .setContentText(hint)
                        .setDefaults(flags)
                        .addAction(0, context.getString(R.string.ntf_btn_run), piRun)
                        .addAction(0, context.getString(R.string.ntf_btn_skip), piSkip)
                ;
            }
            Notification notification = builder.build();
            // The item id doubles as the notification id, so a later alarm for the same item
            // replaces this notification.
            notificationManager.notify(param.getInt("id"), notification);
            return;
        }

        // The current Database is kept so it can be put back; each return below closes the new one
        // and restores this reference.
        Database oldDB = Environment.db;
        SharedPreferences sp = context.getSharedPreferences("Sagittarius", Activity.MODE_PRIVATE);

        // Runs before any of the Settings fields used further down are read.
        Settings.init(sp);

        Environment.db = new Database(context);

        if (param.getString("alarm").equalsIgnoreCase("today")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // All shown notifications are cleared before today's and tomorrow's alarms are
            // rebuilt.
            notificationManager.cancelAll();
            CAlarm.makeNotificationsForToday(context);
            CAlarm.makeNotificationForTomorrow(context);
            Environment.db.close();
            Environment.db = oldDB;
            return;
        }

        // Any kind other than zen, today or task only restores the database.
        if (!param.getString("alarm").equalsIgnoreCase("task")) {
            Environment.db.close();
            Environment.db = oldDB;
            return;
        }

        CTask task = new CTask(param.getInt("id"));
        // A task built from an id that yields _id 0 is not notified.
        if (task._id == 0) {
            Environment.db.close();
            Environment.db = oldDB;
            return;
        };

        if (task.archive == 1) {
            Environment.db.close();
            Environment.db = oldDB;
            return;
        }

        // Tasks of category 7 notify only when their course has status 1 and their topic has order
        // 0.
        if (task.category == 7) {
            CCourse course = new CCourse(task._id_profile);
            if (course.status != 1) {
                Environment.db.close();
                Environment.db = oldDB;
                return;
            }
            CTopic topic = new CTopic(task._id_topic);
            if (topic.order != 0) {
                Environment.db.close();
                Environment.db = oldDB;
                return;
            }
        }

        boolean finish_alarm = param.getBoolean("finish", false);

        // Ordinary reminders (not a finish alarm, is_alarm 0, time_mode other than 5) are dropped
        // when findRegisterByPeriod returns a record for the current period.
        if (!finish_alarm && task.is_alarm == 0 && task.time_mode != 5) {
            if (task.findRegisterByPeriod(new DateManager()) != null) {
                Environment.db.close();
                Environment.db = oldDB;
                return;
            }
        }

        if (!task.isNowActive()) {
            Environment.db.close();
            Environment.db = oldDB;
            return;
        }

        Intent intDoneRcv = new Intent(context, NotificationReceiver.class);
        Intent intDoneAct = new Intent(context, NotificationActivity.class);
        Intent intLater = new Intent(context, NotificationReceiver.class);
        Intent intSetup = new Intent(context, MainActivity.class);
        Intent intReport = new Intent(context, MainActivity.class);
        Intent intReportMore = new Intent(context, MainActivity.class);
        Intent intNote = new Intent(context, MainActivity.class);

        intDoneRcv.putExtra("done", true);
        intDoneRcv.putExtra("task", param.getInt("id"));

        intLater.putExtra("done", false);
        intLater.putExtra("task", param.getInt("id"));

        intDoneAct.putExtra("task", param.getInt("id"));

        intSetup.putExtra("mode", "TaskView");
        intSetup.putExtra("task", param.getInt("id"));

        intReport.putExtra("mode", "Report");
        intReport.putExtra("task", param.getInt("id"));

        intNote.putExtra("mode", "AddNote");
        intNote.putExtra("task", param.getInt("id"));


        PendingIntent pIntentDone;

        // Repeating tasks open NotificationActivity, while single tasks go straight to
        // NotificationReceiver with "done" set.
        if (task.period != CTask.TaskPeriodType.Single)
            pIntentDone = PendingIntent.getActivity(context, param.getInt("id"), intDoneAct, PendingIntent.FLAG_CANCEL_CURRENT);
        else
            pIntentDone = PendingIntent.getBroadcast(context, param.getInt("id"), intDoneRcv, PendingIntent.FLAG_CANCEL_CURRENT);

        // The negated id keeps each task's "later" action apart from the other tasks' and from
        // the single-task done broadcast, which uses the id itself.
        PendingIntent piLater = PendingIntent.getBroadcast(context, -param.getInt("id"), intLater, PendingIntent.FLAG_CANCEL_CURRENT);
        // piSetup and piReport both target MainActivity and differ only in extras, which
        // PendingIntent matching ignores; the negated request code keeps piReport from replacing
        // piSetup.
        PendingIntent piSetup = PendingIntent.getActivity(context, param.getInt("id"), intSetup, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent piReport = PendingIntent.getActivity(context, -param.getInt("id"), intReport, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "1";
            NotificationChannel mChannel = new NotificationChannel(id, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(context, id);
        } else {
            builder = new Notification.Builder(context);
        }

        // The flags are separate bits, so adding them works like OR: with sound and vibration both
        // enabled, the value is DEFAULT_LIGHTS | DEFAULT_SOUND | DEFAULT_VIBRATE.
        int flags = Notification.DEFAULT_LIGHTS;
        if (Settings.alarmSoundEnable) flags += Notification.DEFAULT_SOUND;
        if (Settings.alarmVibroEnable) flags += Notification.DEFAULT_VIBRATE;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        Bitmap pic = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ico_task_active_calendar, opt);

        // The finish notification offers the report and resume actions and sets no content intent.
        if (finish_alarm) {
            builder
                    .setSmallIcon(R.drawable.ntf_icon)
                    .setLargeIcon(pic)
                    .setContentTitle(param.getString("title"))
                    .setContentText(param.getString("text"))
                    .setDefaults(flags)
                    .addAction(0, "Отчет", piReport)
                    .addAction(0, "Возобновить", piSetup)
            ;
        } else {
            builder
                    .setSmallIcon(R.drawable.ntf_icon)
                    .setLargeIcon(pic)
                    .setContentTitle(param.getString("title"))
                    .setContentText(param.getString("text"))
                    .setDefaults(flags)
                    .addAction(0, "Открыть", piSetup)
                    .addAction(0, "Пропустить", piLater)
                    .setContentIntent(piSetup)

            ;
        }

        // notify only when alarms are enabled and the current time is between wake and sleep time
        if (Settings.alarmEnable) {
            boolean out = false;
            // Seconds since midnight are compared with the wake and sleep times, so the
            // notification shows only when wakeTime <= now < sleepTime. With a wake time of 25200
            // and a sleep time of 82800, an alarm at 3600 is not shown; when sleepTime is not
            // above wakeTime, nothing is ever shown.
            long now = DateManager.getMillisFromMidnight() / 1000;
            if (now < Settings.wakeTime) out = true;
            if (now >= Settings.sleepTime) out = true;

            if (!out) {
                Notification notification = builder.build();
                notificationManager.notify(param.getInt("id"), notification);
            }
        }


        // The task's alarms are rescheduled whether or not the notification was shown.
        CAlarm alarm = new CAlarm(task._id_alarm);
        alarm.makeNotificationsForTask(context);


        Environment.db.close();
        Environment.db = oldDB;
    }
}
