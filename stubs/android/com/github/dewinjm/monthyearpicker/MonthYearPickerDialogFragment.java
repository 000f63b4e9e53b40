// Stand-in for the monthyearpicker library (not served by any registry): an androidx DialogFragment
// showing MonthYearPickerDialog; the month is zero-based, as Calendar.MONTH.
package com.github.dewinjm.monthyearpicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MonthYearPickerDialogFragment extends DialogFragment {

    private static final String ARG_MONTH = "month";
    private static final String ARG_YEAR = "year";
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private MonthYearPickerDialog.OnDateSetListener onDateSetListener;

    public MonthYearPickerDialogFragment() {
    }

    /** month is zero-based (0 = January). */
    public static MonthYearPickerDialogFragment getInstance(int month, int year) {
        MonthYearPickerDialogFragment fragment = new MonthYearPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_YEAR, year);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateSetListener(MonthYearPickerDialog.OnDateSetListener listener) {
        onDateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new MonthYearPickerDialog(requireContext(), args.getInt(ARG_MONTH), args.getInt(ARG_YEAR),
                MIN_YEAR, MAX_YEAR, new MonthYearPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int monthOfYear) {
                        // The listener is read when OK is pressed, since callers set it after show().
                        if (onDateSetListener != null)
                            onDateSetListener.onDateSet(year, monthOfYear);
                    }
                });
    }
}
