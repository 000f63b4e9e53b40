/*
 * Draws one month as a six-by-seven grid of day cells, under a header with previous and next
 * buttons and a row of weekday names, and colours each day by the date sets it has been given. The
 * constructor builds every view once. After that, refresh rewrites the title and all 42 cells from
 * mMonth, the selected date and the four sets, and it runs after each month change, tap or set
 * update. Taps and month changes go to the one registered listener.
 */
package obretec.valuetech.parentapp_qimam.CalendarLib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import obretec.valuetech.parentapp_qimam.R;

/**
 * A month grid with previous/next buttons. Dates are "yyyy-MM-dd" with ASCII digits. Marked dates
 * accumulate across calls; when a date has several marks, exams win over breaks, breaks over
 * vacations and vacations over events.
 */
public class MFCalendarView extends LinearLayout {
    /**
     * Always at day 1 of the shown month, so a clone in refresh reads the weekday of the month's
     * first day and changeMonth steps whole months.
     */
    private final Calendar mMonth = Calendar.getInstance();
    /**
     * Starts as today and is replaced by a tapped day; it survives month changes, so it may lie
     * outside the shown month.
     */
    private String mSelectedDate;
    private onMFCalendarViewListener mListener;
    private final HashSet<String> mEvents = new HashSet<>();
    private final HashSet<String> mVacations = new HashSet<>();
    private final HashSet<String> mBreaks = new HashSet<>();
    private final HashSet<String> mExams = new HashSet<>();
    private final TextView mTitle;
    /**
     * Forty-two cells fit any month: day 1 sits at most six cells in, and day 31 then lands at
     * index 6 + 30 = 36.
     */
    private final TextView[] mCells = new TextView[42];

    public MFCalendarView(Context context) {
        this(context, null);
    }

    public MFCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        mSelectedDate = format(Calendar.getInstance());

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button prev = new Button(context, null, android.R.attr.borderlessButtonStyle);
        prev.setText("<");
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        Button next = new Button(context, null, android.R.attr.borderlessButtonStyle);
        next.setText(">");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(18);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(prev);
        header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int cellHeight = (int) (40 * getResources().getDisplayMetrics().density);
        int firstDay = mMonth.getFirstDayOfWeek();
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        LinearLayout names = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            // getShortWeekdays is indexed by the Calendar constants 1 (Sunday) to 7 (Saturday), so
            // each column is rotated from the locale's first weekday and wrapped back into 1..7.
            // With Monday first (2), column 0 reads index 2 and column 6 reads (1 + 6) % 7 + 1 =
            // 1, Sunday.
            name.setText(dayNames[(firstDay - 1 + i) % 7 + 1]);
            names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(names, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int r = 0; r < 6; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only cells holding a day of the shown month keep a tag and stay
                        // clickable, so the tag here is that day's date string.
                        mSelectedDate = (String) v.getTag();
                        refresh();
                        if (mListener != null) {
                            mListener.onDateChanged(mSelectedDate);
                        }
                    }
                });
                mCells[r * 7 + c] = cell;
                row.addView(cell, new LayoutParams(0, cellHeight, 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // This must come after the listeners, since setting a click listener makes a view
        // clickable and refresh is what turns the blank cells back off.
        refresh();
    }

    public void setOnCalendarViewListener(onMFCalendarViewListener listener) {
        mListener = listener;
    }

    public void setEvents(ArrayList<String> dates) {
        // Dates are added to those already held and are never cleared; a repeated date is stored
        // once.
        mEvents.addAll(dates);
        refresh();
    }

    public void setVacations(ArrayList<String> dates) {
        mVacations.addAll(dates);
        refresh();
    }

    public void setBreaks(ArrayList<String> dates) {
        mBreaks.addAll(dates);
        refresh();
    }

    public void setExams(ArrayList<String> dates) {
        mExams.addAll(dates);
        refresh();
    }

    private void changeMonth(int amount) {
        mMonth.add(Calendar.MONTH, amount);
        refresh();
        if (mListener != null) {
            // The month is sent 1-based with its year, plus the current selection.
            mListener.onDisplayedMonthChanged(mMonth.get(Calendar.MONTH) + 1, mMonth.get(Calendar.YEAR), mSelectedDate);
        }
    }

    private static String format(Calendar cal) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so tags match the
        // marked sets. Calendar.MONTH counts from 0, so month index 2 becomes "03".
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    private void refresh() {
        mTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mMonth.getTime()));
        Calendar day = (Calendar) mMonth.clone();
        // Blank cells before day 1: with Sunday first and a month starting on Wednesday (4), (4 -
        // 1 + 7) % 7 = 3, so day 1 is cell 3. The + 7 keeps the value non-negative, as for a
        // Sunday start in a Monday-first week: (1 - 2 + 7) % 7 = 6.
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < mCells.length; i++) {
            TextView cell = mCells[i];
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                cell.setText("");
                cell.setTag(null);
                cell.setClickable(false);
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String date = format(day);
            cell.setText(String.valueOf(dayOfMonth));
            cell.setTag(date);
            cell.setClickable(true);
            cell.setTypeface(date.equals(mSelectedDate) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // The first match wins, so a marked selected day stays bold but never shows the grey.
            if (mExams.contains(date)) {
                cell.setBackgroundResource(R.mipmap.new_exam);
            } else if (mBreaks.contains(date)) {
                cell.setBackgroundResource(R.mipmap.new_breaks);
            } else if (mVacations.contains(date)) {
                cell.setBackgroundResource(R.mipmap.new_vacation);
            } else if (mEvents.contains(date)) {
                cell.setBackgroundResource(R.mipmap.new_cell_selected);
            } else if (date.equals(mSelectedDate)) {
                cell.setBackgroundColor(Color.LTGRAY);
            } else {
                cell.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
