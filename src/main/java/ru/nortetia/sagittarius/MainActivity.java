/*
 * Runs the app's main screen: a tabbed pager whose pages are fixed list fragments plus one page
 * per stored course, a toolbar menu that changes with the current tab, and a floating add button
 * that expands into three actions chosen for the current tab. setupViewPager builds the adapter
 * and three parallel arrays that map each pager position to a tab type, a course and a course
 * fragment, and most other methods read them through getCurrentTabItem. New items are either saved
 * directly through the data classes or edited in FragmentActivity, launched with form name, mode
 * and object id extras. Saved changes are pushed back to tab fragments found by their tags.
 */
package ru.nortetia.sagittarius;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import ru.nortetia.sagittarius.classes.ADataEntity;
import ru.nortetia.sagittarius.classes.CAlarm;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CProfile;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LCourse;
import ru.nortetia.sagittarius.classes.LProfile;
import ru.nortetia.sagittarius.classes.LTask;
import ru.nortetia.sagittarius.classes.LTimerProgram;
import ru.nortetia.sagittarius.classes.LTopic;
import ru.nortetia.sagittarius.fragments.CFragment;
import ru.nortetia.sagittarius.fragments.FArchiveList;
import ru.nortetia.sagittarius.fragments.FCheckList;
import ru.nortetia.sagittarius.fragments.FCourseTab;
import ru.nortetia.sagittarius.fragments.FNavigator;
import ru.nortetia.sagittarius.fragments.FNoteList;
import ru.nortetia.sagittarius.fragments.FStructureList;
import ru.nortetia.sagittarius.fragments.FTaskList;
import ru.nortetia.sagittarius.fragments.FTodayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Set to the most recently created MainActivity in onCreate; the dialog builders and anonymous
     * listeners in this class use it as their context.
     */
    public static MainActivity instance;
    /**
     * Offset added to every page position in MainPagerAdapter.getItemId; the training handler
     * raises it by 100 before rebuilding the pager.
     */
    public long baseTabItemID = 0;
    /**
     * Reloaded from storage each time setupViewPager or updateTabPager runs.
     */
    public LProfile profileList;

    /**
     * Maps a profile id to the tag of that profile's task-list fragment; updateCurrentTaskList
     * reads it, and nothing in this class fills it.
     */
    public HashMap<Integer, String> tabTaskTagArray = new HashMap<Integer, String>();
    /**
     * Tags for finding tab fragments through the fragment manager; none are assigned in this
     * class, and a lookup with an unmatched tag returns null, which most callers here check before
     * use.
     */
    public String tabNavigatorFragTag, tabTodayFragTag, tabTaskFragTag, tabNoteFragTag, tabArchiveFragTag, tabCheckFragTag;
    /**
     * These three arrays run in parallel with the adapter's pages: index i describes the page at
     * pager position i.
     */
    public int[] arrTabItems = null; // Тип каждой вкладки в порядке появления
    public CCourse[] arrTabCourses = null; // Курсы для вкладок тренингов
    public FCourseTab[] arrTabFragments = null; // Фрагменты вкладок тренингов

    /**
     * Same pager that setupViewPager last received; getCurrentTabItem and the tab selectors go
     * through it.
     */
    public ViewPager tabPager;
    private MainPagerAdapter tabAdapter;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * True between expandFABmenu and the next collapse or close; it keeps each expand paired with
     * exactly one margin reversal.
     */
    private boolean modeFabMenu = false;
    /**
     * Wall-clock milliseconds of the last onStop, 0 until the first stop.
     */
    private long timeFromStop = 0;
    /**
     * Index chosen in the single-choice poll step, -1 while nothing is chosen.
     */
    private int poolResult = -1;
    /**
     * Check states of the multi-choice poll step on screen; each step replaces the array.
     */
    private boolean[] poolArrResult = null;

    /**
     * Tab types stored in arrTabItems, not pager positions; only NAVIGATOR and TODAY equal their
     * page index, because those two pages are always added first.
     */
    public static final int TAB_ITEM_NAVIGATOR = 0;
    public static final int TAB_ITEM_TODAY = 1;
    public static final int TAB_ITEM_COURSE = 2;
    public static final int TAB_ITEM_PLANING = 3;
    public static final int TAB_ITEM_NOTE = 4;
    public static final int TAB_ITEM_CHECK = 5;
    public static final int TAB_ITEM_ARCHIVE = 6;

    /**
     * Action codes that Config hands out for the three mini buttons; each is stored as a button's
     * tag and selects a case in onAddClickLst.
     */
    public static final int FAB_ACTION_NEW_NOTE = 1;
    public static final int FAB_ACTION_NEW_TASK = 2;
    public static final int FAB_ACTION_NEW_REG = 3;

    public static final int FAB_ACTION_NEW_SINGLE_TASK = 4;
    public static final int FAB_ACTION_NEW_REPEAT_TASK = 5;
    public static final int FAB_ACTION_NEW_ALARM_TASK = 6;
    public static final int FAB_ACTION_NEW_CHECK_ITEM = 7;
    public static final int FAB_ACTION_NEW_CHECK_TASK = 8;
    public static final int FAB_ACTION_NEW_TAB = 9;
    public static final int FAB_ACTION_NEW_ALARM = 10;
    public static final int FAB_ACTION_NEW_TOPIC = 11;
    public static final int FAB_ACTION_NEW_NOTE_VOICE = 12;
    public static final int FAB_ACTION_NEW_MAP_TUNE = 13;
    public static final int FAB_ACTION_NEW_MAP_FOCUS = 14;
    public static final int FAB_ACTION_NEW_MAP_GOAL = 15;
    public static final int FAB_ACTION_NEW_CHECK_NOTE = 16;
    public static final int FAB_ACTION_NEW_CHECK_LIST = 17;
    public static final int FAB_ACTION_NEW_CHECK_TIME = 18;
    public static final int FAB_ACTION_NEW_TRAINING = 19;
    public static final int FAB_ACTION_NEW_MAP_NOTE = 21;
    public static final int FAB_ACTION_NEW_MAP_VOICE = 22;

    /**
     * Ids of the option menu items built in onPrepareOptionsMenu and dispatched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ITEM_PROFILE_LIST = -101;
    private static final int MENU_ITEM_PROFILE_ADD = -102;
    private static final int MENU_ITEM_ALARM_SETTING = -103;
    private static final int MENU_ITEM_HELP_MASTER = -104;
    private static final int MENU_ITEM_TIMER = -105;
    private static final int MENU_ITEM_PROFILE_DEMO = -106;
    private static final int MENU_ITEM_SUPPORT = -107;
    private static final int MENU_ITEM_NOTE_SEARCH = -108;
    private static final int MENU_ITEM_COURSE_LIST = -109;
    private static final int MENU_ITEM_ARCHIVE_SEARCH = -110;

    /**
     * Moves a view up or down by a multiple of its own height by adding to its bottom margin. The
     * product is cast to int, which truncates toward zero, so coefficient c and later -c on the
     * same view cancel exactly while its height is unchanged: for a 56 px button, 4.86 adds 272
     * and -4.86 subtracts 272. The view's layout params must be FrameLayout params or the cast
     * fails.
     */
    private void changeLayoutBottom(View v, double coefficient){
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        p.bottomMargin += (int)(v.getHeight() * coefficient);
        v.setLayoutParams(p);
    }

    /**
     * Opens the add menu: shows the fading overlay, asks Config for action codes, icons and titles
     * that fit the current tab and the Today fragment, and lifts three mini buttons and their
     * titles to 1.62, 3.24 and 4.86 button heights. Each array must hold at least three entries.
     * Each mini button carries its action code as its tag for onAddClickLst. The main button
     * switches to a close icon and another tint. Every call must be undone by one collapseFABmenu
     * or closeFABmenu, or the margins drift.
     */
    private void expandFABmenu(FloatingActionButton fab, View.OnClickListener onAddClickLst){

        FrameLayout fadingFrame = (FrameLayout)findViewById(R.id.fadingFrame);
        fadingFrame.setVisibility(View.VISIBLE);

        // May be null when no fragment carries tabTodayFragTag; Config receives it unchanged.
        FTodayList todayFragment = (FTodayList) getFragmentManager().findFragmentByTag(tabTodayFragTag);
        int[] arrItems = Config.fabMenuItems(getCurrentTabItem(), todayFragment);
        int[] arrImages = Config.fabMenuImages(getCurrentTabItem(), todayFragment);
        String[] arrTitles = Config.fabMenuTitles(getCurrentTabItem(), todayFragment);

        FloatingActionButton fab1 = (FloatingActionButton)findViewById(R.id.fab_1);
        changeLayoutBottom(fab1, 4.86);
        Animation show_fab_1 = AnimationUtils.loadAnimation(getApplication(), R.anim.fab1_show);
        fab1.setImageResource(arrImages[0]);
        fab1.startAnimation(show_fab_1);
        fab1.setClickable(true);
        // Stored boxed as an Integer and unboxed by the int cast in onAddClickLst.
        fab1.setTag(arrItems[0]);
        fab1.setOnClickListener(onAddClickLst);

        FloatingActionButton fab2 = (FloatingActionButton)findViewById(R.id.fab_2);
        changeLayoutBottom(fab2, 3.24);
        Animation show_fab_2 = AnimationUtils.loadAnimation(getApplication(), R.anim.fab2_show);
        fab2.setImageResource(arrImages[1]);
        fab2.startAnimation(show_fab_2);
        fab2.setClickable(true);
        fab2.setTag(arrItems[1]);
        fab2.setOnClickListener(onAddClickLst);

        FloatingActionButton fab3 = (FloatingActionButton)findViewById(R.id.fab_3);
        changeLayoutBottom(fab3, 1.62);
        Animation show_fab_3 = AnimationUtils.loadAnimation(getApplication(), R.anim.fab3_show);
        fab3.setImageResource(arrImages[2]);
        fab3.startAnimation(show_fab_3);
        fab3.setClickable(true);
        fab3.setTag(arrItems[2]);
        fab3.setOnClickListener(onAddClickLst);

        TextView title1 = (TextView)findViewById(R.id.fab_title_1);
        title1.setText(arrTitles[0]);
        changeLayoutBottom(title1, 4.86);
        // Titles are made opaque here because closeFABmenu hides them with alpha 0 rather than
        // with an animation.
        title1.setAlpha(1.0f);
        title1.startAnimation(show_fab_1);

        TextView title2 = (TextView)findViewById(R.id.fab_title_2);
        title2.setText(arrTitles[1]);
        changeLayoutBottom(title2, 3.24);
        title2.setAlpha(1.0f);
        title2.startAnimation(show_fab_2);

        TextView title3 = (TextView)findViewById(R.id.fab_title_3);
        title3.setText(arrTitles[2]);
        changeLayoutBottom(title3, 1.62);
        title3.setAlpha(1.0f);
        title3.startAnimation(show_fab_3);

        fab.setImageResource(R.mipmap.ico_fab_close);
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.turquoise_blue)));
    }

    /**
     * Reverses expandFABmenu with the hide animations: the same three offsets are subtracted, the
     * mini buttons stop taking clicks, and the main button gets its add icon and first tint back.
     * It leaves modeFabMenu alone; the main button's listener clears it right after this call.
     */
    private void collapseFABmenu(FloatingActionButton fab){

        FrameLayout fadingFrame = (FrameLayout)findViewById(R.id.fadingFrame);
        fadingFrame.setVisibility(View.INVISIBLE);

        FloatingActionButton fab1 = (FloatingActionButton) findViewById(R.id.fab_1);
        changeLayoutBottom(fab1, -4.86);
        Animation hide_fab_1 = AnimationUtils.loadAnimation(getApplication(), R.anim.fab1_hide);
        fab1.startAnimation(hide_fab_1);
        fab1.setClickable(false);

        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab_2);
        changeLayoutBottom(fab2, -3.24);
        Animation hide_fab_2 = AnimationUtils.loadAnimation(getApplication(), R.anim.fab2_hide);
        fab2.startAnimation(hide_fab_2);
        fab2.setClickable(false);

        FloatingActionButton fab3 = (FloatingActionButton) findViewById(R.id.fab_3);
        changeLayoutBottom(fab3, -1.62);
        Animation hide_fab_3 = AnimationUtils.loadAnimation(getApplication(), R.anim.fab3_hide);
        fab3.startAnimation(hide_fab_3);
        fab3.setClickable(false);

        TextView title1 = (TextView)findViewById(R.id.fab_title_1);
        changeLayoutBottom(title1, -4.86);
        // Titles reuse the buttons' hide animations and keep alpha 1 here, unlike closeFABmenu,
        // which sets alpha 0.
        title1.startAnimation(hide_fab_1);

        TextView title2 = (TextView)findViewById(R.id.fab_title_2);
        changeLayoutBottom(title2, -3.24);
        title2.startAnimation(hide_fab_2);

        TextView title3 = (TextView)findViewById(R.id.fab_title_3);
        changeLayoutBottom(title3, -1.62);
        title3.startAnimation(hide_fab_3);

        fab.setImageResource(R.mipmap.ico_fab_add);
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.purply_pink)));
    }


    /**
     * Same reversal as collapseFABmenu but without animation, used once a mini button is tapped so
     * the menu vanishes at once. Titles are hidden by alpha 0, and this method clears modeFabMenu
     * itself so the next tap on the main button expands again.
     */
    private void closeFABmenu(FloatingActionButton fab){

        FrameLayout fadingFrame = (FrameLayout)findViewById(R.id.fadingFrame);
        fadingFrame.setVisibility(View.INVISIBLE);

        FloatingActionButton fab1 = (FloatingActionButton)findViewById(R.id.fab_1);
        changeLayoutBottom(fab1, -4.86);
        fab1.setClickable(false);

        FloatingActionButton fab2 = (FloatingActionButton)findViewById(R.id.fab_2);
        changeLayoutBottom(fab2, -3.24);
        fab2.setClickable(false);

        FloatingActionButton fab3 = (FloatingActionButton)findViewById(R.id.fab_3);
        changeLayoutBottom(fab3, -1.62);
        fab3.setClickable(false);

        TextView title1 = (TextView)findViewById(R.id.fab_title_1);
        changeLayoutBottom(title1, -4.86);
        title1.setAlpha(0.0f);

        TextView title2 = (TextView)findViewById(R.id.fab_title_2);
        changeLayoutBottom(title2, -3.24);
        title2.setAlpha(0.0f);

        TextView title3 = (TextView)findViewById(R.id.fab_title_3);
        changeLayoutBottom(title3, -1.62);
        title3.setAlpha(0.0f);

        fab.setImageResource(R.mipmap.ico_fab_add);
        fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.purply_pink)));

        modeFabMenu = false;
    }

    /**
     * Builds the main screen and wires its handlers. Order matters: instance is set first for the
     * listeners and dialogs; the database and Settings are set up before setContentView and
     * setupViewPager, because the pager reads Settings.profileID and Settings.showAccountTab and
     * the lists read the database; the tab strip is bound only after the adapter exists. Last, a
     * "mode" extra in the launching intent opens one detail form on top.
     */
    @Override
        protected void onCreate(Bundle savedInstanceState) {

        instance = this;

        super.onCreate(savedInstanceState);

        // Yandex metrica statistics
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY").build();
        // Analytics activation with a config built from the key string above; auto tracking
        // records activity lifecycle events for the whole application.
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(getApplication());

        // Init shape
        Environment.db = new Database(this);
        // Settings keeps its values in the private shared preferences file named "Sagittarius".
        Settings.init(getSharedPreferences("Sagittarius", MODE_PRIVATE));
        AstroCalendar.init(getApplicationContext());
        // Runs on each creation of this activity, before the layout exists, with the application
        // context.
        CAlarm.makeNotificationForTomorrow(getApplicationContext());

        setContentView(R.layout.main);

        // Setup Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DateManager date = new DateManager();
        // The toolbar title is today's date as formatted by DateManager; restoreView sets it the
        // same way.
        getSupportActionBar().setTitle(date.toStringHeader(getApplicationContext()));

        Resources res = getResources();

        // Setup Viewpager and Navigator tabs
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        // Setup tabs
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(res.getColor(R.color.tab_indicator));
        tabLayout.setTabTextColors(res.getColor(R.color.white50), res.getColor(R.color.white));
        // Tab titles come from the adapter's getPageTitle, so changing the adapter's title list
        // and notifying it renames tabs.
        tabLayout.setupWithViewPager(viewPager);
        // Selecting a tab rebuilds the options menu, since onPrepareOptionsMenu adds search items
        // only on the Notes and Archive tabs, and counts the switch; that count is one of the
        // thresholds onBackPressed checks before offering the poll.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                invalidateOptionsMenu();
                Settings.incTabingCount();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });


        // Setup FAB
        final FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);

        // Handles taps on the three mini buttons. The tag, an action code from Config, selects the
        // behaviour: open a FragmentActivity form, ask for a title in a one-line dialog and then
        // save or open a form, or save a new task and refresh the Today fragment. Codes without a
        // case, or with an empty case, only close the menu.
        final View.OnClickListener onAddClickLst = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing first, without animation, returns the mini buttons to their rest
                // positions before any dialog or form appears.
                closeFABmenu(fab);

                // Only the three mini buttons get this listener, each tagged in expandFABmenu, so
                // the unboxing cast has a tag to read.
                switch ((int) v.getTag()) {

                    case FAB_ACTION_NEW_REG:

                        break;

                    // On a course tab the note goes under the item selected in that course
                    // fragment's sub toolbar; nothing opens when the course or its fragment slot
                    // is null.
                    case FAB_ACTION_NEW_NOTE:
                        if (getCurrentTabItem() == TAB_ITEM_COURSE) {
                            CCourse course = getCurrentTabCourse();
                            FCourseTab courseTab = arrTabFragments[tabPager.getCurrentItem()];
                            if ((course != null) && (courseTab != null)) {
                                int id = courseTab.subTollBar.getSelectedItem();
                                setDetailFragment("Note", "Add", id);
                            }
                        } else {
                            // Topic choice for a new note: with no note topics the form gets id 0,
                            // with exactly one it gets that topic's id, on the Notes tab it gets
                            // Settings.noteTopicID, and otherwise a topic picker opens. For
                            // example, three note topics and the Today tab lead to the "TopicList"
                            // form in "NewNote" mode.
                            LTopic list = new LTopic(Settings.profileID, LTopic.TOPIC_CATOGORY_NOTE);
                            if (list.size() == 0) { setDetailFragment("Note", "Add", 0); }
                            else if (list.size() == 1) { setDetailFragment("Note", "Add", list.getList().get(0)._id); }
                            else if (getCurrentTabItem() == TAB_ITEM_NOTE) { setDetailFragment("Note", "Add", Settings.noteTopicID); }
                            else { setDetailFragment("TopicList", "NewNote", LTopic.TOPIC_CATOGORY_NOTE); }
                        }
                        break;
                    // Same topic choice as a typed note, but only the Notes-tab branch uses
                    // "Voice" mode; the other branches open the plain "Add" form or the picker.
                    case FAB_ACTION_NEW_NOTE_VOICE: {
                        LTopic list = new LTopic(Settings.profileID, LTopic.TOPIC_CATOGORY_NOTE);
                        if (list.size() == 0) { setDetailFragment("Note", "Add", 0); }
                        else if (list.size() == 1) { setDetailFragment("Note", "Add", list.getList().get(0)._id); }
                        else if (getCurrentTabItem() == TAB_ITEM_NOTE) { setDetailFragment("Note", "Voice", Settings.noteTopicID); }
                        else { setDetailFragment("TopicList", "NewNote", LTopic.TOPIC_CATOGORY_NOTE); }
                    } break;
                    // Asks for a one-off task title; the task form opens only after OK with a
                    // non-empty title. The EditText sits in a FrameLayout so it can take 20 dp
                    // side margins inside the dialog.
                    case FAB_ACTION_NEW_SINGLE_TASK:
                        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
                        final EditText input = new EditText(instance);
                        input.setLines(1);
                        alert.setTitle("Новая задача");
                        input.setHint("Введите название");
                        alert.setMessage("Простая разовая задача");
                        FrameLayout container = new FrameLayout(instance);
                        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = Environment.convertDpToPixel(20, instance);
                        params.rightMargin = Environment.convertDpToPixel(20, instance);
                        input.setLayoutParams(params);
                        container.addView(input);
                        alert.setView(container);
                        input.setFocusable(true);
                        input.setFocusableInTouchMode(true);
                        alert.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input.getText().toString();
                                // Empty titles only show a toast; a title made of spaces is not
                                // empty and passes.
                                if (!title.isEmpty()) {
                                    LTopic list = new LTopic(Settings.profileID, LTopic.TOPIC_CATOGORY_TASK);
                                    // Same topic rule as notes, over task topics: none gives 0,
                                    // one gives its id, the Planning tab gives
                                    // Settings.taskTopicID, anything else opens the picker, with
                                    // the typed title passed on in every branch.
                                    if (list.size() == 0) { setDetailFragmentWithTitle("Task", "Single", 0, title); }
                                    else if (list.size() == 1) { setDetailFragmentWithTitle("Task", "Single", list.getList().get(0)._id, title); }
                                    else if (getCurrentTabItem() == TAB_ITEM_PLANING) { setDetailFragmentWithTitle("Task", "Single", Settings.taskTopicID, title); }
                                    else { setDetailFragmentWithTitle("TopicList", "NewSingle", LTopic.TOPIC_CATOGORY_TASK, title); }
                                    // After the form is started, the Archive tab is left for page
                                    // 0; TAB_ITEM_NAVIGATOR works as a page index because the
                                    // Navigator page is added first.
                                    if (getCurrentTabItem() == TAB_ITEM_ARCHIVE) { tabPager.setCurrentItem(TAB_ITEM_NAVIGATOR); }
                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert.show();

                        break;
                    // Repeating practice: same dialog shape as the single task, in "Repeat" mode.
                    // On a course tab the course fragment's selected sub toolbar item is the
                    // target; elsewhere the task topic rule applies.
                    case FAB_ACTION_NEW_REPEAT_TASK:
                        AlertDialog.Builder alert2 = new AlertDialog.Builder(instance);
                        final EditText input2 = new EditText(instance);
                        input2.setLines(1);
                        alert2.setTitle("Новый курс практики");
                        input2.setHint("Введите название");
                        alert2.setMessage("Регулярное повторение практики в течение периода");
                        FrameLayout container2 = new FrameLayout(instance);
                        FrameLayout.LayoutParams params2 = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params2.leftMargin = Environment.convertDpToPixel(20, instance);
                        params2.rightMargin = Environment.convertDpToPixel(20, instance);
                        input2.setLayoutParams(params2);
                        container2.addView(input2);
                        alert2.setView(container2);
                        alert2.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input2.getText().toString();
                                if (!title.isEmpty()) {

                                    // getCurrentTabItem is read when OK is pressed, so switching
                                    // tabs while the dialog is open changes the branch taken.
                                    if (getCurrentTabItem() == TAB_ITEM_COURSE) {

                                        CCourse course = getCurrentTabCourse();
                                        FCourseTab courseTab = arrTabFragments[tabPager.getCurrentItem()];
                                        if ((course != null) && (courseTab != null)) {
                                            int id = courseTab.subTollBar.getSelectedItem();
                                            setDetailFragmentWithTitle("Task", "Repeat", id, title);
                                        }

                                    } else {

                                        // When the pager sits on page 0, the Today fragment's sub
                                        // toolbar is set back to its first item before the form
                                        // opens; a missing Today fragment is skipped.
                                        if (tabPager.getCurrentItem() == 0) {
                                            FTodayList todayFragment = (FTodayList) getFragmentManager().findFragmentByTag(tabTodayFragTag);
                                            if (todayFragment != null) {
                                                todayFragment.subTollBar.setSelected(0);
                                            }
                                        }
                                        LTopic list = new LTopic(Settings.profileID, LTopic.TOPIC_CATOGORY_TASK);
                                        if (list.size() == 0) { setDetailFragmentWithTitle("Task", "Repeat", 0, title); }
                                        else if (list.size() == 1) { setDetailFragmentWithTitle("Task", "Repeat", list.getList().get(0)._id, title); }
                                        else if (getCurrentTabItem() == TAB_ITEM_PLANING) { setDetailFragmentWithTitle("Task", "Repeat", Settings.taskTopicID, title); }
                                        else { setDetailFragmentWithTitle("TopicList", "NewRepeat", LTopic.TOPIC_CATOGORY_TASK, title); }

                                    }
                                    // Same archive-to-page-0 switch as for single tasks, applied
                                    // after either branch.
                                    if (getCurrentTabItem() == TAB_ITEM_ARCHIVE) { tabPager.setCurrentItem(TAB_ITEM_NAVIGATOR); }

                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert2.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert2.show();

                        break;

                    case FAB_ACTION_NEW_ALARM_TASK:
                        break;

                    // Opens the check-item picker for the topic remembered in
                    // Settings.checkTopicID.
                    case FAB_ACTION_NEW_CHECK_ITEM:
                        setDetailFragment("TopicList", "RegCheckItem", Settings.checkTopicID);
                        break;

                    // New report task: on a course tab it goes under the course fragment's
                    // selected item, elsewhere under Settings.checkTopicID, in "Check" mode in
                    // both cases.
                    case FAB_ACTION_NEW_CHECK_TASK:
                        AlertDialog.Builder alert3 = new AlertDialog.Builder(instance);
                        final EditText input3 = new EditText(instance);
                        input3.setLines(1);
                        alert3.setTitle("Новый отчет");
                        input3.setHint("Введите название");
                        FrameLayout container3 = new FrameLayout(instance);
                        FrameLayout.LayoutParams params3 = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params3.leftMargin = Environment.convertDpToPixel(20, instance);
                        params3.rightMargin = Environment.convertDpToPixel(20, instance);
                        input3.setLayoutParams(params3);
                        container3.addView(input3);
                        alert3.setView(container3);
                        alert3.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input3.getText().toString();
                                if (!title.isEmpty()) {

                                    if (getCurrentTabItem() == TAB_ITEM_COURSE) {

                                        CCourse course = getCurrentTabCourse();
                                        FCourseTab courseTab = arrTabFragments[tabPager.getCurrentItem()];
                                        if ((course != null) && (courseTab != null)) {
                                            int id = courseTab.subTollBar.getSelectedItem();
                                            setDetailFragmentWithTitle("Task", "Check", id, title);
                                        }

                                    } else {

                                        setDetailFragmentWithTitle("Task", "Check", Settings.checkTopicID, title);

                                    }

                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert3.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert3.show();
                        break;

                    case FAB_ACTION_NEW_TAB:
                        break;

                    // Delegates to the current tab's fragment; addNewTopic reacts only on the
                    // Planning, Notes and Check tabs.
                    case FAB_ACTION_NEW_TOPIC:
                        addNewTopic();
                        break;

                    // Day-map tune entry. The period (day, week or month) comes from the Today
                    // fragment's dayPointer at the moment of the tap and sets the dialog title
                    // suffix; this lookup expects the Today fragment to exist.
                    case FAB_ACTION_NEW_MAP_TUNE: {

                        FTodayList todayFragment = (FTodayList) getFragmentManager().findFragmentByTag(tabTodayFragTag);
                        CTask.TaskPeriodType period = todayFragment.dayPointer.period;

                        AlertDialog.Builder alert5 = new AlertDialog.Builder(instance);
                        final EditText input5 = new EditText(instance);
                        input5.setLines(1);
                        String header;
                        switch (period) {
                            case Day: header = " на день"; break;
                            case Week: header = " на неделю"; break;
                            case Month: header = " на месяц"; break;
                            default: header = "";
                        }
                        alert5.setTitle("Настройка" + header);
                        FrameLayout container5 = new FrameLayout(instance);
                        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params5.leftMargin = Environment.convertDpToPixel(20, instance);
                        params5.rightMargin = Environment.convertDpToPixel(20, instance);
                        input5.setLayoutParams(params5);
                        container5.addView(input5);
                        alert5.setView(container5);
                        input5.setFocusable(true);
                        input5.setFocusableInTouchMode(true);
                        final String header1 = header;
                        alert5.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input5.getText().toString();
                                if (!title.isEmpty()) {
                                    // All tune tasks share one topic: the first stored topic of
                                    // this kind is reused, and only when there is none is a new
                                    // one saved, named with the period suffix current at that
                                    // moment. A topic first made from the week view thus keeps its
                                    // week name when later tasks come from the day view.
                                    LTopic list = new LTopic(LTopic.TOPIC_DAYMAP_TUNE);
                                    CTopic topic;
                                    if (list.size() > 0) {
                                        topic = list.getList().get(0);
                                    } else {
                                        topic = new CTopic("Настройка" + header1, 0, LTopic.TOPIC_DAYMAP_TUNE);
                                        topic.saveMe();
                                    }
                                    // The task gets the typed title, the captured period, the
                                    // shared topic and the integer 10; the focus and goal entries
                                    // pass 11 and 12 instead. The Today fragment then reloads its
                                    // current view so the task shows.
                                    CTask task = new CTask(title, period, topic, 10);
                                    task.saveMe();
                                    logEvent("DayMap", "Add-New-Tune");
                                    todayFragment.onSubToolBarChange();
                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустым", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert5.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert5.show();

                    } break;
                    // Focus entry: same flow as the tune entry; title and topic name come from a
                    // nested conditional on the period, falling back to the bare word for other
                    // periods.
                    case FAB_ACTION_NEW_MAP_FOCUS: {

                        FTodayList todayFragment = (FTodayList) getFragmentManager().findFragmentByTag(tabTodayFragTag);
                        CTask.TaskPeriodType period = todayFragment.dayPointer.period;

                        AlertDialog.Builder alert5 = new AlertDialog.Builder(instance);
                        final EditText input5 = new EditText(instance);
                        input5.setLines(1);
                        alert5.setTitle((period == CTask.TaskPeriodType.Day) ? "Фокус дня":(period == CTask.TaskPeriodType.Week) ? "Фокус недели":(period == CTask.TaskPeriodType.Month) ? "Фокус месяца":"Фокус");
                        input5.setHint("Задайте основную тему");
                        FrameLayout container5 = new FrameLayout(instance);
                        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params5.leftMargin = Environment.convertDpToPixel(20, instance);
                        params5.rightMargin = Environment.convertDpToPixel(20, instance);
                        input5.setLayoutParams(params5);
                        container5.addView(input5);
                        alert5.setView(container5);
                        input5.setFocusable(true);
                        input5.setFocusableInTouchMode(true);
                        // Computed again instead of reusing the title because the OK listener can
                        // only capture final locals.
                        final String header1 = (period == CTask.TaskPeriodType.Day) ? "Фокус дня":(period == CTask.TaskPeriodType.Week) ? "Фокус недели":(period == CTask.TaskPeriodType.Month) ? "Фокус месяца":"Фокус";
                        alert5.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input5.getText().toString();
                                if (!title.isEmpty()) {
                                    LTopic list = new LTopic(LTopic.TOPIC_DAYMAP_FOCUS);
                                    CTopic topic;
                                    if (list.size() > 0) {
                                        topic = list.getList().get(0);
                                    } else {
                                        topic = new CTopic(header1, 0, LTopic.TOPIC_DAYMAP_FOCUS);
                                        topic.saveMe();
                                    }
                                    CTask task = new CTask(title, period, topic, 11);
                                    task.saveMe();
                                    logEvent("DayMap", "Add-New-Focus");
                                    todayFragment.onSubToolBarChange();
                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустым", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert5.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert5.show();

                    } break;
                    // Goal entry: same flow as the tune entry, with its own topic kind and a topic
                    // named from the goal-list prefix plus the period suffix.
                    case FAB_ACTION_NEW_MAP_GOAL: {

                        FTodayList todayFragment = (FTodayList) getFragmentManager().findFragmentByTag(tabTodayFragTag);
                        CTask.TaskPeriodType period = todayFragment.dayPointer.period;

                        AlertDialog.Builder alert5 = new AlertDialog.Builder(instance);
                        final EditText input5 = new EditText(instance);
                        input5.setLines(1);
                        String header;
                        switch (period) {
                            case Day: header = " на день"; break;
                            case Week: header = " на неделю"; break;
                            case Month: header = " на месяц"; break;
                            default: header = "";
                        }
                        alert5.setTitle("Новая цель" + header);
                        FrameLayout container5 = new FrameLayout(instance);
                        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params5.leftMargin = Environment.convertDpToPixel(20, instance);
                        params5.rightMargin = Environment.convertDpToPixel(20, instance);
                        input5.setLayoutParams(params5);
                        container5.addView(input5);
                        alert5.setView(container5);
                        input5.setFocusable(true);
                        input5.setFocusableInTouchMode(true);
                        final String header1 = header;
                        alert5.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input5.getText().toString();
                                if (!title.isEmpty()) {
                                    LTopic list = new LTopic(LTopic.TOPIC_DAYMAP_GOAL);
                                    CTopic topic;
                                    if (list.size() > 0) {
                                        topic = list.getList().get(0);
                                    } else {
                                        topic = new CTopic("Список целей" + header1, 0, LTopic.TOPIC_DAYMAP_GOAL);
                                        topic.saveMe();
                                    }
                                    CTask task = new CTask(title, period, topic, 12);
                                    task.saveMe();
                                    logEvent("DayMap", "Add-New-Goal");
                                    todayFragment.onSubToolBarChange();
                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустым", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert5.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert5.show();

                    } break;

                    // Day note: takes the first TOPIC_DAY_NOTES topic or creates and saves one,
                    // then opens the note form for it with no dialog.
                    case FAB_ACTION_NEW_CHECK_NOTE: {
                        LTopic list = new LTopic(LTopic.TOPIC_DAY_NOTES);
                        CTopic topic;
                        if (list.size() > 0) {
                            topic = list.getList().get(0);
                        } else {
                            topic = new CTopic("Заметки", 0, LTopic.TOPIC_DAY_NOTES);
                            topic.saveMe();
                        }
                        setDetailFragment("Note", "Add", topic._id);
                    } break;

                    // Checklist item: the dialog message names the repeat period from the Today
                    // fragment; periods other than day, week and month leave the message unset.
                    case FAB_ACTION_NEW_CHECK_LIST: {
                        FTodayList todayFragment = (FTodayList) getFragmentManager().findFragmentByTag(tabTodayFragTag);
                        // Returning here leaves the listener with no dialog; the menu was already
                        // closed above.
                        if (todayFragment == null)
                            return;
                        AlertDialog.Builder alert6 = new AlertDialog.Builder(instance);
                        final EditText input6 = new EditText(instance);
                        input6.setLines(1);
                        alert6.setTitle("Новый пункт в чек-лист");
                        input6.setHint("Напишите название");
                        CTask.TaskPeriodType period = todayFragment.dayPointer.period;
                        switch (period) {
                            case Day: alert6.setMessage("на каждый день"); break;
                            case Week: alert6.setMessage("на каждую неделю"); break;
                            case Month: alert6.setMessage("на каждый месяц"); break;
                        }
                        FrameLayout container6 = new FrameLayout(instance);
                        FrameLayout.LayoutParams params6 = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params6.leftMargin = Environment.convertDpToPixel(20, instance);
                        params6.rightMargin = Environment.convertDpToPixel(20, instance);
                        input6.setLayoutParams(params6);
                        container6.addView(input6);
                        alert6.setView(container6);
                        input6.setFocusable(true);
                        input6.setFocusableInTouchMode(true);
                        alert6.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input6.getText().toString();
                                if (!title.isEmpty()) {
                                    LTopic list = new LTopic(LTopic.TOPIC_DAY_CHECK);
                                    CTopic topic;
                                    if (list.size() > 0) {
                                        topic = list.getList().get(0);
                                    } else {
                                        topic = new CTopic("Список вопросов", 0, LTopic.TOPIC_DAY_CHECK);
                                        topic.saveMe();
                                    }
                                    // Built in daily check mode, then given the Today fragment's
                                    // period as it is when OK is pressed, not when the dialog
                                    // opened, and category 9, before being saved under the shared
                                    // TOPIC_DAY_CHECK topic.
                                    CTask task = new CTask(topic, title, CTask.CHECK_MODE_DAILY);
                                    task.period = todayFragment.dayPointer.period;
                                    task.category = 9;
                                    task.saveMe();
                                    logEvent("DayCheck", "Add-New-Check");
                                    if (todayFragment != null) { todayFragment.onSubToolBarChange(); }
                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустым", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert6.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert6.show();

                    } break;

                    // Time-tracking entry: same shape as the checklist item, in time check mode
                    // under the shared TOPIC_DAY_TIMING topic; the Today fragment is looked up
                    // only after OK and its period read from it directly.
                    case FAB_ACTION_NEW_CHECK_TIME: {

                        AlertDialog.Builder alert5 = new AlertDialog.Builder(instance);
                        final EditText input5 = new EditText(instance);
                        input5.setLines(1);
                        alert5.setTitle("Новый разрез учета времени");
                        input5.setHint("Напишите название");
                        FrameLayout container5 = new FrameLayout(instance);
                        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params5.leftMargin = Environment.convertDpToPixel(20, instance);
                        params5.rightMargin = Environment.convertDpToPixel(20, instance);
                        input5.setLayoutParams(params5);
                        container5.addView(input5);
                        alert5.setView(container5);
                        input5.setFocusable(true);
                        input5.setFocusableInTouchMode(true);
                        alert5.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input5.getText().toString();
                                if (!title.isEmpty()) {
                                    LTopic list = new LTopic(LTopic.TOPIC_DAY_TIMING);
                                    CTopic topic;
                                    if (list.size() > 0) {
                                        topic = list.getList().get(0);
                                    } else {
                                        topic = new CTopic("Учет времени", 0, LTopic.TOPIC_DAY_TIMING);
                                        topic.saveMe();
                                    }
                                    FTodayList todayFragment = (FTodayList) getFragmentManager().findFragmentByTag(tabTodayFragTag);
                                    CTask task = new CTask(topic, title, CTask.CHECK_MODE_TIME);
                                    task.period = todayFragment.dayPointer.period;
                                    task.category = 9;
                                    task.saveMe();
                                    logEvent("DayCheck", "Add-New-Timing");
                                    if (todayFragment != null) { todayFragment.onSubToolBarChange(); }
                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустым", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert5.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert5.show();

                    } break;

                    // New training: creates a course at the next order position from LCourse with
                    // level 1, and a first lesson topic of order 1 bound to the new course id,
                    // then rebuilds the whole pager so the course gets its own tab.
                    case FAB_ACTION_NEW_TRAINING: {

                        AlertDialog.Builder alert6 = new AlertDialog.Builder(instance);
                        final EditText input6 = new EditText(instance);
                        input6.setLines(1);
                        alert6.setTitle("Новый тренинг");
                        input6.setHint("Название тренинга");
                        alert6.setMessage("Будет добавлена новая закладка, состоящая из серии уроков");
                        FrameLayout container6 = new FrameLayout(instance);
                        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params6.leftMargin = Environment.convertDpToPixel(20, instance);
                        params6.rightMargin = Environment.convertDpToPixel(20, instance);
                        input6.setLayoutParams(params6);
                        container6.addView(input6);
                        alert6.setView(container6);
                        alert6.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = input6.getText().toString();
                                if (!title.isEmpty()) {

                                    CCourse course = new CCourse(title, new LCourse().newOrder());
                                    course.level = 1;
                                    course.saveMe();
                                    CTopic topic = new CTopic("Урок 1", course._id, LTopic.TOPIC_CATOGORY_COURSE);
                                    topic.order = 1;
                                    topic.saveMe();

                                    logEvent("CreateNewCourse", "FromToday");
                                    // FragmentPagerAdapter finds existing fragments by a name
                                    // built from the item id, so shifting every id by 100 makes
                                    // the rebuilt adapter create fresh fragments instead of
                                    // reattaching old ones at shifted positions. The new ids stay
                                    // clear of the previous set while there are fewer than 100
                                    // pages.
                                    baseTabItemID += 100; // Новые id страниц для пересозданного адаптера
                                    setupViewPager(tabPager);
                                    tabPager.setCurrentItem(0);
                                    // Finds the new course's page by id in the rebuilt arrays;
                                    // with no match, page 0 stays selected.
                                    setActiveTab(course);

                                } else {
                                    Toast.makeText(instance.getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        alert6.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                        alert6.show();

                    } break;

                    // Map note: like the day note, using the first TOPIC_DAYMAP_NOTE topic or a
                    // newly saved one.
                    case FAB_ACTION_NEW_MAP_NOTE: {
                        LTopic list = new LTopic(LTopic.TOPIC_DAYMAP_NOTE);
                        CTopic topic;
                        if (list.size() > 0) {
                            topic = list.getList().get(0);
                        } else {
                            topic = new CTopic("Заметки", 0, LTopic.TOPIC_DAYMAP_NOTE);
                            topic.saveMe();
                        }
                        setDetailFragment("Note", "Add", topic._id);
                    } break;

                    case FAB_ACTION_NEW_MAP_VOICE:
                        break;

                }
            }
        };

        // The main button toggles the menu, and modeFabMenu records the state, so each expand is
        // matched by one collapse or close and the margin shifts cancel.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (modeFabMenu) {
                    // Действия по закрытию FAB-меню
                    collapseFABmenu(fab);
                    modeFabMenu = false;
                } else {
                    // Действия по открытию FAB-меню
                    expandFABmenu(fab, onAddClickLst);
                    modeFabMenu = true;
                }
            }
        });

        // Если был старт и есть дополнительная информация, то перейдем на нужный фрагмент
        if (getIntent().getExtras() != null) {
            // Launch from a notification: the "mode" extra picks the form, and the "task" extra, 0
            // when missing, serves both as task id and as the notification id to cancel. Modes are
            // matched with contains, and the first matching branch wins.
            if (getIntent().getExtras().getString("mode") != null) {
                if (getIntent().getExtras().getString("mode").contains("TaskView")) {
                    int task_id = getIntent().getExtras().getInt("task");
                    NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(task_id);
                    CTask task = new CTask(task_id);
                    // A task of category 15 opens in the note edit form through the note built
                    // from it; any other category opens the task view.
                    if (task.category == 15) {
                        setDetailFragment("Note", "Edit", (new CNote(task))._id);
                    } else {
                        setDetailFragment("Task", "View", task_id);
                    }
                } else if (getIntent().getExtras().getString("mode").contains("Report")) {
                    int task_id = getIntent().getExtras().getInt("task");
                    NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(task_id);
                    setDetailFragment("Report", "TodayList", task_id);
                } else if (getIntent().getExtras().getString("mode").contains("AddNote")) {
                    int task_id = getIntent().getExtras().getInt("task");
                    NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(task_id);
                    setDetailFragment("Note", "Task", task_id);
                }
            }
        }
    }

    /**
     * Recreates the layout after a fresh setContentView: toolbar, title and pager are rebuilt and
     * the tab strip rebound. Tab colours, the tab listener and the FAB listeners from onCreate are
     * not attached here.
     */
    public void restoreView() {

        setContentView(R.layout.main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(new DateManager().toStringHeader(getApplicationContext()));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * Builds the adapter and the three parallel arrays in one pass so pager position i and array
     * index i describe the same tab. Pages are Navigator, Today, one per course of LCourse(1) in
     * list order, then Tasks, Notes, Archive and, when Settings allows it, Check. With two courses
     * the types at indices 0 to 7 are NAVIGATOR, TODAY, COURSE, COURSE, PLANING, NOTE, ARCHIVE,
     * CHECK.
     */
    public void setupViewPager(ViewPager viewPager) {

        tabPager = viewPager;
        tabAdapter = new MainPagerAdapter(getFragmentManager());

        // Теперь нам нужно получить список профилей
        profileList = new LProfile();
        List<CProfile> list = profileList.getList();
        // The first stored profile becomes the current one on every rebuild, so at least one
        // profile must exist or get(0) throws.
        Settings.profileID = list.get(0)._id;

        // Добавляем вкладку Навигатор
        tabAdapter.addFragment(new FNavigator(), "Навигатор");

        // Добавляем вкладку Сегодня
        tabAdapter.addFragment(new FTodayList(), "Сегодня");

        // Надо добавить столько вкладок, сколько у данного пользователя сохранено
        LCourse list1 = new LCourse(1);
        // Six fixed slots plus one per course; the Check slot is filled even when its page is not
        // added, and then the adapter has one page fewer than the arrays have slots.
        arrTabItems = new int[list1.size() + 6]; // Обязательные закладки это: Навигатор, Сегодня, Задачи, Заметки, Архив, Учет
        arrTabCourses = new CCourse[list1.size() + 6];
        arrTabFragments = new FCourseTab[list1.size() + 6];

        // Это основные закладки
        arrTabItems[0] = TAB_ITEM_NAVIGATOR; arrTabCourses[0] = null; arrTabFragments[0] = null;
        arrTabItems[1] = TAB_ITEM_TODAY; arrTabCourses[1] = null; arrTabFragments[1] = null;

        // Теперь добавляем курсы
        for (int i = 0; i < list1.size(); i++) {
            CCourse item = list1.getList().get(i);
            tabAdapter.addFragment(FCourseTab.newInstance(item), item.title);
            arrTabItems[i+2] = TAB_ITEM_COURSE;
            arrTabCourses[i+2] = item;
            // Course fragment slots start null; getFragmentByCourse and the FAB handlers skip a
            // null slot.
            arrTabFragments[i+2] = null;
        }

        // Остальные закладки это: Задачи, Заметки, Архив, Учет
        tabAdapter.addFragment(new FStructureList(), "Задачи");
        tabAdapter.addFragment(new FNoteList(), "Заметки");
        tabAdapter.addFragment(new FArchiveList(), "Архив");
        // The Check page is the only optional page, and this setting is read again on every
        // rebuild.
        if (Settings.showAccountTab()) {
            tabAdapter.addFragment(new FCheckList(), "Учет");
        }

        arrTabItems[list1.size()+2] = TAB_ITEM_PLANING; arrTabCourses[list1.size()+2] = null; arrTabFragments[list1.size()+2] = null;
        arrTabItems[list1.size()+3] = TAB_ITEM_NOTE; arrTabCourses[list1.size()+3] = null; arrTabFragments[list1.size()+3] = null;
        arrTabItems[list1.size()+4] = TAB_ITEM_ARCHIVE; arrTabCourses[list1.size()+4] = null; arrTabFragments[list1.size()+4] = null;
        arrTabItems[list1.size()+5] = TAB_ITEM_CHECK; arrTabCourses[list1.size()+5] = null; arrTabFragments[list1.size()+5] = null;

        // И последним к pagercontroller
        viewPager.setAdapter(tabAdapter);

    }

    /**
     * Renames the tab of the given course. Because array index equals pager position, the index
     * found by course id is also the title index; only the first match changes.
     */
    public void updateTabTitle(CCourse course, String title) {

        for (int i = 0; i < arrTabCourses.length; i++) {
            if (arrTabCourses[i] != null && arrTabCourses[i]._id == course._id) {
                tabAdapter.mFragmentTitleList.set(i, title);
                tabAdapter.notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * Updates profile pages: op 0 renames each FTaskList page whose profile id equals id and
     * reloads its profile, op 1 appends a new FTaskList page, op -1 removes matching pages. A
     * page's profile id comes from its loaded profile, or from its "profile" argument, 0 when
     * absent, before loading. Any other op changes no page.
     */
    public void updateTabPager(int id, String title, int op) {

        // Теперь нам нужно заново сформировать список профилей
        profileList = new LProfile();

        int i;
        CFragment fr;
        FTaskList tl;
        if (op == 0) {
            for (i = 0; i < tabAdapter.mFragmentList.size(); i++) {
                // Every page is cast to CFragment before its class is tested.
                fr = (CFragment)tabAdapter.mFragmentList.get(i);
                if (fr.getClass().equals(FTaskList.class)) {
                    tl = (FTaskList)fr;
                    int tl_id;
                    if (tl.profile == null) { tl_id = tl.getArguments().getInt("profile", 0); } else { tl_id = tl.profile._id; }
                    if (tl_id == id) {
                        if (tl.profile != null) { tl.profile.loadMe(id); }
                        tabAdapter.mFragmentTitleList.set(i, title);
                        tabAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        if (op == 1) {
            FTaskList page = FTaskList.newInstance(new CProfile(id));
            tabAdapter.addFragment(page, title);
            tabAdapter.notifyDataSetChanged();
        }
        if (op == -1) {
            for (i = 0; i < tabAdapter.mFragmentList.size(); i++) {
                fr = (CFragment)tabAdapter.mFragmentList.get(i);
                if (fr.getClass().equals(FTaskList.class)) {
                    tl = (FTaskList)fr;
                    int tl_id;
                    if (tl.profile == null) { tl_id = tl.getArguments().getInt("profile", 0); } else { tl_id = tl.profile._id; }
                    if (tl_id == id) {
                        tabAdapter.mFragmentList.remove(i);
                        tabAdapter.mFragmentTitleList.remove(i);
                        tabAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // The Today fragment reloads its current view after any op, including one that matched no
        // page.
        FTodayList today = (FTodayList)getFragmentManager().findFragmentByTag(tabTodayFragTag);
        if (today != null) { today.onSubToolBarChange(); }

    }

    /**
     * Index 1 is the Today page as placed by setupViewPager.
     */
    public void updateTodayTabHeader(String title) {
        tabAdapter.mFragmentTitleList.set(1, title);
        tabAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilt from scratch on each call, which invalidateOptionsMenu triggers on every tab change.
     * Search appears only on the Notes and Archive tabs; the timer, training list, notification
     * settings, help and support items are added on every tab, ordered by their order argument.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        menu.clear();
        if (getCurrentTabItem() == TAB_ITEM_NOTE) {
            MenuItem search = menu.add(10, MENU_ITEM_NOTE_SEARCH, 0, "Поиск в заметках");
            search.setIcon(R.mipmap.ico_nav_search);
            search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (getCurrentTabItem() == TAB_ITEM_ARCHIVE) {
            MenuItem search = menu.add(10, MENU_ITEM_ARCHIVE_SEARCH, 0, "Поиск в архиве");
            search.setIcon(R.mipmap.ico_nav_search);
            search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        MenuItem timer = menu.add(5, MENU_ITEM_TIMER, 1, "Таймер для практики");
        timer.setIcon(R.drawable.ico_timer);
        timer.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(8, MENU_ITEM_COURSE_LIST, 3, "Список тренингов");
        menu.add(10, MENU_ITEM_ALARM_SETTING, 5, "Настройка уведомлений");
        menu.add(10, MENU_ITEM_HELP_MASTER, 6, "Описание приложения");
        menu.add(10, MENU_ITEM_SUPPORT, 7, "Написать в техподдержку");

        return true;
    }

    /**
     * Maps the item ids defined above to actions. The base class result is returned for every
     * item, handled here or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case MENU_ITEM_TIMER:
                openTimer();
                break;
            case MENU_ITEM_COURSE_LIST:
                setDetailFragment("CourseList", "Edit", 0);
                break;
            case MENU_ITEM_PROFILE_LIST:
                setDetailFragment("ProfileList", "Edit", 0);
                break;
            case MENU_ITEM_PROFILE_ADD:
                addNewTopic();
                break;
            case MENU_ITEM_PROFILE_DEMO:
                addDemoTopic();
                break;
            case MENU_ITEM_ALARM_SETTING:
                setDetailFragment("AlarmSetting", "Open", 0);
                break;
            case MENU_ITEM_SUPPORT:
                contactUs();
                break;
            case MENU_ITEM_HELP_MASTER:
                setDetailFragment("HelpMaster", "Start", 0);
                break;
            case MENU_ITEM_NOTE_SEARCH:
                openSearchNotesForm();
                break;
            case MENU_ITEM_ARCHIVE_SEARCH:
                openSearchArchiveForm();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no stored timer programs the free timer opens directly; with one or more, a program
     * picker opens.
     */
    public void openTimer() {
        LTimerProgram list = new LTimerProgram();
        if (list.size() == 0) { setDetailFragment("Timer", "Free", 0); }
        else                  { setDetailFragment("TopicList", "TimerSelect", 0); }
    }

    /**
     * Passes a search string of three or more characters to the Notes fragment, which switches to
     * search mode; shorter input, empty included, only shows a toast. Nothing happens if no
     * fragment carries tabNoteFragTag.
     */
    public void openSearchNotesForm() {

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        final EditText input = new EditText(instance);
        input.setLines(1);
        alert.setTitle("Поиск по заметкам");
        input.setHint("Введите строку для поиска");
        FrameLayout container = new FrameLayout(instance);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Environment.convertDpToPixel(20, instance);
        params.rightMargin = Environment.convertDpToPixel(20, instance);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton("Найти", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String search = input.getText().toString();
                if ((search.length() < 3) || (search.isEmpty())) {
                    Toast.makeText(getApplicationContext(), "Строка поиска должна содержать хотя бы три символа", Toast.LENGTH_LONG).show();
                } else {
                    FNoteList fragment = (FNoteList)getFragmentManager().findFragmentByTag(tabNoteFragTag);
                    if (fragment != null) {
                        fragment.setSearchMode(search);
                    }
                }
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.show();

    }

    /**
     * Same as the note search, but the string goes to the fragment found by tabArchiveFragTag.
     */
    public void openSearchArchiveForm() {

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        final EditText input = new EditText(instance);
        input.setLines(1);
        alert.setTitle("Поиск в архиве");
        input.setHint("Введите строку для поиска");
        FrameLayout container = new FrameLayout(instance);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Environment.convertDpToPixel(20, instance);
        params.rightMargin = Environment.convertDpToPixel(20, instance);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton("Найти", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String search = input.getText().toString();
                if ((search.length() < 3) || (search.isEmpty())) {
                    Toast.makeText(getApplicationContext(), "Строка поиска должна содержать хотя бы три символа", Toast.LENGTH_LONG).show();
                } else {
                    FArchiveList fragment = (FArchiveList)getFragmentManager().findFragmentByTag(tabArchiveFragTag);
                    if (fragment != null) {
                        fragment.setSearchMode(search);
                    }
                }
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.show();

    }

    /**
     * Stamps when the activity left the screen; onStart compares against it.
     */
    @Override
    public void onStop() {
        super.onStop();
        timeFromStop = System.currentTimeMillis();
    }

    /**
     * Counts each start for the poll thresholds. If more than three hours (3 * 60 * 60 * 1000 =
     * 10,800,000 ms) passed since the last stop, the pager moves to page 0 and the Today
     * fragment's day and date pointers reset to now with its sub toolbar on the first item.
     * timeFromStop is 0 until the first stop, so the first start skips this.
     */
    @Override
    public void onStart(){
        super.onStart();
        Settings.incUsingCount();
        if ((timeFromStop != 0) && ((System.currentTimeMillis() - timeFromStop) > (3 * 60 * 60 * 1000))) {
            // прошло больше 3 часов, перейдем на сегодняшний день
            FTodayList fragment = (FTodayList)getFragmentManager().findFragmentByTag(tabTodayFragTag);
            if (fragment != null) {
                tabPager.setCurrentItem(0);
                fragment.dayPointer = new DateManager();
                fragment.datePointer = new DateManager();
                fragment.subTollBar.setSelected(0);
                fragment.updateDateHeader();
            }
        }
    }

    /**
     * Closes the database stored in the static Environment.db field when this activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Environment.db.close();
    }

    /**
     * Starts FragmentActivity with form name, mode, object id and a preset title. The "period"
     * extra is the Day ordinal unless the Today tab is current and its fragment is found; then it
     * is that fragment's datePointer period, and a "pointer" extra with the pointer's start time
     * is added.
     */
    public void setDetailFragmentWithTitle(String form, String mode, int id, String title) {
        logEvent("OpenFragment:" + form, mode);
        Intent intent = new Intent(this, FragmentActivity.class);
        intent.putExtra("formName", form);
        intent.putExtra("mode", mode);
        intent.putExtra("objectID", id);
        intent.putExtra("title", title);
        int period = CTask.TaskPeriodType.Day.ordinal();
        if (getCurrentTabItem() == TAB_ITEM_TODAY) {
            FTodayList fragment = (FTodayList)getFragmentManager().findFragmentByTag(tabTodayFragTag);
            if (fragment != null) {
                period = fragment.datePointer.period.ordinal();
                intent.putExtra("pointer", fragment.datePointer.getStartTime());
            }
        }
        intent.putExtra("period", period);
        startActivity(intent);
    }

    /**
     * Timer variant: object id fixed at 0, timer id in its own "timer" extra, and period always
     * the Day ordinal.
     */
    public void setDetailFragmentWithTimer(String form, String mode, int timer_id, String title) {
        logEvent("OpenFragment:" + form, mode);
        Intent intent = new Intent(this, FragmentActivity.class);
        intent.putExtra("formName", form);
        intent.putExtra("mode", mode);
        intent.putExtra("objectID", 0);
        intent.putExtra("title", title);
        intent.putExtra("timer", timer_id);
        intent.putExtra("period", CTask.TaskPeriodType.Day.ordinal());
        startActivity(intent);
    }

    /**
     * Plain launch with only form, mode and object id; the form gets no title, period or pointer
     * extras.
     */
    public void setDetailFragment(String form, String mode, int id) {
        logEvent("OpenFragment:" + form, mode);
        Intent intent = new Intent(this, FragmentActivity.class);
        intent.putExtra("formName", form);
        intent.putExtra("mode", mode);
        intent.putExtra("objectID", id);
        startActivity(intent);
    }

    /**
     * Adds the start time of the given DateManager as the "pointer" extra, so dm must not be null.
     */
    public void setDetailFragment(String form, String mode, int id, DateManager dm) {
        logEvent("OpenFragment:" + form, mode);
        Intent intent = new Intent(this, FragmentActivity.class);
        intent.putExtra("formName", form);
        intent.putExtra("mode", mode);
        intent.putExtra("objectID", id);
        intent.putExtra("pointer", dm.getStartTime());
        startActivity(intent);
    }

    /**
     * Tells each tab fragment that lists this kind of item that it was saved, through
     * CFragment.OnSaveListener. Class matching uses equals, so only exact CTask or CNote instances
     * are dispatched, not subclasses. Tasks go to the Today, Tasks, Check, Archive and Navigator
     * fragments, notes to Today, Notes and Archive, skipping missing ones. A current course tab
     * also gets the item, whatever its class.
     */
    public void updateListItem(ADataEntity item, boolean added) {

        if (item.getClass().equals(CTask.class)) {
            CFragment.OnSaveListener saveListener;
            saveListener = (CFragment.OnSaveListener)getFragmentManager().findFragmentByTag(tabTodayFragTag);
            if (saveListener != null) { saveListener.onSave(item._id, added); }
            saveListener = (CFragment.OnSaveListener)getFragmentManager().findFragmentByTag(tabTaskFragTag);
            if (saveListener != null) { saveListener.onSave(item._id, added); }
            saveListener = (CFragment.OnSaveListener)getFragmentManager().findFragmentByTag(tabCheckFragTag);
            if (saveListener != null) { saveListener.onSave(item._id, added); }
            saveListener = (CFragment.OnSaveListener)getFragmentManager().findFragmentByTag(tabArchiveFragTag);
            if (saveListener != null) { saveListener.onSave(item._id, added); }
            saveListener = (CFragment.OnSaveListener)getFragmentManager().findFragmentByTag(tabNavigatorFragTag);
            if (saveListener != null) { saveListener.onSave(item._id, added); }
        }
        if (item.getClass().equals(CNote.class)) {
            CFragment.OnSaveListener saveListener;
            saveListener = (CFragment.OnSaveListener)getFragmentManager().findFragmentByTag(tabTodayFragTag);
            if (saveListener != null) { saveListener.onSave(item._id, added); }
            saveListener = (CFragment.OnSaveListener)getFragmentManager().findFragmentByTag(tabNoteFragTag);
            if (saveListener != null) { saveListener.onSave(item._id, added); }
            saveListener = (CFragment.OnSaveListener)getFragmentManager().findFragmentByTag(tabArchiveFragTag);
            if (saveListener != null) { saveListener.onSave(item._id, added); }
        }
        // Если редактируется вкладка Тренинги
        if (getCurrentTabItem() == TAB_ITEM_COURSE) {
            FCourseTab fragment = arrTabFragments[tabPager.getCurrentItem()];
            if (fragment != null) {
                fragment.updateListItem(item, added);
            }
        }

    }

    /**
     * Refreshes the task-list page of the current profile through the tag stored in
     * tabTaskTagArray; needs a positive profile id with an entry in that map.
     */
    public void updateCurrentTaskList() {
        if ((Settings.profileID > 0) && (tabTaskTagArray.containsKey(Settings.profileID))) {
            FTaskList frag = (FTaskList) getFragmentManager().findFragmentByTag(tabTaskTagArray.get(Settings.profileID));
            frag.onSubToolBarChange();
        }
    }

    /**
     * Selects the first page whose tab type is n, or page 0 when none has that type.
     */
    public void setActiveTab(int n) {
        int tab = 0;
        for (int i = 0; i < arrTabItems.length; i++) {
            if (arrTabItems[i] == n) { tab = i; break; }
        }
        tabPager.setCurrentItem(tab);
    }

    /**
     * Selects the page of the course with the same id, or page 0 when no course tab matches.
     */
    public void setActiveTab(CCourse course) {
        int tab = 0;
        for (int i = 0; i < arrTabItems.length; i++) {
            if ((arrTabItems[i] == TAB_ITEM_COURSE) && (arrTabCourses[i] != null) && (arrTabCourses[i]._id == course._id)) { tab = i; break; }
        }
        tabPager.setCurrentItem(tab);
    }

    /**
     * Turns the pager's position into a tab type; valid only after setupViewPager has filled
     * arrTabItems.
     */
    public int getCurrentTabItem() {
        return arrTabItems[tabPager.getCurrentItem()];
    }

    /**
     * Null for any page that is not a course tab.
     */
    public CCourse getCurrentTabCourse() { return arrTabCourses[tabPager.getCurrentItem()]; }

    /**
     * Returns the fragment slot of the course with this id, which may itself be null, and null
     * when no course matches.
     */
    public FCourseTab getFragmentByCourse(int id) {
        for (int i = 0; i < arrTabCourses.length; i++) {
            if ((arrTabCourses[i] != null) && (arrTabCourses[i]._id == id)) { return arrTabFragments[i]; }
        }
        return null;
    }

    /**
     * Start time of the date shown on the Today tab when that tab is current and its fragment
     * exists; otherwise the start time of a new DateManager.
     */
    public long getCurrentDate() {

        if (getCurrentTabItem() == TAB_ITEM_TODAY) {
            FTodayList today = (FTodayList)getFragmentManager().findFragmentByTag(tabTodayFragTag);
            if (today != null) {
                return today.datePointer.getStartTime();
            } else {
                DateManager dm = new DateManager();
                return dm.getStartTime();
            }
        } else {
            DateManager dm = new DateManager();
            return dm.getStartTime();
        }

    }

    /**
     * Adds a topic through the current tab's own fragment; only the Planning, Notes and Check tabs
     * react, and each skips a missing fragment.
     */
    public void addNewTopic() {

        switch (getCurrentTabItem()) {
            case TAB_ITEM_PLANING: {
                FStructureList fragment = (FStructureList) getFragmentManager().findFragmentByTag(tabTaskFragTag);
                if (fragment != null) {
                    fragment.addNewTopic();
                }
                break;
            }
            case TAB_ITEM_NOTE: {
                FNoteList fragment = (FNoteList) getFragmentManager().findFragmentByTag(tabNoteFragTag);
                if (fragment != null) {
                    fragment.addNewTopic();
                }
                break;
            }
            case TAB_ITEM_CHECK: {
                FCheckList fragment = (FCheckList) getFragmentManager().findFragmentByTag(tabCheckFragTag);
                if (fragment != null) {
                    fragment.addNewTopic();
                }
                break;
            }
        }

    }

    /**
     * Creates a profile from a dialog title, appends its task-list page through updateTabPager op
     * 1 and selects that page. Empty titles only show a toast.
     */
    public void addNewProfile() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Новый раздел");
        alert.setMessage("Будет создана закладка для новой темы");
        final EditText input = new EditText(this);
        input.setLines(1);
        input.setHint("Введите название раздела");
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Environment.convertDpToPixel(20, this);
        params.rightMargin = Environment.convertDpToPixel(20, this);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String title = input.getText().toString();
                if (!title.isEmpty()) {
                    CProfile item = new CProfile(title);
                    item.saveMe();
                    updateTabPager(item._id, title, 1); // Добавим новую вкладку
                    // getCount minus one is the page op 1 just appended.
                    tabPager.setCurrentItem(tabAdapter.getCount()-1); // Сделаем новую вкладку активной
                    Toast.makeText(getApplicationContext(), "Новый раздел был создан и добавлена новая закладка", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.show();

    }

    /**
     * Creates a demo topic under the current profile with five sample tasks: three daily, one
     * weekly and one monthly; LTask.isDemoTask keeps a second copy from being made. It then
     * selects page 1, Today, and the second-to-last item of the Tasks fragment's refreshed sub
     * toolbar.
     */
    public void addDemoTopic() {

        if (LTask.isDemoTask()) {

            Toast.makeText(getApplicationContext(), "Демо-раздел уже был создан ранее", Toast.LENGTH_LONG).show();

        } else {

            CTopic topic = new CTopic("Демо", Settings.profileID, LTopic.TOPIC_CATOGORY_TASK);
            topic.saveMe();
            CTask task = new CTask(topic, "Утренняя медитация", "", CTask.TaskPeriodType.Day, 1, 30, true, 1);
            task.saveMe();
            CTask task1 = new CTask(topic, "Посмотри на небо", "Сделай паузу от всех дел и подыши 5 минут глубоко и осознанно", CTask.TaskPeriodType.Day, 5, 7, true, 5);
            task1.saveMe();
            task = new CTask(topic, "Вечерняя шавасана", "", CTask.TaskPeriodType.Day, 3, 30, false, 0);
            task.saveMe();
            task = new CTask(topic, "Разгрузочный день", "",
                    CTask.TaskPeriodType.Week, 0, 0, false, 0);
            task.saveMe();
            task = new CTask(topic, "Выезд на природу", "",
                    CTask.TaskPeriodType.Month, 0, 0, false, 0);
            task.saveMe();

            tabPager.setCurrentItem(TAB_ITEM_TODAY);
            Toast.makeText(getApplicationContext(), "Демо-раздел был добавлен", Toast.LENGTH_LONG).show();

            FStructureList fr = (FStructureList) getFragmentManager().findFragmentByTag(tabTaskFragTag);
            if (fr != null) {
                fr.updateSubToolBar();
                fr.subTollBar.setSelected(fr.subTollBar.count()-2);
            }
        }

    }

    /**
     * Creates three check topics under the current profile with seven sample tasks: two daily, two
     * event and three money ones, once only as LTask.isDemoCheck guards. It then selects pager
     * page 2 and item 1 of the Check fragment's refreshed sub toolbar.
     */
    public void addDemoCheck() {

        if (LTask.isDemoCheck()) {

            Toast.makeText(getApplicationContext(), "Демо-раздел уже был создан ранее", Toast.LENGTH_LONG).show();

        } else {

            CTopic topic1 = new CTopic("Правила", Settings.profileID, LTopic.TOPIC_CATOGORY_CHECK);
            topic1.saveMe();
            CTopic topic2 = new CTopic("События", Settings.profileID, LTopic.TOPIC_CATOGORY_CHECK);
            topic2.saveMe();
            CTopic topic3 = new CTopic("Расходы", Settings.profileID, LTopic.TOPIC_CATOGORY_CHECK);
            topic3.saveMe();

            CTask task1 = new CTask(topic1, "Контроль над речью", CTask.CHECK_MODE_DAILY);
            task1.saveMe();
            CTask task2 = new CTask(topic1, "Поток вместо суеты", CTask.CHECK_MODE_DAILY);
            task2.saveMe();

            CTask task3 = new CTask(topic2, "Полноценный отдых", CTask.CHECK_MODE_EVENT);
            task3.saveMe();
            CTask task4 = new CTask(topic2, "Ресурсные мероприятия", CTask.CHECK_MODE_EVENT);
            task4.saveMe();

            CTask task5 = new CTask(topic3, "Питание", CTask.CHECK_MODE_MONEY);
            task5.saveMe();
            CTask task6 = new CTask(topic3, "Развлечения", CTask.CHECK_MODE_MONEY);
            task6.saveMe();
            CTask task7 = new CTask(topic3, "Развитие", CTask.CHECK_MODE_MONEY);
            task7.saveMe();

            tabPager.setCurrentItem(2);
            Toast.makeText(getApplicationContext(), "Демо-раздел был добавлен", Toast.LENGTH_LONG).show();

            FCheckList fr = (FCheckList)getFragmentManager().findFragmentByTag(tabCheckFragTag);
            if (fr != null) {
                fr.updateSubToolBar();
                fr.subTollBar.setSelected(1);
            }

        }
    }

    /**
     * Decides whether back closes the app or offers the poll. nextInt(1000) yields 0 to 999, so
     * 618 in 1000 presses finish at once. The rest open the poll only when neither poll nor review
     * was answered before, the app started at least 27 times and tabs switched at least 18 times;
     * otherwise they finish too. The poll branch does not finish here.
     */
    @Override
    public void onBackPressed() {

        if (new Random().nextInt(1000) < 618) {
            finish();
        } else if ((Settings.flagPoll == 0) && (Settings.flagReview == 0) && (Settings.usingCount >= 27) && (Settings.tabingCount >= 18)) {
            poolDialog1();
        } else {
            finish();
        }

    }

    /**
     * Opens a mail composer for a support message with a fixed subject and empty body;
     * startActivity throws ActivityNotFoundException when no app handles the mailto address.
     */
    public void contactUs() {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Техподдержка проекта Sagittarius");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setData(Uri.parse("mailto:support@mail.example"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    public void logEvent(String form, String item) {}


    /**
     * First poll step, a single-choice list. On answer the choice is logged and flagPoll saved as
     * 1, so onBackPressed stops offering the poll; choice 0 leads to the review request, any other
     * choice to the comment dialog, and no choice finishes. Close saves -1, which also stops
     * further offers, and finishes.
     */
    public void poolDialog1() {

        // Reset so a choice from an earlier run is not reused when the user answers without
        // choosing.
        poolResult = -1;
        final String[] arr = getResources().getStringArray(R.array.pool_1_list);

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        alert.setTitle("Понравилось ли вам наше приложение ?");
        alert.setSingleChoiceItems(R.array.pool_1_list, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                poolResult = which;
            }
        });

        alert.setPositiveButton("Ответить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String res = "";
                if (poolResult >= 0) {
                    res = arr[poolResult];
                }
                logEvent("Pool-Review", res);

                // Saved before branching, so the poll counts as answered whichever dialog follows.
                Settings.flagPoll = 1;
                Settings.saveSettings();
                if (poolResult == 0) {
                    poolDialog7(); // Попросим оставить отзыв в Маркете
                } else if (poolResult != -1) {
                    poolDialog6(); // Попросим написать замечания
                } else {
                    finish();
                }
            }
        });

        alert.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Settings.flagPoll = -1;
                Settings.saveSettings();
                finish();
            }
        });
        alert.show();

    }

    /**
     * Multi-choice step; each checked entry is logged on next, flagPoll is saved as 1 and
     * poolDialog3 follows. Cancel saves -1 and ends the chain without finishing.
     */
    public void poolDialog2() {

        final String[] arr = getResources().getStringArray(R.array.pool_2_list);
        // Fresh array sized to the list; the dialog starts with every box unchecked and its
        // listener writes into this same array.
        poolArrResult = new boolean[arr.length];

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        alert.setTitle("Какой функционал вы стали использовать ?");

        alert.setMultiChoiceItems(R.array.pool_2_list, poolArrResult, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                poolArrResult[which] = isChecked;
            }
        });

        alert.setPositiveButton("Далее", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                for (int i = 0; i < arr.length; i++) {
                    if (poolArrResult[i]) {
                        logEvent("Pool-Using", arr[i]);
                    }
                }
                Settings.flagPoll = 1;
                Settings.saveSettings();
                // Перейдем к следующему диалогу
                poolDialog3();
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Settings.flagPoll = -1;
                Settings.saveSettings();
            }
        });

        alert.show();

    }

    /**
     * Second multi-choice step over the same list, logged under another event name, leading to
     * poolDialog4; cancel saves -1.
     */
    public void poolDialog3() {

        final String[] arr = getResources().getStringArray(R.array.pool_2_list);
        poolArrResult = new boolean[arr.length];

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        alert.setTitle("Что оказалось неудобным или непонятным ?");

        alert.setMultiChoiceItems(R.array.pool_2_list, poolArrResult, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                poolArrResult[which] = isChecked;
            }
        });

        alert.setPositiveButton("Далее", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                for (int i = 0; i < arr.length; i++) {
                    if (poolArrResult[i]) {
                        logEvent("Pool-Raw", arr[i]);
                    }
                }
                Settings.flagPoll = 1;
                Settings.saveSettings();
                // Перейдем к следующему диалогу
                poolDialog4();
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Settings.flagPoll = -1;
                Settings.saveSettings();
            }
        });

        alert.show();

    }

    /**
     * Third multi-choice step over R.array.pool_3_list, leading to the free-text poolDialog5;
     * cancel saves -1.
     */
    public void poolDialog4() {

        final String[] arr = getResources().getStringArray(R.array.pool_3_list);
        poolArrResult = new boolean[arr.length];

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        alert.setTitle("Что бы вы нам посоветовали улучшить ?");

        alert.setMultiChoiceItems(R.array.pool_3_list, poolArrResult, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                poolArrResult[which] = isChecked;
            }
        });

        alert.setPositiveButton("Далее", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                for (int i = 0; i < arr.length; i++) {
                    if (poolArrResult[i]) {
                        logEvent("Pool-Todo", arr[i]);
                    }
                }
                Settings.flagPoll = 1;
                Settings.saveSettings();
                // Перейдем к следующему диалогу
                poolDialog5();
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Settings.flagPoll = -1;
                Settings.saveSettings();
            }
        });

        alert.show();

    }

    /**
     * Last step of the multi-choice chain: the three-line comment is logged even when empty and
     * flagPoll saved as 1. Neither button finishes the activity.
     */
    public void poolDialog5() {

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        final EditText input = new EditText(instance);
        input.setLines(3);
        alert.setTitle("Что бы вы еще нам посоветовали ?");
        input.setHint("Напишите, пожалуйста, тут ваши замечания и предложения");
        FrameLayout container = new FrameLayout(instance);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Environment.convertDpToPixel(20, instance);
        params.rightMargin = Environment.convertDpToPixel(20, instance);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton("Завершить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String comment = input.getText().toString();
                logEvent("Pool-Comment", comment);
                Settings.flagPoll = 1;
                Settings.saveSettings();
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        alert.show();
    }

    /**
     * Comment dialog after a non-zero first answer; send logs the text and saves flagPoll before
     * finishing, while cancel only finishes.
     */
    public void poolDialog6() {

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        final EditText input = new EditText(instance);
        input.setLines(5);
        alert.setTitle("Спасибо за ответ !");
        input.setHint("Напишите, пожалуйста, ваши замечания тут, и мы постараемся сделать наше приложение еще лучше\n\n");
        FrameLayout container = new FrameLayout(instance);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Environment.convertDpToPixel(20, instance);
        params.rightMargin = Environment.convertDpToPixel(20, instance);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String comment = input.getText().toString();
                logEvent("Pool-Comment", comment);
                Settings.flagPoll = 1;
                Settings.saveSettings();
                finish();
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.show();

    }

    /**
     * Review request after answer 0: the positive button saves flagReview as 1, which also keeps
     * onBackPressed from offering the poll, then opens the app's store page and finishes; cancel
     * just finishes.
     */
    public void poolDialog7() {

        logEvent("Review-Dialog", "Alert");

        AlertDialog.Builder alert = new AlertDialog.Builder(instance);
        alert.setTitle("Спасибо за ответ !");
        alert.setMessage("Оставьте, пожалуйста, отзыв о нашем приложении.\nМы постараемся его учесть и сделать приложение еще лучше.");

        alert.setPositiveButton("Оставить отзыв", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                logEvent("Review-Dialog", "Click");
                Settings.flagReview = 1;
                Settings.saveSettings();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.nortetia.sagittarius"));
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // store scheme.
                startActivity(intent);
                finish();
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.show();

    }

    /**
     * Pager adapter backed by two lists, fragments and titles, kept in the same order by
     * addFragment. The activity edits both lists directly and then calls notifyDataSetChanged.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public MainPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * Item id is position plus baseTabItemID; FragmentPagerAdapter names and finds fragments
         * by it, so after a rebuild with base 100, page 3 gets id 103 and a fresh fragment.
         */
        @Override
        public long getItemId(int position) { return baseTabItemID + position; }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * The title list index must match the fragment list index for the tab strip to label pages
         * correctly.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }


}
