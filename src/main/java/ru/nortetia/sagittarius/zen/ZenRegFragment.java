/*
 * Dialog that records a 1–5 star rating and a comment for one item on one day. newInstance puts
 * the item id, a time taken from the given period, and a mode string into the arguments. onCreate
 * rebuilds the item and a Day period from them, then loads the matching registration or creates a
 * new one. onCreateDialog builds the stars and comment field from that registration. Star taps
 * change only the rating field; Save copies the rating and comment into the registration and saves
 * it.
 */
package ru.nortetia.sagittarius.zen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.nortetia.sagittarius.DateManager;
import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.ZenActivity;
import ru.nortetia.sagittarius.classes.CItem;
import ru.nortetia.sagittarius.classes.CTask;
import ru.nortetia.sagittarius.classes.CZenReg;

public class ZenRegFragment extends DialogFragment {

    CItem       item;
    CZenReg     reg;

    long        date;
    int         rating = 0;
    String      mode;

    ImageView[] arrRating = null;
    EditText    commentView;
    DateManager dm;

    /**
     * Only the id and a time are stored, in the arguments bundle, which Android keeps when the
     * fragment is recreated; onCreate rebuilds the objects from these values.
     */
    public static ZenRegFragment newInstance(CItem item, DateManager dm_, String mode) {

        ZenRegFragment f = new ZenRegFragment();

        Bundle args = new Bundle();
        args.putInt("item", item._id);
        // A single time from the given period; onCreate turns it back into a Day period.
        args.putLong("date", dm_.getMiddleTime());
        args.putString("mode", mode);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Defaults to id 0 and time 0 if an argument is missing.
        int id = args.getInt("item", 0);
        date = args.getLong("date", 0);
        mode = args.getString("mode");

        item = new CItem(id);
        dm = new DateManager(date, CTask.TaskPeriodType.Day);
        reg = CZenReg.getRegByItem(item, dm);

        // With no saved registration for that item and day, a new one is started for the same item
        // and time.
        if(reg == null) {
            reg = new CZenReg(item, date);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView tv = (TextView) inflater.inflate(R.layout.zen_reg_header, null);
        tv.setText(item.title);
        builder.setCustomTitle(tv);

        View view = inflater.inflate(R.layout.zen_reg_alert, null);
        builder.setView(view);

        // Starts from the saved rating, so the stars reflect it; taps change this field, not the
        // registration, until Save.
        rating = reg.rating;
        arrRating = new ImageView[5];
        ImageView image = view.findViewById(R.id.star1);
        arrRating[0] = image;
        image = view.findViewById(R.id.star2);
        arrRating[1] = image;
        image = view.findViewById(R.id.star3);
        arrRating[2] = image;
        image = view.findViewById(R.id.star4);
        arrRating[3] = image;
        image = view.findViewById(R.id.star5);
        arrRating[4] = image;

        View.OnClickListener starListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Maps the tapped star's id to its position, 1 to 5; any other id leaves the
                // rating unchanged.
                switch (view.getId()) {
                    case R.id.star1:
                        rating = 1;
                        break;
                    case R.id.star2:
                        rating = 2;
                        break;
                    case R.id.star3:
                        rating = 3;
                        break;
                    case R.id.star4:
                        rating = 4;
                        break;
                    case R.id.star5:
                        rating = 5;
                        break;
                    default:
                        break;
                }

                updateRating();
            }
        };

        for (int i = 1; i<=5; i++) {
            arrRating[i-1].setOnClickListener(starListener);
        }
        // Paints the initial state before the dialog is shown.
        updateRating();

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.reg_form_title);
        TextView header = view.findViewById(R.id.subheader);
        header.setText(dm.toString(getContext()));

        commentView = view.findViewById(R.id.comment);
        // Uses the hint when the saved comment is empty; a null comment would throw here.
        if(reg.comment.isEmpty()) {
            commentView.setHint(R.string.reg_form_comm_hint);
        } else {
            commentView.setText(reg.comment);
        }

        // On first touch, the field grows to 2 lines and takes focus. Returning false leaves the
        // event unconsumed, so the EditText still handles it and places the cursor.
        commentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            commentView.setMinLines(2);
            commentView.setFocusable(true);
            commentView.setFocusableInTouchMode(true);
            commentView.requestFocus();
                return false;
            }
        });

        builder.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Save the rating and comment
                reg.rating = rating;
                // Copies the rating and the current text into the registration just before saving.
                reg.comment = commentView.getText().toString();
                reg.saveMe();

                // Only a mode containing "Today" asks the activity to refresh; mode must not be
                // null here.
                if (mode.contains("Today")) {
                    ((ZenActivity) getActivity()).updateNoteList();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setCancelable(true);

        return builder.create();
    }

    /**
     * Stars up to the rating are white and the rest green: rating 3 makes stars 1–3 white and 4–5
     * green, and rating 0 makes all five green.
     */
    public void updateRating() {
        for (int i = 1; i<=5; i++) {
            if (i<=rating) {
                arrRating[i-1].setImageResource(R.mipmap.ico_timer_rating_star_big_white);
            } else {
                arrRating[i-1].setImageResource(R.mipmap.ico_timer_rating_star_big_green);
            }
        }
    }
}
