/*
 * Lists every stored course as a row with a popup menu, plus two command rows for creating a
 * course and loading one from a link. addViewItems builds the whole screen into the container it
 * is handed and keeps the inflater, parent and container in fields. Each menu action that changes
 * data saves the course first and then calls updateCourseList or updateCourseItem. Those reload
 * the list, clear the container and run addViewItems again, then refresh the tabs in
 * MainActivity.instance. Every redraw therefore shows stored data, not edits held in memory.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LCourse;
import ru.nortetia.sagittarius.classes.LNote;
import ru.nortetia.sagittarius.classes.LTopic;

/**
 * Screen fragment for the course list; it draws its rows through the FMenu helpers and is its own
 * FMenu.OnSaveListener.
 */
public class FCourseList extends FMenu implements FMenu.OnSaveListener {
    /**
     * Courses currently on screen; row positions and click tags index into list.getList(), and the
     * field is replaced by a new LCourse on each rebuild.
     */
    LCourse list;
    /**
     * Parent passed to inflate calls; saved on the first build so later rebuilds can reuse it.
     */
    ViewGroup mContainer;
    LayoutInflater mInflater;
    /**
     * Container the rows are added to; rebuilds call removeAllViews on it before adding rows
     * again.
     */
    LinearLayout mws;
    /**
     * Course most recently changed by a menu action; set to null after a delete because that
     * course no longer exists.
     */
    CCourse lastItem = null;

