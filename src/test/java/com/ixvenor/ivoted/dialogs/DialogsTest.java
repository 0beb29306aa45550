/*
 * Robolectric tests of four dialog fragments shown over Host, an activity that implements each
 * listener and logs every callback as a string in calls, so each test ends by comparing that log.
 * show fills the argument Bundle with mode, title, message, items and the three button labels,
 * then shows the fragment on the framework fragment manager and runs the transaction at once.
 * click checks a button's label before clicking it and idling the main looper. The date picker
 * runs on the support fragment manager instead. The last test shows each dialog over an activity
 * without the listeners and expects a ClassCastException naming the missing interface.
 */
package com.ixvenor.ivoted.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** A screen of the app that shows the dialogs and writes down what they hand it. */
    public static class Host extends AppCompatActivity implements MsgDialogFragment.MsgDialogListener,
            CheckboxDialogFragment.CheckboxDialogListener, RadioDialogFragment.RadioDialogListener,
            DatePickerDialogFragment.IDatePickerListener {
        /**
         * Callbacks in the order they arrive; the tests compare the whole list.
         */
        final List<String> calls = new ArrayList<>();

        public void onMsgDialogPositiveClick(DialogFragment dialog) { calls.add("positive"); }

        public void onMsgDialogNeutralClick(DialogFragment dialog) { calls.add("neutral"); }

        public void onMsgDialogNegativeClick(DialogFragment dialog) { calls.add("negative"); }

        /**
         * ArrayList.toString formats the indexes, so the single index 2 logs as "checked [2]".
         */
        public void onCheckboxPositiveClick(DialogFragment dialog, ArrayList selectedItems) { calls.add("checked " + selectedItems); }

        public void onCheckboxNeutralClick(DialogFragment dialog, ArrayList selectedItems) { calls.add("neutral " + selectedItems); }

        public void onRadioPositiveClick(DialogFragment dialog, int which) { calls.add("radio " + which); }

        public void onRadioNeutralClick(DialogFragment dialog, int which) { calls.add("radio neutral " + which); }

        /**
         * month is passed on as DatePicker gives it, zero-based, so 11 logs as 11 for December.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) { calls.add(year + "-" + month + "-" + day); }
    }

    Host host;

    @Before
    public void start() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * The checkbox and radio tests pass a null mode.
     */
    AlertDialog show(DialogFragment fragment, String mode) {
        Bundle args = new Bundle();
        args.putString("mode", mode);
        args.putString("title", "Title");
        args.putString("message", "Message");
        args.putStringArray("arrayList", new String[]{"A", "B", "C"});
        args.putString("positiveBtnMsg", "Yes");
        args.putString("negativeBtnMsg", "No");
        args.putString("neutralBtnMsg", "Later");
        fragment.setArguments(args);
        // Every fragment in the message test's loop is shown under the same tag.
        fragment.show(host.getFragmentManager(), "dialog");
        // Without running the transaction now, getDialog would still be null.
        host.getFragmentManager().executePendingTransactions();
        return (AlertDialog) fragment.getDialog();
    }

    static void click(AlertDialog dialog, int which, String label) {
        // Checking the label first makes a button wired to the wrong text fail before its click is
        // counted.
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void msgDialogShowsTheButtonsOfItsModeEachWithItsCallback() {
        // Level 1 shows only the positive button, level 2 adds negative, level 3 adds neutral,
        // giving 1 + 2 + 3 = 6 log entries.
        for (int level = 1; level <= 3; level++) {
            AlertDialog dialog = show(new MsgDialogFragment(), "level" + level);
            assertEquals(level >= 2, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
            assertEquals(level == 3, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
            click(dialog, DialogInterface.BUTTON_POSITIVE, "Yes");
            if (level >= 2) click(dialog, DialogInterface.BUTTON_NEGATIVE, "No");
            if (level == 3) click(dialog, DialogInterface.BUTTON_NEUTRAL, "Later");
        }
        assertEquals(Arrays.asList("positive", "positive", "negative", "positive", "negative", "neutral"), host.calls);
    }

    @Test
    public void checkboxDialogHandsOnTheItemsStillChecked() {
        AlertDialog dialog = show(new CheckboxDialogFragment(), null);
        // Item 0 is checked and then unchecked again, so only index 2 stays checked.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(2);
        shadowOf(dialog).clickOnItem(0);
        click(dialog, DialogInterface.BUTTON_POSITIVE, "Yes");
        // The negative slot carries the neutral label "Later" and reports through the neutral
        // callback, as the expected log shows.
        click(dialog, DialogInterface.BUTTON_NEGATIVE, "Later");
        assertEquals(Arrays.asList("checked [2]", "neutral [2]"), host.calls);
    }

    @Test
    public void radioDialogHandsOnTheChosenItem() {
        AlertDialog dialog = show(new RadioDialogFragment(), null);
        // The positive callback receives the chosen item's index 2, not the button's id.
        shadowOf(dialog).clickOnItem(2);
        click(dialog, DialogInterface.BUTTON_POSITIVE, "Yes");
        assertEquals(Arrays.asList("radio 2"), host.calls);
    }

    @Test
    public void datePickerOpensOnTodayAndHandsOnTheDateSet() {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        // This fragment runs on the support fragment manager, unlike the other three.
        fragment.show(host.getSupportFragmentManager(), "date");
        host.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR), dialog.getDatePicker().getYear());
        assertEquals(today.get(Calendar.MONTH), dialog.getDatePicker().getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
        // Month 11 is December, since DatePicker months start at 0.
        dialog.updateDate(2026, 11, 24);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("2026-11-24"), host.calls);
    }

    @Test
    public void aHostWithoutTheListenerIsRefused() {
        DialogFragment[] fragments = {new MsgDialogFragment(), new CheckboxDialogFragment(), new RadioDialogFragment()};
        String[] listeners = {"MsgDialogListener", "CheckboxDialogListener", "RadioDialogListener"};
        for (int i = 0; i < fragments.length; i++) {
            // A plain AppCompatActivity implements none of the listeners, and each fragment gets
            // its own.
            AppCompatActivity other = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            fragments[i].show(other.getFragmentManager(), "dialog");
            // The exception surfaces while the transaction attaches the fragment, and its message
            // must end with the name of the listener the host lacks.
            assertTrue(assertThrows(ClassCastException.class, () -> other.getFragmentManager()
                    .executePendingTransactions()).getMessage().endsWith(listeners[i]));
        }
        AppCompatActivity other = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new DatePickerDialogFragment().show(other.getSupportFragmentManager(), "date");
        assertTrue(assertThrows(ClassCastException.class, () -> other.getSupportFragmentManager()
                .executePendingTransactions()).getMessage().endsWith("IDatePickerListener"));
    }
}
