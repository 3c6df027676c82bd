/*
 * Shows the note-category items as expandable cards, rebuilt by updateNoteList. Each card has a
 * date header, a title, and a comment cut to 3 lines unless item.expanded is set. An expand icon
 * animates the comment's line limit and flips item.expanded. A hidden menu button offers edit and
 * delete through a popup menu, and tapping the card opens the editor. Each CItem is linked to its
 * comment view through item.view, which the expand listener reads later. Like the alarm fragment,
 * it registers itself on ZenActivity and keeps the inflater and container for later rebuilds.
 */
package ru.nortetia.sagittarius.zen;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.ZenActivity;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.LItem;

public class ZenInfoFragment extends Fragment {

    LinearLayout    vList;
    LayoutInflater  inflater;
    ViewGroup       container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored so updateNoteList can inflate rows when it is called again later, not only from
        // here.
        this.inflater = inflater;
        this.container = container;

        ((ZenActivity)getActivity()).infoFragment = this;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_zen_info, container, false);

        vList = view.findViewById(R.id.note_list);
        ImageView add_button = view.findViewById(R.id.btn_add_note);

        add_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ZenActivity) getActivity()).openZenNote("Add", "InfoNote");
            }
        });

        updateNoteList();
        return view;
    }

    public void updateNoteList() {

        // Clears old cards so a rebuild does not duplicate them.
        vList.removeAllViews();
        LItem list = new LItem(CItem.ZEN_ITEM_CATEGORY_NOTE, "DESC");

        for (int i = 0; i<list.size() ; i++) {
            // final so the expand, menu and card listeners can capture the item.
            final
            CItem item = list.getList().get(i);

            LinearLayout main_item = (LinearLayout) inflater.inflate(R.layout.zen_note_item, container, false);

            TextView header = main_item.findViewById(R.id.header);
            DateManager dm = new DateManager(item.time);
            header.setText(dm.toString(getActivity()));
            TextView title = main_item.findViewById(R.id.title);
            title.setText(item.title);
            final
            TextView    comment = main_item.findViewById(R.id.comment);

            // Initial line limit follows the item's stored expanded flag: 255 lines when expanded,
            // 3 when collapsed.
            if(item.expanded) {
                comment.setMaxLines(255);
            } else {
                comment.setMaxLines(3);
            }
            comment.setText(item.note);
            ImageView expand = main_item.findViewById(R.id.expand);

            // The icon is chosen here only; the toggle below animates the icon but does not swap
            // its image.
            if(item.expanded) {
                expand.setImageResource(R.drawable.exp_less);
            } else {
                expand.setImageResource(R.drawable.exp_more);
            }

            expand.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item.view is assigned at the end of the loop body, before any click can
                    // arrive, so by the time this runs it points at this card's comment.
                    if (item.view != null) {
                        if (item.expanded) {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_less);
                            // view here is the tapped expand icon, so the animation plays on the
                            // icon, not on the text.
                            view.startAnimation(anim);
                            // ObjectAnimator drives the TextView's setMaxLines through the
                            // "maxLines" property: collapse goes to 3 lines in 150 ms, expand goes
                            // to 1000 lines in 1000 ms.
                            ObjectAnimator animation = ObjectAnimator.ofInt(item.view, "maxLines", 3);
                            animation.setDuration(150);
                            animation.start();
                        } else {
                            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exp_more);
                            view.startAnimation(anim);
                            ObjectAnimator animation = ObjectAnimator.ofInt(item.view, "maxLines", 1000);
                            animation.setDuration(1000);
                            animation.start();
                        }
                        // Flipped after the animation starts, so the next tap takes the other
                        // branch.
                        item.expanded = !item.expanded;
                    }
                }
            });

            ImageView b = main_item.findViewById(R.id.button);
            // The tag carries the item so the menu listener can read it back from the clicked
            // view.
            b.setTag(item);
            b.setVisibility(View.INVISIBLE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shadows the captured item with the same object read from the tag.
                    CItem item = (CItem) v.getTag();

                    PopupMenu popup_menu = new PopupMenu(getActivity(), v);
                    // Group dividers exist only from API 28 (P), so older devices skip this call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        popup_menu.getMenu().setGroupDividerEnabled(true);
                    }
                    // Item ids 3 ("Edit") and 4 ("Delete") are the values matched in the switch
                    // below.
                    popup_menu.getMenu().add(2, 3, 3, "Редактировать");
                    popup_menu.getMenu().add(2, 4, 4, "Удалить");
                    popup_menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case 3:
                                    ((ZenActivity) getActivity()).openZenNote("Edit", item._id);
                                    break;
                                case 4:
                                    // Delete asks for confirmation first; the dialog can't be
                                    // dismissed by back or outside touch, so one of its two
                                    // buttons must be pressed.
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                    dialog.setTitle(R.string.del_header_alarm);
                                    dialog.setMessage(R.string.del_quest_daily);
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton(R.string.del_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    CItem item_ = (CItem) v.getTag();
                                                    // Deletes the item, then asks the activity to
                                                    // refresh so the removed card disappears.
                                                    item_.deleteMe();
                                                    ((ZenActivity) getActivity()).updateNoteList();
                                                }
                                            });
                                    dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    dialog.show();
                                    break;
                            }
                            // Reports every menu click as handled, whichever id was chosen.
                            return true;
                        }
                    });
                    popup_menu.show();
                }
            });

            main_item.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ZenActivity) getActivity()).openZenNote("Edit", item._id);
                }
            });
            // Links the model to its comment view, which the expand listener needs.
            item.view = comment;
            main_item.setTag(item);
            vList.addView(main_item);

            // A spacer follows each card.
            LinearLayout space = (LinearLayout) inflater.inflate(R.layout.zen_space_8, container, false);
            vList.addView(space);
        }
    }
}
