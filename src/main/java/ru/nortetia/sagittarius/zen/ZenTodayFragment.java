/*
 * Shows one day's daily tasks and diary notes, with arrow buttons that step the shown day back and
 * forward. onCreateView registers the fragment on the hosting ZenActivity, creates the DateManager
 * pointer, wires the buttons and calls updateDate. updateDate sets the header and rebuilds both
 * lists for the pointer's day. Task rows take their done mark and star rating from the CZenReg for
 * that day, and note rows can expand or collapse their text. The list builders read inflater,
 * container and datePointer, so they need onCreateView to have run first.
 */
package ru.nortetia.sagittarius.zen;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.ZenActivity;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.CZenReg;
import ru.nortetia.sagittarius.classes.LItem;

public class ZenTodayFragment extends Fragment
{
    TextView tvDate;
    /**
     * Kept from onCreateView so later list rebuilds can inflate rows outside that call.
     */
    LayoutInflater inflater;
    ViewGroup container;
    LinearLayout checkList;
    LinearLayout noteList;
    /**
     * The day being shown: moved by the arrows, and passed on to new diary notes, task
     * registrations and the rating dialog.
     */
    DateManager datePointer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        this.container = container;
        ((ZenActivity)getActivity()).todayFragment = this;
        // A new DateManager on each view creation, so a recreated view loses any day the user
        // stepped to.
        datePointer = new DateManager();
        View view = inflater.inflate(R.layout.fragment_zen_today, container, false);
        tvDate = view.findViewById(R.id.date);
        ImageView btnBack = view.findViewById(R.id.btn_back);
        ImageView btnForward = view.findViewById(R.id.btn_forward);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dayBack();
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dayForward();
            }
        });

        checkList = view.findViewById(R.id.check_list);
        noteList = view.findViewById(R.id.note_list);

        ImageView addCheckList = view.findViewById(R.id.btn_add_task);
        addCheckList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((ZenActivity)getActivity()).openZenNote("Add", "DailyTask");
            }
        });

        TextView addNote = view.findViewById(R.id.add_note_btn);
        addNote.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((ZenActivity)getActivity()).openZenNote("Add", "DiaryNote", datePointer);
            }
        });

        // Runs after every findViewById above, since it fills tvDate, checkList and noteList.
        updateDate();
        return view;
    }

    /**
     * Moves the pointer with shiftLeft, then redraws the header and both lists.
     */
    private void dayBack()
    {
        datePointer.shiftLeft();
        updateDate();
    }

    private void dayForward()
    {
        datePointer.shiftRight();
        updateDate();
    }

    private void updateDate()
    {
        // The header format depends on whether the locale string resource contains "Ru"; any other
        // locale gets toStringZenHeader.
        if (getString(R.string.locale).contains("Ru"))
            tvDate.setText(datePointer.toStringHeader(getActivity()));
        else
            tvDate.setText(datePointer.toStringZenHeader(getActivity()));
        updateTaskList();
        updateNoteList();
    }

    public void updateTaskList()
    {
        // Clears old rows first, so repeated refreshes do not stack duplicates.
        checkList.removeAllViews();
        // Daily-category tasks limited to the pointer's start and end times.
        LItem list = new LItem(CItem.ZEN_ITEM_CATEGORY_DAILY, datePointer.getStartTime(), datePointer.getEndTime());
        for (int i = 0; i < list.size(); i++) {
            final CItem item = list.getList().get(i);
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.zen_task_item, container, false);
            TextView title = view.findViewById(R.id.title);
            title.setText(item.title);
            final ImageView starButton = view.findViewById(R.id.star);
            // The item rides on the view's tag and the listener reads it back from v.
            starButton.setTag(item);
            starButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CItem item = (CItem)v.getTag();
                    showRegDialog(item);
                }
            });
            final ImageView doneButton = view.findViewById(R.id.done);
            // Starts with the unchecked icon; the lookup below switches it to done if a
            // registration exists.
            doneButton.setImageResource(R.drawable.ico_check_pre);
            doneButton.setTag(item);
            doneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CItem item = (CItem)v.getTag();
                    CZenReg regItem = CZenReg.getRegByItem(item, datePointer);
                    // Mark the task done only once per day, with the top rating by default
                    if (regItem == null)
                    {
                        // A registration is created only when none exists, so repeated taps do
                        // nothing.
                        regItem = new CZenReg(item, datePointer.getMiddleTime());
                        regItem.saveMe();
                        // Updates only this row's icons in place; the lists are not rebuilt.
                        doneButton.setImageResource(R.drawable.ico_check_done);
                        starButton.setImageResource(R.mipmap.ico_rating_star_5);
                    }
                }
            });
            final CZenReg regItem = CZenReg.getRegByItem(item,datePointer);
            if (regItem != null)
            {
                doneButton.setImageResource(R.drawable.ico_check_done);
                // A rating outside 1 to 5 matches no case and leaves the star icon as the layout
                // set it.
                switch (regItem.rating)
                {
                    case 1:
                        starButton.setImageResource(R.mipmap.ico_rating_star_1);
                        break;
                    case 2:
                        starButton.setImageResource(R.mipmap.ico_rating_star_2);
                        break;
                    case 3:
                        starButton.setImageResource(R.mipmap.ico_rating_star_3);
                        break;
                    case 4:
                        starButton.setImageResource(R.mipmap.ico_rating_star_4);
                        break;
                    case 5:
                        starButton.setImageResource(R.mipmap.ico_rating_star_5);
                        break;
                }
            }
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((ZenActivity)getActivity()).openZenNote("Edit", item._id);
                }
            });
            view.setTag(item);
            checkList.addView(view);
            // A spacer follows every row, including the last.
            LinearLayout space = (LinearLayout) inflater.inflate(R.layout.zen_space_4, container, false);
            checkList.addView(space);
        }
    }

    public void updateNoteList()
    {
        noteList.removeAllViews();
        // Diary notes are chosen by passing the DateManager itself, unlike tasks, which pass a
        // start and end time.
        LItem list = new LItem(CItem.ZEN_ITEM_CATEGORY_DIARY, datePointer);
        for (int i = 0; i < list.size(); i++) {
            final CItem item = list.getList().get(i);
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.zen_diary_item, container, false);
            TextView title =view.findViewById(R.id.title);
            title.setText(item.title);
            TextView comment = view.findViewById(R.id.comment);
            // item.expanded chooses the starting height: 255 lines when expanded, 3 when
            // collapsed.
            if (item.expanded)
                comment.setMaxLines(255);
            else
                comment.setMaxLines(3);
            comment.setText(item.note);
            ImageView expandButton = view.findViewById(R.id.expand);
            if (item.expanded)
                expandButton.setImageResource(R.drawable.exp_less);
            else
                expandButton.setImageResource(R.drawable.exp_more);
            expandButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // item.view is set to the comment TextView at the end of each loop pass,
                    // before any click, and the check skips the animation when it is null.
                    // Collapsing animates maxLines down to 3 over 150 ms, and expanding animates
                    // it up to 1000 over 1000 ms.
                    if (item.view != null)
                    {
                        if (item.expanded)
                        {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
                            v.startAnimation(anim);
                            ObjectAnimator animation = ObjectAnimator.ofInt(item.view, "maxLines", 3);
                            animation.setDuration(150);
                            animation.start();
                        }
                        else {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
                            v.startAnimation(anim);
                            ObjectAnimator animation = ObjectAnimator.ofInt(item.view, "maxLines", 1000);
                            animation.setDuration(1000);
                            animation.start();
                        }
                        // The flag flips after the animation starts; the button image set above
                        // stays the same until the next rebuild.
                        item.expanded = !item.expanded;
                    }
                }
            });
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((ZenActivity)getActivity()).openZenNote("Edit", item._id);
                }
            });
            // Stores the comment view on the item so the expand listener can animate its maxLines.
            item.view = comment;
            view.setTag(item);
            noteList.addView(view);
            LinearLayout space = (LinearLayout) inflater.inflate(R.layout.zen_space_8, container, false);
            noteList.addView(space);
        }
    }

    /**
     * Shows ZenRegFragment as a dialog for the item on the current day, tagged "RegForm", and
     * passes "Today" to it.
     */
    public void showRegDialog(CItem item)
    {
        FragmentManager fm = getFragmentManager();
        ZenRegFragment.newInstance(item, datePointer,"Today").show(fm, "RegForm");
    }

}
