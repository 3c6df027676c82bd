package ru.nortetia.sagittarius;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.nortetia.sagittarius.classes.CAlarm;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.LItem;

/**
 * Класс-обработчик сигнала загрузки устройства
 *
 * Создает системные уведомления, которые перестают работать после перезагрузки устройства
 * - уведомления для ближайших заметок
 * - уведомления для списков дел
 */
public class StartupReceiver extends BroadcastReceiver {
	/**
	 * After boot, brings back the system notifications for active items in the alarm category.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// если это классический Sagittarius, то включаем уведомления для дел
		if ("ZenMaster".equals("Sagittarius")) {
			Database dbLocal = Environment.db;

			// доступ к БД
			Settings.init(context.getSharedPreferences("Sagittarius", Context.MODE_PRIVATE));
			Environment.db = new Database(context);

			// включаем уведомления
			CAlarm.makeNotificationsForToday(context);
			CAlarm.makeNotificationForTomorrow(context);

			Environment.db.close();
			Environment.db = dbLocal;
		}

		// если это ZenMaster, то восстанавливаем уведомления для заметок
		else if ("ZenMaster".equals("ZenMaster")) {
			// Opens its own database, because a boot broadcast may arrive before any activity has
			// run.
			Environment.zenDB = new ZenDB(context);
			LItem alarmItems = new LItem(CItem.ZEN_ITEM_CATEGORY_ALARM);
			for (int i = 0; i < alarmItems.size(); i++) {
				CItem item = alarmItems.getList().get(i);
				// Only items with activity == 1 get their notifications set again.
				if (item.activity == 1) {
					// для активных уведомлений нужно устанавливать системные уведомления, было ранее
					item.makeNotificationSet(context);
				}
			}
		}

	}
}
