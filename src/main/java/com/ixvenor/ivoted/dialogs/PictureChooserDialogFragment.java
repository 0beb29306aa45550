package com.ixvenor.ivoted.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Lets the user remove the picture, pick one from the gallery or take one with the camera. The
 * host activity must implement IPictureChooserDialogListener.
 */
public class PictureChooserDialogFragment extends DialogFragment
{
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface IPictureChooserDialogListener {
        void onRemoveClick(DialogFragment dialog);
        void onGalleryClick(DialogFragment dialog);
        void onCameraClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    IPictureChooserDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Picture");
        // The rows are, in order: remove, gallery, camera
        builder.setItems(new String[]{"Remove picture", "Choose from gallery", "Take a photo"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mListener.onRemoveClick(PictureChooserDialogFragment.this);
                                break;
                            case 1:
                                mListener.onGalleryClick(PictureChooserDialogFragment.this);
                                break;
                            case 2:
                                mListener.onCameraClick(PictureChooserDialogFragment.this);
                                break;
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Runs before onCreateDialog, so mListener is set before any row is clicked.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            mListener = (IPictureChooserDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement IPictureChooserDialogListener");
        }
    }
}
