/*
 * Shows a completion report for one task as a sectioned list of its registrations, grouped by week
 * or by month. The task is rebuilt from the id stored by newInstance, and onCreate picks the
 * SubToolBar filter type from the task's check settings. The toolbar's selected item (9, 10, 14 or
 * 15) is read twice: updateList uses it to fill the parallel headerList/registerList arrays, and
 * getItemView uses it to choose the row layout. The two must agree, so every toolbar change or row
 * deletion goes through onSubToolBarChange, which rebuilds the arrays and re-attaches the adapter.
 * Rows open registration, note and edit forms as child fragments.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.nortetia.sagittarius.Config;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.SubToolBar;
import ru.nortetia.sagittarius.classes.ADataEntity;
import ru.nortetia.sagittarius.classes.ASectionListAdapter;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LRegister;

/**
 * Receives tab changes from SubToolBar through OnChangeListener and turns them into list rebuilds.
 */
public class FTaskReport extends CFragment implements SubToolBar.OnChangeListener {
	
	/**
	 * Loaded in onCreate from the id argument; onCreateView and updateHeader dereference it, so
	 * they depend on onCreate having run first.
	 */
	CTask task = null;
	String mode = "";
	ListView listView = null;
	ReportListAdapter listAdapter = null;
	/**
	 * Created in onCreate; its filter, selected index and selected item id drive both updateList
	 * and getItemView.
	 */
	SubToolBar subTollBar = null;

    // Инициализация формы
    public static FTaskReport newInstance(CTask task, String Mode) {
        // Only task._id and the mode string go into the arguments, so the task is reloaded by id
        // in onCreate; a null task would throw here on task._id.
        FTaskReport f = new FTaskReport();
        // передача аргументов в фрагмент
        Bundle args = new Bundle();
        args.putInt("task", task._id);
        args.putString("mode", Mode);
        
        f.setArguments(args);
        return f;
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
  		// инициализация данных
   		Bundle param = getArguments();   		
   		// A missing "task" key yields id 0, which is passed to CTask unchanged.
   		int id = param.getInt("task", 0);
   		task = new CTask(id);
   		mode = param.getString("mode");
   		
   		// A checklist task (is_check == 1) whose date_mode is neither daily nor event gets the
   		// resource filter type; every other case, including non-checklist tasks, gets the report
   		// filter type. Example: is_check 1 with CHECK_MODE_DAILY takes the report filter type.
   		if (task.is_check == 1) {
            if (task.date_mode != CTask.CHECK_MODE_DAILY && 
                task.date_mode != CTask.CHECK_MODE_EVENT) {
                    subTollBar = new SubToolBar( SubToolBar.FilterType.resource, this);
            }
            else {
                    subTollBar = new SubToolBar( SubToolBar.FilterType.report, this);
            }
		}
		else {
   			subTollBar = new SubToolBar( SubToolBar.FilterType.report, this);
		}

	}
	
    
    @Override
	public String getFragmentTag() {
        return "TaskReport";
    }

    // создаем интерфейс
	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Logs a "ReportView" event; checklist tasks report the title of their date_mode, others
        // report their period name.
        if (task.is_check == 1) {
            MainActivity.instance.logEvent("ReportView", Config.checkModeTitle(task.date_mode));
        }
        else {
            MainActivity.instance.logEvent("ReportView", task.period.toString());
        }
        
        // Обновляем заголовок
        updateHeader();
        
		// Загружаем разметку
        View view = inflater.inflate(R.layout.fragment_report_form, container, false);

        // Сделаем панель вкладок
        LinearLayout tabBar = (LinearLayout) view.findViewById(R.id.tabBar);
        // The tabs are built and index 0 is selected before the adapter is filled, so the first
        // list shown matches the first tab.
        subTollBar.addViews( tabBar, inflater, getActivity());
		subTollBar.setSelected(0);
        
