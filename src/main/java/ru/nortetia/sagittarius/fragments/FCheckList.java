/*
 * Shows the self-check reports of the current profile for the section picked in a tab bar, with a
 * popup menu on each row for registering, reporting, archiving, moving or deleting. SubToolBar
 * owns the tabs and the current selection and calls back into this fragment; the chosen section id
 * is kept in Settings.checkTopicID, which TaskListAdapter reads to load tasks. Menu actions mostly
 * open detail screens through MainActivity.setDetailFragment, and onSave comes back in either to
 * reload the whole list or to refresh one row. onCreateView must run first, because the later
 * handlers use the views and the adapter it creates.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.Settings;
import ru.nortetia.sagittarius.SubToolBar;
import ru.nortetia.sagittarius.classes.ADataEntity;
import ru.nortetia.sagittarius.classes.ADataSet;
import ru.nortetia.sagittarius.classes.ASectionListAdapter;
import ru.nortetia.sagittarius.classes.CProfile;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTopic;

//Список коротких отчетов, базирующихся на списке заданий

public class FCheckList extends CFragment implements SubToolBar.OnChangeListener, CFragment.OnSaveListener {

	/**
	 * Tab bar state shared by all handlers here: the filter, the selected tab index and the
	 * section id of that tab.
	 */
	public SubToolBar subTollBar = null;
	/**
	 * Container holding the tab views; updateSubToolBar empties and refills it.
	 */
	LinearLayout tabBar = null;
	/**
	 * Kept from onCreateView because updateSubToolBar and the adapter's getItemView inflate views
	 * later, outside that call.
	 */
	LayoutInflater mInflater = null;

	ListView listView = null;
	/**
	 * Built once in onCreateView; the null check in onSubToolBarChange relies on it being null
	 * until then.
	 */
	TaskListAdapter listAdapter = null;
	

	// начальная инициализация формы
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The fragment is passed as the change listener, so tab switches and long clicks arrive in
		// onSubToolBarChange and onSubToolBarLongClic.
		subTollBar = new SubToolBar(SubToolBar.FilterType.check, this);
		
		View view = inflater.inflate(R.layout.fragment_task_list, container,
				false);
		mInflater = inflater;

		// подготовть список вкладок и переключателей выборки
		tabBar = (LinearLayout) view.findViewById(R.id.tabBar);
		subTollBar.addViews(tabBar, inflater, getActivity());

		
		// горизонтальная прокрутка вкладок, если все не помещаются на экране
		subTollBar.scroll = (HorizontalScrollView) view.findViewById(R.id.tabScroll);
		// Restores the last saved section tab. If this fires a change callback, listAdapter is
		// still null, so onSubToolBarChange ignores it.
		subTollBar.setSelectedById(Settings.checkTopicID);

		
		// заполнить список содержимым и задать обработчики событий
		listView = (ListView) view.findViewById(R.id.listView);

		// заполнеие списка
		listAdapter = new TaskListAdapter(inflater);
		// updateList takes its section from Settings.checkTopicID, not from these arguments, so
		// the restored setting decides what is loaded.
		listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Only real task rows are tagged with a CTask (in getItemView); the demo row has
				// no tag and handles its own clicks, so it is skipped here.
				if (view.getTag() != null && view.getTag().getClass() == CTask.class) {
					CTask task = (CTask)view.getTag();
					MainActivity activity = (MainActivity)getActivity();	
					activity.setDetailFragment("Task", "View", task._id);
				}
			}
		});

		
		listView.setAdapter(listAdapter);
		
		MainActivity activity = (MainActivity) getActivity();
		// Stores this fragment's tag in the activity's tabCheckFragTag field.
		activity.tabCheckFragTag = getTag();
		
		return view;
	}

	
	@Override
	public String getFragmentTag()
	{
		return "CheckList";
	}

	@Override
	public void refreshFragment()
	{
	}

	
	// изменение вида фильтра или выбранной группы заданий
	@Override
	public void onSubToolBarChange() {
		// Skips callbacks that arrive before onCreateView has built the adapter.
		if (listAdapter != null) {
			if (subTollBar.isSelectedItem() ) {
				// A section id of -1 marks the tab for creating a new section, so it opens the
				// naming dialog instead of loading a list.
				if ( subTollBar.getSelectedItem() == -1) // новый список
					addNewTopic();
				else { // установить другую группу
					// The setting must be written before updateList, because updateList reads
					// Settings.checkTopicID rather than its arguments.
					Settings.checkTopicID = subTollBar.getSelectedItem();
					Settings.saveSettings(); 
					listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
					// Setting the adapter again makes the ListView rebuild all rows for the new
					// section.
					listView.setAdapter(listAdapter);
				}
			}
		}
	}
	
	
	// долгое нажатие на вкладку раздела - меню действий с разделом
	@Override
	public void onSubToolBarLongClic(View anchor) {
		// The first tab and the last tab (the new-section tab) have no section menu.
		if (subTollBar.selected == 0)
			return; // default
		if (subTollBar.selected == subTollBar.count() - 1)
			return; // new

		
		// контекстное меню для раздела
		PopupMenu popup_menu = new PopupMenu(getActivity(), anchor);

		// Group dividers are only enabled on Android P and later, where the menu supports them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			popup_menu.getMenu().setGroupDividerEnabled(true);
		
		popup_menu.getMenu().add(1, 1, 1,
				"Поместить раздел в архив" );

		popup_menu.getMenu().add(1, 2, 2,
				"Изменить название раздела");

		// Deletion is in its own group 2, so where dividers are shown it sits apart from archive
		// and rename.
		popup_menu.getMenu().add(2, 3, 3,
				"Удалить раздел совсем");

		 
		popup_menu
		.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
                
				// архивировать группу контрола
				case 1:
				{
					final int topic_id = subTollBar.getSelectedItem();
					MainActivity activity = (MainActivity)getActivity();
					// Archiving happens on a separate screen, which gets the section id of the
					// selected tab.
					activity.setDetailFragment("TopicList", "ArchiveSectionCheck", topic_id);
				}
                break;
                
                // переименовать группу контрола
				case 2:
				{
					final int topic_id = subTollBar.getSelectedItem();
					
					// The activity instance is the dialog context here, so the dialog does not
					// depend on this fragment still being attached.
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
					final EditText input = new EditText(MainActivity.instance);
					input.setLines(1);
					alert.setTitle(subTollBar.getTitle(subTollBar.selected));
					input.setHint("Новое название раздела");
					FrameLayout container = new FrameLayout(MainActivity.instance);
					FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.leftMargin = Environment.convertDpToPixel(20,MainActivity.instance);
				    params.rightMargin = Environment.convertDpToPixel(20,MainActivity.instance);
					input.setLayoutParams(params);
					container.addView(input);
					alert.setView(container);
					input.setFocusable(true);
					input.setFocusableInTouchMode(true);
					
					alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  String title = input.getText().toString();
					  // Only a zero-length name is rejected; a name made of spaces passes this
					  // check.
					  if (!title.isEmpty()) {
						  CTopic topic =  new CTopic(topic_id);
						  topic.title = title;
						  topic.saveMe();
						  // Only the label of the current tab changes, so the tab bar is not
						  // rebuilt.
						  subTollBar.setTitle(subTollBar.selected, title);
					  } 
					  else {
						  Toast.makeText(MainActivity.instance.getApplicationContext(),
					      "Название раздела не может быть пустое", Toast.LENGTH_LONG).show();
					  }
					  }
					});

					alert.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
					    // Canceled.
					  }
					});
					
					alert.show();
				}
				break;

				// удалить уже совсем эту группу контрола
				case 3:
				{
					final int topic_id = subTollBar.getSelectedItem();
					
					// проверить - пустая ли группа
					LTask checkList = new LTask(null, topic_id, 1);
					// A section can only be deleted when its task query returns no tasks;
					// otherwise a toast explains why.
					if (checkList.size() == 0) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.instance);
						dialog.setTitle(subTollBar.getTitle(subTollBar.selected));
						dialog.setMessage("Удалить выбранный раздел ?");
						// Not cancelable, so the dialog closes only through one of its two
						// buttons.
						dialog.setCancelable(false);
						dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								CTopic topic = new CTopic(topic_id);
								topic.deleteMe();
								// The tabs are rebuilt from scratch so the deleted section
								// disappears from the bar, and the first tab becomes the saved
								// section.
								updateSubToolBar();
								subTollBar.setSelected(0);
							}
						});
						dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
							}
						});
						dialog.show();
					}
					else Toast.makeText( getActivity(), "Удалить можно только пустой раздел", Toast.LENGTH_LONG).show();
				}
				break;
				
				}
				// Returning true marks the menu click as handled for every item id.
				return true;
			}
		});
		
		popup_menu.show();
	}

	
	// добавить новый список контролов
	public void addNewTopic() {
		
		// Asks for a name and creates a new section. All exits that cancel the dialog put the tab
		// bar back on the first tab, so the new-section tab does not stay selected.
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
		alert.setTitle("Новый раздел");
		alert.setMessage("для отчетов");
		final EditText input = new EditText(MainActivity.instance);
		input.setLines(1);
		input.setHint("Введите название раздела");
		FrameLayout container = new FrameLayout(MainActivity.instance);
		FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = Environment.convertDpToPixel(20,MainActivity.instance);
	    params.rightMargin = Environment.convertDpToPixel(20,MainActivity.instance);
		input.setLayoutParams(params);
		container.addView(input);
		alert.setView(container);
		
		alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String title = input.getText().toString();
		  if (!title.isEmpty()) {
		  // Uses the same type value 5 that the adapter's LTopic query uses, so the new section is
		  // found with the other report sections.
		  CTopic item = new CTopic(title, Settings.profileID, 5);
		  item.saveMe();
		  // Rebuilds the tabs so the saved section gets its own tab.
		  updateSubToolBar();

		  MainActivity.instance.logEvent("AddTopic", "Check");
		  // Selects the tab just before the last one; the long-click handler treats the last tab
		  // as the new-section tab. With 4 tabs after the rebuild, index 2 is selected.
		  subTollBar.setSelected(subTollBar.count()-2);
		  
		  } else {
			  Toast.makeText(MainActivity.instance.getApplicationContext(),
		      "Название раздела не может быть пустое", Toast.LENGTH_LONG).show();
		  }
		  }
		});

		alert.setNegativeButton("Отмена",
		new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled, back to list.
		    subTollBar.setSelected(0);
		  }
		});
		
		
		// The back button or a tap outside the dialog also returns to the first tab, the same as
		// the Cancel button.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
        		subTollBar.setSelected(0);
            }
        });

		alert.show();
	}

	
	// обновление содержимого тулбара
	public void updateSubToolBar() {
		// Removes the old tab views before addViews recreates them, so the tabs are not added
		// twice.
		tabBar.removeAllViewsInLayout();
		subTollBar.setFilter(SubToolBar.FilterType.check); 
		subTollBar.addViews(tabBar, mInflater, getActivity());
	}

	
	/**
	 * Reloads the current section and tells the existing adapter to redraw, without setting the
	 * adapter on the ListView again.
	 */
	public void updateCurrentTab() {
		listAdapter.updateList(subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onIconToolsSelect(int selected_button, View anchor) {
	}

	
	// адаптер для отображения списка контролов
	class TaskListAdapter extends ASectionListAdapter {

		/**
		 * Parallel arrays: headerList[i] is the header for the tasks in taskList[i]. Both stay
		 * empty until updateList runs.
		 */
		protected ADataSet[] taskList = new LTask[0];
		protected String[] headerList = new String[0];

		public TaskListAdapter(LayoutInflater inflater) {
			super(inflater);
		}

		// обновить весь список
		public void updateList(SubToolBar.FilterType filter, int order, int value) {

			// The list always has exactly one section after an update.
			headerList = new String[1];
			taskList = new LTask[1];

			headerList[0] = "Отчеты для самоконтроля";
			
			// Tasks of the current profile in the saved section. The third argument 1 matches the
			// query used in the delete-section check.
			taskList[0] = new LTask(new CProfile(Settings.profileID), Settings.checkTopicID, 1);
			// An empty result is swapped for a demo LTask. Its demoMode makes the section report
			// one row whose entity is null, and getItemView draws that null as the demo row.
			if (taskList[0].size() == 0) {
				// добавляем демо-пример пустому списку контролов
				taskList[0] = new LTask( "Task");
			}
		}

		// отображение элемента списка
		@Override
		public View getItemView(ADataEntity item, View view, ViewGroup parent) {

			// A null item is the demo placeholder from getItemEntity.
			if (item == null) {
				// отображение демо-примера
				View itemView = mInflater.inflate(
						R.layout.item_today_list, parent,
						false);
				((TextView)itemView.findViewById(R.id.header)).setText(R.string.demo_check_header);
				((TextView)itemView.findViewById(R.id.title)).setText(R.string.demo_check_title);
				((TextView)itemView.findViewById(R.id.comment)).setText(R.string.demo_check_comment);
				
				ImageView doneImage = (ImageView) itemView.findViewById(R.id.done);
				// The demo row has no registration, so the done marker is hidden. INVISIBLE keeps
				// its space in the layout.
				doneImage.setVisibility(View.INVISIBLE);
				
				// обработчик события нажатия на доп. меню
				final ImageView menuButton = (ImageView)itemView.findViewById(R.id.button);
				// The whole demo row opens the menu, anchored at the menu button.
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View item) {

						// контекстное меню для добавления нового отчета
						android.support.v7.widget.PopupMenu popup_menu = new android.support.v7.widget.PopupMenu(getActivity(), menuButton );
						popup_menu.getMenu().add(0, 1, 1, "Создать новый отчет" );
						
						popup_menu.getMenu().add(0, 2, 2, "Создать демонстрационный пример");
						popup_menu.getMenu().add(0, 3, 3, "Открыть подробное описание");
						
						popup_menu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {

							// обработчик события нажатия на доп. меню
							@Override
							public boolean onMenuItemClick(MenuItem menuItem) {

								switch (menuItem.getItemId()) {
                                
								case 1:
								{
									final MainActivity activity = (MainActivity)getActivity();
									
									AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.instance);
									final EditText input = new EditText(MainActivity.instance);
									input.setLines(1);
									alert.setTitle("Новая отчет");
									input.setHint("Введите название отчета");
									FrameLayout container = new FrameLayout(MainActivity.instance);
									FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									params.leftMargin = Environment.convertDpToPixel(20,MainActivity.instance);
								    params.rightMargin = Environment.convertDpToPixel(20,MainActivity.instance);
									input.setLayoutParams(params);
									container.addView(input);
									alert.setView(container);

									input.setFocusable(true);
									input.setFocusableInTouchMode(true);
									
									alert.setPositiveButton("Oк", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									  String title = input.getText().toString();
									  if (!title.isEmpty()) {
										  // появится первый контрол в списке
										  LTopic list = new LTopic(Settings.profileID, 5);
										  
										  if (list.size() == 0) {
											  // создать новый список 
											  activity.setDetailFragmentWithTitle("Task", "Check", 0, title);
										  }
										  else
										  if (list.size() == 1) {
											  // редактировать первый
												activity.setDetailFragmentWithTitle("Task", "Check", list.getList().get(0)._id, title);
										  }
										  else {
											  // редактировать первый из выбранной группы
											  activity.setDetailFragmentWithTitle("Task", "Check", Settings.checkTopicID, title);
										  }
									  } 
									  else {
										  Toast.makeText(MainActivity.instance.getApplicationContext(),
									      "Название не может быть пустое", Toast.LENGTH_LONG).show();
									  }
									  }
									});

									alert.setNegativeButton("Отмена",
									new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface dialog, int whichButton) {
									    // Canceled.
									  }
									});
									
									alert.show();
								}
								break;
								
								case 2:
									// добавить демо-отчет
									MainActivity.instance.addDemoCheck();
									break;
								
								case 3:
									// вывести полное руководство
									MainActivity activity = (MainActivity)getActivity();
									activity.setDetailFragment("HelpMaster", "Check" , 0);
									break;
								}
								return true;
							}
						});
						popup_menu.show();
					}
				});

				return itemView;
			}

			// Non-null entities always come from an LTask list, so the cast to CTask holds.
			final CTask task = (CTask) item;
			View itemView = mInflater.inflate(R.layout.item_today_list, parent, false);

			TextView headerView = (TextView) itemView.findViewById(R.id.header);
			// The header text is chosen from the task's date mode.
			headerView.setText(Config.checkModeTitle(task.date_mode));
			
			TextView titleView = (TextView) itemView.findViewById(R.id.title);
			titleView.setText(task.title);
			
			ImageView doneView = (ImageView) itemView.findViewById(R.id.done);
			TextView commentView = (TextView) itemView.findViewById(R.id.comment);
			
			// читаем тотал, сохраненный в регистре
			// если отчет уже сдан, показываем галочку и комментарий
			final CRegister reg = task.findRegisterByPeriod(new DateManager());

			
			// показываем маркер состояния в списке контроллов,
			// если регистрации уже были, а если нет, то скрываем виджет
			if (reg != null) {
				doneView.setVisibility(View.VISIBLE);
			}
			else {
				doneView.setVisibility(View.INVISIBLE);
			}

			// комментарий в списке контроллов - ответ из базы или сумма баллов
			if (reg == null ) {
				commentView.setText("");
			}
			else {
				// Daily questions show their total as points; other modes show a plain total.
				if (task.date_mode == CTask.CHECK_MODE_DAILY) {
					commentView.setText("Ответ сегодня: " + reg.total+ " баллов");
				}
				else {
					commentView.setText("Итого сегодня: " +  reg.total);
				}
			}

			// для отчетов с date_mode 5 комментарий показывает дату последней регистрации 
			if (task.date_mode == CTask.CHECK_MODE_EVENT) {
				CRegister last = task.findLastRegister();
				if (last != null) {
					DateManager dm = new DateManager(last.time);
					commentView.setText("Было выполнено: " + dm.toString(getActivity().getApplicationContext()) );
				}
				else 
					commentView.setText("");  
			}
			
			// обработчик события нажатия на доп. меню
			final ImageView menuButton = (ImageView)itemView.findViewById(R.id.button);
			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View item) {

					// контекстное меню для отчета
					PopupMenu popup_menu = new PopupMenu(getActivity(), menuButton);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
						popup_menu.getMenu().setGroupDividerEnabled(true);

					// если регистрацию уже сделали, меню не должно позволять регистрировать еще (кроме множественной регистрации)
					boolean multi_reg = Environment.getBitParam(task.reg_mode, CTask.REG_MODE_MULTI);
					// The register item is offered only when the current period has no
					// registration yet, or when the task's reg_mode has the REG_MODE_MULTI bit
					// set.
					if (reg == null || multi_reg) {
						// для вопроса пункт регистрации называется иначе
						if (task.date_mode == CTask.CHECK_MODE_DAILY)
							popup_menu.getMenu().add(1, 1, 1, "Ответить на вопрос" );
						else 
						if (task.date_mode == CTask.CHECK_MODE_EVENT)
							popup_menu.getMenu().add(1, 1, 1, "Регистрация" );
						else
							popup_menu.getMenu().add(1, 1, 1, "Регистрация" );
					}
					
					// Item ids map to the switch below: 1 register, 3 period report, 7 archive, 6
					// move, 5 delete.
					popup_menu.getMenu().add(1, 3, 2, "Отчет по периодам");
					
					popup_menu.getMenu().add(3, 7, 3, "Поместить в архив");
					// Moving needs more than 2 tabs. With only the first tab and the new-section
					// tab there is no other section to move to.
					if (subTollBar.count() > 2)
						popup_menu.getMenu().add(3, 6, 4, "Переместить в раздел");
					popup_menu.getMenu().add(4, 5, 5, "Удалить совсем");
					
					popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						// обработчик события нажатия на доп. меню
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {

							switch (menuItem.getItemId()) {
							case 1:
							{
								MainActivity activity = (MainActivity)getActivity();	
								// регистрируем данные
								activity.setDetailFragment("RegForm", "Reg", task._id);
							}
							break;
                            
							case 3:
							{
								MainActivity activity = (MainActivity)getActivity();	
								activity.setDetailFragment("Report", "TaskList", task._id);
							}
							break;
                            
							case 4:
							{
								MainActivity activity = (MainActivity)getActivity();	
								activity.setDetailFragment("Task", "Edit", task._id);
							}
							break;
                            
							// удалить совсем
							case 5:
								AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity());
								dialog.setTitle("Удаление отчета");
								dialog.setMessage("Восстановить отчет и все данные по нему будет невозможно, удалить навсегда ?");
								dialog.setCancelable(false);
								// The delete is carried out only after this confirmation, because
								// deleting the report also removes all of its data.
								dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int arg1) {
										task.deleteMe();
										MainActivity.instance.updateListItem(task, true);
									}
								});
								dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int arg1) {
									}
								});
								dialog.show();
								break; 
								
							// архивировать
							case 7:
								MainActivity activity = (MainActivity)getActivity();	
								activity.setDetailFragment("TopicList", "ArchiveCheck", task._id);
								break; 
								
							case 6:
								// переместить в раздел
								MainActivity.instance.setDetailFragment("TopicList", "MoveCheck", task._id);
								break; 
							}
							return true;
						}
					});

					popup_menu.show();

				}
			});

			// This tag is what the ListView click handler in onCreateView checks before opening
			// the task.
			itemView.setTag(item);
			
			return itemView;
		}

		
		@Override
		public int getSectionCount() {
			// Returns 0 before the first updateList and 1 after it.
			return taskList.length;
		}

		
		// получить количество строк в разделе
		@Override
		public int getItemsInSection(int section) {
			// A demo list always shows one placeholder row, whatever its size.
			if (taskList[section].demoMode)
				return 1;
			else
				return taskList[section].size();
		}

		
		// получить текст для заголовка
		@Override
		public String getHeaderInSection(int section) {
			return headerList[section];
		}

		
		@Override
		public ADataEntity getItemEntity(int section, int position) {

			// Returns null to signal the demo row to getItemView.
			if (taskList[section].demoMode)
				return null;
			else
				return (ADataEntity) taskList[section].getList().get(position);
		}
		
		
		@Override
		public void updateListItem(int id) {
			
			// Searches each section for the task with this id and reloads only that object. The
			// list is redrawn even if no task with that id is found.
			CTask result = null;
			for (int a=0; a < taskList.length; a++) {
				result = ((LTask)taskList[a]).getItemByID(id);
				if (result != null)
					break;
			}
			if (result != null)
				result.loadMe(id);
			notifyDataSetChanged();
		}
	}

	
	@Override
	public void onSave(int id, boolean added) {
		// A newly added item can change the list's contents, so the whole current section is
		// reloaded through onSubToolBarChange. An edited item only needs its own row refreshed.
		if (added)
			onSubToolBarChange();
		else
			listAdapter.updateListItem(id);
	}

}
