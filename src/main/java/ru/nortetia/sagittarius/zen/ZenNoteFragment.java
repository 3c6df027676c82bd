/*
 * Builds and drives the editing screen for one record of four kinds (daily task, alarm, diary
 * entry or info note), chosen in onCreate from the fragment arguments. onCreate loads or creates
 * the item and sets isNewObject. onCreateView then fills the shared header through updateHeader,
 * shapes the title and comment editors per category, and adds extra panels through
 * updateNoteItems, which the update*View methods refresh from the shared item and view fields.
 * Edits are written back by saveNoteParams from the OK button or the save dialog, while several
 * panel menus write fields straight away with saveMe. For alarms, startZenProgram and
 * finishZenProgram switch activity, save, rewrite the header and play a sound, and
 * finishZenProgram also resets the period and cancels scheduled AlarmReceiver broadcasts.
 */
package ru.nortetia.sagittarius.zen;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import ru.nortetia.sagittarius.AlarmReceiver;
import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.LItem;
import ru.nortetia.sagittarius.fragments.CFragment;
import ru.nortetia.sagittarius.fragments.FMenu;
import ru.nortetia.sagittarius.fragments.FTopicList;

/**
 * Фрагмент для редактирования заметки дзен.
 */
public class ZenNoteFragment extends CFragment implements FMenu.OnSaveListener {

  /**
   * The record being edited. In add mode this empty instance is replaced only when param matches
   * one of the four category keys, and is kept as is otherwise, for example with the default param
   * "Note". In edit mode it is always replaced by the loaded record. mode and param hold the raw
   * argument strings, and isNewObject, derived from mode, drives labels, colors, focus and which
   * panels appear.
   */
  CItem item = new CItem();
  String mode, param;
  boolean isNewObject;

