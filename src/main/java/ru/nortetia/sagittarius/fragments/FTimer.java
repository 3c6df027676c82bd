/*
 * A countdown screen holding whole seconds in currentTime, shown as minutes:seconds, with Start,
 * Stop, plus-minute and minus-minute buttons. onCreate picks or builds the timer program from the
 * arguments (an item, a task, or the last program in Settings), and it must run before
 * onCreateView because it sets currentTime and prepares both players. While running, a chain of
 * one-shot java.util.Timer tasks counts down off the main thread and posts view updates to the
 * main looper, and optional chimes fire at random intervals on a second chain. onStop and onStart
 * flip backMode and post or remove a notification, and onDestroy cancels both chains and releases
 * the players.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.NotificationActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.Settings;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTimerProgram;

public class FTimer extends CFragment {

	/**
	 * In the shown code, time is the starting length in seconds, waking is only tested against
	 * zero to enable chimes, and a nonzero _id_task ties the program to a task.
	 */
	CTimerProgram timer = null; //основной таймер
	/**
	 * Set only when the arguments carry a nonzero item id; updateHeader shows its title, otherwise
	 * a fixed string.
	 */
	CItem item = null;
	String header = "";				//заголовок таймера
	
	/**
	 * Both players are prepared once in onCreate and released in onDestroy, so nothing may start
	 * them after onDestroy.
	 */
	private MediaPlayer finishPlayer = null;
	private MediaPlayer wakingPlayer = null;
	int finishSound = 0;
	int wakingSound = 0;
	int advanceSound = 0;
	
	// Shared with the tick and chime threads.
	volatile int currentTime = 0; 

	/**
	 * startMode is true only while counting; the tick chain, the chime chain and every button
	 * check it, and clearing it ends both chains at their next run. backMode is true between
	 * onStop and onStart, and a finish seen in that state restarts the host activity.
	 */
	volatile boolean startMode = false;
	volatile boolean backMode = false;

	// The pending tick and chime; stop and onDestroy cancel them, so a restart runs one chain.
	volatile Timer tickTimer = null;
	volatile Timer wakingTimer = null;
	
	/**
	 * Supplies the Gaussian draws for the chime delays.
	 */
	Random rnd = null;
	
	//Контролы
	TextView tvTime = null; 
	Button btnStart = null;			//Кнопка старт
	Button btnStop = null;			//Кнопка стоп

	/**
	 * A task id of 0 sends onCreate down the path that loads the last program from Settings or
	 * makes a new one.
	 */
	public static FTimer newInstance() {
		FTimer fragment = new FTimer();
		Bundle args = new Bundle();
		args.putInt("task", 0); 
		fragment.setArguments(args);		
		return fragment;
	}
	
	/**
	 * onCreate reuses the task's timer if it has one, otherwise creates, saves and links a new
	 * one.
	 */
	public static FTimer newInstance(CTask task) {
		FTimer fragment = new FTimer();
		Bundle args = new Bundle();
		args.putInt("task", task._id); 
		fragment.setArguments(args);		
		return fragment;
	}
	
	public static FTimer newInstance(CItem item, String mode) {
		FTimer fragment = new FTimer();
		Bundle args = new Bundle();
		args.putInt("item", item._id); 
		args.putString("mode", mode);
		fragment.setArguments(args);		
		return fragment;
	}
	
	/**
	 * param must be non-null; its title and hint replace the item's own text only for items whose
	 * schedule is ZEN_ITEM_ALARM_COAN.
	 */
	public static FTimer newInstance(CItem item, String mode, Bundle param) {
		FTimer fragment = new FTimer();
		Bundle args = new Bundle();
		args.putInt("item", item._id); 
		args.putString("mode", mode);
		args.putString("title", param.getString("title"));
		args.putString("hint", param.getString("hint"));
		fragment.setArguments(args);		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every factory sets arguments; a missing key reads as 0, and a nonzero item id takes
		// precedence over the task id.
		Bundle param = getArguments();		
		int task_id = param.getInt("task", 0);
		int item_id = param.getInt("item", 0);
		
		//Если запуск был от задания, то проверяется наличие таймера от задачи
		//Если таймер от задания отсутствует, то создается новый
		if(item_id != 0) {
			item = new CItem(item_id); //Передан обязательный параметр ItemID
			if(item.schedule == CItem.ZEN_ITEM_ALARM_COAN) {
				item.title = param.getString("title", item.title);
				item.note = param.getString("hint", item.note);
			}
			header = item.note; //Заголовок берется из заметки задания
			// An item gets a fresh 60-second program with no chimes, and it is not saved here.
			timer = new CTimerProgram();
			timer.time = 60;
			timer.advance = 0;
			timer.waking = 0;
		}
		else {
			if(task_id == 0){ //Таймер вызван из раздела таймеров. 
				header = "";
				if(Settings.timerProgramID == 0) {
					timer = new CTimerProgram();
				}
				else {
					timer = new CTimerProgram(Settings.timerProgramID); //Из настроек загружается таймер последней программы
				}
			}
			else { //Таймер запущен из задачи, выявляется принадлежность таймера одной из задач
				CTask task = new CTask(task_id);
				if(task._id_timer > 0) {
					timer = new CTimerProgram(task._id_timer); //Таймер активен, загружается
				}
				else {
					// The new timer is saved first so it has an _id, then that id is written into
					// the task and the task saved; reversing this would store an unset id.
					timer = new CTimerProgram(task); //таймер не активен, создается новый таймер
					timer.saveMe();
					task._id_timer = timer._id; //В задачу прочитывается ID таймера
					task.saveMe();
				}
				header = task.title;
			}
		}
		
		startMode = false;
		// From here the countdown and the buttons change only currentTime; saveTimeInterval copies
		// it back into timer.time.
		currentTime = timer.time;
		
		rnd = new Random();

		//Инициализация финишного звука
		finishPlayer = new MediaPlayer();
		finishPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

		// The sound URI is this package prefix followed by the numeric raw resource id.
		String res = "";
		if ("ZenMaster".equals("ZenMaster"))
			res = "android.resource://ru.nortetia.zen.free/";
		if ("ZenMaster".equals("Sagittarius"))
			res = "android.resource://ru.nortetia.sagittarius/";

		// prepare runs synchronously; an IOException is only printed and creation continues.
		try {
			finishPlayer.setDataSource(getActivity(), Uri.parse(res + R.raw.finish));
			finishPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}

		//Инициализация звука пробуждения
		wakingPlayer = new MediaPlayer();
		wakingPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

		try {
			wakingPlayer.setDataSource(getActivity(), Uri.parse(res + R.raw.waking));
			wakingPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//Воспроизведение финишного звука
	private void playFinishSound(float volume) {
		finishPlayer.setVolume(volume, volume);
		finishPlayer.start();
	}

	//Воспроизведение звука пробуждения
	private void playWakingSound(float volume) {
		wakingPlayer.setVolume(volume, volume);
		wakingPlayer.start();
	}
	
	private void saveTimeInterval() {
		timer.time = currentTime;
		saveTimer();
	}

	private void saveTimer() {
		if("ZenMaster".equals("Sagittarius")) {
			timer.saveMe();
			if(timer._id_task == 0) { //Если таймер прогаммы то он сохраняется в настройках
				Settings.timerProgramID = timer._id;
				Settings.saveSettings();
			}
		}
	}
	
	/**
	 * Example: 125 gives sec 5 and min 2, shown as "2:05"; minutes are not padded, so 600 shows
	 * "10:00". It touches tvTime, so it runs on the main thread after onCreateView.
	 */
	public void updateCurrentTime() {
		int sec = currentTime % 60;
		int min = (currentTime - sec)/60;
		String secStr = Integer.toString(sec);
		if(secStr.length() == 1)
			secStr = "0" + secStr;
		String minStr = Integer.toString(min);
		
		tvTime.setText("" + minStr + ":" + secStr);
	}
	
	public void updateStartButton() {
		// The lit button marks the current state: Start while counting, Stop otherwise.
		if(startMode) {
			btnStart.setBackground(getResources().getDrawable(R.drawable.timer_button_on)); 
			btnStop.setBackground(getResources().getDrawable(R.drawable.timer_button_off));
		}
		else {
			btnStart.setBackground(getResources().getDrawable(R.drawable.timer_button_off)); 
			btnStop.setBackground(getResources().getDrawable(R.drawable.timer_button_on));
		}
	}
	
	//Запуск секундного таймера
	public void runTimer() {
		// Each tick is a new one-shot Timer 1000 ms out, and a tick schedules the next only while
		// time remains. Stop cancels the pending tick, and clearing startMode ends the chain at the
		// next tick. The tick runs off the main thread, so view updates are posted to the main
		// looper.
		Timer timer = new Timer();
		// Every tick replaces tickTimer with its newest Timer, so Stop's cancel reaches the tick
		// still pending.
		tickTimer = timer;
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A tick that fires after Stop sees startMode false, does nothing and schedules no
				// successor.
				if(startMode) {
					currentTime--;
					if(currentTime < 0) 
						currentTime = 0;
					// Example: at 1 second the tick takes currentTime to 0, clears startMode and
					// plays the finish sound; any higher value schedules the next tick first, so
					// the chain keeps about one-second steps.
					if(currentTime == 0) {
						startMode = false;
						playFinishSound(1.0f);
						if(backMode) {
							//Если текущее окно не активно, то происходит переход в фоновое окно
							//с обновлением списка 
							makeFinishIntent();							
						}
					}
					else
						runTimer();
					uiHandler.post(new Runnable() {
		                @Override
		                public void run() {
		                    updateCurrentTime();
		    				// Only a finished or stopped countdown resets the buttons and lets the
		    				// screen sleep again.
		    				if(startMode == false) {
		    					updateStartButton();
		    					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    				}
		                }
		            });
				}
			}
		}, 1000);
	}
	
	//Обновление списка в режиме активити
	private void makeFinishIntent() {
		// Does nothing once the fragment is detached; otherwise it drops the notification and
		// relaunches the host's own intent marked with "update".
		if(getActivity() != null) {
			clearBackNotify();
			Intent intent = getActivity().getIntent();
			intent.putExtra("update", true);
			startActivity(intent);
		}
	}
	
	//Создание нотификации о работе таймера в фоне
	private void makeBackNotify() {
		Notification.Builder builder;
		NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Channel "2" at low importance is created on each call before the builder that names it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Для Oreo и выше необходимо сделать канал
			String id = "2";
		    CharSequence name = "Уведомления";
		    int importance = NotificationManager.IMPORTANCE_LOW;
		    NotificationChannel mChannel = new NotificationChannel(id, name, importance);
		    nm.createNotificationChannel(mChannel);
			builder = new Notification.Builder(getActivity(), id);
		}
		else {		
			builder = new Notification.Builder(getActivity());
		}
		Intent intOpen = new Intent(getActivity(), FragmentActivity.class);
		intOpen.putExtra("update", true);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the tap and the action both
		// open FragmentActivity with "update" set.
		PendingIntent piOpen = PendingIntent.getActivity(getActivity(), 0, intOpen, PendingIntent.FLAG_CANCEL_CURRENT);
		String title = "Выполнение практики";
		if(!header.isEmpty())
			title = header;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap  = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_task_active_continuance, options);
		
		builder
			.setSmallIcon(R.drawable.ntf_icon)
			.setLargeIcon(bitmap)
			.setContentTitle("Активный таймер")
			.setContentText(title)
			.setContentIntent(piOpen)
			.addAction(0, "Открыть таймер", piOpen);
		Notification notification = builder.build();
		notification.defaults = 0;
		// The fixed id -1000 is what clearBackNotify cancels, and a repeated onStop replaces the
		// same notification.
		nm.notify(-1000, notification);
	}
	
	//Удаление нотификации фонового таймера
	private void clearBackNotify() {
		NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(-1000);
	}
	
	//Запуск таймера пробуждения (если нужно)
	public void runWakingTimer(boolean start) {
		// The chime chain ends at the first run that finds startMode false.
		if(startMode) {
			// The Start button passes true, so no chime sounds at once; each later run chimes at
			// reduced volume and schedules the next.
			if (start == false) 
				playWakingSound(0.382f);
			int minDelay = 300;
			int maxDelay = 540;
			
			//Случайная задержка между minDelay и maxDelay по нормальному распределению
			double gaussian = rnd.nextGaussian();
			// This equals 420 + 40 × gaussian seconds: a draw of 0 gives 420, −3 gives 300, +3
			// gives 540; the value is not clamped, so draws beyond ±3 fall outside that span.
			double delaySeconds = (3.0 + gaussian) * (maxDelay - minDelay) / 6.0 + minDelay;
			
			Timer timer = new Timer();
			wakingTimer = timer;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runWakingTimer(false);
				}
			}, (int)delaySeconds * 1000);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// updateHeader works on the inherited header views, which exist before this fragment's own
		// layout is inflated.
		updateHeader();
		
		View view = inflater.inflate(R.layout.fragment_timer_form, container, false);
		
		tvTime = view.findViewById(R.id.time);
		updateCurrentTime();
		TextView title = view.findViewById(R.id.title);
		title.setText(header);

		btnStart = view.findViewById(R.id.timer_button_start);
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The guard keeps a second tap from starting a second tick chain; the screen is
				// kept on while counting, and the finish sound doubles as the start signal.
				if(startMode == false) {
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					startMode = true;
					backMode = false;
					playFinishSound(1.0f);
					updateStartButton();
					runTimer();
					if(timer.waking!=0) {
						runWakingTimer(true);
					}
				}
			}
		}); 
		
		btnStop = view.findViewById(R.id.timer_button_stop);
		btnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(startMode) {
					startMode = false;
					// tickTimer is non-null here because Start's runTimer set it before startMode
					// could be true.
					tickTimer.cancel();
					if(wakingTimer != null) wakingTimer.cancel();
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					playFinishSound(1.0f);
					updateStartButton();
				}
			}
		}); 
		updateStartButton();
		
		Button btnMinus = view.findViewById(R.id.timer_button_minus);
		btnMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stopped, minus first drops partial seconds and then whole minutes down to 60:
				// 125 becomes 120, 120 becomes 60, and 60 stays. Running, it subtracts a minute
				// only above 60: 125 becomes 65, and 50 stays.
				if(startMode == false) {
					if(currentTime % 60 > 0)
						currentTime = currentTime - currentTime % 60;
					else if(currentTime > 60)
						currentTime -= 60;
				}
				else {
					if(currentTime >60)
						currentTime -= 60;
				}
				updateCurrentTime();
				// Only stopped adjustments are written back, so changes made while running leave
				// the stored program as it was.
				if(startMode == false)
					saveTimeInterval();
			}
		}); 
		
		Button btnPlus = view.findViewById(R.id.timer_button_plus);
		btnPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stopped, plus rounds up to the next whole minute: 125 and 120 both become 180.
				// Running, it adds exactly 60, so 125 becomes 185.
				if(startMode == false) {
					if(currentTime % 60 > 0)
						currentTime = currentTime - currentTime % 60 + 60;
					else
						currentTime += 60;
				}
				else {
					currentTime += 60;
				}
				updateCurrentTime();
				if(startMode == false)
					saveTimeInterval();
			}
		}); 
		
		Button okButton = view.findViewById(R.id.ok_button);
		okButton.setText(R.string.timer_finish);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startMode = false;
				
				// The RegForm lookup is made before backFragment changes the fragment stack.
				boolean regFormOpened = getFragmentManager().findFragmentByTag("RegForm") == null ? false : true;
				if(getActivity().getClass() == FragmentActivity.class) {
					FragmentActivity activity = (FragmentActivity)getActivity();
					activity.backFragment();
				}
				else
					if(getActivity().getClass() == NotificationActivity.class) {
						NotificationActivity activity = (NotificationActivity)getActivity();
						activity.backFragment();
					}
				// The registration form for the task is opened only if it was not already shown,
				// the timer belongs to a task, and MainActivity.instance exists.
				if(regFormOpened == false) {
					if((timer._id_task != 0) && (MainActivity.instance != null))
						MainActivity.instance.setDetailFragment("RegForm", "Reg", timer._id_task);
				}
			}
		});
		
		return view;
	}
	
	public void updateHeader(){
		appTitle.setVisibility(View.INVISIBLE);
		appComment.setVisibility(View.INVISIBLE);
		toolIcon.setVisibility(View.INVISIBLE);

		final float scale = getResources().getDisplayMetrics().density;
		// 56 dp converted to pixels and rounded: at density 2.0 it gives 112.5, truncated to 112.
		int heightAppBar = (int) (56 * scale + 0.5f);
		ViewGroup.LayoutParams lp = appBar.getLayoutParams(); 
		lp.height = heightAppBar;
		appBar.setLayoutParams(lp);
		appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue)); 
		
		if (getActivity().getClass() == NotificationActivity.class) {
			navIcon.setImageResource(R.mipmap.ico_nav_close);
		}
		else
			navIcon.setImageResource(R.mipmap.ico_nav_back);
		
		if(item == null)
			toolHeader.setText(R.string.timer_title);
		else
			toolHeader.setText(item.title);
		
		navIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing startMode stops both chains at their next run before the screen is
				// left; FragmentActivity pops this fragment, any other host is finished.
				startMode = false;
				Activity activity = getActivity();
				if((activity.getClass() == FragmentActivity.class)) {
					((FragmentActivity)activity).backFragment();
				}
				else
					activity.finish();
			}
		});
		
		toolIcon.setImageResource(R.mipmap.ico_nav_more);
		toolIcon.setVisibility(View.VISIBLE);
		toolIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popup_menu = new PopupMenu(getActivity(), view);
	       	 	popup_menu.getMenu().add(1, 1, 1, R.string.timer_setup);
				if(("ZenMaster".equals("Sagittarius")) && (timer._id_task == 0)) {
		       	 	popup_menu.getMenu().add(1, 2, 2, "Привязать к таймеру курс практики");
					popup_menu.getMenu().add(1, 3, 3, "Запланировать новый курс практики");	       	 	
				}
	       	 	popup_menu.show();
	       	 	popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	       	 		@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId()) {
							case 1: { //Окно установки параметров таймера
								AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
								alert.setTitle(R.string.timer_setup_header);
								
								final CheckBox wakingCheck = new CheckBox(getActivity());
								if(timer.waking == 0)
									wakingCheck.setChecked(false);
								else
									wakingCheck.setChecked(true);
								wakingCheck.setText(R.string.timer_setup_waking);
								
								FrameLayout container = new FrameLayout(getActivity());	
						
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
								params.topMargin = Environment.convertDpToPixel(15, getActivity());
								params.leftMargin = Environment.convertDpToPixel(20, getActivity());
								params.rightMargin = Environment.convertDpToPixel(20, getActivity());
								wakingCheck.setLayoutParams(params);
								
								container.addView(wakingCheck);
								alert.setView(container);
								
								alert.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Checked stores 420 and unchecked 0; a running countdown
										// is not affected, and the choice takes effect on the next
										// Start.
										if(wakingCheck.isChecked())
											timer.waking = 420;
										else
											timer.waking = 0;
										saveTimer();
									}
								});
								alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
								alert.show();
							} break;
							
							case 2: { //Привязывает таймер к курсу практики
								// The program is saved before the activity finishes, and then
								// MainActivity opens the topic list with this timer's id.
								saveTimer();
								getActivity().finish();
								MainActivity.instance.setDetailFragment("TopicList", "TaskToTimer", timer._id);
							} break;
							
							case 3: { //Начинает программирование курса практики на основе старых практик
								saveTimer();
								AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
								final EditText input = new EditText(getActivity());
							    input.setLines(1);
							    alert.setTitle("Новый курс практики");
							    input.setHint("Введите название практики");
							    FrameLayout container = new FrameLayout(getActivity());
							    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
								params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
								params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
							    input.setLayoutParams(params);
							    container.addView(input);
							    alert.setView(container);
							    alert.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
							    	@Override
							    	public void onClick(DialogInterface dialog, int whichButton) {   
							    		String title = input.getText().toString();
							    		// An empty title shows a toast and leaves the timer screen
							    		// open; a non-empty one finishes it and asks MainActivity
							    		// for a repeating task form bound to this timer.
							    		if(title.isEmpty() == false) {	
											getActivity().finish();
											MainActivity.instance.setDetailFragmentWithTimer("Task", "Repeat", timer._id, title);
							    		}
							    		else
							    			Toast.makeText(MainActivity.instance.getApplicationContext(),
							    					"Название не может быть пустое", Toast.LENGTH_LONG).show();
						    		}
						    	});
							    alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
							    	@Override
							    	public void onClick(DialogInterface dialog, int whichButton) {
							    		// Canceled
							    	}
							    });
							    alert.show();								
							} break;
						}
						return true;
					}
				});
			}
		});
	}
	
	@Override
	public String getFragmentTag(){
		return "TimerForm";
	}
	
	@Override
	public void onStop() {
		super.onStop();
		//Если таймер запущен, и работает на фоне
		backMode = true;
		if(startMode)
			makeBackNotify();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//При уничтожении окна удаляется фоновая нотификация
		clearBackNotify();
		// The countdown and the chimes end with the screen, and the players are let go.
		startMode = false;
		if(tickTimer != null) tickTimer.cancel();
		if(wakingTimer != null) wakingTimer.cancel();
		finishPlayer.release();
		wakingPlayer.release();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Returning to the foreground stops finish from relaunching the activity and removes the
		// background notification.
		backMode = false;
		clearBackNotify();
	}
	
	@Override
	public void refreshFragment() {
		// Rebuilds the header views and binds their listeners again.
		updateHeader();
	}
	
}
