package com.ixvenor.ivoted.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Shows a date picker that starts on today's date and passes the chosen date to the host activity.
 */
public class DatePickerDialogFragment extends DialogFragment  implements DatePickerDialog.OnDateSetListener
{
    IDatePickerListener mListener;
    Activity mActivity;

    public interface IDatePickerListener {
        void onDateSet(DatePicker view, int year, int month, int day);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), as DatePickerDialog expects. The month
        // given to onDateSet is zero-based too.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {

        mListener.onDateSet(view, year, month, day);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast is outside the try, so a non-Activity context throws a plain
        // ClassCastException here.
        mActivity = (Activity) context;

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the IDatePickerListener so we can send events to the host
            mListener = (IDatePickerListener) mActivity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(mActivity.toString()
                    + " must implement IDatePickerListener");
        }
    }
}
