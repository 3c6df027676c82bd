/*
 * Shows a NumberPicker in an AlertDialog. All settings travel in the arguments Bundle, so they
 * survive re-creation. In onCreate, the dialog looks up the fragment whose tag was stored under
 * "listener" and uses it as the listener. The Ok button, the Отмена button and onCancel each
 * report to that listener along with the dialog's own tag.
 */
package ru.nortetia.sagittarius.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

/**
 * Ввод числа от min до max. Результат получает фрагмент с тегом fragmentTag через onInput, с тегом
 * самого диалога; -1 означает отмену.
 */
public class CNumberDialog extends DialogFragment {

    public interface OnNumberInputListener {
        void onInput(String tag, int value);
    }

    OnNumberInputListener listener = null;

    public static CNumberDialog newInstance(String title, int min, int max, int value, String fragmentTag) {
        CNumberDialog dialog = new CNumberDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("min", min);
        args.putInt("max", max);
        args.putInt("value", value);
        args.putString("listener", fragmentTag);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String owner = getArguments().getString("listener");
        // If no fragment has that tag, listener is null and the first report throws
        // NullPointerException. A fragment that does not implement the interface makes this cast
        // throw ClassCastException.
        listener = (OnNumberInputListener) getFragmentManager().findFragmentByTag(owner);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle param = getArguments();
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(param.getInt("min"));
        picker.setMaxValue(param.getInt("max"));
        picker.setValue(param.getInt("value"));
        // Stops scrolling past max from wrapping around to min.
        picker.setWrapSelectorWheel(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(param.getString("title"));
        builder.setView(picker);
        builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing focus applies any number typed into the picker's text field before
                // getValue reads it.
                picker.clearFocus();
                listener.onInput(getTag(), picker.getValue());
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                listener.onInput(getTag(), -1);
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside tap reports -1 here. The Отмена button dismisses the dialog without
        // calling onCancel, so each path reports only once.
        listener.onInput(getTag(), -1);
    }
}
