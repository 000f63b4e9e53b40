/*
 * Shows a chosen child's bus attendance between two picked dates. The spinner is filled from the
 * local `childs` table, keeping only children linked to the bus attendance module, and picking a
 * name stores its `Stu_Id` in `selectedChild`. The date buttons open a shared date dialog that
 * writes the chosen date into the button text. That text is the date value later sent to the
 * server. On submit, the fragment checks connectivity and that both dates are set and in order,
 * then starts a background task. The task empties the `BusMonthlyAttendance` table, refills it
 * from the server's JSON reply and then rebuilds the on-screen list from that table.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * `onCreateView` must run first, because it opens `db`, sets `commonClass` and binds the buttons
 * that every other method reads.
 */
public class BusMonthlyAttFragment extends Fragment {

    /**
     * `db` is opened once in `onCreateView`. All spinner lookups, the report download and the list
     * rebuild share it.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    Spinner spnChildList;
    private LinearLayout llAttendanceHolder, llAttendanceDetails, llNoRecordsFound;
    /**
     * `selectedChild` holds the `Stu_Id` of the chosen child, not its name, and goes into the
     * report URL. It stays empty until a child row is found.
     */
    String StuName = "", selectedChild = "", strStartDate = "", strEndDate = "";
    String InStatus, OutStatus;

