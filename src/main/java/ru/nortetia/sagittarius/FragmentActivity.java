package ru.nortetia.sagittarius;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.fragments.CFragment;
import ru.nortetia.sagittarius.fragments.FAlarmSetting;
import ru.nortetia.sagittarius.fragments.FCourseList;
import ru.nortetia.sagittarius.fragments.FHelpMaster;
import ru.nortetia.sagittarius.fragments.FNote;
import ru.nortetia.sagittarius.fragments.FProfileList;
import ru.nortetia.sagittarius.fragments.FRegForm;
import ru.nortetia.sagittarius.fragments.FTask;
import ru.nortetia.sagittarius.fragments.FTaskReport;
import ru.nortetia.sagittarius.fragments.FTimer;
import ru.nortetia.sagittarius.fragments.FTopicList;
import ru.nortetia.sagittarius.zen.ZenNoteFragment;

/**
 * Activity-контейнер для фрагментов форм
 * Переключение фрагментов
 */
public class FragmentActivity extends AppCompatActivity {

	/**
	 * Builds the form named by the "formName" extra, passing the other extras as its arguments.
	 * The switch on a String requires "formName" to be non-null, and most branches call methods on
	 * "mode", so the caller must supply both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);

		Intent intent = getIntent();
		// An intent with "update" set only closes this activity and builds no form.
		if (intent.getBooleanExtra("update", false)) {
			finish();
			return;
		}
		final String form = intent.getStringExtra("formName"); // имя формы для вызова
		final String mode = intent.getStringExtra("mode"); // режим работы формы
		final String title = intent.getStringExtra("title"); // заголовок формы
		final String param = intent.getStringExtra("param"); // дополнительный параметр формы
		final int period = intent.getIntExtra("period", 0); // период (форма Task)
		final long pointer = intent.getLongExtra("pointer", 0); // указатель (формы RegForm, Task, ZenNote)
		final int id = intent.getIntExtra("objectID", 0); // id объекта
		final int timer = intent.getIntExtra("timer", 0); // время по таймеру
		// The form fragment is retained (see setRetainInstance below), so when the activity is
		// re-created it is found here and a second copy is not added.
		CFragment currentFragment = (CFragment)getFragmentManager().findFragmentById(R.id.fragment_frame);
		if (currentFragment == null) {
			CFragment newFragment = null;

			// создание экземпляра фрагмента в зависимости от формы
			switch (form) {
				case "Task": // форма TaskList
					// Edit and View currently build the form the same way; only the mode string
					// passed on differs.
					if (mode.equals("SingleByNote") || mode.equals("RepeatByNote")) {
						// создание задачи из представления заметки
						newFragment = FTask.newInstance(mode, id);
					} else if (mode.equals("Edit")) {
						// это редактирование задачи
						newFragment = FTask.newInstance(new CTask(id), mode);
					} else if (mode.equals("View")) {
						newFragment = FTask.newInstance(new CTask(id), mode);
					} else {
						// A non-zero "timer" extra means the form was reached on return from the
						// timer, so the elapsed time is passed instead of period and pointer.
						if (timer != 0) {
							// возврат из таймера для модуля ведения дел
							newFragment = FTask.newInstance(id, mode, title, timer); // возврат из таймера для ведения дел
						} else {
							newFragment = FTask.newInstance(id, mode, title, period, pointer); // это вызов формы из списка задач
						}
					}
					break;
				case "Note":
					// Modes are matched with contains and checked in this order, so a mode holding
					// both "Add" and "Edit" takes the Add branch.
					if (mode.contains("Add")) {
						newFragment = FNote.newInstance(id);
					} else if (mode.contains("Edit")) {
						newFragment = FNote.newInstance(new CNote(id), mode);
					} else if (mode.contains("Task")) {
						newFragment = FNote.newInstance(new CTask(id), "FromList");
					} else if (mode.contains("Voice")) {
						newFragment = FNote.newInstance(id);
						// The note form is created first and then speech input is started with
						// request code 200. onActivityResult finds the form by the "NoteForm" tag
						// and puts the recognized text into it.
						final Intent speech_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						speech_intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						speech_intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Диктуйте заметку");
						startActivityForResult(speech_intent, Environment.RESULT_RECOGNIZE_SPEECH_NEW);
					}
					break;
				case "RegForm":
					if (pointer == 0) {
						newFragment = FRegForm.newInstance(new CTask(id), mode);
					} else {
						newFragment = FRegForm.newInstance(new CTask(id), pointer); // это вызов формы редактирования из отчета
					}
					break;
				case "RegEdit":
					newFragment = FRegForm.newInstance(new CRegister(id));
					break;
				case "Report":
					newFragment = FTaskReport.newInstance(new CTask(id), mode);
					break;
				case "TopicList":
					// All these selection modes use the same factory with the topic id. Only the
					// final fallback also passes the title.
					if (mode.contains("Move")) { // перемещение темы
						newFragment = FTopicList.newInstance(Settings.profileID, mode, id);
					} else if (mode.contains("Archive")) { // архив заметок в теме
						newFragment = FTopicList.newInstance(Settings.profileID, mode, id);
					} else if (mode.contains("RegCheckItem")) { // выбор пункта для отметки выполнения в регистре
						newFragment = FTopicList.newInstance(Settings.profileID, mode, id);
					} else if (mode.contains("TaskToTimer")) { // выбор задания для запуска таймера
						newFragment = FTopicList.newInstance(Settings.profileID, mode, id);
					} else if (mode.contains("TimerSelect")) { // выбор задания для записи результата таймера
						newFragment = FTopicList.newInstance(Settings.profileID, mode, id);
					} else { // это вызов формы из формы списка тем
						newFragment = FTopicList.newInstance(Settings.profileID, id, mode, title);
					}
					break;
				case "ProfileList": // список профилей
					newFragment = FProfileList.newInstance(mode, id);
					break;
				case "AlarmSetting": // настройки будильника
					newFragment = FAlarmSetting.newInstance(mode);
					break;
				case "Timer": // форма выполнения таймера
					if (mode.contains("Free")) { // таймер без привязки к заметке
						newFragment = FTimer.newInstance();
					} else if (mode.contains("Task")) { // таймер с привязкой к заданию
						newFragment = FTimer.newInstance(new CTask(id));
					}
					break;
				case "CourseList":
					newFragment = FCourseList.newInstance(mode);
					break;
				case "HelpMaster":
					newFragment = FHelpMaster.newInstance(mode);
					break;
				case "ZenNote":
					newFragment = ZenNoteFragment.newInstance(mode, param, pointer, id);
					break;
			}

			// получаем ссылки на основные управляющие элементы формы (один раз для всех случаев)
			newFragment.appBar = (AppBarLayout)findViewById(R.id.appBarLayout);
			newFragment.navIcon = (ImageView)findViewById(R.id.navIcon);
			newFragment.toolIcon = (ImageView)findViewById(R.id.toolIcon);
			newFragment.alarmIcon = (ImageView)findViewById(R.id.alarmIcon);
			newFragment.toolHeader = (TextView)findViewById(R.id.toolHeader);
			newFragment.appTitle = (EditText)findViewById(R.id.appTitle);
			newFragment.appComment = (TextView) findViewById(R.id.appComment);

			// Keeps the fragment across configuration changes; this pairs with the
			// findFragmentById check at the top of onCreate.
			newFragment.setRetainInstance(true);

			// добавление фрагмента
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The tag from getFragmentTag is what lookups such as findFragmentByTag("NoteForm")
			// rely on.
			fragmentTransaction.add(R.id.fragment_frame, newFragment, newFragment.getFragmentTag());
			// The first form is also put on the back stack, so a count of 1 means only this form
			// is open, and backFragment then finishes the activity.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}

	}

	/**
	 * При нажатии кнопки Назад.
	 * Перед выходом из активити проверка состояния фрагмента
	 */
	@Override
	public void onBackPressed() {
		// проверяем активность фрагмента
		FNote frag = (FNote)getFragmentManager().findFragmentByTag("NoteForm");
		// If askForSave returns true, the back press is consumed and the form stays open.
		if (frag != null && frag.isVisible()) {
			if (frag.askForSave()) {
				return;
			}
		};
		backFragment(); // обычный возврат к предыдущему фрагменту
	}

