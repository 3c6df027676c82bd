/*
 * Shows the saved sections (CProfile records from LProfile) as rows in the FMenu workspace, either
 * to manage them or to pick one before opening another form. The mode string passed to newInstance
 * sets the flags in onCreate. addViewItems then builds the rows, and it is called again after each
 * create or delete to rebuild them from a new LProfile. The row callbacks saveListItem and
 * deleteListItem write to storage and keep the MainActivity tab pager in step, while save handles
 * the OK button.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.Settings;
import ru.nortetia.sagittarius.classes.CAlarm;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CProfile;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.LProfile;

public class FProfileList extends FMenu {
    LProfile list;
    ViewGroup mContainer;
    LayoutInflater mInflater;
    /**
     * Kept from addViewItems so the row callbacks can clear the workspace and rebuild it later.
     */
    LinearLayout mws;
    boolean addMode = false;
    boolean selectMode = false;
    /**
     * Name of the form to open after a section is picked; it stays empty unless the mode contains
     * New.
     */
    String selectForm = "";

    public FProfileList() {}

    public static FProfileList newInstance(String mode, int id) {
        FProfileList fragment = new FProfileList();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();
        // Modes are matched by substring, so one string can set both flags; for "NewTask",
        // substring(3) yields "Task", which okButtonText and save switch on.
        if (param.getString("mode").contains("Add")) addMode = true;
        if (param.getString("mode").contains("New")) {
            selectMode = true;
            selectForm = param.getString("mode").substring(3);
        }
        menuTag = 0;
        multiChoce = false;
        selectedMode = 0;
        extParam = 0;
        // Each later change also replaces list with a new LProfile before the rows are rebuilt.
        list = new LProfile();
    }

    @Override
    public String getFragmentTag() {
        return null;
    }

    @Override
    void addViewItems(final LayoutInflater inflater, final ViewGroup container, LinearLayout ws) {
        mInflater = inflater;
        mContainer = container;
        mws = ws;

        appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue));
        navIcon.setImageResource(R.mipmap.ico_nav_back);
        navIcon.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
        }
        if (selectMode) {
            // One slot per section plus one for the trailing add row; in manage mode the array is
            // set to null.
            arrImage = new ImageView[list.size()+1];
        } else {
            arrImage = null;
        }
        // In select mode each row carries its list position, which save treats as an index. In
        // manage mode each row carries the section _id that saveListItem and deleteListItem
        // receive.
        for (int i=0; i < list.size(); i++) {
            CProfile item = list.getList().get(i);
            if (selectMode) {
                ws.addView(addViewItem1(inflater, container, item.title, i));
            } else {
                ws.addView(addViewItem3(inflater, container, item.title, item._id));
            }
            addDiv(inflater, container, ws);
        }
        // The trailing row has id 0, which saveListItem treats as a request to create a section.
        RelativeLayout rl = addViewItem3(inflater, container, "Добавить новый раздел", 0);
        ws.addView(rl);
        // In add mode the title field is cleared and made editable so a new name can be typed at
        // once.
        if (addMode) {
            EditText tv = (EditText) rl.findViewById(R.id.title);
            tv.setText("");
            tv.setTextColor(getResources().getColor(R.color.black));
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
        }
    }

    @Override
    String headerText() {
        if (selectMode) {
            return "Выбор раздела";
        } else {
            return "Список разделов";
        }
    }

    @Override
    String okButtonText() {
        if (selectMode) {
            switch (selectForm) {
                case "Task": return "Создать задачу";
                case "Note": return "Создать заметку";
                case "Register": return "Добавить вопрос";
            }
        }
        return "Закрыть";
    }

    @Override
    boolean save() {
        if (selectMode) {
            // selectedMode is a position in list, not a section _id; an empty list has none.
            if (selectedMode >= 0 && selectedMode < list.size()) {
                CProfile item= list.getList().get(selectedMode);
                Settings.profileID = item._id;
                Settings.saveSettings();
                // Register questions open the Task detail form in Register mode; other forms open
                // in Edit mode with id 0.
                if (selectForm.equals("Register")) {
                    MainActivity.instance.setDetailFragment("Task", "Register", 0);
                } else {
                    MainActivity.instance.setDetailFragment(selectForm, "Edit", 0);
                }
            }
        }
        // The activity closes whether or not a valid section was chosen.
        getActivity().finish();
        return false;
    }

    @Override
    void saveListItem(String text, int id) {
        // Id 0 comes from the add row. Empty text creates nothing, but the rows are still rebuilt,
        // which resets that row.
        if (id == 0) {
            if (text.length() > 0) {
                CProfile item = new CProfile(text);
                item.saveMe();
                // The last argument selects the tab pager change: 1 here, 0 on rename and -1 on
                // delete.
                MainActivity.instance.updateTabPager(item._id, text, 1);
                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                        "Новый раздел был создан и добавлена новая закладка", Toast.LENGTH_LONG);
                toast.show();
            }
            list = new LProfile();
            mws.removeAllViews();
            addViewItems(mInflater, mContainer, mws);
        } else {
            // Renames every item whose _id matches and pushes the new title to its tab.
            for (int i=0; i < list.size(); i++) {
                CProfile item = list.getList().get(i);
                if (item._id == id) {
                    item.title = text;
                    item.saveMe();
                    MainActivity.instance.updateTabPager(id, text, 0);
                }
            }
        }
    }

    @Override
    void deleteListItem(final int id) {
        // Loaded by id so the dialog title can show the section name.
        final CProfile item = new CProfile(id);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Удаление раздела - " + item.title);
        dialog.setMessage("Будут навсегда удалены все заметки и задачи по данному разделу, " +
                "восстановить их будет невозможно. Удалить их навсегда ?");
        // The dialog cannot be dismissed without a button, and the negative button does nothing.
        dialog.setCancelable(false);
        dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dependent alarms, tasks and notes are removed before the section itself. Then
                // the rows are rebuilt and the section's tab is dropped.
                CAlarm.deleteByProfile(item);
                CTask.deleteByProfile(item);
                CNote.deleteByProfile(item);
                item.deleteMe();
                list = new LProfile();
                mws.removeAllViews();
                addViewItems(mInflater, mContainer, mws);
                MainActivity.instance.updateTabPager(id, "", -1);
            }
        });
        dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.show();
    }
}
