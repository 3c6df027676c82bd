/*
 * An abstract full-screen menu fragment that reads its tag, mode, param and owner name from the
 * arguments in onCreate. It then restyles the inherited app bar, inflates fragment_menu and has
 * the subclass fill work_space through addViewItems, using the addViewItem, addDiv and addSpace
 * builders. The current choice is kept in selectedMode for the master items (arrImage) and in
 * extParam for the secondary items (arrImageExt), each as a single index or as a bit set. The OK
 * button calls save(); only when it returns true does the owner get onSave, the back stack get
 * popped and the header get refreshed.
 */
package ru.nortetia.sagittarius.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CCourse;

public abstract class FMenu extends CFragment {

    /**
     * Called once from onCreateView on the freshly inflated work_space. The subclass must allocate
     * arrImage (and arrImageExt, if used) here, because the initial selection is applied to those
     * arrays right after it returns.
     */
    abstract void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout view);

    abstract String headerText();

    abstract String okButtonText();

    /**
     * Returning false keeps the menu open and reports nothing to the owner.
     */
    abstract boolean save();

    /**
     * Called from an addViewItem3 row when an edit is committed, with the typed text and the row's
     * tag; the default does nothing.
     */
    void saveListItem(String content, int id) {
    }

    /**
     * Called from the Delete item of an addViewItem3 row's popup with that row's tag.
     */
    void deleteListItem(int id) {
    }

    /**
     * Receives the whole new selectedMode: the bit set in multi-choice mode, or the chosen index
     * in single mode.
     */
    void onMasterItemChange(int id) {
    }

    /**
     * Fired by addViewItem1 and addViewItem2 rows with the clicked tag, after the selection has
     * been updated.
     */
    void afterMasterItemChange(int id) {
    }

    /**
     * Looked up in onCreate from the fragment tag named in the "listener" argument; both the close
     * icon and the OK button report to it.
     */
    FMenu.OnSaveListener okListener = null;
    ViewGroup container;
    LayoutInflater inflater;

    LinearLayout ws;
    /**
     * Returned unchanged to onSave so the owner can tell which menu produced the result.
     */
    int menuTag = -1;

    /**
     * In multi-choice mode, bit i + 1 marks item i as chosen; otherwise this holds the item index,
     * with -1 meaning none.
     */
    int selectedMode = -1;
    /**
     * Same encoding for the secondary list, with multiChoceExt choosing between bit set and index.
     */
    int extParam = -1;

    /**
     * Not assigned here; whatever a subclass stores is handed to onSave as is.
     */
    DateManager dm = null;

    boolean multiChoce = false;
    /**
     * Defaults to true, so secondary items toggle bits unless a subclass clears it before items
     * are clicked.
     */
    boolean multiChoceExt = true;

    ImageView[] arrImage = null;
    ImageView[] arrImageExt = null;

    Button okButton = null;
    public interface OnSaveListener {
        void onSave(int tag, int mode, int param, DateManager dm);
        void updateHeader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys default to 0, not to the -1 of the field initializers, so in single mode an
        // absent "mode" selects item 0.
        Bundle param = getArguments();
        menuTag = param.getInt("tag", 0);
        multiChoce = param.getBoolean("multi", false);
        selectedMode = param.getInt("mode", 0);
        extParam = param.getInt("param", 0);
        String owner = param.getString("listener");
        // The owner must already be registered in the fragment manager under that tag and
        // implement OnSaveListener.
        okListener = (FMenu.OnSaveListener) getFragmentManager().findFragmentByTag(owner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;

        // Hides the inherited title, comment and tool icon, so only the close icon and the header
        // text remain.
        appTitle.setVisibility(View.INVISIBLE);
        appComment.setVisibility(View.INVISIBLE);
        toolIcon.setVisibility(View.INVISIBLE);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 56dp to pixels, rounding to nearest: at density 2.0, 56 * 2 + 0.5 = 112.5,
        // which truncates to 112.
        int heightAppBar = (int) (56 * scale + 0.5f);

        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        lp.height = heightAppBar;
        appBar.setLayoutParams(lp);
        appBar.setBackgroundColor(getResources().getColor(R.color.purply_pink));
        navIcon.setImageResource(R.mipmap.ico_nav_close);
        toolHeader.setText(headerText());

        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing discards changes; updateHeader runs after the pop so the owner can
                // refresh once it is showing again.
                getActivity().getFragmentManager().popBackStackImmediate();
                okListener.updateHeader();
            }
        });

        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        okButton = view.findViewById(R.id.ok_button);
        okButton.setText(okButtonText());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (save()) {
                    okListener.onSave(menuTag, selectedMode, extParam, dm);
                    getActivity().getFragmentManager().popBackStackImmediate();
                    okListener.updateHeader();
                }
            }
        });

        // setStatusBarColor exists only from API 21 and takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_back2));
        }

        ws = view.findViewById(R.id.work_space);
        addViewItems(inflater, container, ws);

        // Runs after the items exist. Multi mode only reveals icons whose bits are set; single
        // mode goes through setSelected, which also fires onMasterItemChange with the initial
        // index.
        if (multiChoce)
            setMultiSelected(arrImage, selectedMode);
        else
            setSelected(selectedMode);
        
        if (arrImageExt != null && multiChoceExt)
            setMultiSelected(arrImageExt, extParam);

        return view;
    }

    @Override
    public void refreshFragment() {

    }

    /**
     * Only ever shows icons and never hides them, so it relies on every icon starting out
     * invisible, as the builders leave it.
     */
    protected void setMultiSelected(ImageView[] arr, int value) {
        // item i is selected when bit i + 1 of value is set
        for (int i = 0; i < arr.length; i++) {
            if (Environment.getBitParam(value, i + 1))
                arr[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Multi mode toggles the clicked item's bit: tapping item 2 flips bit 3 and that icon. In
     * single mode, with selectedMode 1 and a tap on 3, icon 1 is hidden, selectedMode becomes 3,
     * onMasterItemChange(3) fires and icon 3 is shown.
     */
    protected void setSelected(int value) {
        if (multiChoce) {
            int param = value + 1;
            if (Environment.getBitParam(selectedMode, param)) {
                selectedMode = Environment.clearBitParam(selectedMode, param);
                arrImage[value].setVisibility(View.INVISIBLE);
                onMasterItemChange(selectedMode);
            } else {
                selectedMode = Environment.setBitParam(selectedMode, param);
                arrImage[value].setVisibility(View.VISIBLE);
                onMasterItemChange(selectedMode);
            }
        } else {
            // The guard covers selectedMode still being -1 and the array not being built yet.
            if (selectedMode >= 0 && arrImage != null && arrImage[selectedMode] != null)
                arrImage[selectedMode].setVisibility(View.INVISIBLE);
            selectedMode = value;
            // Passing -1 clears the selection without notifying the subclass.
            if (value != -1)
                onMasterItemChange(selectedMode);
            if (arrImage != null && value != -1 && arrImage[selectedMode] != null)
                arrImage[selectedMode].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors setSelected for extParam and arrImageExt, but fires no onMasterItemChange.
     */
    protected void setSelectedParam(int value) {
        if (multiChoceExt) {
            int param = value + 1;
            if (Environment.getBitParam(extParam, param)) {
                extParam = Environment.clearBitParam(extParam, param);
                arrImageExt[value].setVisibility(View.INVISIBLE);
            } else {
                extParam = Environment.setBitParam(extParam, param);
                arrImageExt[value].setVisibility(View.VISIBLE);
            }
        } else {
            if (extParam >= 0 && arrImageExt != null && arrImageExt[extParam] != null)
                arrImageExt[extParam].setVisibility(View.INVISIBLE);
            extParam = value;
            if (arrImageExt != null && value != -1 && arrImageExt[extParam] != null)
                arrImageExt[extParam].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a master row without attaching it; the caller adds it. The tag is both the arrImage
     * index and the value given to setSelected, so arrImage must be longer than every tag used.
     */
    protected RelativeLayout addViewItem1(LayoutInflater inflater, ViewGroup container, String title, int tag) {
        RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.menu_item_1, container, false);
        // Название
        TextView tv = item.findViewById(R.id.title);
        tv.setText(title);
        // Иконка
        ImageView image = item.findViewById(R.id.image);
        image.setVisibility(View.INVISIBLE);
        item.setTag(tag);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is read back from the clicked view rather than captured, so each row
                // reports its own index.
                int tag = (int) view.getTag();
                setSelected(tag);
                afterMasterItemChange(tag);
            }
        });
        arrImage[tag] = image;
        return item;
    }

    /**
     * Same row layout as addViewItem1, but clicks drive extParam through setSelectedParam and the
     * icon goes into arrImageExt.
     */
    protected RelativeLayout addViewItem2(LayoutInflater inflater, ViewGroup container, String title, int tag) {
        RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.menu_item_1, container, false);
        // Название
        TextView tv = item.findViewById(R.id.title);
        tv.setText(title);
        // Иконка
        ImageView image = item.findViewById(R.id.image);
        image.setVisibility(View.INVISIBLE);
        item.setTag(tag);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tag = (int) view.getTag();
                setSelectedParam(tag);
                afterMasterItemChange(tag);
            }
        });
        arrImageExt[tag] = image;
        return item;
    }

    /**
     * Builds an editable list row whose field stays disabled until editing starts. Tag 0 is the
     * new-entry row: it is enabled at once, shows the content in pink as a prompt and has its menu
     * icon hidden.
     */
    protected RelativeLayout addViewItem3(LayoutInflater inflater, ViewGroup container, String content, int tag) {
        RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.menu_item_2, container, false);
        final EditText tv = item.findViewById(R.id.title);
        tv.setText(content);
        tv.setEnabled(false);
        tv.setTag(tag);

        tv.setImeActionLabel("OK", EditorInfo.IME_ACTION_DONE);
        tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean OK = false;
                // Done, Next, Go or a hardware Enter commits the text to saveListItem and disables
                // the field again. Anything else returns false so default editor handling
                // continues.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    OK = true;
                }
                else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    OK = true;
                }
                if (OK) {
                    saveListItem(v.getText().toString(), (int) v.getTag());
                    v.setEnabled(false);
                    return true;
                }
                return false;
            }
        });

        ImageView image = item.findViewById(R.id.image);
        image.setTag(tag);

        if (tag == 0) {
            tv.setEnabled(true);
            tv.setTextColor(getResources().getColor(R.color.purply_pink));
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The prompt is cleared only while the field is not yet focusable; making it
                    // focusable afterwards means this happens on the first touch only.
                    if (!v.isFocusable()) {
                        ((EditText) v).setText("");
                        ((EditText) v).setTextColor(getResources().getColor(R.color.black));
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                    }
                    // Returning false lets the EditText still handle the touch and place the
                    // cursor.
                    return false;
                }
            });
            image.setVisibility(View.INVISIBLE);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int id = (int) view.getTag();
                // The popup item ids 1 (edit) and 2 (delete) are the values matched by the switch
                // below.
                PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                popup_menu.getMenu().add(0, 1, 1, "Редактировать");
                popup_menu.getMenu().add(0, 2, 2, "Удалить");

                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case 1:
                                // Enabling and focusing the field starts editing in place; the
                                // change is saved only when the editor action listener above
                                // commits it.
                                tv.setEnabled(true);
                                tv.setFocusable(true);
                                tv.setFocusableInTouchMode(true);
                                tv.requestFocus();
                                tv.requestFocusFromTouch();
                                break;
                            case 2:
                                deleteListItem(id);
                                break;
                        }
                        return true;
                    }
                });
                popup_menu.show();
            }
        });
        return item;
    }

    /**
     * Builds a course row whose comment reflects c.status. Only the always-visible icon is
     * clickable, and it carries the tag for the caller's shared listener.
     */
    protected RelativeLayout addViewItem4(LayoutInflater inflater, ViewGroup container, CCourse c, int tag, View.OnClickListener lst) {
        RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.menu_item_3, container, false);

        TextView tv = item.findViewById(R.id.title);
        tv.setText(c.title);

        ImageView image = item.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);

        TextView comm = item.findViewById(R.id.comment);
        // A status of 1 gives the active text (shown in the tabs); any other value gives the
        // inactive text.
        if (c.status == 1)
            comm.setText("Активный - отображается в закладках");
        else
            comm.setText("Неактивный - нет в закладках");

        image.setTag(tag);
        image.setOnClickListener(lst);
        return item;
    }

    /**
     * Builds a command row where the whole row is clickable and carries cmd as its tag, so one
     * listener can serve several commands.
     */
    protected RelativeLayout addViewItem5(LayoutInflater inflater, ViewGroup container, String content, int cmd, View.OnClickListener lst) {
        RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.menu_item_4, container, false);
        // Название
        TextView tv = item.findViewById(R.id.title);
        tv.setText(content);
        tv.setTextColor(getResources().getColor(R.color.purply_pink));
        // Иконка
        ImageView image = item.findViewById(R.id.image);
        image.setVisibility(View.INVISIBLE);
        item.setTag(cmd);
        item.setOnClickListener(lst);
        return item;
    }

    /**
     * Unlike the row builders, this appends to view itself: a 1dp line indented 32dp, which is 2px
     * by 64px at density 2.0.
     */
    protected void addDiv(LayoutInflater inflater, ViewGroup container, LinearLayout view) {
        float scale = getResources().getDisplayMetrics().density;
        int leftMargin = (int) (32 * scale + 0.5f);
        int height = (int) (1 * scale + 0.5f);
        LinearLayout div = (LinearLayout) inflater.inflate(R.layout.menu_item_div, container, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        lp.leftMargin = leftMargin;
        view.addView(div, lp);
    }

    /**
     * Appends an 8dp blank gap with the same 32dp indent as addDiv.
     */
    protected void addSpace(LayoutInflater inflater, ViewGroup container, LinearLayout view) {
        float scale = getResources().getDisplayMetrics().density;
        int leftMargin = (int) (32 * scale + 0.5f);
        int height = (int) (8 * scale + 0.5f);
        LinearLayout div = (LinearLayout) inflater.inflate(R.layout.menu_item_space, container, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        lp.leftMargin = leftMargin;
        view.addView(div, lp);
    }

}
