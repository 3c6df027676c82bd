/*
 * Handles broadcasts from notification actions. A zen broadcast with "skip" only removes the
 * notification named by "id". Any other broadcast opens its own database, removes the notification
 * named by "task", and, if "done" is set, calls setRegisterByPeriod on that task. It then closes
 * that database and puts the earlier shared handle back.
 */
package ru.nortetia.sagittarius;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.nortetia.sagittarius.classes.CTask;

/**
 * Класс-обработчик уведомлений со статус-бара
 */
public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle param = intent.getExtras();
		if (param.getBoolean("zen") && param.getBoolean("skip")) {
			// убираем просмотренное уведомление из панели уведомлений
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(param.getInt("id"));
			return;
		}

		int taskID = param.getInt("task");
		boolean done = param.getBoolean("done");

		// Keeps the current shared handle so that it can be restored after this receiver's
		// temporary connection is closed.
		Database dbLocal = Environment.db;

		// доступ к БД
		Settings.init(context.getSharedPreferences("Sagittarius", Context.MODE_PRIVATE));
		Environment.db = new Database(context);

		// убираем просмотренное уведомление из панели уведомлений
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(taskID);

		if (done) { // отметка о выполнении
			CTask curTask = new CTask(taskID);
			// Requires Environment.db to be open, because CTask uses the shared handle.
			curTask.setRegisterByPeriod(new DateManager());
		}

		Environment.db.close();
		Environment.db = dbLocal;

	}
}