    /**
     * These are static so the static nested `SelectDateFragment` can write the picked date into
     * them. They point at the buttons of the most recently created view.
     */
    static Button btnStartDate, btnEndDate, btnSubmit;
    private Calendar cal;
    private int day;
    private int month;
    private int year;
    // 1 = start date button, 2 = end date button
    static int dateButtonIndex;
    /**
     * Static for the same reason as the buttons: the nested date dialog uses it to format the
     * picked date.
     */
    static CommonClass commonClass;
    Typeface tfRobo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.monthly_bus_att_report, container, false);

        // The database must be open before `populateChildList` runs further down.
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        commonClass = new CommonClass(getActivity());

        btnStartDate = view.findViewById(R.id.btnStartDateInBusMonthlyAttend);
        btnEndDate = view.findViewById(R.id.btnEndDateInBusMonthlyAttend);
        spnChildList = view.findViewById(R.id.spnChildNameInBusMonthlyAttend);
        llAttendanceHolder = view.findViewById(R.id.llAttendanceHolderInBusMonthlyAttend);
        llAttendanceDetails = view.findViewById(R.id.llAttendanceDetailsInBusMonthlyAttend);
        llNoRecordsFound = view.findViewById(R.id.llNoRecordFoundInBusMonthlyAttend);
        btnSubmit = view.findViewById(R.id.btnSubmitInBusMonthlyAttend);

        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is set before the dialog is shown, so that `onDateSet` later knows
                // which button receives the date.
                dateButtonIndex = 1;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        btnEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateButtonIndex = 2;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        // Runs after the spinner is bound and `db` is open, because it queries the database and
        // sets the spinner's adapter.
        populateChildList();

        // The selection listener below uses this font to style the item shown in the closed
        // spinner.
        tfRobo = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");

        spnChildList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the "select child" prompt added by `populateChildList`.
                    // Choosing it hides both result panels and resets the date buttons to their
                    // placeholder text and styling, while `selectedChild` keeps its earlier value.
                    if (spnChildList.getSelectedItemPosition() == 0) {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        llAttendanceDetails.setVisibility(View.GONE);
                        llNoRecordsFound.setVisibility(View.GONE);

                        btnStartDate.setText(getResources().getString(R.string.start_date));
                        btnEndDate.setText(getResources().getString(R.string.end_date));

                        btnStartDate.setTextColor(getResources().getColor(R.color.new_color_3));
                        btnStartDate.setBackground(getResources().getDrawable(R.drawable.calender_default));

                        btnEndDate.setTextColor(getResources().getColor(R.color.new_color_3));
                        btnEndDate.setBackground(getResources().getDrawable(R.drawable.calender_default));
                    } else {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                        // `ArrayAdapter` uses the position as the item id, so `id != 0` repeats
                        // the check that the prompt row isn't selected.
                        if (!spnChildList.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) && id != 0) {
                            // The spinner lists only the children of the bus attendance module,
                            // so the child is looked up by the chosen name, not by its position.
                            Cursor cur = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChildList.getSelectedItem().toString()});
                            // If no row has this name, `selectedChild` is left unchanged. If
                            // several children share the name, the first row returned wins.
                            if (cur.getCount() != 0) {
                                cur.moveToFirst();
                                selectedChild = cur.getString(cur.getColumnIndex("Stu_Id"));
                            }
                            cur.close();
                            Log.e("selectedChild", selectedChild);
                            Log.e("Long", String.valueOf(position));
                        }
                    }
                } catch (Exception e) {
                    Log.e("catch", e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `compareDates` runs before the check that both dates are chosen, so it may
                // receive the placeholder texts. Only a result of 1 blocks the request.
                int compareDate = commonClass.compareDates(btnStartDate.getText().toString(), btnEndDate.getText().toString());
                if (commonClass.isOnline()) {
                    // Dates count as chosen once the button text differs from the start_date and
                    // end_date strings, which the reset on spinner position 0 puts back.
                    if(!btnStartDate.getText().toString().equals(getResources().getString(R.string.start_date)) && !btnEndDate.getText().toString().equals(getResources().getString(R.string.end_date)) ) {
                        if (compareDate == 1) {
                            commonClass.showAlertWithTitle(getResources().getString(R.string.alert), "To date cannot be before From date");
                        } else {
                            // Starts the download and list rebuild. Nothing stops a second task
                            // from starting while one is still running.
                            new getMonthlyReportFromServer().execute();
                        }
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.select_date), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    commonClass.showAlertForInternet();
                }
            }
        });

        return view;
    }

    /**
     * Repeats the submit listener's checks, alert and task start, so callers get the same
     * behaviour as pressing submit.
     */
    void compareDate() {
        int compareDate = commonClass.compareDates(btnStartDate.getText().toString(), btnEndDate.getText().toString());
        if (commonClass.isOnline()) {
            if(!btnStartDate.getText().toString().equals(getResources().getString(R.string.start_date)) && !btnEndDate.getText().toString().equals(getResources().getString(R.string.end_date)) ) {
                if (compareDate == 1) {
                    commonClass.showAlertWithTitle(getResources().getString(R.string.alert), "To date cannot be before From date");
                } else {
                    new getMonthlyReportFromServer().execute();
                }
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.select_date), Toast.LENGTH_SHORT).show();
            }
        } else {
            commonClass.showAlertForInternet();
        }
    }

    /**
     * Date dialog shared by both date buttons. It reads `dateButtonIndex` and writes through the
     * fragment's static fields, so it needs no reference to the fragment instance.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker always opens on today's date, whatever date a button already shows.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            // `DatePicker` months are zero-based, so choosing March gives `mm` = 2, which is
            // passed on as 3.
            populateSetDate(yy, mm + 1, dd);
        }

        public void populateSetDate(int year, int month, int day) {
            // The string is built without padding, for example day 5 of month 3 gives `year-3-5`.
            // The `yyyy-M-d` pattern accepts one or two digits, and the output pattern
            // `yyyy-MM-dd` turns this into `year-03-05`.
            String date = year + "-" + month + "-" + day;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
            Date dt = null;
            try {
                dt = format.parse(date);
                System.out.println(dt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If parsing failed, dt is null and is handed to formatDateToString as is.
            String formatted = commonClass.formatDateToString(dt, "yyyy-MM-dd", null);

            // Any value other than 1, including the default 0, sends the date to the end button.
            if (dateButtonIndex == 1) {
                btnStartDate.setText(formatted);

                // The selected color and background mark the button as chosen. Spinner position 0
                // restores the defaults.
                btnStartDate.setTextColor(getResources().getColor(R.color.main_background));
                btnStartDate.setBackground(getResources().getDrawable(R.drawable.calender_selection));
            } else {
                btnEndDate.setText(formatted);

                btnEndDate.setBackground(getResources().getDrawable(R.drawable.calender_selection));
                btnEndDate.setTextColor(getResources().getColor(R.color.main_background));
            }
        }
    }

    /**
     * Fills the spinner in two steps. It reads the `belongs_to` value of the bus attendance module
     * row, then lists every child whose own `belongs_to` contains that value.
     */
    void populateChildList() {
        List<String> lables = new ArrayList<>();
        String selectQuery = "SELECT belongs_to FROM moduleList WHERE module_name=?";
        Cursor cw = db.rawQuery(selectQuery, new String[]{getString(R.string.bus_attendance)});
        // Without a module row, or without matching children, the adapter gets an empty list and
        // the spinner shows no prompt.
        if (cw.getCount() != 0) {
            cw.moveToFirst();
            String belongsTo = cw.getString(cw.getColumnIndex("belongs_to"));
            // `instr` is a substring test, so a child whose `belongs_to` is "1,2" matches a module
            // value of "2".
            String selectChildQuery = "SELECT * FROM childs WHERE instr(belongs_to, ?) > 0";
            Cursor c = db.rawQuery(selectChildQuery, new String[]{belongsTo});

            if (c.getCount() != 0) {
                // The prompt goes in first so it sits at position 0, which the selection listener
                // treats as "nothing chosen".
                lables.add(getResources().getString(R.string.select_child));

                // looping through all rows and adding to list
                c.moveToFirst();
                do {
                    lables.add(c.getString(c.getColumnIndex("Stu_Name")));
                } while (c.moveToNext());
            }
            c.close();

        }
        // The outer cursor is closed whether or not the module row was found.
        cw.close();

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lables);
        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spnChildList.setAdapter(dataAdapter);
    }

    /**
     * Rebuilds the list from the local table for `selectedChild`. Earlier rows are removed first
     * so that repeated submits don't stack.
     */
    void viewMonthlyReport() {
        llAttendanceHolder.removeAllViews();

        String selectQuery = "SELECT * FROM BusMonthlyAttendance WHERE student_id=?";
        Cursor cw = db.rawQuery(selectQuery, new String[]{selectedChild});
        // An empty result, for example after a failed download that left the table cleared, shows
        // the "no records" panel instead.
        if (cw.getCount() != 0) {
            cw.moveToFirst();

            do {
                String inStatus = cw.getString(cw.getColumnIndex("in_status"));
                String outStatus = cw.getString(cw.getColumnIndex("out_status"));
                String date = cw.getString(cw.getColumnIndex("att_date"));
                String trip_Type = cw.getString(cw.getColumnIndex("trip_type"));

                // A failed parse is only printed and leaves `dt` null before it is formatted.
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date dt = null;
                try {
                    dt = originalFormat.parse(date);
                    System.out.println(dt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Formats the date as a two-digit day, the full month name and a four-digit year.
                String completeDate = commonClass.formatDateToString(dt, "dd MMMM yyyy", null);
                commonClass.formatDateToString(dt, "EEEE", null);

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row view is inflated for each record, without a parent, and attached below
                // with `addView`.
                View addView = inflater.inflate(R.layout.preview_attendance, null);

                TextView lblDate = addView.findViewById(R.id.lblDateInPreviewAttendance);
                TextView lblTripType = addView.findViewById(R.id.lblTripTypeInPreviewAttendance);
                ImageView imgInStatus = addView.findViewById(R.id.imgInStatusInPreviewAttendance);
                ImageView imgOutStatus = addView.findViewById(R.id.imgOutStatusInPreviewAttendance);

                lblDate.setText(completeDate);
                // `trip_type` "1" is labelled pickup and "2" drop. Any other value keeps the label
                // text from the layout.
                if (trip_Type.equals("1")) {
                    lblTripType.setText(getResources().getString(R.string.pickup));
                } else if (trip_Type.equals("2")) {
                    lblTripType.setText(getResources().getString(R.string.drop));
                }

                // Status "1" shows the check icon, while "0" and "2" both show the cross icon.
                // Other values keep the layout's default image.
                if (inStatus.equals("1")) {
                    imgInStatus.setImageResource(R.mipmap.new_check_circle_outline);
                } else if (inStatus.equals("0")) {
                    imgInStatus.setImageResource(R.mipmap.new_close_circle_outline);
                } else if (inStatus.equals("2")) {
                    imgInStatus.setImageResource(R.mipmap.new_close_circle_outline);
                }

                if (outStatus.equals("1")) {
                    imgOutStatus.setImageResource(R.mipmap.new_check_circle_outline);
                } else if (outStatus.equals("0")) {
                    imgOutStatus.setImageResource(R.mipmap.new_close_circle_outline);
                } else if (outStatus.equals("2")) {
                    imgOutStatus.setImageResource(R.mipmap.new_close_circle_outline);
                }
                llAttendanceHolder.addView(addView);

            } while (cw.moveToNext());
            llAttendanceDetails.setVisibility(View.VISIBLE);
            llNoRecordsFound.setVisibility(View.GONE);
        } else {
            llAttendanceDetails.setVisibility(View.GONE);
            llNoRecordsFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs `getMonthlyReport` off the main thread, then `viewMonthlyReport` on it. It is an inner,
     * non-static class so it can call the fragment's methods and fields.
     */
    public class getMonthlyReportFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user can't dismiss it while
            // the request runs.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions are caught here so that `onPostExecute` still runs and can dismiss
                // the dialog.
                getMonthlyReport();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment was detached during the download, the list isn't rebuilt and the
            // dialog isn't dismissed here.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                viewMonthlyReport();
            }
        }
    }

    /**
     * Builds the report URL from the URL-encoded `selectedChild` and the two button texts, which
     * the date dialog writes in `yyyy-MM-dd` form. It then stores each returned record as a row of
     * `BusMonthlyAttendance`.
     */
    void getMonthlyReport() {
        try {
            // The cached rows are cleared before the request, so a failed call or an unparsable
            // reply shows no records instead of an earlier report.
            db.delete("BusMonthlyAttendance", null, null);
            Jsonfunctions jFunctions = new Jsonfunctions();
            Log.e("url", Config.ip + "Attendance_api/busAttendanceReport/Stu_Id/" + URLEncoder.encode(selectedChild, "UTF-8") + "/Start_date/" + btnStartDate.getText().toString() + "/End_date/" + btnEndDate.getText().toString());

            String json = jFunctions.makeServiceCall(Config.ip + "Attendance_api/busAttendanceReport/Stu_Id/" + URLEncoder.encode(selectedChild, "UTF-8") + "/Start_date/" + btnStartDate.getText().toString() + "/End_date/" + btnEndDate.getText().toString(), 1);
            // A null reply leaves the cleared table empty, so the list shows "no records".
            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    // A responsecode other than "1" leaves no rows, and the view shows "no
                    // records" instead of an earlier report.
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("result_arr");
                        // Each element of `result_arr` becomes one row. An empty array leaves the
                        // table empty.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("att_id", obj.getString("att_id"));
                            cv.put("att_date", obj.getString("att_date"));
                            cv.put("trip_type", obj.getString("trip_type"));
                            cv.put("student_id", obj.getString("student_id"));
                            // The student name comes from the spinner's current item, not from the
                            // server reply.
                            cv.put("student_name", spnChildList.getSelectedItem().toString());
                            cv.put("in_status", obj.getString("in_status"));
                            cv.put("out_status", obj.getString("out_status"));
                            db.insert("BusMonthlyAttendance", null, cv);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
