package com.ixvenor.ivoted.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Single-choice dialog that reports the selected index to the host through RadioDialogListener.
 */
public class RadioDialogFragment extends DialogFragment
{
    String _title;
    String[] _arrayList;
    String _positiveBtnMsg, _neutralBtnMsg;
    /**
     * Starts at 0, matching the row preselected by setSingleChoiceItems. Confirming without
     * touching a row reports 0, even when arrayList is empty.
     */
    int _which;

    /* The activity that creates an instance of this dialog fragment must
   * implement this interface in order to receive event callbacks.
   * Each method passes the DialogFragment in case the host needs to query it. */
    public interface RadioDialogListener {
        void onRadioPositiveClick(DialogFragment dialog, int which);
        void onRadioNeutralClick(DialogFragment dialog, int which);
    }

    // Use this instance of the interface to deliver action events
    RadioDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Obtain items that we need for dialog
        Bundle args = getArguments();
        _title = args.getString("title");
        _arrayList = args.getStringArray("arrayList");

        builder.setTitle(_title);
        // Get button messages
        _positiveBtnMsg = args.getString("positiveBtnMsg");
        _neutralBtnMsg = args.getString("neutralBtnMsg");

        // Set the choice items and the action buttons
        builder.setSingleChoiceItems(_arrayList , 0, new DialogInterface.OnClickListener() {
                    // A row click only records the index. The result is sent when a button is
                    // pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        _which = which;
                    }
                })
                .setPositiveButton(_positiveBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onRadioPositiveClick(RadioDialogFragment.this, _which);
                    }
                })
                .setNegativeButton(_neutralBtnMsg, new DialogInterface.OnClickListener() {
                    // The neutral label goes on the negative button, and its click reports the
                    // current index through onRadioNeutralClick.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onRadioNeutralClick(RadioDialogFragment.this, _which);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Runs before onCreateDialog, so mListener is set before any button click. A host that is not
     * a RadioDialogListener fails here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RadioDialogListener so we can send events to the host
            mListener = (RadioDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RadioDialogListener");
        }
    }
}
