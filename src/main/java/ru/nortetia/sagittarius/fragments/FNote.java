/*
 * Shows and edits one note, with its title, text, attached files and an optional reminder task,
 * inside a host activity. The newInstance factories put the note, task, diary-entry or topic ids
 * and a mode string into the fragment's arguments. onCreate turns those arguments into either a
 * CNote built from its id or a new CNote with its links filled in; onCreateView and updateHeader
 * then build the form and the shared header bar around that one object. Attachments arrive through
 * onActivityResult or the microphone dialog and are listed by updateFileList, which also drives
 * audio playback through the shared mediaPlayer and currentFile fields. The mode string decides
 * how saving or closing leaves the screen: "FromTask" and "FromReg" pop back one fragment and
 * refresh a sibling fragment, while any other value finishes the activity and updates the main
 * list.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ru.nortetia.sagittarius.Environment;
import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.MainActivity;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.Settings;
import ru.nortetia.sagittarius.classes.CCourse;
import ru.nortetia.sagittarius.classes.CFile;
import ru.nortetia.sagittarius.classes.CNote;
import ru.nortetia.sagittarius.classes.CRegister;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CTopic;
import ru.nortetia.sagittarius.classes.LFile;
import ru.nortetia.sagittarius.classes.LTopic;

/**
 * Every listener in this class reads and writes the single note object. isNewObject is fixed in
 * onCreate and later picks the header colours, icons, title and status bar colour, so it must be
 * set before onCreateView runs.
 */
public class FNote extends CFragment
{
    // Переменные уровня класса
    CNote note=null; // Заметка
    /**
     * True only when the arguments carried note id 0. It is passed along with the note to
     * updateListItem and updateNoteList when the screen closes after a save.
     */
    boolean isNewObject; // Признак нового объекта
    boolean isEditMode; // Режим редактирования
    EditText titleView;
    EditText textView;
    LinearLayout filesBox;
    /**
     * Read from the arguments with an empty default. It is only tested with contains for
     * "FromTask" and "FromReg", and it is logged with each SaveNote event.
     */
    String mode;
    /**
     * Set when a microphone recording starts, and released and set to null when the user taps the
     * finish button. A new recording releases any leftover instance first.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Shared by every play button in the file list. It holds the player for the row in currentFile
     * and is released when another row is played, when loading fails, or in onDestroyView.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * The row whose audio mediaPlayer currently holds. A second tap on this same row toggles pause
     * and resume instead of reloading; it is cleared when playback completes or fails.
     */
    RelativeLayout currentFile = null;