  /**
   * Создание фрагмента с аргументами.
   */
  public static ZenNoteFragment newInstance(String mode, String param, long pointer, int id) {
    // Packs the four values into the arguments read back by onCreate. pointer is used only as the
    // start of a new diary entry, and id only to load an existing record.
    ZenNoteFragment fragment = new ZenNoteFragment();
    Bundle args = new Bundle();
    args.putString("mode", mode);
    args.putString("param", param);
    args.putLong("pointer", pointer);
    args.putInt("id", id);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Инициализация записи по аргументам фрагмента.
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Missing arguments fall back to "Add" and "Note", that is, a new record. "Note" matches none
    // of the category keys below, so item then stays the empty instance from the field
    // initializer.
    mode = args.getString("mode", "Add");
    param = args.getString("param", "Note");
    long pointer = args.getLong("pointer", 0);
    int id = args.getInt("id", 0);
    // Работаем в зависимости от режима запуска.
    if (mode.contains("Add")) {isNewObject = true;}
    else isNewObject = false;
    // The checks use contains and are not exclusive, so a param holding several keys ends with the
    // item of the last matching line. Each new item is built with the value CItem.nextOrder
    // returns for its own category.
    if (isNewObject) {
      if (param.contains("DailyTask")) item = new CItem(CItem.ZEN_ITEM_CATEGORY_DAILY, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_DAILY));
      if (param.contains("DailyAlarm")) item = new CItem(CItem.ZEN_ITEM_CATEGORY_ALARM, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_ALARM));
      if (param.contains("DiaryNote")) item = new CItem(CItem.ZEN_ITEM_CATEGORY_DIARY, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_DIARY));
      if (param.contains("InfoNote")) item = new CItem(CItem.ZEN_ITEM_CATEGORY_NOTE, CItem.nextOrder(CItem.ZEN_ITEM_CATEGORY_NOTE));
      // Only a new diary entry takes pointer as its start, and updateHeader later shows this start
      // as the subheader date.
      if (param.contains("DiaryNote")) item.start = pointer;
    }
    else {
      // An existing record is loaded by id. A stopped alarm gets a fresh period from today, so the
      // period shown starts today rather than at its old dates. The change stays in memory until
      // something calls saveMe.
      item = new CItem(id);
      // Для выключенных тревог устанавливаем неделю.
      if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM && item.activity == 0) {
        DateManager dm = new DateManager();
        dm.addDaysToFinish(6);
        item.start = dm.getStartTime();
        item.finish = dm.getEndTime();
      }
    }
  }

  /**
   * Passed as the second argument of FTopicList.newInstance when the hint list is opened from the
   * alarm hint menu.
   */
  @Override
  public String getFragmentTag() {
    return "ZenNote";
  }

  /**
   * Needs onCreate to have run first, since updateHeader and every branch below read item and
   * isNewObject. inflater and container are kept in fields because updateNoteItems inflates the
   * extra panels with them later in this call.
   */
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    this.inflater = inflater;
    this.container = container;
    updateHeader();
    // Делаем разметку основной части формы.
    View view = inflater.inflate(R.layout.fragment_zen_note, container, false);
    // *****************************************************************************************************************
    // Вносим параметры заголовка.
    // *****************************************************************************************************************
    titleView = view.findViewById(R.id.title);
    // The hint depends on the category. Diary entries get none here because their title is set to
    // a fixed header and made unfocusable below.
    titleView.setText(item.title);
    if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) titleView.setHint(R.string.check_title_hint);
    if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) titleView.setHint(R.string.zen_alarm_hint);
    if (item.category == CItem.ZEN_ITEM_CATEGORY_NOTE) titleView.setHint(R.string.zen_note_title_hint);
    // *****************************************************************************************************************
    // Вносим параметры комментария.
    // *****************************************************************************************************************
    final TextView commentHeader = view.findViewById(R.id.new_comment);
    // commentHeader is a caption line with different roles per category: it is removed for diary
    // and note records, it opens the comment box on touch for daily tasks, and it becomes the hint
    // caption for alarms.
    commentView = view.findViewById(R.id.comment);
    // hintSelect is removed from the layout for diary and note records and gets a listener only
    // for alarms.
    hintSelect = view.findViewById(R.id.hint_select);
    // *****************************************************************************************************************
    // Разрулим поведение окна в зависимости от контекста.
    // *****************************************************************************************************************
    if (item.category == CItem.ZEN_ITEM_CATEGORY_DIARY) {
      // Подпись по умолчанию для нового дневника.
      if (isNewObject) titleView.setText(getString(R.string.zen_diary_header));
      // Запрещаем редактирование заголовка.
      titleView.setFocusable(false);
      titleView.setFocusableInTouchMode(false);
      // Убираем строку комментария.
      ((ViewManager) commentHeader.getParent()).removeView(commentHeader);
      // Убираем подсказку.
      ((ViewManager) hintSelect.getParent()).removeView(hintSelect);
      // Обновляем разметку окна.
      view.requestLayout();
      // Устанавливаем размеры области комментария.
      commentView.setLines(8);
      // In a diary the text is the main content, so the comment box gets a fixed 8-line height.
      // Focus goes there only for a new entry.
      commentView.setMinLines(8);
      // Подставляем текст и устанавливаем фокус.
      commentView.setText(item.note);
      commentView.setFocusable(true);
      commentView.setFocusableInTouchMode(true);
      if (isNewObject) commentView.requestFocus();
    }
    else if (item.category == CItem.ZEN_ITEM_CATEGORY_NOTE) {
      // Разрешаем фокус на заголовке.
      titleView.setFocusable(true);
      titleView.setFocusableInTouchMode(true);
      // Убираем строку комментария.
      ((ViewManager) commentHeader.getParent()).removeView(commentHeader);
      // Убираем подсказку.
      ((ViewManager) hintSelect.getParent()).removeView(hintSelect);
      // Обновляем разметку окна.
      view.requestLayout();
      // Устанавливаем фокус для редактора заголовка.
      if (isNewObject) titleView.requestFocus();
      // Устанавливаем подсказку в поле комментария.
      commentView.setHint(R.string.zen_note_text_hint);
      // Устанавливаем размеры области комментария.
      commentView.setLines(8);
      commentView.setMinLines(8);
      // Подставляем текст.
      commentView.setText(item.note);
      commentView.setFocusable(true);
      commentView.setFocusableInTouchMode(true);
    }
    else if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) {
      // Устанавливаем фокус на строке заголовка.
      if (isNewObject) {
        // Only a new alarm gets focus in the title. An existing alarm leaves focus to the OK
        // button set further down.
        titleView.setFocusable(true);
        titleView.setFocusableInTouchMode(true);
        titleView.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentView ,InputMethodManager.SHOW_IMPLICIT);
      }
    }
    else if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) {
      // For a daily task the comment box stays collapsed unless there is saved text. With text, it
      // opens at 2 lines and its header switches to the comment caption, much like the state the
      // header touch listener below produces.
      titleView.setFocusable(true);
      titleView.setFocusableInTouchMode(true);
      if (isNewObject) titleView.requestFocus();
      // Устанавливаем параметры комментария.
      if (item.note != null && !item.note.isEmpty()) {
        // Устанавливаем размеры и подставляем текст в области комментария.
        commentView.setLines(2);
        commentView.setMinLines(2);
        commentView.setText(item.note);
        commentView.setFocusable(true);
        commentView.setFocusableInTouchMode(true);
        commentHeader.setText(R.string.zen_note_comment);
      }
    }
    // *****************************************************************************************************************
    // Установим обработчик для ввода записи.
    // *****************************************************************************************************************
    if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) {
      // Touching the comment header opens the collapsed comment box with its caption, 2 lines,
      // focus and keyboard. Returning false leaves the touch to the header view's normal handling.
      commentHeader.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          commentHeader.setText(R.string.zen_note_comment);
          commentView.setLines(2);
          commentView.setMinLines(2);
          commentView.setFocusable(true);
          commentView.setFocusableInTouchMode(true);
          commentView.requestFocus();
          InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(commentView ,InputMethodManager.SHOW_IMPLICIT);
          return false;
        }
      });
    }
    // *****************************************************************************************************************
    // Установим режим редактирования текста.
    // *****************************************************************************************************************
    commentView.setOnTouchListener(new View.OnTouchListener() {
      // Touching either editor makes it focusable again, whatever state the branches above left it
      // in. Returning false lets the EditText go on handling the touch itself.
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return false;
      }
    });
    titleView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        return false;
      }
    });
    // *****************************************************************************************************************
    // Установим обработчик для ввода подсказки будильника.
    // *****************************************************************************************************************
    if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) {
      // For alarms the comment box holds the wake-up hint. When schedule is ZEN_ITEM_ALARM_COAN,
      // the box shows the fixed zen hint string and is locked; otherwise the stored note is shown
      // and can be edited.
      commentHeader.setText(R.string.zen_note_hint);
      commentView.setLines(2);
      commentView.setMinLines(2);
      if (item.schedule == CItem.ZEN_ITEM_ALARM_COAN) {
        commentView.setText(R.string.alarm_hint_zen);
        commentView.setEnabled(false);
        commentView.setFocusable(false);
        commentView.setFocusableInTouchMode(false);
      }
      else {
        commentView.setText(item.note);
        commentView.setEnabled(true);
        commentView.setFocusable(true);
        commentView.setFocusableInTouchMode(true);
      }
      // The hint source can be changed only while the alarm is not active. The button is shown
      // again when the alarm is stopped on this screen, so its listener is always set.
      if (item.activity == 0) hintSelect.setVisibility(View.VISIBLE);
      // Picking a source rewrites schedule and stores it at once with saveMe. Item 1 clears the
      // box for typing, 2 clears it and opens the hint list as a child fragment, and 3 shows the
      // fixed zen hint and locks the box.
      hintSelect.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          PopupMenu popup_menu = new PopupMenu(getActivity(), view);
          // Group dividers exist only from Android P, so older systems get a plain list. Each item
          // sits in its own group, so the dividers separate every entry.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) popup_menu.getMenu().setGroupDividerEnabled(true);
          popup_menu.getMenu().add(1, 1, 1, R.string.alarm_hint_manual);
          popup_menu.getMenu().add(2, 2, 2, R.string.alarm_hint_select);
          popup_menu.getMenu().add(3, 3, 3, R.string.alarm_hint_zen);
          popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
              switch(menuItem.getItemId()) {
                case 1:
                  commentView.setText("");
                  commentView.setEnabled(true);
                  commentView.requestFocus();
                  item.schedule = 0;
                  item.saveMe();
                  break;
                case 2:
                  commentView.setText("");
                  commentView.setEnabled(true);
                  item.schedule = 0;
                  item.saveMe();
                  // In this class, only onSave puts text from R.array.select_hint_array into the
                  // comment box, reading the entry at index tag.
                  setChildFragment(FTopicList.newInstance("SelectZenHint", getFragmentTag()));
                  break;
                case 3:
                  commentView.setText(R.string.alarm_hint_zen);
                  commentView.setEnabled(false);
                  // ZEN_ITEM_ALARM_COAN is the value onCreateView checks on reopening to show the
                  // locked fixed hint.
                  item.schedule = CItem.ZEN_ITEM_ALARM_COAN;
                  item.saveMe();
                  break;
              }
              return true;
            }
          });
          popup_menu.show();
        }
      });
    }
    // Рабочая область формы.
    ws = view.findViewById(R.id.work_space);
    // Прорисовка элементов заметки.
    updateNoteItems();
    // *****************************************************************************************************************
    // Определим обработчик кнопки завершения.
    // *****************************************************************************************************************
    // Получим кнопку "ОК".
    Button okButton = view.findViewById(R.id.ok_button);
    // Скрываем экранную клавиатуру.
    if (!isNewObject) {
      // Opening an existing record moves focus to the OK button and hides the keyboard, so no
      // editor is active until touched.
      okButton.requestFocus();
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    // Установим подпись кнопки.
    if (isNewObject) okButton.setText(R.string.save_button);
    else okButton.setText(R.string.close_button);
    // Устанавливаем имя кнопки для новой тревоги.
    if (isNewObject && item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) okButton.setText(R.string.start_button);
    // Переписываем надпись кнопки для остальных категорий.
    if (!isNewObject && item.category == CItem.ZEN_ITEM_CATEGORY_DIARY) okButton.setText(R.string.ok_button);
    // Labels are set in order and later lines win. A new alarm ends with start_button; existing
    // diary, note and daily records end with ok_button; an existing alarm keeps close_button;
    // other new records keep save_button.
    if (!isNewObject && item.category == CItem.ZEN_ITEM_CATEGORY_NOTE) okButton.setText(R.string.ok_button);
    if (!isNewObject && item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) okButton.setText(R.string.ok_button);
    // Установим обработчик.
    okButton.setOnClickListener(new View.OnClickListener() {
      // Every path saves the editors first with saveNoteParams, so the record is written before
      // any alarm check. A new alarm then starts only if no stored alarm has activity 1, and other
      // records just close the screen.
      @Override
      public void onClick(View view) {
        // Сохраним параметры заметки.
        saveNoteParams();
        // Запускаем программу тревоги для нового объекта.
        if (isNewObject && item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) {
          // Only one alarm may be active at a time: with another one running, the new alarm is
          // kept stopped and the warning is shown before the screen closes.
          boolean isActive = false;
          // The list built for the alarm category is scanned in full, and a single entry with
          // activity 1 is enough to block the start. With size 0 the loop does nothing and the
          // alarm starts.
          LItem list = new LItem(CItem.ZEN_ITEM_CATEGORY_ALARM);
          for (int i = 0; i < list.size(); i++) {
            if (list.getList().get(i).activity == 1) isActive = true;
          }
          if (!isActive) startZenProgram(true);
          else {
            // The dialog is not cancelable, so the only way out is its button, which closes the
            // screen. startZenProgram is not called on this path.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.warning_title);
            dialog.setMessage(R.string.zen_alarm_act_exist);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
              }
            });
            dialog.show();
          }
        }
        else getActivity().finish();
      }
    });
    // *****************************************************************************************************************
    // Добавим информацию о периоде активности.
    // *****************************************************************************************************************
    updateActiveView();
    // *****************************************************************************************************************
    // Добавим информацию о срабатывании тревоги.
    // *****************************************************************************************************************
    updateAlarmView();
    // *****************************************************************************************************************
    // Добавим информацию о периоде выполнения.
    // *****************************************************************************************************************
    updatePeriodView();
    // The three update calls above fill their panels from item. Each one does nothing when its
    // panel was not added for this category, because its text fields are then still null.
    return view;
  }

  /**
   * Обновление заголовка.
   */
  @Override
  public void updateHeader() {
    // Скрываем главный текст.
    appTitle.setVisibility(View.INVISIBLE);
    // Добавляем подпись в зависимости от функции экрана.
    appComment.setVisibility(View.VISIBLE);
    // Увеличиваем заголовок.
    final float scale = getResources().getDisplayMetrics().density;
    // Converts 82 dp to pixels, rounded to the nearest value. With density 2.0, 82 * 2.0 + 0.5 =
    // 164.5, which is cast to 164 px.
    int heightAppBar = (int) (82 * scale + 0.5f); // Размер заголовка.
    ViewGroup.LayoutParams lp = appBar.getLayoutParams();
    lp.height = heightAppBar;
    appBar.setLayoutParams(lp);
    appComment.setMaxLines(1);
    // Цвета текста.
    if (isNewObject) appComment.setTextColor(getResources().getColor(R.color.white70));
    else appComment.setTextColor(getResources().getColor(R.color.black40));
    // Цвет заголовка.
    if (isNewObject) appBar.setBackgroundColor(getResources().getColor(R.color.purply_pink));
    else appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue));
    // Задаем значок в зависимости от режима.
    if (isNewObject) navIcon.setImageResource(R.mipmap.ico_nav_close);
    else navIcon.setImageResource(R.mipmap.ico_nav_back);
    // Задаем заголовки в зависимости от категории.
    if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) {
      if (isNewObject) {
        toolHeader.setText(R.string.zen_check_new);
        appComment.setText(R.string.zen_check_subheader);
      }
      else {
        toolHeader.setText(R.string.zen_check_edit);
        appComment.setText(R.string.zen_check_subheader);
      }
    }
    // For an existing alarm the header also reflects activity. startZenProgram and
    // finishZenProgram rewrite it directly when the state changes.
    if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) {
      if (isNewObject) {
        toolHeader.setText(R.string.zen_alarm_new);
        appComment.setText(R.string.zen_alarm_subheader);
      }
      else {
        if (item.activity == 0) toolHeader.setText(R.string.zen_alarm_stopped);
        else toolHeader.setText(R.string.zen_alarm_active);
        appComment.setText(R.string.zen_alarm_subheader);
      }
    }
    if (item.category == CItem.ZEN_ITEM_CATEGORY_DIARY) {
      if (isNewObject) toolHeader.setText(R.string.zen_diary_new);
      else toolHeader.setText(R.string.zen_diary_header);
      // Diary entries show the date of item.start as the subheader, which for a new entry is the
      // pointer argument. Notes show item.time instead.
      DateManager dm = new DateManager(item.start);
      appComment.setText(dm.toString(getActivity()));
    }
    if (item.category == CItem.ZEN_ITEM_CATEGORY_NOTE) {
      if (isNewObject) toolHeader.setText(R.string.zen_note_new);
      else toolHeader.setText(R.string.zen_note_header);
      DateManager dm = new DateManager(item.time);
      appComment.setText(dm.toString(getActivity()));
    }
    // Добавляем кнопку меню для существующих записей.
    if (isNewObject) toolIcon.setVisibility(View.INVISIBLE);
    else {
      // The more menu exists only for stored records, and its items depend on category and state.
      // A daily task offers remove only while finish is 0, plus delete; an alarm offers delete
      // when stopped or finish when active; diary and note records offer delete. Item ids select
      // the switch case below.
      toolIcon.setVisibility(View.VISIBLE);
      toolIcon.setImageResource(R.mipmap.ico_nav_more);
      toolIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          PopupMenu popup_menu = new PopupMenu(getActivity(), view);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) popup_menu.getMenu().setGroupDividerEnabled(true);
          if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) {
            // A finish of 0 means the task has no end date yet, the same test updatePeriodView
            // uses before printing a till line.
            if (item.finish == 0) popup_menu.getMenu().add(1, 11, 1, R.string.check_form_menu_remove);
            popup_menu.getMenu().add(2, 12, 2, R.string.check_form_menu_delete);
          }
          else if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) {
            if (item.activity == 0) popup_menu.getMenu().add(1, 9, 1, R.string.alarm_form_menu_delete);
            else popup_menu.getMenu().add(1, 7, 1, R.string.zen_alarm_finish);
          }
          else if (item.category == CItem.ZEN_ITEM_CATEGORY_DIARY) {
            popup_menu.getMenu().add(1, 10, 1, R.string.note_form_menu_delete);
          }
          else if (item.category == CItem.ZEN_ITEM_CATEGORY_NOTE) {
            popup_menu.getMenu().add(1, 10, 1, R.string.note_form_menu_delete);
          }
          popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
              switch(menuItem.getItemId()) {
                case 1:
                  break;
                case 7:
                  // Завершает дзен-программу.
                  finishZenProgram();
                  // finishZenProgram does not touch the activity panel, so it is refreshed here.
                  updateActiveView();
                  break;
                case 9:
                  AlertDialog.Builder al_dialog = new AlertDialog.Builder(getActivity());
                  al_dialog.setTitle(R.string.alarm_delete_header);
                  al_dialog.setMessage(R.string.del_quest_daily);
                  al_dialog.setCancelable(false);
                  al_dialog.setPositiveButton(R.string.del_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Only a record with a positive _id is deleted. Either way, the screen
                      // closes after confirmation.
                      if(item._id > 0) item.deleteMe();
                      getActivity().finish();
                    }
                  });
                  al_dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                  });
                  al_dialog.show();
                  break;
                case 10:
                  AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                  dialog.setTitle(R.string.note_delete_header);
                  dialog.setMessage(R.string.del_quest_daily);
                  dialog.setCancelable(false);
                  dialog.setPositiveButton(R.string.del_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      if(item._id > 0) item.deleteMe();
                      getActivity().finish();
                    }
                  });
                  dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Ничего не делаем.
                      }
                  });
                  dialog.show();
                  break;
                case 11:
                  AlertDialog.Builder lab_dialog = new AlertDialog.Builder(getActivity());
                  lab_dialog.setTitle(R.string.check_delete_header);
                  lab_dialog.setMessage(R.string.rem_quest_check);
                  lab_dialog.setCancelable(false);
                  lab_dialog.setPositiveButton(R.string.del_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Ends the task instead of deleting it. The date moves one day back from
                      // today and its end time becomes finish, so the period row would then show a
                      // till line and the remove item no longer appears in this menu.
                      DateManager dm = new DateManager();
                      dm.addDays(-1);
                      item.finish = dm.getEndTime();
                      item.saveMe();
                      getActivity().finish();
                    }
                  });
                  lab_dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Ничего не делаем.
                      }
                  });
                  lab_dialog.show();
                  break;
                case 12:
                  AlertDialog.Builder ch_dialog = new AlertDialog.Builder(getActivity());
                  ch_dialog.setTitle(R.string.check_delete_header);
                  ch_dialog.setMessage(R.string.del_quest_check);
                  ch_dialog.setCancelable(false);
                  ch_dialog.setPositiveButton(R.string.del_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      if(item._id > 0) {
                        // Удаляем запись.
                        item.deleteMe();
                      }
                      getActivity().finish();
                    }
                  });
                  ch_dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                  });
                  ch_dialog.show();
                  break;
              }
              return true;
            }
          });
          popup_menu.show();
        }
      });
    }
    // Кнопка возврата к экрану.
    navIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // askForSave returns true when it has shown a dialog whose buttons close the screen
        // themselves. False means the title is unchanged, so the screen closes here.
        if (!askForSave()) getActivity().finish();
      }
    });
    // Красим статус-бар на Android 5.0 и выше.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getActivity().getWindow();
      // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect. The
      // color follows the new or existing header scheme.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      if (isNewObject) window.setStatusBarColor(getResources().getColor(R.color.status_bar_back2));
      else window.setStatusBarColor(getResources().getColor(R.color.status_bar_back1));
    }
  }

  /**
   * Ссылки на поля заметки.
   */
  EditText titleView;
  EditText commentView;
  ImageView hintSelect;
  /**
   * ws is the work_space layout that updateNoteItems appends the extra panels to. container and
   * inflater are the onCreateView arguments, kept for that inflation.
   */
  LinearLayout ws;
  ViewGroup container;
  LayoutInflater inflater;

  /**
   * Элементы блока активности.
   */
  TextView tvActiveStatus; // Текст данных активности.
  TextView tvActiveButton; // Текст кнопки включить/отключить.
  /**
   * Wires the activity panel, which is added only for existing alarms, and keeps its two text
   * fields so updateActiveView can refresh them. The button toggles state: a stopped alarm starts
   * only when no stored alarm has activity 1, after saving the editors; an active alarm asks for
   * confirmation before finishZenProgram.
   */
  private LinearLayout viewActive(LinearLayout view) {
    // Считываем ссылки.
    tvActiveStatus = view.findViewById(R.id.active_status);
    tvActiveButton = view.findViewById(R.id.active_button);
    // Установим обработчик нажатия на кнопку.
    tvActiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (item.activity == 0) {
          boolean isActive = false;
          LItem list = new LItem(CItem.ZEN_ITEM_CATEGORY_ALARM);
          for (int i = 0; i < list.size(); i++) {
            if (list.getList().get(i).activity == 1) isActive = true;
          }
          if (isActive) {
            // Одновременно может быть активна только одна тревога.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.warning_title);
            dialog.setMessage(R.string.zen_alarm_act_exist);
            // Here the warning is cancelable and leaves the screen open, unlike the OK-button
            // path, which closes it.
            dialog.setCancelable(true);
            dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Ничего не делаем.
              }
            });
            dialog.show();
          }
          else {
            // Сохранение и запуск.
            saveNoteParams();
            startZenProgram(false);
            updateActiveView();
          }
        }
        else {
          // Прекращение.
          AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
          dialog.setTitle(R.string.zen_alarm_break_header);
          dialog.setMessage(R.string.zen_alarm_break_msg);
          // The dialog is not cancelable, so stopping needs an explicit choice of break or cancel.
          dialog.setCancelable(false);
          dialog.setPositiveButton(R.string.break_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finishZenProgram();
              updateActiveView();
            }
          });
          dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // Ничего не делаем.
            }
          });
          dialog.show();
        }
      }
    });
    return view;
  }

  /**
   * Help text is set only for daily and alarm records, the only categories that add this panel in
   * updateNoteItems.
   */
  private LinearLayout viewHelp(LinearLayout view) {
    TextView help = view.findViewById(R.id.help);
    if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) help.setText(R.string.zen_check_help);
    if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) help.setText(R.string.zen_alarm_help);
    return view;
  }

  TextView tvAlarmTitle;
  TextView tvAlarmComment;
  /**
   * Builds the alarm mode row and keeps its title and comment fields for updateAlarmView. The menu
   * ids 3, 5 and 9 are stored directly as alarm_param, so picking 5 gives alarm_param 5, and the
   * mode becomes ZEN_ALARM_MODE_ZEN. A new alarm keeps the choice in memory until OK saves it,
   * while an existing one saves at once. Listeners and the select arrow are set only while the
   * alarm is stopped.
   */
  private RelativeLayout viewAlarm(RelativeLayout view) {
    ImageView image = view.findViewById(R.id.image);
    image.setImageResource(R.mipmap.ico_task_active_notification);
    tvAlarmTitle = view.findViewById(R.id.title);
    tvAlarmComment = view.findViewById(R.id.comment);
    ImageView select = view.findViewById(R.id.select);
    // Установим значок показа меню.
    if (item.activity == 0) select.setVisibility(View.VISIBLE);
    // Установим обработчик нажатия.
    View.OnClickListener lst = new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        PopupMenu popup_menu = new PopupMenu(getActivity(), v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) popup_menu.getMenu().setGroupDividerEnabled(true);
        popup_menu.getMenu().add(1, 3, 1, R.string.alarm_mode_day_3);
        popup_menu.getMenu().add(2, 5, 2, R.string.alarm_mode_day_5);
        popup_menu.getMenu().add(3, 9, 3, R.string.alarm_mode_day_9);
        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem menuItem) {
            item.alarm_param = menuItem.getItemId();
            item.alarm_mode = CItem.ZEN_ALARM_MODE_ZEN;
            if (!isNewObject) item.saveMe();
            updateAlarmView();
            return true;
          }
        });
        popup_menu.show();
      }
    };
    // Устанавливаем обработчики.
    if (item.activity == 0) {
      image.setOnClickListener(lst);
      tvAlarmTitle.setOnClickListener(lst);
      select.setOnClickListener(lst);
    }
    return view;
  }

  TextView tvPeriodTitle;
  TextView tvPeriodComment;
  /**
   * Builds the period row. Menu ids 3, 7 and 21 are day counts, passed as count minus one to
   * addDaysToFinish before start and finish are read back; choosing 7 passes 6, the value onCreate
   * and finishZenProgram use for the one-week default. Only a stopped alarm gets the listeners,
   * and daily tasks show this row read-only.
   */
  private RelativeLayout viewPeriod(RelativeLayout view) {
    ImageView image = view.findViewById(R.id.image);
    image.setImageResource(R.mipmap.ico_task_active_calendar);
    tvPeriodTitle = view.findViewById(R.id.title);
    tvPeriodComment = view.findViewById(R.id.comment);
    ImageView select = view.findViewById(R.id.select);
    // Установим обработчики нажатия.
    View.OnClickListener lst = new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        PopupMenu popup_menu = new PopupMenu(getActivity(), v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) popup_menu.getMenu().setGroupDividerEnabled(true);
        popup_menu.getMenu().add(1, 3, 1, R.string.alarm_cont_day_3);
        popup_menu.getMenu().add(2, 7, 2, R.string.alarm_cont_day_7);
        popup_menu.getMenu().add(3, 21, 3, R.string.alarm_cont_day_21);
        popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem menuItem) {
            final int cont = menuItem.getItemId();
            DateManager dm = new DateManager();
            dm.addDaysToFinish(cont - 1);
            item.start = dm.getStartTime();
            item.finish = dm.getEndTime();
            if (!isNewObject) item.saveMe();
            updatePeriodView();
            return true;
          }
        });
        popup_menu.show();
      }
    };
    // Устанавливаем обработчики только для будильников.
    if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM && item.activity == 0) {
      select.setVisibility(View.VISIBLE);
      image.setOnClickListener(lst);
      tvPeriodTitle.setOnClickListener(lst);
      select.setOnClickListener(lst);
    }
    return view;
  }

  /**
   * Does nothing until viewAlarm has set tvAlarmTitle, so non-alarm records are skipped. When
   * alarm_mode is not OFF, the comment text comes from item.alarmModeStr.
   */
  private void updateAlarmView() {
    if (tvAlarmTitle != null) {
      if (item.alarm_mode == CItem.ZEN_ALARM_MODE_OFF) {
        tvAlarmTitle.setText(R.string.alarm_header_off);
        tvAlarmComment.setText(R.string.alarm_comment_off);
      }
      else {
        tvAlarmTitle.setText(R.string.alarm_header_on);
        tvAlarmComment.setText(item.alarmModeStr(getResources()));
      }
    }
  }

  /**
   * Skips records without the period row. Alarms show start and finish as one period string. Daily
   * tasks show a from line and, only when finish is not 0, a till line after a newline.
   */
  private void updatePeriodView() {
    if (tvPeriodTitle != null) {
      if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) {
        tvPeriodTitle.setText(R.string.alarm_period_title);
        DateManager dm = new DateManager(item.start, item.finish);
        tvPeriodComment.setText(dm.toStringPeriod(getActivity()));
      }
      else if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) {
        tvPeriodTitle.setText(R.string.check_period_title);
        String str;
        DateManager dm = new DateManager(item.start);
        str = getString(R.string.check_period_from) + " " + dm.toString(getActivity());
        if (item.finish != 0) {
          dm = new DateManager(item.finish);
          str = str + "\n" + getString(R.string.check_period_till) + " " + dm.toString(getActivity());
        }
        tvPeriodComment.setText(str);
      }
    }
  }

  /**
   * Shows the running day of an active alarm: today's start minus item.start, divided by 86400,
   * plus 1. A difference of 172800 gives 2 + 1 = 3, and the start day itself gives 1. The button
   * text flips between restore and finish with activity, and records without the activity panel
   * are skipped.
   */
  private void updateActiveView() {
    if (tvActiveStatus != null) {
      if (item.activity == 0) tvActiveStatus.setText(R.string.zen_alarm_not_active);
      else {
        long day = ((new DateManager()).getStartTime() - item.start) / 86400L + 1;
        tvActiveStatus.setText(getString(R.string.zen_alarm_cont_pre) + " " + Long.toString(day) + getString(R.string.zen_alarm_cont_post));
      }
      if (item.activity == 0) tvActiveButton.setText(R.string.zen_alarm_restore);
      else tvActiveButton.setText(R.string.zen_alarm_finish);
    }
  }

  /**
   * Appends panels to ws in display order. Daily tasks get help then period; alarms get the
   * activity panel (existing ones only), help, period and alarm mode. item_task_form is inflated
   * twice, so viewPeriod and viewAlarm each find the title and comment of their own copy. Diary
   * and note records add nothing.
   */
  private void updateNoteItems() {
    // Обрабатываем содержимое заметки в зависимости от контекста.
    if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) {
      ws.addView(viewHelp((LinearLayout) inflater.inflate(R.layout.item_help_form, container, false)));
      ws.addView(viewPeriod((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));
    }
    if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) {
      if (!isNewObject) ws.addView(viewActive((LinearLayout) inflater.inflate(R.layout.item_active_form, container, false)));
      ws.addView(viewHelp((LinearLayout) inflater.inflate(R.layout.item_help_form, container, false)));
      ws.addView(viewPeriod((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));
      ws.addView(viewAlarm((RelativeLayout) inflater.inflate(R.layout.item_task_form, container, false)));
    }
  }

  /**
   * Процедура сохранения записи при выходе.
   */
  public boolean askForSave() {
    // Only the title is compared, and a null stored title counts as unchanged. With stored title
    // "A" and the field showing "B", the dialog appears and true is returned. Both buttons then
    // close the screen, the save button after saveNoteParams.
    boolean changed = false;
    if(item.title != null && !item.title.contentEquals(titleView.getText())) {
      changed = true;
    }
    if(changed) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
      dialog.setTitle(R.string.warning_header);
      dialog.setMessage(R.string.ask_for_save);
      dialog.setCancelable(false);
      dialog.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          saveNoteParams();
          getActivity().finish();
        }
      });
      dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          getActivity().finish();
        }
      });
      dialog.show();
      return true;
    }
    return false;
  }

  /**
   * Чтение значений и сохранение записи.
   */
  private void saveNoteParams() {
    // Получаем заголовок и комментарий.
    item.title = titleView.getText().toString();
    // Both editors are read unconditionally. For an alarm with the fixed zen hint, the locked
    // box's displayed text is stored as note.
    item.note = commentView.getText().toString();
    // Формируем заголовок, если он пуст.
    if(item.title.isEmpty()) {
      // An empty title becomes the category name plus item.order, so a daily task with order 4 is
      // saved as the zen_task_name string followed by " 4". Diary records have no rule here and
      // keep an empty title.
      Resources res = getResources();
      if (item.category == CItem.ZEN_ITEM_CATEGORY_DAILY) item.title = res.getString(R.string.zen_task_name) + " " + item.order;
      if (item.category == CItem.ZEN_ITEM_CATEGORY_ALARM) item.title = res.getString(R.string.zen_alarm_name) + " " + item.order;
      if (item.category == CItem.ZEN_ITEM_CATEGORY_NOTE) item.title = res.getString(R.string.zen_note_name) + " " + item.order;
    }
    // Записываем заметку.
    item.saveMe();
  }

  /**
   * Lets the start and stop sound players go once they have played.
   */
  private static final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
    // Shared by both sound players: releasing in onCompletion frees each player after its one
    // play. As a static field, it holds no reference to the fragment.
    @Override
    public void onCompletion(MediaPlayer mp) {
      mp.release();
    }
  };

  /**
   * Запуск дзен-программы.
   */
  private void startZenProgram(boolean finish) {
    // Sets activity 1 and saves before makeNotificationSet is called. The start sound plays on the
    // alarm stream from a raw resource URI; if setDataSource or prepare throws, the player is
    // released at once because releaseWhenDone will never run. The dialog's button closes the
    // screen, while cancelling the dialog keeps the screen open.
    item.activity = 1;
    item.saveMe();
    toolHeader.setText(R.string.zen_alarm_active);
    item.makeNotificationSet(getActivity());
    MediaPlayer startPlayer = new MediaPlayer();
    startPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    final String res = "android.resource://ru.nortetia.zen.free/";
    try {
      startPlayer.setDataSource(getActivity(), Uri.parse(res + R.raw.medical_alarm));
      startPlayer.prepare();
      startPlayer.setOnCompletionListener(releaseWhenDone);
      startPlayer.start();
    }
    catch (IOException e) {
      startPlayer.release();
      e.printStackTrace();
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    dialog.setTitle(R.string.alarm_start_header);
    dialog.setMessage(R.string.alarm_start_text);
    dialog.setCancelable(true);
    dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        getActivity().finish();
      }
    });
    dialog.show();
    updatePeriodView();
    updateAlarmView();
    // The hint button is hidden while the alarm runs, keeping its listener and space.
    // finishZenProgram makes it visible again.
    hintSelect.setVisibility(View.INVISIBLE);
  }

  /**
   * Завершение дзен-программы.
   */
  private void finishZenProgram() {
    // Reverses startZenProgram: activity 0, a fresh one-week period from today, save and the
    // stopped header. Callers refresh the activity panel afterwards, while this method refreshes
    // the period and alarm rows and shows the hint button again.
    item.activity = 0;
    // Stopping replaces the period with a week from today, as onCreate does for a stopped alarm, so
    // a restart from this screen runs for that week.
    DateManager dm = new DateManager();
    dm.addDaysToFinish(6);
    item.start = dm.getStartTime();
    item.finish = dm.getEndTime();
    item.saveMe();
    toolHeader.setText(R.string.zen_alarm_stopped);
    Intent intent = new Intent(getActivity(), AlarmReceiver.class);
    AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
    // For each request code from 1 to 198, a PendingIntent to AlarmReceiver is rebuilt and passed
    // to AlarmManager.cancel, which drops any alarm set with an equal intent and the same code.
    // Alarms under other codes are not touched.
    for (int id = 1; id < 199; id++) {
      PendingIntent pi = PendingIntent.getBroadcast(getActivity(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      am.cancel(pi);
    }
    MediaPlayer finishPlayer = new MediaPlayer();
    finishPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    final String res = "android.resource://ru.nortetia.zen.free/";
    try {
      finishPlayer.setDataSource(getActivity(), Uri.parse(res + R.raw.medical_alarm));
      finishPlayer.prepare();
      finishPlayer.setOnCompletionListener(releaseWhenDone);
      finishPlayer.start();
    }
    catch (IOException e) {
      finishPlayer.release();
      e.printStackTrace();
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    dialog.setTitle(R.string.alarm_finish_header);
    dialog.setMessage(R.string.alarm_finish_text);
    dialog.setCancelable(true);
    dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Ничего не делаем.
      }
    });
    dialog.show();
    updatePeriodView();
    updateAlarmView();
    hintSelect.setVisibility(View.VISIBLE);
  }

  /**
   * Puts the entry at index tag of R.array.select_hint_array into the comment box; a tag outside
   * the array throws ArrayIndexOutOfBoundsException. The text is stored only when saveNoteParams
   * runs later, and updateHeader redraws the header.
   */
  @Override
  public void onSave(int tag, int mode, int param, DateManager dm) {
    String[] items = getResources().getStringArray(R.array.select_hint_array);
    commentView.setText(items[tag]);
    updateHeader();
  }

  @Override
  public void refreshFragment() {

  }
}