        // Сделаем список регистраций
        listView = (ListView) view.findViewById(R.id.listView);
    	listAdapter = new ReportListAdapter( inflater);
    	// updateList branches only on the selected item id; an id outside 9, 10, 14 and 15 leaves
    	// the arrays empty and the list blank.
    	listAdapter.updateList( subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
        
        // Row taps are handled by listeners set on child views in getItemView, not by the ListView
        // itself.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
            }
        });

    	listView.setAdapter(listAdapter);
    	
        // Обработчик нажатия, чтобы не проваливалось на нижерасположенные контролы
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        return view;
    }

    ///////////////////////////////////////////////////////////////
    // Обновляем заголовок формы
	public void updateHeader() {
		// appTitle, appComment, toolIcon, appBar, navIcon and toolHeader are not declared here and
		// come from the CFragment base class.
		appTitle.setVisibility(View.VISIBLE);
		appComment.setVisibility(View.VISIBLE);
		
		toolIcon.setVisibility(View.INVISIBLE);
		
		// задаем высоту панели
        float scale = getResources().getDisplayMetrics().density;
        // Высота в dp
        int heightAppBar = (int)( 122*scale + 0.5f);
        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        lp.height = heightAppBar;
        appBar.setLayoutParams(lp);

        appBar.setBackgroundColor( getResources().getColor( R.color.turquoise_blue));
		navIcon.setImageResource( R.mipmap.ico_nav_back);
		toolHeader.setText("Отчет по выполнению");
		
		// Кнопка возврата
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation casts the host to FragmentActivity, so this fragment must be
                // hosted by that activity class.
                FragmentActivity activity = (FragmentActivity) getActivity();
                activity.backFragment();
            }
        });
		
		appTitle.setText( task.title);
		appTitle.setBackground(null);
	    appComment.setTextColor( getResources().getColor( R.color.black40));
	    
	    // A topic id above 0 loads the topic: category 7 with a profileID prefixes the course
	    // title, category 16 replaces both header and comment, and any other category shows only
	    // the topic title; tasks without a topic show "Общий раздел".
	    if (task._id_topic > 0) {
	    	CTopic topic = new CTopic( task._id_topic);
			if (topic.category == 7 && topic.profileID > 0) {
		    	CCourse course = new CCourse( topic.profileID);
		    	appComment.setText( course.title + " - " + topic.title);
			}
			else {
				appComment.setText( topic.title);
			}

			// This check comes after the title branch so that its header and comment override
			// whatever text was set above.
			if (topic.category == 16) {
				toolHeader.setText("Отчет");
		    	appComment.setText( "чек-лист дневника");
			}
	    }
	    else {
	    	appComment.setText("Общий раздел");	    	
	    }
	    
        // toolIcon is hidden at the start of updateHeader and shown again here with the add icon;
        // a tap opens FRegForm for a freshly loaded copy of the task in "Reg" mode.
        toolIcon.setVisibility(View.VISIBLE);
        toolIcon.setImageResource( R.drawable.icon_add);
        toolIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
    	   	    setChildFragment( FRegForm.newInstance( new CTask(task._id), "Reg"));
            }          	            
        });		        

        
        // Изменяем цвет статус бара
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only on API 21 and above, where the window status bar color can be set.
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor( getResources().getColor( R.color.status_bar_back1));
        }
	}

    /////////////////////////////////////////////////////////////////////////
    // Обновляем список при изменении панели инструментов
	@Override
	public void onSubToolBarChange() {
        // listAdapter is still null before onCreateView, so toolbar changes before then are
        // ignored. Calling setAdapter again makes the ListView re-read the replaced section
        // arrays.
        if( listAdapter != null){
        	listAdapter.updateList( subTollBar.filter, subTollBar.selected, subTollBar.getSelectedItem());
        	listView.setAdapter(listAdapter);
        }
        
	}

    ////////////////////////////////////////////////////////////////
    // Обработчик долгого нажатия на панель настройки 
	@Override
	public void onSubToolBarLongClic(View view) {
	}

    ///////////////////////////////////////////////////////////////
    // Действия при выборе меню
	@Override
	public void onIconToolsSelect(int command, View view) {

    }

	/////////////////////////////////////////////////////////////////////////
    // Обновим текущий фрагмент
	@Override
	public void refreshFragment() {
		// A refresh rebuilds only the header; the list keeps its current sections until the
		// toolbar changes.
		updateHeader();
	}

    
	/////////////////////////////////////////////////////////////////////////////
	// Адаптер списка регистраций, сгруппированных по периодам

	class ReportListAdapter extends ASectionListAdapter {
        
    	/**
    	 * Parallel arrays: section i has header headerList[i] and rows registerList[i]. Both start
    	 * empty, so the section count is 0 before the first updateList.
    	 */
    	protected LRegister[] registerList = {};
    	protected String[] headerList = {};
        
    	public ReportListAdapter( LayoutInflater inflater) {
			super(inflater);
		}

 		/**
 		 * Rebuilds both arrays for one mode: 9 is a weekly star grid or a monthly list, 10 groups
 		 * every registration by its week or month, and 14 and 15 list the weekly or monthly
 		 * resource totals with data. filter and order are accepted but not read here.
 		 */
 		public void updateList( SubToolBar.FilterType filter, int order, int item) {

 			switch (item) {
 				// Оценки за неделю
 				case 9 : {
 					// Daily tasks and checklist tasks use the weekly star grid; all other tasks
 					// get monthly sections.
 					boolean monthly = true;
 					if (task.period == CTask.TaskPeriodType.Day || task.is_check == 1) {
 						monthly = false;
 					}
	 				
 		 	        // Получим список периодов для отображения
	 		        ArrayList<DateManager> periodList = new ArrayList<DateManager>();
	 		        
	 		        // Если нужен недельный список, получим данные по неделям
	 		        if (monthly == false) {
	 		        	
	 		        	// Берем недели до первой регистрации (не более 12),
	 		        	// а если регистраций нет - последние 3 недели
	 		        	DateManager today = new DateManager();
	 		        	CRegister freg = task.findFirstRegister();
	 		        	// Walks back one week per pass from the current week. With a first
	 		        	// registration, it stops at the first week that ends before that
	 		        	// registration, capped at 12 weeks. With no registrations, it breaks at i
	 		        	// == 3, so exactly weeks 0, 1 and 2 are added.
	 		        	for (int i = 0; i < 12; i++) {
	 		        		DateManager dm = new DateManager(today.getStartTime(), CTask.TaskPeriodType.Week);
	 		        		if (freg != null) {
	 		        			if (dm.getEndTime() < freg.time) break;
	 		        		}
	 		        		else {
	 		        			if (i == 3) break;
	 		        		}
			        		
	 		        		periodList.add( dm);
	 		        		
			        		// Moves the cursor back 7 days so the next pass builds the preceding
			        		// week.
			        		today.addDays( -7);
			        	}
		        	}
	        		else {
	        		
	        			// Получим данные по последним месяцам
	        			DateManager today = new DateManager();
	        			// Shows 3 months by default and 12 for monthly tasks.
	        			int count = 3;
	        			if (task.period == CTask.TaskPeriodType.Month) count = 12;
			        	
			        	for (int i = 0; i < count; i++) {
			        		DateManager dm = new DateManager(today.getStartTime(), CTask.TaskPeriodType.Month);
			        		
			        		// добавляем период только если 
			        		// - период попадает в период активности задачи если она завершенная
			        		if (task.finish != 0 && 
			        		    (dm.getStartTime() > task.finish || dm.getEndTime() < task.start)) {
			        			// если нет, то просто сдвигаем дату на один месяц
			        			today.addMonth( -1);
			        		}
			        		else {
			
			        			periodList.add( dm);
				        		
				        		today.addMonth( -1);
			        		}
			        	}
	        		}

	        		// Заполняем даты
	        		headerList = new String[periodList.size()];
			        // Both arrays are sized to the same period list, which keeps the section
			        // invariant.
			        registerList = new LRegister[periodList.size()];
				        
	        		for (int i = 0; i < periodList.size(); i++) {
	        			DateManager dm = periodList.get(i);
	        	        headerList[i] = dm.toString( getActivity().getApplicationContext());
	        	        registerList[i] = new LRegister();
	        	        // Day cursor starting at the period start; the weekly branch advances it
	        	        // one day per slot.
	        	        DateManager dt = new DateManager(dm.getStartTime(), CTask.TaskPeriodType.Day);
	        	        
			        	if (monthly == false) {
			        		
	        				// сделаем регистрацию, которая содержит в себе массив занчений
			        		CRegister reg = new CRegister( task, dm);
			        		registerList[i].getList().add(reg);
			        		reg.arrWeek = new int[7];
			        		
			        		// заполняем значение по дням
		        	        for (int j = 0; j < 7; j++) {
			        			
		        	        	// получим оценку
		        	        	CRegister dreg = task.findRegisterByPeriod( dt);
		        	        	// A day with a single entry shows its value. With count > 1 it
		        	        	// shows the integer average total / count, e.g. total 9 over count
		        	        	// 2 gives 4. A day without a registration gets -1.
		        	        	if (dreg != null) {
		        	        		reg.arrWeek[j] = dreg.value;
		        	        		if (dreg.count > 1) {
		        	        			reg.arrWeek[j] = dreg.total / dreg.count;
		        	        		}
		        	        	}
		        	        	else {
		        	        		reg.arrWeek[j] = -1;
		        	        	}
			        			
					        	// прибавляем день
				        		dt.addDays( 1);
			        		}
			        	}
			        	else {
			        		
			        		// Months with registrations list them. An empty month gets one
			        		// placeholder register built with the true flag, so its section still
			        		// has a row.
			        		LRegister reg = new LRegister( task, dm);
			        		if (reg.size() > 0) {
				        		
				        		// добавляем регистрации за месяц
				        		registerList[i] = reg;
		        			}
			        		else {
			        			reg = new LRegister(); 
				        		reg.getList().add( new CRegister( task, dm, true));
				        		registerList[i] = reg;
			        		}
			        	}
				        		
	        		}
 				}
 				break;
 				
 				// По дате
	            case 10 : {
		            
	            	// Here grouping is weekly for Day and Week periods and monthly otherwise;
	            	// unlike item 9, checklist status does not matter.
	            	boolean monthly = true;
	        		if (task.period == CTask.TaskPeriodType.Day || 
        				task.period == CTask.TaskPeriodType.Week) {
        				monthly = false;
        			}
			        
        			// Получим список оценкок
			        LRegister list = new LRegister( task); 
			        
			        // Получим список дат, в которые есть регистрация
			        ArrayList<DateManager> periodList = new ArrayList<DateManager>();
				        
		        	// Adds one period for each registration whose time falls in no period yet, so
		        	// sections follow the order of list. Example: three registrations in the same
		        	// week produce a single week section.
		        	for (int i = 0; i < list.size(); i++) {
		        		boolean isdm = false;
		        		CRegister reg = list.getList().get(i);
		        		
		        		for (int j = 0; j < periodList.size(); j++) {
		        			DateManager dm = periodList.get(j);
		        			if (dm.inside( reg.time)) isdm = true;
		        		}
		        		
		        		// вставляем дату если еще такой нет
		        		if (isdm == false) {
		        			DateManager dm = null;
		        			if (monthly) {
		        				dm = new DateManager(reg.time, CTask.TaskPeriodType.Month);
		        			}
		        			else {
		        				dm = new DateManager(reg.time, CTask.TaskPeriodType.Week);
		        			}
		        			periodList.add( dm);
		        		}
		        	}
		        	
		        	// Заполняем даты
	        		headerList = new String[periodList.size()];
			        registerList = new LRegister[periodList.size()];
				        
	        		for (int i = 0; i < periodList.size(); i++) {
	        			DateManager dm = periodList.get(i);
	        	        headerList[i] = dm.toString( getActivity().getApplicationContext());
	        	        registerList[i] = new LRegister();
	        		
			        	// Вставим все записи, которые принадлежат заданному интервалу
	        			for (int j = 0; j < list.size(); j++) {
			        		CRegister reg = list.getList().get(j);
			        		if (dm.inside( reg.time)) registerList[i].getList().add(reg);
			        	}
	        		}
		        		
		        	
 				}
 				break;

 			// общий статистический срез для ресурса - еженедельный
	 		case 14 : {
        	
 				// Both passes start from the start of today, so they walk the same 7 weeks.
 				long time = new DateManager().getStartTime();
 				
	        	DateManager dm = new DateManager(time, CTask.TaskPeriodType.Week);
	        	int count = 0;
	        	int items = 0;
	        	// First pass only counts the weeks among the last 7 whose total is above 0, so the
	        	// arrays can be sized exactly. The second pass must visit the same weeks in the
	        	// same order to fill them.
	        	while (count < 7) {
		    			
	        		LRegister reg = new LRegister( task, dm);
	        		int total = reg.getTotalReg().total;
			    			
	        		// добавляем элемент если есть данные
	        		if (total > 0) {
	        			items ++;
	        		}
			    			
	        		count ++;
	    			
	        		// переходим к предыдущей неделе
	        		dm.addDays( -7);
	        	}
				        	
	    		// Заполняем даты списка
	        	headerList = new String[items];
	        	registerList = new LRegister[items];
	        	
	        		// Resets the counters and the cursor so the fill pass repeats the counting
	        		// pass exactly.
	        		count = 0;
	        	items = 0;
	        	dm = new DateManager(time, CTask.TaskPeriodType.Week);
	        	while (count < 7) {

	        		LRegister reg = new LRegister( task, dm);
	        		int total = reg.getTotalReg().total;
			    				                    
	        		// добавляем элемент если есть данные
	        		if (total > 0) {
	        			registerList[items] = reg;
			            String hd = dm.toString( getActivity().getApplicationContext());
			            // Header text is the period label plus ", всего: " and the week total,
			            // e.g. a total of 12 gives "..., всего: 12".
			            headerList[items] = hd+", всего: " + Integer.toString(total);
			            items ++;
			        }
			                    
	        		count ++;
	        		dm.addDays( -7);
			            	
	        		
	    		}
            }
            break;

 			// общий статистический срез для ресурса - ежемесячный
	 		case 15 : {
        	
 				// Same two-pass scheme as item 14, but over the last 7 months, stepping back one
 				// month per pass.
 				long time = new DateManager().getStartTime();
 				
	        	DateManager dm = new DateManager(time, CTask.TaskPeriodType.Month);
	        	int count = 0;
	        	int items = 0;
	        	while (count < 7) {
		    			
	        		LRegister reg = new LRegister( task, dm);
	        		int total = reg.getTotalReg().total;
			    			
	        		// добавляем элемент если есть данные
	        		if (total > 0) {
	        			items ++;
	        		}
			    			
	        		count ++;
	    			
	        		// переходим к предыдущему месяцу
	        		dm.addMonth( -1);
	        	}
				        	
	    		// Заполняем даты списка
	        	headerList = new String[items];
	        	registerList = new LRegister[items];
	        	
	        		count = 0;
	        	items = 0;
	        	dm = new DateManager(time, CTask.TaskPeriodType.Month);
	        	while (count < 7) {

	        		LRegister reg = new LRegister( task, dm);
	        		int total = reg.getTotalReg().total;
			    				                    
	        		// добавляем элемент если есть данные
	        		if (total > 0) {
	        			registerList[items] = reg;
			            // Header text is the month name, a comma, the year, then " - всего: " and
			            // the month total.
			            String hd = dm.toStringMonth( getActivity().getApplicationContext()) + ", " + Integer.toString( dm.getYear());
			            headerList[items] = hd + " - всего: " + Integer.toString(total);
			            items ++;
			        }
			                    
	        		count ++;
	        		dm.addMonth( -1);
			            	
	        		
	    		}
            }
            break;
        }
 			
		} // updateList

		
		// отображение списка
		@Override
		public int getSectionCount() {
			// Both overrides read registerList, so its length and per-section sizes define the
			// list shape.
			return registerList.length;
		}

		@Override
		public int getItemsInSection(int section) {
			return registerList[section].size();
		}

		@Override
		public String getHeaderInSection(int section) {
			// Valid only while headerList has the same length as registerList, which every branch
			// of updateList keeps.
			return headerList[section];
		}

		@Override
		public void updateListItem(int id) {
		}

        // получение объекта по ид списка и позиции
        @Override
        public ADataEntity getItemEntity( int section, int position) {
            // Every branch of updateList stores CRegister objects, which is why getItemView can
            // cast items to CRegister.
            return (ADataEntity) registerList[section].getList().get(position);
        }
        
		// создаем вью ддя отображения
		@Override
		public View getItemView( ADataEntity item, View convertView, ViewGroup parent) {
			
			// Выбранный режим
 			switch (subTollBar.getSelectedItem()) {
 			
 			// отчет за неделю
 			case 9 : {
 				
 		    	// Each call inflates a new view and ignores convertView. Week rows carry arrWeek;
 		    	// monthly rows and placeholders do not, and use the plain list layout.
 		    	CRegister reg = (CRegister) item;

 		    	if (reg.arrWeek == null) {
	       	    	// получим вью
	                convertView = mInflater.inflate(R.layout.item_report_list, parent, false);
	                ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
	        	    TextView timeView = (TextView) convertView.findViewById(R.id.header);
	        	    TextView commView = (TextView) convertView.findViewById(R.id.comment);
	
	        	    timeView.setText( reg.getTimeStr( getActivity().getApplicationContext()));
 		    		
        	    	// A placeholder register shows a blank row with the icon hidden.
        	    	if (reg.isEmpty == false) {
	        	    	String str = reg.getValueStr( task);
	        	    	
	        	    	// The comment, if present, is appended on a new line below the value text.
	        	    	if ( reg.comment.isEmpty() == false) str = str + "\n" + reg.comment;
	        	    	commView.setText( str);
	        	    	
					    // Выбираем иконку
					    iconView.setImageResource( R.mipmap.ico_check_ok);
					    
        	    	}
        	    	else {
        	    		iconView.setVisibility(View.INVISIBLE);
        	    		timeView.setText("");
        	    		commView.setText("");
        	    	}
 		    	}
 		    	else {
 		    		
 		    		// получим вью для недельного отображения
	                convertView = mInflater.inflate(R.layout.item_report_week, parent, false);
	                LinearLayout starBlock = (LinearLayout) convertView.findViewById(R.id.star_block);
	                
        	    	// получим текущую дату
        	        DateManager today = new DateManager();
        	        // Normalizes the row's time to a day and steps it back until isWeekStart, so
        	        // star i shows day i of that week.
        	        DateManager dm = new DateManager( reg.time, CTask.TaskPeriodType.Day);
        	        
        	        // приводим дату к началу недели 
		        	while (dm.isWeekStart() == false) {
		        		dm.addDays( -1);
		        	}
		        	
		        	// Shared by all the stars in the row. Each star's tag holds its day start
		        	// time; a tap opens the existing registration for that day, or a new
		        	// registration form for the task at that time.
		        	View.OnClickListener lst = new View.OnClickListener(){
                		@Override
 						public void onClick( View v) {
		        			
		        			long time = (Long) v.getTag();
		        			
		        			CRegister reg = task.findRegisterByPeriod( new DateManager(time, CTask.TaskPeriodType.Day));
		        			
		        			if (reg != null) {
		        		        setChildFragment( FRegForm.newInstance( reg));
		        			}
		        			else {
		        		        setChildFragment( FRegForm.newInstance( task, time));
		        			}
	                	}          	            
	        	    };
		        	
	        	    // проходим по дням недели
	        	    for (int i = 0 ; i < 7; i++) {
	        			
	        	    	int value = reg.arrWeek[i];
	        		    // Star views are looked up by the names star_1 through star_7 at runtime.
	        		    ImageView star = (ImageView) starBlock.findViewById( getResources().getIdentifier("star_" + Integer.toString( i+1), "id", getActivity().getPackageName()));

	        		    // A day without a registration is invisible if it lies after today;
	        		    // otherwise it shows a clickable question icon.
	        		    if (value == -1) {
	        		    	
		        	    	// если будущая дата, то пробел
			        	    if (dm.getStartTime() > today.getStartTime()) {
			        	    	star.setVisibility( View.INVISIBLE);
			        	    }
			        	    else {
			        	    	// если нет значения, проставляем вопросик
			        	    	
	        		    		star.setImageResource( R.mipmap.ico_question_rating);
	 	        	           	star.setOnClickListener( lst);
	 	        	           	star.setTag( dm.getStartTime());			        	    	
			        	    }
			        	    
	        		    }
	        		    else {
	        		    	
	        		    	// For non-single tasks, value 0 maps to the big green star and any
	        		    	// other value to ico_rating_star_<value>, e.g. an averaged 4 gives
	        		    	// ico_rating_star_4. Single tasks get the green star with no click
	        		    	// listener.
	        		    	if (task.period != CTask.TaskPeriodType.Single) {
	        					int rating = value;
	        				    
	        				    int id; 
	        				    if (rating == 0) {
	        				    	id = getResources().getIdentifier("ico_timer_rating_star_big_green", "mipmap", getActivity().getPackageName());
	        				    }
	        				    else {
	        				    	id = getResources().getIdentifier("ico_rating_star_" + Integer.toString(rating), "mipmap", getActivity().getPackageName());
	        				    }
	        				    
	        				    star.setImageResource( id);
	        				    
	        				    star.setOnClickListener( lst);
	        				    star.setTag( dm.getStartTime());
	        		    	}
	        				
	        				else {
	        					// если оценка есть, проставляем зеленую звезду
		        	    		int id = getResources().getIdentifier("ico_timer_rating_star_big_green", "mipmap", getActivity().getPackageName());
		        			    star.setImageResource( id);
	        				}

	        		    }
	        		    
        		    	// Advances the day on every slot, so tags and the future-day check stay
        		    	// aligned with i.
        		    	dm.addDays( 1);
	        	    }
 		    	}
 		    	
	            // Запоминаем объект в тэге
	            convertView.setTag(item);
	            return convertView;
 			}
 			
 			// по дате
 			case 10 : {
 				
 		    	// Item 10 rows have no empty placeholder from updateList, but isEmpty is still
 		    	// checked below.
 		    	CRegister reg = (CRegister) item;

 		    	// получим вью
                convertView = mInflater.inflate(R.layout.item_report_list, parent, false);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
        	    TextView timeView = (TextView) convertView.findViewById(R.id.header);
        	    TextView commView = (TextView) convertView.findViewById(R.id.comment);

        	    timeView.setText( reg.getTimeStr( getActivity().getApplicationContext()));
        	    
        	    if (reg.isEmpty == false) {

        	    	if (task.period != CTask.TaskPeriodType.Single) {
        				int rating = reg.value;
 	    		    	
 	    		    	// Ratings 1 to 5 map to their star icons; any other value, such as 0,
 	    		    	// falls to the big green star.
 	    		    	switch (rating) {
        				
 		    		    	case 1 : {
				        		iconView.setImageResource( R.mipmap.ico_rating_star_1);
					        	break;
		    		    	}
 		    		    	case 2 : {
				        		iconView.setImageResource( R.mipmap.ico_rating_star_2);
					        	break;
		    		    	}
		        			case 3 : {
				        		iconView.setImageResource( R.mipmap.ico_rating_star_3);
					        	break;
		    		    	}
		        			case 4 : {
				        		iconView.setImageResource( R.mipmap.ico_rating_star_4);
					        	break;
		    		    	}
		        			case 5 : {
				        		iconView.setImageResource( R.mipmap.ico_rating_star_5);
					        	break;
		    		    	}
		        			default : {
		        		    	iconView.setImageResource( R.mipmap.ico_timer_rating_star_big_green);
		        			}
 	    		    	}
 	    		    	
        		    }
        			
        			else {
            	    	// Выбираем иконку
        			    iconView.setImageResource( R.mipmap.ico_check_ok);		    
        			}

            	    // Tapping the icon opens the registration form for this row's register.
            	    iconView.setOnClickListener(new View.OnClickListener() {
                		@Override public void onClick(View view) {
		        	        setChildFragment( FRegForm.newInstance( reg));
	                	}          	            
            	    });		        

        	    	// Текст заметки из заметки по дате
        	    	CNote note = CNote.getNoteByReg( reg);
        	    	
            	    // Without a linked note the row reads "Выполнено". A tap on the text opens the
            	    // note, or creates one for this task and registration.
            	    if (note == null) {
            	    	commView.setText("Выполнено");
            	    	
            	    }
            	    else {
        	    		commView.setText( note.title);
            	    }

            	    commView.setOnClickListener( new View.OnClickListener(){
                		@Override
 						public void onClick( View v) {
		        			
		        			if (note != null) {
		        				
		        		        setChildFragment( FNote.newInstance( note, "FromReg"));
		        			}
		        			else {
		        		        setChildFragment( FNote.newInstance( task, reg, "FromReg"));
		        			}
	                	}          	            
	        	    });
            	    
        	    }
        	    else {
        	    	
        	    	// просто пробел
        	    	iconView.setVisibility(View.INVISIBLE);
        	    }
 		    	
 		    	
	            // Запоминаем объект в тэге
	            convertView.setTag(item);
	            // setTag(item) must come first, since setMenuListener reads the register from the
	            // view tag. Week grid rows never get this menu.
	            setMenuListener(convertView);
	            return convertView;
 			}	            

 			case 14 : {

            	CRegister reg = (CRegister) item;

 		    	// получим вью
                convertView = mInflater.inflate(R.layout.item_resource_list, parent, false);
        	    TextView timeView = (TextView) convertView.findViewById(R.id.header);
        	    TextView commView = (TextView) convertView.findViewById(R.id.comment);

            	// Текст заметки из заметки по дате
	        	CNote note = CNote.getNoteByReg( reg);
	        	String str = reg.getTimeStr( getActivity().getApplicationContext());
	        	
    	    	// The header is the time, followed by either the registration comment or, failing
    	    	// that, a non-empty note title; never both.
    	    	if (reg.comment.isEmpty() == false) {
    	    		str = str + " - " + reg.comment;
    	    	}
    	    	else if (note != null && note.title.isEmpty() == false) {
    	    		str = str + " - " + note.title;
    	    	}
    	    	timeView.setText(str);
        	    timeView.setMaxLines(1);

        	    // The right-hand column shows the raw registration value as a number.
        	    commView.setText( Integer.toString( reg.value));
 		    	
 		    	
	            // Запоминаем объект в тэге
	            convertView.setTag(item);
	            setMenuListener(convertView);
	            return convertView;
 			}

 			case 15 : {

            	// Same row layout and text rules as item 14, applied to monthly sections.
            	CRegister reg = (CRegister) item;

 		    	// получим вью
                convertView = mInflater.inflate(R.layout.item_resource_list, parent, false);
        	    TextView timeView = (TextView) convertView.findViewById(R.id.header);
        	    TextView commView = (TextView) convertView.findViewById(R.id.comment);

            	// Текст заметки из заметки по дате
	        	CNote note = CNote.getNoteByReg( reg);
	        	String str = reg.getTimeStr( getActivity().getApplicationContext());
	        	
    	    	if (reg.comment.isEmpty() == false) {
    	    		str = str + " - " + reg.comment;
    	    	}
    	    	else if (note != null && note.title.isEmpty() == false) {
    	    		str = str + " - " + note.title;
    	    	}
    	    	timeView.setText(str);
        	    timeView.setMaxLines(1);

        	    commView.setText( Integer.toString( reg.value));
 		    	
 		    	
	            // Запоминаем объект в тэге
	            convertView.setTag(item);
	            setMenuListener(convertView);
	            return convertView;
 			}

 			}
 			
 			// Any selected item other than 9, 10, 14 or 15 produces no row view.
 			return null;
		}

	    //////////////////////////////////////////////////////////////////////////////////
	    // Установка слушателя для всплывающего меню	    
		public void setMenuListener( View view) {

		    // Captured once when the listener is set, so it reflects the tag at that time.
		    final CRegister reg = (CRegister) view.getTag();
	    	
	    	view.setOnLongClickListener ( new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(final View v) {
	                PopupMenu popup_menu = new PopupMenu( getActivity(), v);
	                
	                // Menu id 1 deletes the row and id 2 edits it; the ids are matched in
	                // onMenuItemClick below.
	                popup_menu.getMenu().add(Menu.NONE, 1, 1, "Удалить строку регистрации");
	                popup_menu.getMenu().add(Menu.NONE, 2, 2, "Редактировать строку регистрации");

	                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	                    @Override
	                    public boolean onMenuItemClick(MenuItem item) {
	                        switch (item.getItemId()) {
	                            case 1 : {
	                				// выводим предупреждение перед удалением
	                				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	                				dialog.setTitle("Предупреждение");
	                                dialog.setMessage("Удалить выбранную строку ?");
	                                // The dialog cannot be dismissed by back or outside taps; the
	                                // user must choose delete or cancel.
	                                dialog.setCancelable(false);
	                                dialog.setPositiveButton("Удалить",
	                                        new DialogInterface.OnClickListener() {
	                                            public void onClick(DialogInterface dialog, int which) {
			                                    	reg.deleteMe();
			                                        // Rebuilds the sections after the delete so the
			                                        // removed row disappears.
			                                        onSubToolBarChange();
	                                            }
	                                        });
	                                dialog.setNegativeButton("Отменить",
	                                        new DialogInterface.OnClickListener() {
	                                            public void onClick(DialogInterface dialog, int which) {
	                                            }
	                                        });
	                                dialog.show();

		                        	break;
	                            }

	                            case 2: {
	                        		setChildFragment( FRegForm.newInstance(reg));
	                            	break;
	                            }
	                        }
	                        return true;
	                    }
	                });

	                popup_menu.show();
	                // Returning false reports the long click as not consumed, even though the
	                // popup is shown.
	                return false;
	            }
	        });
	    }
	}

}
