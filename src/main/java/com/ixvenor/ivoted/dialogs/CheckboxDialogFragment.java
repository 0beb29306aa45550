package com.ixvenor.ivoted.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Multi-choice dialog built from the "title", "arrayList", "positiveBtnMsg" and "neutralBtnMsg"
 * arguments. The host activity must implement CheckboxDialogListener.
 */
public class CheckboxDialogFragment extends DialogFragment
{
    String _title;
    String[] _arrayList;
    String _positiveBtnMsg, _neutralBtnMsg;

    /**
     * Holds Integer indexes into _arrayList in the order they were checked. Both button callbacks
     * receive this same list.
     */
    ArrayList mSelectedItems = new ArrayList();  // Where we track the selected items

    /* The activity that creates an instance of this dialog fragment must
   * implement this interface in order to receive event callbacks.
   * Each method passes the DialogFragment in case the host needs to query it. */
    public interface CheckboxDialogListener {
        void onCheckboxPositiveClick(DialogFragment dialog, ArrayList selectedItems);
        void onCheckboxNeutralClick(DialogFragment dialog, ArrayList selectedItems);
    }

    // Use this instance of the interface to deliver action events
    CheckboxDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Obtain items that we need for dialog
        Bundle args = getArguments();
        // Arguments must be set before the dialog is shown, or getArguments() returns null here.
        _title = args.getString("title");
        _arrayList = args.getStringArray("arrayList");

        builder.setTitle(_title);

        // Get button messages
        _positiveBtnMsg = args.getString("positiveBtnMsg");
        _neutralBtnMsg = args.getString("neutralBtnMsg");

        // Passing null for the checked states starts every box unchecked, so mSelectedItems starts
        // empty.
        builder.setMultiChoiceItems(_arrayList, null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        // Removal uses Integer.valueOf so the index value is removed. remove(int)
                        // would treat it as a list position instead.
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            mSelectedItems.add(which);
                        } else if (mSelectedItems.contains(which)) {
                            // Else, if the item is already in the array, remove it
                            mSelectedItems.remove(Integer.valueOf(which));
                        }
                    }
                })
                // Set the action buttons
                .setPositiveButton(_positiveBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onCheckboxPositiveClick(CheckboxDialogFragment.this, mSelectedItems);
                    }
                })
                .setNegativeButton(_neutralBtnMsg, new DialogInterface.OnClickListener() {
                    // The neutral label goes on the negative button, and its click is reported
                    // through onCheckboxNeutralClick.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onCheckboxNeutralClick(CheckboxDialogFragment.this, mSelectedItems);
                    }
                });

        return builder.create();
    }

    /**
     * Runs before onCreateDialog, so mListener is set before any button can be clicked.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the CheckboxDialogListener so we can send events to the host
            mListener = (CheckboxDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement CheckboxDialogListener");
        }
    }
}
