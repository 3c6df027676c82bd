/*
 * Runs the main screen: on creation it opens the database into a shared static, colours the status
 * bar, sets up the toolbar and binds a bottom navigation bar to a navigation controller with three
 * top-level destinations. The options menu, rebuilt each time it is prepared, offers a timer and a
 * support email. Notes are opened in a separate form activity for a result, and when that form
 * returns the activity refreshes each fragment held in its public fields that is currently
 * attached.
 */
package ru.nortetia.sagittarius;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import ru.nortetia.sagittarius.zen.ZenAlarmFragment;
import ru.nortetia.sagittarius.zen.ZenInfoFragment;
import ru.nortetia.sagittarius.zen.ZenTodayFragment;

public class ZenActivity extends AppCompatActivity {
    public ZenTodayFragment todayFragment=null;
    public ZenAlarmFragment alarmFragment=null;
    public ZenInfoFragment infoFragment = null;
    /**
     * Matched in onActivityResult to decide when the lists need a refresh.
     */
    private static final int REQUEST_CODE_NOTE_UPDATE=1;
    /**
     * Negative ids for items added in code; onOptionsItemSelected switches on them.
     */
    private static final int MENU_ITEM_ADD=-101;
    private static final int MENU_ITEM_TIMER=-102;
    private static final int MENU_ITEM_SETUP=-103;
    private static final int MENU_ITEM_SUPPORT=-104;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zen);

        // Replaces the shared database handle each time the activity is created.
        Environment.zenDB=new ZenDB(this);

        // setStatusBarColor exists only from API 21, and it needs the system bar background flag
        // set first.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must precede setupActionBarWithNavController, which drives the action bar installed
        // here.
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.zen_ntf_icon);
        toolbar.setTitleMarginStart(Environment.convertDpToPixel(32,this));
        getSupportActionBar().setTitle("Zen-Master");


        BottomNavigationView navView=(BottomNavigationView)findViewById(R.id.nav_view);


        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_today, R.id.navigation_alarm, R.id.navigation_note)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_zen);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

    }
    public boolean onPrepareOptionsMenu(Menu menu){
        // Items are added on every preparation, so clearing first keeps them from piling up.
        menu.clear();

        MenuItem timer = menu.add(5,MENU_ITEM_TIMER,1,R.string.menu_timer);
        timer.setIcon(R.drawable.ic_timer);
        timer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Without a show-as-action flag this item goes to the overflow menu.
        menu.add(10,MENU_ITEM_SUPPORT,3,R.string.menu_support);

        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case MENU_ITEM_SUPPORT:
                contactUs();
                break;
            case MENU_ITEM_TIMER:
                openTimer();
                break;
        }

        // Handled items still reach the superclass, which supplies the return value and handles
        // any other item.
        return super.onOptionsItemSelected(item);
    }
    public void contactUs(){
        String recepient = "support@mail.example";
        // Both parts are percent-encoded so that spaces or other reserved characters in the
        // subject do not break the mailto URI.
        recepient=Uri.encode(recepient);
        String subject = getString(R.string.support_header);
        subject=Uri.encode(subject);

        String uriText = "mailto:" + recepient + "?subject=" + subject;

        Intent sendIntent= new Intent(Intent.ACTION_SENDTO);
        sendIntent.setType("text/plain");
        sendIntent.setData(Uri.parse(uriText));
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.support_no_mail, Toast.LENGTH_LONG).show();
        }
    }
    public void openTimer(){
        Intent intent = new Intent(this, FragmentActivity.class);
        intent.putExtra("formName", "Timer");

        intent.putExtra("mode","Free");
        // Started without a result, so closing the timer does not refresh any list.
        startActivity(intent);
    }
    /**
     * A new note is sent with objectID 0; the overload taking a DateManager also passes its middle
     * time as "pointer", and the int overload opens an existing note by id with an empty param.
     */
    public void openZenNote(String mode, String param){
        Intent intent = new Intent(this, FragmentActivity.class);
        intent.putExtra("formName", "ZenNote");
        intent.putExtra("mode",mode);
        intent.putExtra("param",param);
        intent.putExtra("objectID",0);
        startActivityForResult(intent,REQUEST_CODE_NOTE_UPDATE);
    }
    public void openZenNote(String mode, String param, DateManager dm){
        Intent intent = new Intent(this, FragmentActivity.class);
        intent.putExtra("formName", "ZenNote");
        intent.putExtra("mode",mode);
        intent.putExtra("param",param);
        intent.putExtra("pointer",dm.getMiddleTime());
        intent.putExtra("objectID",0);
        startActivityForResult(intent,REQUEST_CODE_NOTE_UPDATE);
    }
    public void openZenNote(String mode, int noteID){
        Intent intent = new Intent(this, FragmentActivity.class);
        intent.putExtra("formName", "ZenNote");
        intent.putExtra("mode",mode);
        intent.putExtra("param","");
        intent.putExtra("objectID",noteID);
        startActivityForResult(intent,REQUEST_CODE_NOTE_UPDATE);
    }
    public void updateNoteList(){
        // A fragment is touched only when its field is set and it is attached; the today fragment
        // refreshes both its task and its note lists.
        if (todayFragment!=null && todayFragment.isAdded()) {
            todayFragment.updateTaskList();
            todayFragment.updateNoteList();
        }
        if (alarmFragment!=null && alarmFragment.isAdded()) alarmFragment.updateAlarmList();
        if (infoFragment!=null && infoFragment.isAdded()) infoFragment.updateNoteList();
    }
    /**
     * Finishes without calling the superclass, so Back closes the activity instead of stepping
     * back between destinations.
     */
    public void onBackPressed() {
        finish();
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The lists refresh whatever result code the form returned, including a cancel.
        if (requestCode==REQUEST_CODE_NOTE_UPDATE){
            updateNoteList();
        }
    }
}