	/**
	 * Переход к предыдущему фрагменту или закрытие активити
	 */
	public void backFragment() {
		FragmentManager fm = getFragmentManager();

		if (fm.getBackStackEntryCount() > 1) {
			// The pop is immediate, so findFragmentById on the next line already returns the
			// restored fragment, which is then refreshed.
			fm.popBackStackImmediate();
			// нужно обновить записи в возвращенном фрагменте
			CFragment currentFragment = (CFragment)getFragmentManager().findFragmentById(R.id.fragment_frame);
			currentFragment.refreshFragment();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request codes 100 and 200 are handled the same way. The first recognition result
			// replaces the note text, and an empty result list leaves it unchanged.
			case Environment.RESULT_RECOGNIZE_SPEECH_NOTE:
				if (resultCode == RESULT_OK) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					String text = "";
					if (matches.size() > 0) { // берем первый попавшийся вариант
						text = matches.get(0);
						FNote frag = (FNote)getFragmentManager().findFragmentByTag("NoteForm");
						if (frag != null)
							frag.setNoteText(text);
					}
				}
				break;
			case Environment.RESULT_RECOGNIZE_SPEECH_NEW:
				if (resultCode == RESULT_OK) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					String text = "";
					if (matches.size() > 0) { // берем первый попавшийся вариант
						text = matches.get(0);
						FNote frag = (FNote)getFragmentManager().findFragmentByTag("NoteForm");
						if (frag != null)
							frag.setNoteText(text);
					}
				}
				break;
		}
	}

}