    /**
     * Builds the fragment with a single-choice flag, a zero param and the given mode in its
     * arguments bundle, which onCreate and FMenu can read back later.
     */
    public static FCourseList newInstance(String mode) {
        FCourseList fragment = new FCourseList();
        Bundle args = new Bundle();

        args.putBoolean("multi", false);
        args.putInt("param", 0);
        args.putString("mode", mode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments().getString("mode");
        // Sets the inherited selection state to single choice with nothing selected; the course
        // list is loaded at creation, before any view is built.
        multiChoce = false;
        selectedMode = -1;
        list = new LCourse();
    }

    @Override
    void addViewItems(LayoutInflater inflater, ViewGroup container, LinearLayout ws) {
        mInflater = inflater;
        mContainer = container;
        mws = ws;

        // The back icon finishes the host activity rather than popping the fragment, so closing
        // this screen leaves the activity.
        appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue));
        navIcon.setImageResource(R.mipmap.ico_nav_back);

        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // setStatusBarColor exists only from API 21, and the window must draw system bar
        // backgrounds for the colour to show.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
        }

        // Reallocated on every rebuild so it has exactly one slot per course in the freshly loaded
        // list.
        arrImage = new ImageView[list.size()];

        // With no courses a single header message stands in for the rows; the spacers further down
        // are also skipped in that case.
        if (list.size() == 0) {
            LinearLayout lst = (LinearLayout) inflater.inflate(R.layout.menu_item_header, container, false);
            TextView hdr = (TextView) lst.findViewById(R.id.header);
            hdr.setText("Список тренингов пустой");
            ws.addView(lst);
        }

        // One listener shared by all course rows; the row's tag tells it which course was tapped.
        View.OnClickListener itemLst = new View.OnClickListener() {
            public void onClick(View v) {
                // The tag must be the loop index i given to addViewItem4 below, or this lookup
                // picks the wrong course or goes out of range.
                int position = (Integer) v.getTag();

                // Captured once per tap, so the menu actions act on this object even after a
                // rebuild replaces list.
                CCourse courseItem = list.getList().get(position);

                final PopupMenu popup_menu = new PopupMenu(getActivity(), v);

                // Group dividers exist only from API 28; the menu items are grouped 1, 2 and 3 so
                // dividers separate editing, sharing and archive or delete.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    popup_menu.getMenu().setGroupDividerEnabled(true);
                }

                // Status 1 offers Open and Deactivate (ids 0 and 1), and any other status offers
                // Activate (id 2). A course with status 2 therefore shows Activate.
                if (courseItem.status == 1) {
                    popup_menu.getMenu().add(1, 0, 0, "Открыть тренинг");
                    popup_menu.getMenu().add(1, 1, 1, "Сделать неактивным");
                } else {
                    popup_menu.getMenu().add(1, 2, 2, "Сделать активным");
                }
                // Item ids 0 to 6 double as the switch cases below, so a new menu entry needs a
                // new id and a matching case.
                popup_menu.getMenu().add(1, 3, 3, "Переименовать");
                popup_menu.getMenu().add(2, 4, 4, "Поделиться с друзьями");
                // Status 4 is what the archive action writes, so an archived course does not offer
                // Archive again.
                if (courseItem.status != 4) {
                    popup_menu.getMenu().add(3, 5, 5, "Поместить в архив");
                }
                popup_menu.getMenu().add(3, 6, 6, "Удалить тренинг");

                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every branch returns true, so the popup treats each tap as handled.
                        switch (item.getItemId()) {
                            // Switches the main screen to this course and closes the list.
                            case 0: {
                                MainActivity.instance.setActiveTab(courseItem);
                                getActivity().finish();
                                break;
                            }

                            // Status change is saved before the full rebuild, because the rebuild
                            // reloads courses from storage.
                            case 1: {
                                courseItem.status = 2;
                                courseItem.saveMe();
                                lastItem = courseItem;
                                updateCourseList();
                                break;
                            }

                            // Reactivation sets status back to 1, which brings back Open and
                            // Deactivate in this course's menu.
                            case 2: {
                                courseItem.status = 1;
                                courseItem.saveMe();
                                lastItem = courseItem;
                                updateCourseList();
                                break;
                            }

                            // Rename dialog; the EditText is wrapped in a FrameLayout so the 20 dp
                            // side margins apply inside the dialog.
                            case 3: {
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                final EditText input = new EditText(getActivity());
                                input.setLines(1);

                                alert.setTitle(courseItem.title);
                                input.setHint("Введите новое название");

                                FrameLayout container = new FrameLayout(getActivity());
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                params.leftMargin = Environment.convertDpToPixel(20, getActivity());
                                params.rightMargin = Environment.convertDpToPixel(20, getActivity());
                                input.setLayoutParams(params);
                                container.addView(input);

                                alert.setView(container);
                                input.setFocusable(true);
                                input.setFocusableInTouchMode(true);

                                alert.setPositiveButton("Переименовать", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String srcName = input.getText().toString();

                                        // Only an empty string is refused; a name of only spaces
                                        // is not empty and is saved as given.
                                        if (!srcName.isEmpty()) {
                                            courseItem.title = srcName;
                                            courseItem.saveMe();
                                            lastItem = courseItem;
                                            // Uses updateCourseItem rather than updateCourseList
                                            // because only the title changed, so just the tab
                                            // title is refreshed and not the whole pager.
                                            updateCourseItem(courseItem);
                                        } else {
                                            Toast.makeText(getActivity(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });

                                alert.show();
                                break;
                            }

                            case 4: {
                                // Only courses whose source text contains "Created" can be shared;
                                // any other course only gets an information dialog.
                                if (!courseItem.source.contains("Created")) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                    dialog.setTitle("Выгрузка тренинга");
                                    dialog.setMessage("Загруженный по ссылке тренинг не может быть повторно выгружен.\n\nДелиться можно только тренингами, созданными самостоятельно.");
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int arg1) {
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    // The share dialog asks for a pin code before
                                    // uploadCourseToServer is called.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    final EditText input = new EditText(getActivity());
                                    input.setLines(1);

                                    alert.setTitle("Выгрузка тренинга");
                                    input.setHint("Введите пин-код");
                                    alert.setMessage("Функция обмена тренигами находится в  стадии тестирования, поэтому для выполнения выгрузки нужно ввести пин-код.\nДля получения пин-кода обращайтесь: pin@support.example");

                                    FrameLayout container = new FrameLayout(getActivity());
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                    params.leftMargin = Environment.convertDpToPixel(20, getActivity());
                                    params.rightMargin = Environment.convertDpToPixel(20, getActivity());
                                    input.setLayoutParams(params);
                                    container.addView(input);

                                    alert.setView(container);

                                    alert.setPositiveButton("Выгрузить", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // An empty entry gets its own message; a non-empty
                                            // entry is compared against a fixed set of accepted
                                            // values.
                                            String userPin = input.getText().toString();

                                            if (!userPin.isEmpty()) {
                                                // ok starts false and becomes true if any comparison
                                                // matches; contentEquals compares the exact
                                                // characters, so case and spacing must match.
                                                boolean ok = false;

                                                if (userPin.contentEquals("YOUR_PIN_1")) ok = true;
                                                if (userPin.contentEquals("YOUR_PIN_1")) ok = true;
                                                if (userPin.contentEquals("YOUR_PIN_2")) ok = true;
                                                if (userPin.contentEquals("YOUR_PIN_3")) ok = true;

                                                if (ok) {
                                                    uploadCourseToServer(courseItem, userPin);
                                                } else {
                                                    Toast.makeText(getActivity(), "Некорректный пин-код", Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(getActivity(), "Пин-код не может быть пустым", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                                    alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });

                                    alert.show();
                                }
                                break;
                            }

                            // Archiving copies the course's topics and notes into new archive
                            // records, then marks the course with status 4. It deletes nothing, so
                            // the course's own topics and notes stay.
                            case 5: {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle(courseItem.title);
                                dialog.setMessage("Поместить все заметки этого тренинга в Архив ?");
                                dialog.setCancelable(false);
                                dialog.setPositiveButton("В архив", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // Top archive record, with category 9 and the course
                                        // title. It is saved before its _id is copied into the
                                        // sections and notes below, so they hold the id the saved
                                        // topic carries.
                                        CTopic archTopic = new CTopic();
                                        archTopic.title = courseItem.title;
                                        archTopic.category = 9;
                                        archTopic.saveMe();

                                        // Reads the course's topics of category 7, the same
                                        // category that course creation uses for its first lesson.
                                        LTopic topicList = new LTopic(courseItem._id, 7);
                                        for (int i = 0; i < topicList.size(); i++) {
                                            CTopic csTopic = topicList.getList().get(i);
                                            // One archive section of category 31 per course topic,
                                            // linked to the top record through profileID.
                                            CTopic archSection = new CTopic();
                                            archSection.title = csTopic.title;
                                            archSection.category = 31;
                                            archSection.profileID = archTopic._id;
                                            archSection.saveMe();

                                            // The topic's notes in ascending order, so the archive
                                            // copies are saved in that same order.
                                            LNote noteList = new LNote(csTopic._id, "ASC", 0);
                                            for (int j = 0; j < noteList.size(); j++) {
                                                CNote csNote = noteList.getList().get(j);
                                                // Copies title and content only; each copy is
                                                // flagged archive 1 and points to both the top
                                                // record (_id_topic) and its section (_id_head).
                                                CNote archNote = new CNote();
                                                archNote.title = csNote.title;
                                                archNote.content = csNote.content;
                                                archNote.archive = 1;
                                                archNote._id_topic = archTopic._id;
                                                archNote._id_head = archSection._id;
                                                archNote.saveMe();
                                            }
                                        }

                                        // Status 4 is saved last, after all copies, and it hides
                                        // the Archive entry in this course's menu.
                                        courseItem.status = 4;
                                        courseItem.saveMe();
                                        lastItem = courseItem;
                                        updateCourseList();
                                    }
                                });
                                dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                    }
                                });
                                dialog.show();
                                break;
                            }

                            // Delete needs confirmation and the dialog cannot be cancelled by
                            // tapping outside, so only the two buttons close it.
                            case 6: {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle(courseItem.title);
                                dialog.setMessage("Удалить выбранный тренинг вместе со всеми практиками и заметками навсегда (восстановление будет невозможно) ?");
                                dialog.setCancelable(false);
                                dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // Tasks, notes and topics of the course are removed before
                                        // the course record itself.
                                        CTask.deleteByCourse(courseItem);
                                        CNote.deleteByCourse(courseItem);
                                        CTopic.deleteByCourse(courseItem);
                                        courseItem.deleteMe();
                                        lastItem = null;
                                        updateCourseList();
                                    }
                                });
                                dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                    }
                                });
                                dialog.show();
                                break;
                            }
                            default:
                                break;
                        }
                        return true;
                    }
                });

                popup_menu.show();
            }
        };

        // Spacers frame the rows only when at least one course exists; the empty case shows just
        // the header message.
        if (list.size() > 0) {
            addSpace(inflater, container, ws);
        }

        for (int i = 0; i < list.size(); i++) {
            CCourse item = list.getList().get(i);

            // The index i passed here is the position that itemLst reads back from the view tag.
            ws.addView(addViewItem4(inflater, container, item, i, itemLst));
            addDiv(inflater, container, ws);
        }

        if (list.size() > 0) {
            addSpace(inflater, container, ws);
        }

        // Listener for the command rows; the tag is the number passed as the fourth argument of
        // addViewItem5 below.
        View.OnClickListener cmdLst = new View.OnClickListener() {
            public void onClick(View v) {
                int position = (Integer) v.getTag();

                // Only tags 1 and 2 are handled; any other tag shows a "not implemented" toast.
                switch (position) {
                    // Creates a course from the entered name, using list.newOrder() for its order
                    // and level 1, and gives it a first lesson topic.
                    case 1: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        final EditText input = new EditText(getActivity());
                        input.setLines(1);

                        alert.setTitle("Новый тренинг");
                        input.setHint("Введите название");

                        FrameLayout container = new FrameLayout(getActivity());
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        params.leftMargin = Environment.convertDpToPixel(20, getActivity());
                        params.rightMargin = Environment.convertDpToPixel(20, getActivity());
                        input.setLayoutParams(params);
                        container.addView(input);

                        alert.setView(container);
                        input.setFocusable(true);
                        input.setFocusableInTouchMode(true);

                        alert.setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String srcName = input.getText().toString();

                                if (!srcName.isEmpty()) {
                                    // newOrder is read from the list as it stood when the dialog
                                    // was confirmed, so the new course is placed by that list.
                                    CCourse item = new CCourse(srcName, list.newOrder());
                                    item.level = 1;
                                    item.saveMe();

                                    // The topic is built with item._id after item.saveMe(), so it
                                    // links to the id the saved course holds. Category 7 matches
                                    // what the archive action later reads.
                                    CTopic topic = new CTopic("Урок 1", item._id, 7);
                                    topic.order = 1;
                                    topic.saveMe();

                                    // Runs after updateCourseList has replaced list, so the logged
                                    // size is that of the reloaded list, not the one the dialog
                                    // was opened over.
                                    lastItem = item;
                                    updateCourseList();
                                    MainActivity.instance.logEvent("CreateNewCourse", new Integer(list.size()).toString());
                                } else {
                                    Toast.makeText(getActivity(), "Название не может быть пустое", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                        alert.show();
                        break;
                    }

                    // Loads a course from a pasted link; the text is passed to
                    // importCourseFromServer as entered, with no empty check and no trimming.
                    case 2: {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        final EditText input = new EditText(getActivity());
                        input.setLines(1);

                        alert.setTitle("Загрузка тренинга");
                        input.setHint("Скопируйте сюда ссылку");
                        alert.setMessage("Для загрузки нужна ссылка от организатора тренинга");

                        FrameLayout container = new FrameLayout(getActivity());
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        params.leftMargin = Environment.convertDpToPixel(20, getActivity());
                        params.rightMargin = Environment.convertDpToPixel(20, getActivity());
                        input.setLayoutParams(params);
                        container.addView(input);

                        alert.setView(container);
                        input.setFocusable(true);
                        input.setFocusableInTouchMode(true);

                        alert.setPositiveButton("Загрузить", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String uriString = input.getText().toString();
                                importCourseFromServer(uriString, getActivity());
                            }
                        });

                        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

                        alert.show();
                        break;
                    }

                    default:
                        Toast.makeText(getActivity(), "Функция пока не реализована", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The tags 1 and 2 given here pick the branches in cmdLst.
        ws.addView(addViewItem5(inflater, container, "Создать новый тренинг", 1, cmdLst));
        ws.addView(addViewItem5(inflater, container, "Загрузить тренинг по ссылке", 2, cmdLst));
    }

    /**
     * Rebuilds the rows from freshly loaded courses, then renames only this course's tab instead
     * of rebuilding all tabs.
     */
    public void updateCourseItem(CCourse course) {
        list = new LCourse();
        mws.removeAllViews();
        addViewItems(mInflater, mContainer, mws);

        MainActivity.instance.updateTabTitle(course, course.title);
    }

    /**
     * Rebuilds the rows, then rebuilds MainActivity's pager and shows its first page. Status,
     * create, archive and delete changes can add or remove tabs, which a title update would not
     * handle.
     */
    public void updateCourseList() {
        list = new LCourse();
        mws.removeAllViews();
        addViewItems(mInflater, mContainer, mws);

        // baseTabItemID grows by 100 on each full refresh; it must change before setupViewPager
        // runs, since the pager is rebuilt right after.
        MainActivity.instance.baseTabItemID += 100;
        MainActivity.instance.setupViewPager(MainActivity.instance.tabPager);
        MainActivity.instance.tabPager.setCurrentItem(0);
    }

    public void uploadCourseToServer(CCourse course, String userPin) {
    }

    public static void importCourseFromServer(String uriString, Activity activity) {
    }


    /**
     * Title FMenu shows above the list.
     */
    String headerText() {
        return "Список тренингов";
    }

    /**
     * Label FMenu shows on its confirm button.
     */
    String okButtonText() {
        return "Закрыть";
    }

    /**
     * Required by FMenu; the body is empty, so calls change nothing on this screen.
     */
    @Override
    void saveListItem(String label, int lastPosition) {
    }

    /**
     * Confirming closes the host activity, as the back icon does, and the method returns false.
     */
    boolean save() {
        getActivity().finish();
        return false;
    }

    /**
     * Tag string for this fragment, returned to whatever code asks FMenu for it.
     */
    @Override
    public String getFragmentTag() {
        return "CourseList";
    }

    /**
     * Required by FMenu; the body is empty, so the header stays as first drawn.
     */
    @Override
    public void updateHeader() {

    }

    /**
     * Required by FMenu.OnSaveListener; the body is empty, so save events do not reach this list.
     */
    @Override
    public void onSave(int kind, int day, int position, DateManager date) {

    }
}
