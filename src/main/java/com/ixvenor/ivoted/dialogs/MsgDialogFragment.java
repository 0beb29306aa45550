package com.ixvenor.ivoted.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message dialog whose "mode" argument picks one, two or three buttons. It also reads "title",
 * "message" and the button labels for that mode.
 */
public class MsgDialogFragment extends DialogFragment
{

    /**
     * These are overwritten from the arguments each time onCreateDialog runs.
     */
    String _title, _message;
    String _mode;
    String _positiveBtnMsg, _negativeBtnMsg, _neutralBtnMsg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Obtain items that we need for dialog
        Bundle args = getArguments();
        _title = args.getString("title");
        _message = args.getString("message");

        // Determine mode to decide how many buttons to show, and what message for each button
        _mode = args.getString("mode");

        builder.setMessage(_message);
        builder.setTitle(_title);

        // Set the action buttons based on number of buttons
        switch(_mode)
        {
            // Switching on a null mode throws NullPointerException. Any value other than these
            // three cases adds no buttons.
            case "level1":
                // 1 Button
                _positiveBtnMsg = args.getString("positiveBtnMsg");

                builder.setPositiveButton(_positiveBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onMsgDialogPositiveClick(MsgDialogFragment.this);
                    }
                });

                break;
            // Two buttons, positive and negative. The neutral label is not read and stays null.
            case "level2":
                // 2 Buttons
                _positiveBtnMsg = args.getString("positiveBtnMsg");
                _negativeBtnMsg = args.getString("negativeBtnMsg");

                builder.setPositiveButton(_positiveBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onMsgDialogPositiveClick(MsgDialogFragment.this);
                    }
                }).setNegativeButton(_negativeBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onMsgDialogNegativeClick(MsgDialogFragment.this);
                    }
                });

                break;
            // All three buttons, each reported through its own callback.
            case "level3":
                // 3 Buttons
                _positiveBtnMsg = args.getString("positiveBtnMsg");
                _negativeBtnMsg = args.getString("negativeBtnMsg");
                _neutralBtnMsg = args.getString("neutralBtnMsg");

                builder.setPositiveButton(_positiveBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onMsgDialogPositiveClick(MsgDialogFragment.this);
                    }
                }).setNegativeButton(_negativeBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onMsgDialogNegativeClick(MsgDialogFragment.this);
                    }
                }).setNeutralButton(_neutralBtnMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the neutral button event back to the host activity
                        mListener.onMsgDialogNeutralClick(MsgDialogFragment.this);
                    }
                });

                break;
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface MsgDialogListener {
        /**
         * Only the callbacks for buttons in the chosen mode are ever called, but the host must
         * still implement all three.
         */
        void onMsgDialogPositiveClick(DialogFragment dialog);
        void onMsgDialogNeutralClick(DialogFragment dialog);
        void onMsgDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    MsgDialogListener mListener;

    /**
     * Runs before onCreateDialog, so mListener is set before any button click. A host that is not
     * a MsgDialogListener fails here with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the MsgDialogListener so we can send events to the host
            mListener = (MsgDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement MsgDialogListener");
        }
    }
}
