package ru.nortetia.sagittarius;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.fragments.CFragment;
import ru.nortetia.sagittarius.fragments.FRegForm;
import ru.nortetia.sagittarius.fragments.FTimer;

/**
 * Активность, открываемая из уведомления
 */
public class NotificationActivity extends AppCompatActivity {

	/**
	 * Opens a reminder form from a notification. The "zen" extra picks the database, the id key
	 * and the form.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);

		// A form retained across a rotation is found here; it gets the new views below and is not
		// added a second time.
		CFragment newFragment = (CFragment) getFragmentManager().findFragmentById(R.id.fragment_frame);
		boolean restored = newFragment != null;
		// getExtras() must be non-null; a missing "zen" flag reads as false.
		boolean zenMode = getIntent().getExtras().getBoolean("zen");
		int taskID = 0;

		if (zenMode) {
			// Opens the database (and settings in the non-zen case) here, so the form has them
			// even when this activity is started directly from a notification.
			Environment.zenDB = new ZenDB(getApplicationContext());
			taskID = getIntent().getExtras().getInt("id");
		} else {
			Environment.db = new Database(getApplicationContext());
			Settings.init(getApplicationContext().getSharedPreferences("Sagittarius", MODE_PRIVATE));
			taskID = getIntent().getExtras().getInt("task");
		}

		// удаление из панели уведомлений уведомления, открывшего эту активность
		NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id equals the item or task id read above, so this removes the
		// notification that was tapped.
		nm.cancel(taskID);

		// создание экземпляра фрагмента для напоминания
		if (restored) {
			// The form is the retained one.
		} else if (zenMode) {
			// The whole extras bundle is passed on to the timer.
			newFragment = FTimer.newInstance(new CItem(taskID), "Ntf", getIntent().getExtras());
		} else {
			newFragment = FRegForm.newInstance(new CTask(taskID), "Ntf");
		}

		// получаем ссылки на основные управляющие элементы формы (один раз для всех случаев)
		newFragment.appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
		newFragment.navIcon = (ImageView)findViewById(R.id.navIcon);
		newFragment.toolIcon = (ImageView)findViewById(R.id.toolIcon);
		newFragment.toolHeader = (TextView)findViewById(R.id.toolHeader);
		newFragment.appTitle = (EditText)findViewById(R.id.appTitle);
		newFragment.appComment = (TextView) findViewById(R.id.appComment);
		newFragment.setRetainInstance(true);
		if (restored) return;

		// добавление фрагмента
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_frame, newFragment, newFragment.getFragmentTag());
		// This is the only back-stack entry here, so the first back press finishes the activity.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		backFragment(); // обычный возврат к предыдущему фрагменту
	}

	/**
	 * Переход к предыдущему фрагменту или закрытие активити
	 */
	public void backFragment() {
		FragmentManager fm = getFragmentManager();

		if (fm.getBackStackEntryCount() > 1) {
			fm.popBackStackImmediate();
			// нужно обновить записи в возвращенном фрагменте
			CFragment currentFragment = (CFragment)getFragmentManager().findFragmentById(R.id.fragment_frame);
			currentFragment.refreshFragment();
		} else {
			finish();
		}
	}

}
