/*
 * Opens the platform date picker preset to the year, month and day read from the given
 * DateManager, and reports the user's choice to the listener.
 */
package ru.nortetia.sagittarius.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;

import ru.nortetia.sagittarius.DateManager;

public class CDateDialog extends DatePickerDialog {
    public CDateDialog(Context context, final OnDateSetListener listener, DateManager date) {
        super(context, listener, date.getYear(), date.getMonth(), date.getDayOfMonth());
    }
}
