/*
 * Shows a year-picker dialog and reports the chosen year to a caller-supplied listener.
 * newInstance stores the initial year in the fragment arguments and keeps the listener in a field,
 * then onCreateDialog reads those arguments to set up a NumberPicker inside an AlertDialog. The
 * range comes from "minVal"/"maxVal" arguments when both are present, otherwise it spans the last
 * MIN_DIF_VALUES years up to the current one. Only the "Set" button hands the picker's value to
 * the listener.
 */
package com.raldedex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.raldedex.R;

import java.util.Calendar;

/**
 * Dialog fragment that lets the user pick a year.
 */
public class DialogFragmentPicker extends DialogFragment implements NumberPicker.OnValueChangeListener {

    public static final String TAG = "DialogFragmentSimple";
    private NumberPicker picker;
    /**
     * Width of the default range: if the current year is Y, the picker runs from Y-100 to Y.
     */
    private static final int MIN_DIF_VALUES = 100;
    private OnDialogPickerNumber callback;

    public interface OnDialogPickerNumber {
        void onValueChange(int newValue);
    }

    /**
     * Stores only "valueSelected" in the arguments, so a dialog made here uses the default range.
     * The listener is cast right away, so a wrong type fails at creation rather than when "Set" is
     * tapped.
     */
    public static final <T> DialogFragmentPicker newInstance(T c, int valueSelected) {
        DialogFragmentPicker f = new DialogFragmentPicker();
        Bundle bld = new Bundle();
        bld.putInt("valueSelected", valueSelected);
        f.setArguments(bld);
        f.setCallback(c);
        return f;
    }

    /**
     * A null argument casts without error and leaves callback null, so "Set" then reports nothing.
     * Any object that does not implement OnDialogPickerNumber raises a ClassCastException whose
     * message begins with that object's toString().
     */
    private <T> void setCallback(T c) {
        try {
            callback = (OnDialogPickerNumber) c;
        } catch (ClassCastException e) {
            throw new ClassCastException(c.toString() + " Debes implementar DialogFragmentPicker.OnDialogPickerNumber");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get values
        int minVal = Calendar.getInstance().get(Calendar.YEAR) - MIN_DIF_VALUES;
        int maxVal = Calendar.getInstance().get(Calendar.YEAR);

        // Use the range from the arguments if provided
        if (getArguments() != null && getArguments().containsKey("minVal") && getArguments().containsKey("maxVal")) {
            minVal = getArguments().getInt("minVal");
            maxVal = getArguments().getInt("maxVal");
        }

        // Falls back to the current year, which is the default upper bound, when no initial value
        // was passed.
        int valueSelected = Calendar.getInstance().get(Calendar.YEAR);
        if (getArguments() != null && getArguments().containsKey("valueSelected")) {
            valueSelected = getArguments().getInt("valueSelected");
        }

        // Get view
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_picker_number, null);
        picker = (NumberPicker) view.findViewById(R.id.numberPicker1);

        // Configure NumberPicker
        picker.setMinValue(minVal);
        picker.setMaxValue(maxVal);
        picker.setValue(valueSelected);

        // Configure AlertDialog.Builder
        String title = "Select year";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only "Set" reports a value; "Cancel", back or an outside tap close without
                // calling back. A dialog rebuilt after rotation or a restored process has no
                // callback, so its value goes nowhere.
                if (callback != null)
                    callback.onValueChange(picker.getValue());
            }
        });

        // A null listener means "Cancel" only dismisses the dialog.
        builder.setNegativeButton("Cancel", null);

        // Set layout
        builder.setView(view);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }
}