    // Загрузчик фрагмента, получить заметку
    public static FNote newInstance(CNote note, String mode) {
        FNote fragment = new FNote();
        Bundle args = new Bundle();
        args.putInt("note", note._id);
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    // Создание новой заметки к задаче
    public static FNote newInstance(CTask task, String mode) {
        FNote fragment = new FNote();
        Bundle args = new Bundle();
        args.putInt("note", 0);
        args.putInt("task", task._id);
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    // Создание комментария к событию дневника
    public static FNote newInstance(CTask task, CRegister reg, String mode) {
        FNote fragment = new FNote();
        Bundle args = new Bundle();
        args.putInt("note", 0);
        args.putInt("task", task._id);
        args.putInt("reg", reg._id);
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    // Загрузчик фрагмента, сделать новую заметку
    public static FNote newInstance(int topic) {
        FNote fragment = new FNote();
        Bundle args = new Bundle();
        args.putInt("note", 0);
        args.putInt("topic", topic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();
        int id = param.getInt("note", 0);
        int task_id=param.getInt("task", 0);
        int reg_id=param.getInt("reg", 0);
        int topic=param.getInt("topic", 0);
        mode=param.getString("mode", "");
        if (id==0) {
            // Это активити для новой заметки
            isNewObject=true;
            isEditMode=true;
            note=new CNote();
            // The current profile is the default owner. It is replaced below when a category 7
            // topic or a task supplies its own profile.
            note._id_profile=Settings.profileID;
            note._id_topic=topic;
            note.title="";
            note.content="";
            if (note._id_topic>0) {
                CTopic topicObj=new CTopic(note._id_topic);
                // A category 7 topic carries its own profileID, which the note takes over.
                // _id_work becomes -7, the value updateSubHeader uses to show the course title
                // together with the topic title.
                if (topicObj.category==7) {
                    note._id_profile=topicObj.profileID;
                    note._id_work=-7; // Курс
                }
            }
            // The task link overrides the profile and topic set in the step above. A task of
            // category 7 sets the same -7 marker.
            if (task_id>0) {
                CTask task=new CTask(task_id);
                note._id_task=task_id;
                note._id_profile=task._id_profile;
                note._id_topic=task._id_topic;
                if (task.category==7)
                    note._id_work=-7; // Курс
            }
            // Checked last, so -3 replaces any -7 set by a topic or a task. _id_head keeps the
            // diary entry id.
            if (reg_id>0) {
                note._id_head=reg_id;
                note._id_work=-3; // Комментарий к дневнику
            }
        } else {
            // Это активити для отображения существующей заметки
            isNewObject=false;
            note=new CNote(id);
            isEditMode=true;
        }
    }

    /**
     * The fixed tag for this fragment. The save handlers below find their sibling fragments by
     * tags in the same way.
     */
    @Override public String getFragmentTag() {
        return "NoteForm";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateHeader();
        View view = inflater.inflate(R.layout.fragment_note_form, container, false);

        // Редактор заголовка
        titleView=view.findViewById(R.id.topic);
        // Both fields are filled from the note once, here. askForSave later compares them with
        // note.title and note.content to detect edits, so the comparison starts from these values.
        titleView.setText(note.title);
        textView=view.findViewById(R.id.text);
        textView.setText(note.content);

        TextView titleHeader=view.findViewById(R.id.header1);
        // Tapping a section header moves focus to its field and asks for the soft keyboard with
        // SHOW_IMPLICIT. Returning false lets the touch continue on to normal handling.
        titleHeader.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                titleView.setFocusable(true);
                titleView.setFocusableInTouchMode(true);
                titleView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(titleView, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });
        TextView textHeader=view.findViewById(R.id.header2);
        // Does the same as the title header, but for the text field.
        textHeader.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
                textView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        // Настраиваем фокусировку полей для редактирования
        if (isEditMode) {
            if (isNewObject) {
                titleView.setFocusable(true);
                titleView.setFocusableInTouchMode(true);
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
            } else {
                textView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        return false;
                    }
                });
            }
            titleView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    return false;
                }
            });
        }


        //  Блок вложений файлов
        filesBox = view.findViewById(R.id.files_box);
        updateFileList();
        ImageView attachButton=view.findViewById(R.id.attach_button);
        // The menu offers item ids 5, 1 and 4, and each id selects a case below. Id 1 launches an
        // image picker and id 4 launches a picker for any file; their request codes, 300 and 600,
        // are matched in onActivityResult. On Android P and later, a divider separates group 1
        // from group 2.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
                    popup_menu.getMenu().setGroupDividerEnabled(true);
                popup_menu.getMenu().add(1, 5, 1,"Записать аудио");
                popup_menu.getMenu().add(2, 1, 2,"Добавить фото");
                popup_menu.getMenu().add(2, 4, 3,"Добавить файл");
                popup_menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item){
                        switch (item.getItemId())
                        {
                            case 1: // Прикрепление фото
                                // The picker only starts when checkStoragePermission returns true;
                                // otherwise this tap does nothing more. If no app can handle the
                                // picker, the ActivityNotFoundException is turned into a toast.
                                if (Environment.checkStoragePermission(getActivity())) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, 300);
                                    } catch (ActivityNotFoundException e1) {
                                        Toast.makeText(getActivity(), "Не удалось найти приложение для выбора фото", Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case 2: // Прикрепление видео
                                if (Environment.checkStoragePermission(getActivity())) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setType("video/*");
                                        startActivityForResult(intent, 400);
                                    } catch (ActivityNotFoundException e1) {
                                        Toast.makeText(getActivity(), "Не удалось найти приложение для выбора видео", Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case 3: // Прикрепление аудио файла
                                if (Environment.checkStoragePermission(getActivity())) {
                                    try {
                                        Intent audio_picker_intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(audio_picker_intent, 500);
                                    } catch (ActivityNotFoundException e1) {
                                        Toast.makeText(getActivity(), "Не удалось найти приложение для выбора аудио файла", Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case 4: // Прикрепление произвольного файла
                               if (Environment.checkStoragePermission(getActivity())) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("*/*");
                                        startActivityForResult(intent, 600);
                                    } catch (ActivityNotFoundException e1) {
                                        Toast.makeText(getActivity(), "Не удалось найти приложение для выбора файла", Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case 5: // Аудио запись
                                // Without record-audio permission the tap ends here. It returns
                                // true so the menu treats the tap as handled.
                                if (!Environment.checkRecordAudioPermission(getActivity()))
                                    return true;
                                // Спросим в диалоге готовность записывать аудио
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle("Запись аудио файла");
                                dialog.setMessage("с микрофона");
                                // The first dialog can be cancelled; cancelling or pressing
                                // "Отмена" does nothing, and no recorder is created.
                                dialog.setCancelable(true);
                                dialog.setPositiveButton("Начать запись", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int arg1) {
                                        // Включаем еще один диалог - с ожиданием завершения записи
                                        File outFile;
                                        try {
                                            // Уничтожаем объект рекордера, если он был
                                            if (mediaRecorder != null) {
                                                mediaRecorder.release();
                                                mediaRecorder = null;
                                            }
                                            // Создаем новый файл
                                            outFile=File.createTempFile("mic", ".mp4", getActivity().getCacheDir());
                                            // Включаем запись в файл
                                            mediaRecorder = new MediaRecorder();
                                            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                                            mediaRecorder.setOutputFile(outFile.getAbsolutePath());
                                            // Можно начинать
                                            mediaRecorder.prepare();
                                            mediaRecorder.start();
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), "При аудиозаписи возникла ошибка", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                        dialog.setTitle("Идет запись аудио файла");
                                        dialog.setMessage("говорите в микрофон");
                                        // This dialog cannot be cancelled, so its single button is
                                        // the way to stop the recording and to attach the result.
                                        dialog.setCancelable(false);
                                        dialog.setPositiveButton("Завершить", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface d, int arg1) {
                                                // Пользователь завершил запись
                                                if (mediaRecorder!=null) {
                                                    mediaRecorder.stop();
                                                    mediaRecorder.release();
                                                    mediaRecorder = null;
                                                    // Сохраняем в заметку ссылку на файл
                                                    Uri fileUri=Uri.fromFile(outFile);
                                                    // The note is saved first when its _id is 0, so that
                                                    // the CFile created next can be tied to a stored
                                                    // note.
                                                    if (note._id==0)
                                                        note.saveMe(); // Создаем запись
                                                    CFile fileDB=new CFile(note);
                                                    if (Environment.copyFileToStorage(getActivity(), fileUri, fileDB)) {
                                                        LFile files = new LFile(note);
                                                        // The name comes from the number of audio files
                                                        // already on the note plus one. With two existing
                                                        // audio files, the new one becomes "audio3".
                                                        int count = files.audioFileCount() + 1;
                                                        fileDB.title = "audio" + (new Integer(count)).toString();
                                                        // "mic/audio" contains "audio", so updateFileList
                                                        // gives this row a play button. The same string is
                                                        // passed as the MIME type when the file is opened.
                                                        fileDB.type = "mic/audio";
                                                        fileDB.saveMe();
                                                        updateFileList();
                                                        MainActivity.instance.logEvent("FileAttach", "Mic-Record-OK");
                                                    } else{
                                                        MainActivity.instance.logEvent("FileAttach", "Mic-Record-Error");
                                                    }
                                                    // The temporary file is deleted whether or not the
                                                    // copy succeeded, so a failed copy loses the
                                                    // recording.
                                                    outFile.delete();
                                                }
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                });
                                dialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Пользователь отментил
                                    }
                                });
                                dialog.create().show();
                                break;
                            default: break;
                        }
                        return true;
                    }
                });
                popup_menu.show();
            }
        });

        // Кнопка завершает редактирование и сохраняет заметку
        Button okButton=view.findViewById(R.id.ok_button);
        if (isEditMode)
            okButton.setText("Сохранить");
        else
            okButton.setText("Закрыть");
        // The button saves the note, then leaves the screen according to mode. For "FromTask" and
        // "FromReg" it first hides the keyboard from the focused view, because only the fragment
        // goes away while the activity stays.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.instance.logEvent("SaveNote", mode);
                saveNoteParams();
                if (mode.contains("FromTask")) { // От задачи
                    FragmentActivity activity=(FragmentActivity) getActivity();
                    View focus = activity.getCurrentFocus();
                    if (focus!=null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    // backFragment runs before the sibling lookups. Each sibling is null-checked
                    // because either one may be absent from the fragment manager, and every
                    // sibling that is found gets the saved note and isNewObject.
                    activity.backFragment();
                    FTaskNotes fr1=(FTaskNotes) activity.getFragmentManager().findFragmentByTag("TaskNoteList");
                    if (fr1!=null)
                        fr1.updateNoteList(note, isNewObject);
                    FTask fr2=(FTask) activity.getFragmentManager().findFragmentByTag("TaskForm");
                    if (fr2!=null)
                        fr2.updateNoteList(note, isNewObject);
                } else if (mode.contains("FromReg")) { // От дневника
                    FragmentActivity activity=(FragmentActivity) getActivity();
                    View focus = activity.getCurrentFocus();
                    if (focus!=null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    // After going back, the diary form is told to reload its comment, if that form
                    // is found by its tag.
                    activity.backFragment();
                    FRegForm fr=(FRegForm) activity.getFragmentManager().findFragmentByTag("RegForm");
                    if (fr!=null)
                        fr.updateComment();
                } else { // Из основной ленты
                    // In the main-list case the activity is finished and MainActivity.instance
                    // refreshes the list entry for the saved note.
                    getActivity().finish();
                    MainActivity.instance.updateListItem(note, isNewObject);
                }
            }
        });
        return view;
    }

    // Спрашиваем о сохранении изменений
    public boolean askForSave() {
        boolean changed=false;
        if ((note.title!=null)&&(!note.title.contentEquals(titleView.getText()))) {
             changed=true;
        }
        if ((note.content!=null)&&(!note.content.contentEquals(textView.getText()))) {
            changed=true;
        }
        if (changed) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Внимание");
            dialog.setMessage("Текст заметки был изменен, сохранить изменения ?");
            dialog.setCancelable(false);
            // Saving here follows the same steps as the OK button: log the event, call
            // saveNoteParams, then leave according to mode, refreshing the task or diary siblings
            // or the main list.
            dialog.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    // Сохраняем
                    MainActivity.instance.logEvent("SaveNote", mode);
                    saveNoteParams();
                    if (mode.contains("FromTask")) { // От задачи
                        FragmentActivity activity=(FragmentActivity) getActivity();
                        View view = activity.getCurrentFocus();
                        if (view!=null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        activity.backFragment();
                        FTaskNotes fr1=(FTaskNotes) activity.getFragmentManager().findFragmentByTag("TaskNoteList");
                        if (fr1!=null)
                            fr1.updateNoteList(note, isNewObject);
                        FTask fr2=(FTask) activity.getFragmentManager().findFragmentByTag("TaskForm");
                        if (fr2!=null)
                            fr2.updateNoteList(note, isNewObject);
                    } else if (mode.contains("FromReg")) { // От дневника
                        FragmentActivity activity=(FragmentActivity) getActivity();
                        View view = activity.getCurrentFocus();
                        if (view!=null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        activity.backFragment();
                        FRegForm fr=(FRegForm) activity.getFragmentManager().findFragmentByTag("RegForm");
                        if (fr!=null)
                            fr.updateComment();
                    } else { // Из основной ленты
                        getActivity().finish();
                        MainActivity.instance.updateListItem(note, isNewObject);
                    }
                }
            });
            // "FromTask" and "FromReg" go back one fragment here, as the save path does. Every other
            // mode finishes the activity, and no list is refreshed.
            dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                // Discarding leaves without saving. The note object keeps its stored title and
                // content, because only saveNoteParams copies the field text into it.
                public void onClick(DialogInterface dialog, int arg1) {
                    // Пользователь отказался от сохранения
                    if (mode.contains("FromTask") || mode.contains("FromReg")) { // От задачи или дневника
                        FragmentActivity activity=(FragmentActivity) getActivity();
                        View view = activity.getCurrentFocus();
                        if (view!=null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        activity.backFragment();
                    } else {
                        getActivity().finish();
                    }

                }
            });
            dialog.show();
            return true;

        }
        return false;
    }


    /**
     * Fills appComment with what the note is attached to, checked in priority order: task, then
     * the course marker -7, then topic, otherwise empty. The -7 branch is only reached when
     * _id_task is 0. For topics of category 24 or 18, a fixed phrase replaces the topic title.
     */
    public void updateSubHeader() {
        if (note._id_task>0) {
            // Заметка основана на признаке задачи, покажем ее
            CTask task=new CTask(note._id_task);
            if (note._id_work==-3) {
                // Это комментарий к регистру
                appComment.setText(task.title);
            } else {
                appComment.setText(task.title);
            }
        } else if (note._id_work==-7) {
            // Заметка основана на признаке курса, покажем его
            CCourse course=new CCourse(note._id_profile);
            // The course is built from the note's profile id, and its title is joined with the
            // topic title by " - ".
            CTopic topic=new CTopic(note._id_topic);
            appComment.setText(course.title+" - "+topic.title);
        } else if (note._id_topic>0) {
            CTopic topic=new CTopic(note._id_topic);
            appComment.setText(topic.title);
            if (topic.category == 24)
                appComment.setText("для фокуса дня");
            if (topic.category == 18)
                appComment.setText("для дневника");
        } else
            appComment.setText("");

        // Значок напоминания показываем только для заметок без привязки к задаче
        if (note._id_task==0)
            alarmIcon.setVisibility(View.VISIBLE);
        else
            alarmIcon.setVisibility(View.INVISIBLE);
        // The icon is reset to the "off" image on every call, so a task whose alarms were switched
        // off shows the plain icon again after a refresh.
        alarmIcon.setImageResource(R.drawable.ico_tool_alarm_on);
        // A positive _id_work is read as a task id. If that task has alarms on and category 15,
        // the daily count is appended to the comment; for example, alarm_param 3 gives " / 3 увдл.
        // в день", and the icon switches to the "set" image.
        if (note._id_work>0) {
            CTask task=new CTask(note._id_work);
            if (task.alarm_on && (task.category == 15)) {
                appComment.setText(appComment.getText() + " / " + Integer.toString(task.alarm_param) + " увдл. в день");
                alarmIcon.setImageResource(R.drawable.ico_tool_alarm_set);
            }
        }
    }


    /**
     * Restyles the shared app bar for this screen and sets the listeners on its nav, tool and
     * alarm icons. refreshFragment calls it again, so every listener is assigned anew on each call
     * and the listener from the previous call is replaced.
     */
    public void updateHeader()  {
        // Скрываем заголовок приложения, показываем комментарий
        appTitle.setVisibility(View.INVISIBLE);
        appComment.setVisibility(View.VISIBLE);
        // The bar height is 82 dp converted to pixels and rounded by adding 0.5 before the cast.
        // At density 2.75, 82 × 2.75 = 225.5, plus 0.5 gives 226.0, so the height is 226.
        float scale = getResources().getDisplayMetrics().density;
        int heightAppBar =  (int) ((50 + 32) * scale + 0.5f);
        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        lp.height = heightAppBar;
        appBar.setLayoutParams(lp);
        // A single line keeps long course and topic titles from growing the fixed-height bar.
        appComment.setMaxLines(1);
        if (isNewObject)
            appComment.setTextColor(getResources().getColor(R.color.white70));
        else
            appComment.setTextColor(getResources().getColor(R.color.black40));
        updateSubHeader();

        // Кнопки нашего блока зависят от вида
        if (isNewObject)
            appBar.setBackgroundColor(getResources().getColor(R.color.purply_pink));
        else
            appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue));
        // A new note shows a close icon and an existing note shows a back icon; both are handled
        // by the same nav listener below.
        if (isNewObject)
            navIcon.setImageResource(R.mipmap.ico_nav_close);
        else
            navIcon.setImageResource(R.mipmap.ico_nav_back);

        // Справа вызываем всплывающее меню
        toolIcon.setVisibility(View.VISIBLE);
        toolIcon.setImageResource(R.mipmap.ico_nav_more);
        toolIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
                    popup_menu.getMenu().setGroupDividerEnabled(true);
                // The "focus of the day" and "regular practice" items appear only while _id_work
                // is not a positive task id. Archive and delete are offered in every case.
                if (note._id_work<=0) {
                    popup_menu.getMenu().add(1, 2, 2, "Сделать фокусом дня");
                }
                if (note._id_work<=0) {
                    popup_menu.getMenu().add(1, 3, 3, "Создать регулярную практику");
                }
                popup_menu.getMenu().add(2, 4, 4, "Поместить в архив");
                popup_menu.getMenu().add(2, 5, 5,"Удалить заметку");
                popup_menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item){
                        switch (item.getItemId())
                        {
                            case 1: // Включить напоминания по заметке
                                CTask task = new CTask(note.title, CTask.TaskPeriodType.Day, new CTopic(), 15);
                                task.alarm_on=true;
                                task.alarm_param=3;
                                task.alarm_mode=4;
                                task.time_mode=FTask.TASK_TIME_DAY_MULTI;
                                task.saveMe();
                                note._id_work=task._id;
                                note.saveMe();
                                updateSubHeader();
                                alarmIcon.setVisibility(View.VISIBLE);
                                alarmIcon.setImageResource(R.drawable.ico_tool_alarm_set);
                                break;
                            case 2: // Делаем фокусом дня
                                // Создаем задачу от заметки и завершаем с переходом на активность
                                String header="Фокус дня";
                                // Uses the first topic from LTopic(22). If none exists, it creates
                                // and saves a topic named "Фокус дня" with category 22.
                                LTopic list=new LTopic(22);
                                CTopic topic;
                                if (list.size()>0)
                                    topic=list.getList().get(0);
                                else {
                                    topic=new CTopic(header, 0, 22);
                                    topic.saveMe();
                                }
                                // Makes a category 11 day task that copies the note's title and
                                // text. Linking it through _id_work hides the focus and practice
                                // items from later menus.
                                task=new CTask(note.title, CTask.TaskPeriodType.Day, topic, 11);
                                task.description=note.content;
                                task.saveMe();
                                note._id_work=task._id;
                                note.saveMe();
                                // The activity is finished before MainActivity switches to tab 1.
                                // If the today list is found by its tag, sub-toolbar entry 1 is
                                // selected and the list is told to update.
                                getActivity().finish();
                                // Показываем результат работы пользователя - переключаемся на экран планов
                                MainActivity.instance.setActiveTab(1);
                                FTodayList frag=(FTodayList) MainActivity.instance.getFragmentManager().findFragmentByTag(MainActivity.instance.tabTodayFragTag);
                                if (frag!=null) {
                                    frag.subTollBar.setSelected(1);
                                    frag.onSubToolBarChange();
                                }
                                Toast.makeText(getActivity(), "Заметка сделана фокусом дня", Toast.LENGTH_LONG).show();
                                break;
                            case 3: // Создаем регулярную практику
                                // Opens a task form in "RepeatByNote" mode, with this note's id,
                                // as a child fragment of this screen.
                                setChildFragment(FTask.newInstance("RepeatByNote", note._id));
                                break;
                            case 4: // Помещаем в архив
                                // Opens the topic list for the current profile in "ArchiveNote"
                                // mode with this note's id, as a child fragment.
                                setChildFragment(FTopicList.newInstance(Settings.profileID, "ArchiveNote", note._id));
                                break;
                            case 5: // Удаление заметки
                                // Deletion must be confirmed, and this dialog cannot be cancelled
                                // by tapping outside it. On confirm, deleteMe runs, the activity
                                // finishes, and updateListItem is called with true for this note.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle("Удаление заметки");
                                dialog.setMessage("Восстановить заметку будет невозможно, удалить навсегда ?");
                                dialog.setCancelable(false);
                                dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // Удаление подтверждено
                                        note.deleteMe();
                                        getActivity().finish();
                                        MainActivity.instance.updateListItem(note, true);
                                    }
                                });
                                dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // Пользователь отменил
                                    }
                                });
                                dialog.show();
                                break;
                            default: break;
                        }
                        return true;
                    }
                });
                popup_menu.show();
            }
        });

        // Значок сигнала попросим сделать задачу важной и поставим напоминание, если задачи нет
        alarmIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Справа вызываем всплывающее меню
                PopupMenu popup_menu = new PopupMenu(getActivity(), view);
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
                    popup_menu.getMenu().setGroupDividerEnabled(true);
                if (note._id_work>0) {
                    CTask task=new CTask(note._id_work);
                    if (task.alarm_on && (task.category==15))
                        popup_menu.getMenu().add(1, 100, 0,"Отключить напоминания");
                }
                popup_menu.getMenu().add(2, 1, 1,"Напоминать 1 раз в день");
                popup_menu.getMenu().add(2, 3, 3,"Напоминать 3 раза в день");
                popup_menu.getMenu().add(2, 7, 7,"Напоминать 7 раз в день");
                popup_menu.getMenu().add(2,12,12,"Напоминать 12 раз в день");
                popup_menu.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item){
                        // An existing _id_work task is reused only if it has category 15.
                        // Otherwise a new category 15 day task named after the note takes over the
                        // link, and the old task is left unchanged.
                        if (item.getItemId() != 100) {
                            // Включаем периодическую задачу с напоминаниями
                            CTask task;
                            if (note._id_work>0) {
                                 // Если такая задача уже была - редактируем ее
                                task = new CTask(note._id_work);
                                if (task.category != 15)
                                    task = new CTask(note.title, CTask.TaskPeriodType.Day, new CTopic(), 15);
                            } else
                                task = new CTask(note.title, CTask.TaskPeriodType.Day, new CTopic(), 15);
                            task.alarm_on=true;
                            // The chosen id goes straight into alarm_param, so the ids 1, 3, 7 and
                            // 12 must stay equal to the counts shown in the menu.
                            task.alarm_param=item.getItemId();
                            task.alarm_mode=4;
                            task.time_mode=FTask.TASK_TIME_DAY_MULTI;
                            task.saveMe();
                            note._id_work=task._id;
                            note.saveMe();
                            updateSubHeader();
                        } else {
                            // Выключаем все напоминалки
                            if (note._id_work>0) {
                                CTask task=new CTask(note._id_work);
                                if (task.category==15) {
                                    task.alarm_on=false;
                                    task.saveMe();
                                    updateSubHeader();
                                }
                            }
                        }
                        return true;
                    }
                });
                popup_menu.show();
            }
        });

        // Заголовок экрана зависит от вида заметки
        if (isNewObject)
            toolHeader.setText("Новая заметка");
        else
            toolHeader.setText("Заметка");
        if (note._id_work==-3)
            toolHeader.setText("Комментарий");

        // When askForSave returns true, its dialog will close the screen. Only when nothing
        // changed does this handler close the screen directly, using the same mode split as the
        // save paths.
        navIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (!askForSave()) {
                    // Если нечего сохранять, тогда закрываем окно
                    if (mode.contains("FromTask") || mode.contains("FromReg")) {
                        FragmentActivity activity = (FragmentActivity) getActivity();
                        View view1 = activity.getCurrentFocus();
                        if (view1 != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                        }
                        activity.backFragment();
                    } else {
                        getActivity().finish();
                    }
                }
            }
        });


        // Обеспечиваем работу статус бара
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Получаем окно
            Window window = getActivity().getWindow();
            // Говорим, что оно будет рисовать бекграунды
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Перекрашиваем статус бар под тему
            if (isNewObject)
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_back2));
            else
                window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
        }
    }

    /**
     * Copies both fields into the note and saves it. An empty title becomes "Заметка", so no note
     * is saved from here with an empty title; a title made only of spaces is not empty and is kept
     * as entered.
     */
    private void saveNoteParams() {
        // Подготовка к сохранению записи
        note.title=titleView.getText().toString();
        note.content=textView.getText().toString();
        if (note.title.isEmpty())
            note.title="Заметка";
        note.saveMe();
    }

    @Override
    public void refreshFragment() {
        // Rebuilds only the header bar and its listeners; the form fields and the file list are
        // not touched.
        updateHeader();
    }

    /**
     * Adds text from outside the form. It replaces the field when the field is empty and otherwise
     * appends the text on a new line: a field "a" plus "b" becomes "a\nb". Only the field changes;
     * nothing is stored until the note is saved.
     */
    public void setNoteText(String text) {
        // Задаем текст заметки из внешнего источника
        if (textView.getText().toString().isEmpty())
            textView.setText(text);
        else
            textView.setText(textView.getText().toString()+"\n"+text);
    }

    /**
     * Clears the box and rebuilds it from LFile(note) when the note has an id; an unsaved note (id
     * 0) uses the no-argument LFile instead. A header row is added only when the list has entries.
     * Each row carries its CFile as the tag of both the row and the title, while the play icon of
     * an audio row carries the row itself, which playLst compares with currentFile.
     */
    public void updateFileList() {
        filesBox.removeAllViews();
        final LayoutInflater inflater=getActivity().getLayoutInflater();
        // Перестраиваем список файлов заново
        LFile list=new LFile();
        if (note._id!=0)
            list=new LFile(note);
        // One listener serves every title, because it reads the CFile from the tag of the view
        // that was tapped.
        View.OnClickListener onClickLst = new View.OnClickListener() {
            public void onClick(View v) {
                // Вызываем всплывающее меню для файла с командами
                // Получаем файл из односвязного тага
                final CFile fileDB=(CFile)v.getTag();

                PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                popup_menu.getMenu().add(0, 1, 1, "Открыть файл");
                popup_menu.getMenu().add(0, 2,3, "Переименовать файл");
                popup_menu.getMenu().add(0, 3, 3,"Удалить файл");
                popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: // Открыть файл
                                // The stored path is wrapped in a content URI through
                                // FileProvider, and read permission is granted on the intent. The
                                // stored type is passed as the MIME type, and the intent starts
                                // only if some activity resolves it; otherwise a toast is shown.
                                File file = new File(fileDB.path);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri uri = FileProvider.getUriForFile(getActivity(), "ru.nortetia.zen.free", file);
                                intent.setDataAndType(uri, fileDB.type);

                                PackageManager pm = getActivity().getPackageManager();
                                if (intent.resolveActivity(pm) != null) {
                                    startActivity(intent);
                                } else
                                    Toast.makeText(getActivity(), "Не удалось открыть файл", Toast.LENGTH_LONG).show();
                                break;
                            case 2: // Переименовать файл
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                final EditText input = new EditText(getActivity());
                                input.setLines(1);
                                alert.setTitle("Переименование файла");
                                input.setHint("Введите новое имя файла");
                                alert.setMessage(fileDB.title);
                                FrameLayout container = new FrameLayout(getActivity());
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.leftMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                                params.rightMargin = Environment.convertDpToPixel(20, MainActivity.instance);
                                input.setLayoutParams(params);
                                container.addView(input);
                                alert.setView(container);
                                input.setFocusable(true);
                                input.setFocusableInTouchMode(true);

                                // An empty name is refused with a toast and leaves the record
                                // unchanged. A non-empty name is saved and the list is rebuilt so
                                // that the row shows it.
                                alert.setPositiveButton("Переименовать", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Отметка Ок переименовывает файл
                                        String title = input.getText().toString();
                                        if (!title.isEmpty()) {
                                            fileDB.title = title;
                                            fileDB.saveMe();
                                            updateFileList();
                                        } else {
                                            Toast.makeText(MainActivity.instance.getApplicationContext(), "Имя файла не может быть пустым", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Пользователь отменил
                                    }
                                });
                                alert.show();
                                break;
                            case 3: // Удалить файл
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setTitle("Удаление файла");
                                dialog.setMessage("Удалить навсегда файл: "+fileDB.title+" ?");
                                dialog.setCancelable(false);
                                dialog.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // Удаление подтверждено
                                        File file = new File(fileDB.path);
                                        file.delete();
                                        if(file.exists()){
                                            // Ошибка удаления файла
                                            Toast.makeText(getActivity(), "Не удалось удалить файл", Toast.LENGTH_LONG).show();
                                        } else {
                                            // Удаляем запись базы
                                            fileDB.deleteMe();
                                            // Перестраиваем список файлов
                                            updateFileList();
                                        }
                                    }
                                });
                                dialog.setNegativeButton("Отменить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // Действие отменено
                                    }
                                });
                                dialog.show();
                                break;
                            default: break;
                        }
                        return true;
                    }
                });
                popup_menu.show();
            }
        };
        // A tap on the current row toggles pause and resume. A tap on another row releases the old
        // player, clears the old row's marking, and then starts a new player for the tapped row.
        View.OnClickListener playLst = new View.OnClickListener() {
            public void onClick(View v) {
                // Для выбранного файла включаем или ставим на паузу воспроизведение
                // Получаем файл который будем воспроизводить из односвязного тага
                RelativeLayout fileView=(RelativeLayout)v.getTag();
                if (fileView==currentFile) {
                    if (mediaPlayer!=null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            markPlaingFile(false);
                        } else {
                            mediaPlayer.start();
                            markPlaingFile(true);
                        }
                    }
                } else {
                    // Переключаем плеер на новый файл
                    if (mediaPlayer!=null)
                        mediaPlayer.release();
                    // Called while currentFile still points at the old row, so it is the old row's
                    // bold title and stop icon that are reset.
                    markPlaingFile(false);
                    CFile file=(CFile)fileView.getTag();
                    mediaPlayer=new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // When playback ends on its own, the row is unmarked and currentFile is
                    // cleared. The next tap on that row then starts a new player rather than
                    // resuming the finished one.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Файл закончился, установим для него соответсвующую иконку
                            markPlaingFile(false);
                            currentFile=null;
                        }
                    });
                    // prepare blocks until the file is ready. On IOException the player is
                    // released and both fields are cleared, so the next tap starts clean.
                    try {
                        mediaPlayer.setDataSource(getActivity(), FileProvider.getUriForFile(getActivity(), "ru.nortetia.zen.free", new File(file.path)));
                        mediaPlayer.prepare();
                        mediaPlayer.setVolume(1f, 1f);
                        mediaPlayer.start();
                        // currentFile is set before markPlaingFile(true) so that the new row, not
                        // the old one, gets the bold title and the stop icon.
                        currentFile=fileView;
                        markPlaingFile(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        currentFile = null;
                        Toast.makeText(getActivity(), "Не удалось воспроизвести файл", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        // Начинаем перечислять список файлов
        if (list.size()>0) {
            TextView fileView = (TextView) inflater.inflate(R.layout.file_note_header, filesBox, false);
            filesBox.addView(fileView);
        }
        for (int i=0; i<list.size(); i++) {
            CFile fileItem = list.getList().get(i);
            // Вставляем скомбинированную разметку 2 элементов - из группы и из списка
            RelativeLayout fileView = (RelativeLayout)inflater.inflate(R.layout.file_task_item, filesBox, false);
            TextView fileTitle = fileView.findViewById(R.id.title);
            fileTitle.setText(fileItem.title);
            fileTitle.setTag(fileItem);
            fileView.setTag(fileItem);
            fileTitle.setOnClickListener(onClickLst);
            if (fileItem.type.contains("audio")) {
                ImageView filePlay = fileView.findViewById(R.id.image);
                filePlay.setVisibility(View.VISIBLE);
                filePlay.setTag(fileView);
                filePlay.setOnClickListener(playLst);
            }
            filesBox.addView(fileView);
        }
    }

    /**
     * Works only on currentFile, so callers must keep this order: unmark before switching rows and
     * mark after assigning the new row. With a null currentFile it does nothing.
     */
    private void markPlaingFile(boolean play) {
        // Помечает воспроизводимый трек кнопкой и жирностью шрифта
        if (currentFile!=null) {
            TextView fileTitle = currentFile.findViewById(R.id.title);
            if (play)
                fileTitle.setTypeface(null, Typeface.BOLD);
            else
                fileTitle.setTypeface(null, Typeface.NORMAL);
            ImageView fileIcon = currentFile.findViewById(R.id.image);
            if (play)
                fileIcon.setImageResource(R.drawable.ico_stop);
            else
                fileIcon.setImageResource(R.drawable.ico_play);
        }
    }

    /**
     * Handles request codes 300, 400, 500 and 600 in the same way when the result is RESULT_OK:
     * save the note if its id is 0, build a CFile for it, copy the picked content into storage,
     * and only on success save the record and rebuild the list. Other request codes and cancelled
     * results do nothing. The branches differ only in the logged event name.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        if (( requestCode == 300 )&&(resultCode== Activity.RESULT_OK)) {
            // Из выбора файла фото
            Uri imageUri=data.getData();
            if  (note._id==0)
                note.saveMe(); // Создаем запись
            CFile fileDB=new CFile(note);
            if (Environment.copyFileToStorage(getActivity(), imageUri, fileDB)) {
                fileDB.saveMe();
                updateFileList();
                MainActivity.instance.logEvent("FileAttach", "Note-Photo-OK");
            } else {
                // Ошибка
                MainActivity.instance.logEvent("FileAttach", "Note-Photo-Error");
            }
        } else if (( requestCode == 400 )&&(resultCode== Activity.RESULT_OK)) {
            // Прикрепление видео файла
            Uri videoUri=data.getData();
            if  (note._id==0)
                note.saveMe(); // Создаем запись
            CFile fileDB=new CFile(note);
            if (Environment.copyFileToStorage(getActivity(), videoUri, fileDB)) {
                fileDB.saveMe();
                updateFileList();
                MainActivity.instance.logEvent("FileAttach", "Note-Video-OK");
             } else{
                // Ошибка
                MainActivity.instance.logEvent("FileAttach", "Note-Video-Error");
            }
        } else if (( requestCode == 500 )&&(resultCode== Activity.RESULT_OK)) {
            // Прикрепление аудио файла
            Uri audioUri=data.getData();
            if  (note._id==0)
                note.saveMe(); // Создаем запись
            CFile fileDB=new CFile(note);
            if (Environment.copyFileToStorage(getActivity(), audioUri, fileDB)) {
                fileDB.saveMe();
                updateFileList();
                MainActivity.instance.logEvent("FileAttach", "Note-Audio-OK");
            } else{
                // Ошибка
                MainActivity.instance.logEvent("FileAttach", "Note-Audio-Error");
            }
        } else if (( requestCode == 600 )&&(resultCode== Activity.RESULT_OK)) {
            // Прикрепление любого файла
            Uri fileUri=data.getData();
            if  (note._id==0)
                note.saveMe(); // Создаем запись
            CFile fileDB=new CFile(note);
            if (Environment.copyFileToStorage(getActivity(), fileUri, fileDB)) {
                fileDB.saveMe();
                updateFileList();
                MainActivity.instance.logEvent("FileAttach", "Note-File-OK");
            } else{
                // Ошибка
                MainActivity.instance.logEvent("FileAttach", "Note-File-Error");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Playback stops together with the view because the player is released here.
        if (mediaPlayer!=null) mediaPlayer.release();
    }

}
