/*
 * Shows today's attendance for a child picked from a spinner. The child list comes from the local
 * SQLite `childs` table, filtered by the `belongs_to` value of the attendance module. Picking a
 * child looks up its Stu_Id and starts getDailyReportFromServer. That task runs getDailyReport on
 * a background thread, which empties TodayAttendance and refills it from the server reply;
 * onPostExecute then calls populateStatus to read the table and draw either per-period rows or a
 * single whole-day status. The TodayAttendance table is the only handoff between the two threads,
 * so populateStatus has to run after getDailyReport has finished writing.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
 * The db field is opened once in onCreateView and shared by the UI-thread readers and the
 * background writer in getDailyReport; the view fields are filled in onCreateView and must be set
 * before populateStatus runs.
 */
public class DailyAttFragment extends Fragment {
    Spinner spnChildList;
    Context con;
    LinearLayout llDetails, llNoRecords;
    ImageView imgStatus;
    TextView lblStatus;
    TextView lblNoRecords;
    TextView lblDate;
    RelativeLayout rlDailyAttendanceContent;
    LinearLayout llClassAttendanceHolder;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept because onCreateView and populateChildList use con for CommonClass,
        // the font asset and the spinner adapter; the fragment lifecycle calls onAttach before
        // onCreateView, so con is set by then.
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.daily_report, container, false);
        dbh = new DatabaseAdapter(getContext());
        // A writable handle is needed because getDailyReport deletes and inserts rows through this
        // same db field.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(con);

        spnChildList = view.findViewById(R.id.spnChildNameInDailyAttend);
        Spinner spnTrip = view.findViewById(R.id.spnTripInDailyAttend);
        // This screen does not use the trip spinner in the layout, so it is hidden.
        spnTrip.setVisibility(View.GONE);
        llClassAttendanceHolder = view.findViewById(R.id.llClassAttendanceHolderInDA);
        llDetails = view.findViewById(R.id.llAttendanceDetailsInDA);
        llNoRecords = view.findViewById(R.id.llNoRecordsInDA);
        rlDailyAttendanceContent = view.findViewById(R.id.rlDailyAttendanceContentInDA);
        imgStatus = view.findViewById(R.id.imgStatusInDA);
        lblStatus = view.findViewById(R.id.lblStatusInDA);
        // This call comes after spnChildList is assigned, since populateChildList sets its
        // adapter; when any child exists, position 0 holds the select-child prompt.
        populateChildList();
        final Typeface tfRobo = Typeface.createFromAsset(con.getAssets(), "fonts/Product Sans Regular.ttf");
        spnChildList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Position 0 is the prompt, so it is styled as unselected and both the details
                    // and no-records panels are hidden.
                    if (spnChildList.getSelectedItemPosition() == 0) {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        llNoRecords.setVisibility(View.GONE);
                        llDetails.setVisibility(View.GONE);
                    } else {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        // This is a second guard against the prompt text being treated as a child
                        // name.
                        if (!spnChildList.getSelectedItem().toString().equals(getResources().getString(R.string.select_child))) {
                            String stuId;
                            // The lookup goes by display name; if several rows share a name only
                            // the first is used, and if none match no request is made and the
                            // panels stay as they were.
                            Cursor c = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChildList.getSelectedItem().toString()});
                            if (c.getCount() != 0) {
                                c.moveToFirst();
                                c.moveToFirst();
                                stuId = c.getString(c.getColumnIndex("Stu_Id"));
                                // Each selection starts a new task; the result is shown only
                                // through the TodayAttendance table once the task finishes.
                                new getDailyReportFromServer().execute(stuId);
                            }
                            c.close();
                        }
                    }
                } catch (Exception e) {
                    // Any exception here is printed and the selection has no further effect.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        return view;

    }


    /**
     * The isAdded check is needed because getString and getResources need the fragment to be
     * attached. Only the first moduleList row for the attendance module is used, and children
     * match when its belongs_to text appears anywhere inside their own belongs_to, so "2" matches
     * "1,2,3".
     */
    void populateChildList() {
        if (isAdded()) {
            List<String> data = new ArrayList<String>();
            Cursor cur = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.attendance)});
            if (cur.getCount() != 0) {
                cur.moveToFirst();
                String belongsto = cur.getString(cur.getColumnIndex("belongs_to"));
                Cursor c = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{String.valueOf(belongsto)});
                if (c.getCount() != 0) {
                    // The prompt is added only when at least one child matches; otherwise the list
                    // stays empty.
                    data.add(getResources().getString(R.string.select_child));
                    c.moveToFirst();
                    do {
                        data.add(c.getString(c.getColumnIndex("Stu_Name")));
                    } while (c.moveToNext());
                }
                c.close();
            }
            cur.close();
            // An adapter is set even for an empty list, so the spinner then shows no items.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(con, android.R.layout.simple_spinner_item, data);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnChildList.setAdapter(dataAdapter);
        }
    }

    /**
     * All rows in TodayAttendance are read with no Stu_Id filter, which relies on getDailyReport
     * having cleared the table before storing the current child's rows. Period rows are appended
     * to the holder. Whole-day rows overwrite the single status panel, so the last such row
     * decides what it shows, and any whole-day row leaves the holder hidden.
     */
    void populateStatus() {
        Cursor c = db.rawQuery("SELECT * FROM TodayAttendance", null);
        if (c.getCount() != 0) {
            llClassAttendanceHolder.removeAllViews();
            // A previous child's whole-day status gives way to this child's rows.
            rlDailyAttendanceContent.setVisibility(View.GONE);
            llClassAttendanceHolder.setVisibility(View.VISIBLE);
            c.moveToFirst();
            do {
                String inStatus = c.getString(c.getColumnIndex("In_Status"));
                String outStatus = c.getString(c.getColumnIndex("Out_Status"));
                String strAttDate = c.getString(c.getColumnIndex("Att_Date"));
                String strInTime = c.getString(c.getColumnIndex("in_time"));
                String strOutTime = c.getString(c.getColumnIndex("out_time"));
                String classRoutineId = c.getString(c.getColumnIndex("class_routine_id"));
                String subject_name = c.getString(c.getColumnIndex("subject_name"));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date attDate = null, inTime = null, outTime = null;
                try {
                    attDate = formatter.parse(strAttDate);
                    // The server's JSON nulls reach the table as the text "null" through
                    // getString, so both real null and that text mean no time.
                    if (strInTime != null && !strInTime.equals("null")) {
                        inTime = timeFormatter.parse(strInTime);
                    }
                    if (strOutTime != null && !strOutTime.equals("null")) {
                        outTime = timeFormatter.parse(strOutTime);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String strDay = cc.formatDateToString(attDate, "dd MMMM", null);
                cc.formatDateToString(attDate, "EEEE", null);
                String strIn = "";
                if (inTime != null) {
                    strIn = cc.formatDateToString(inTime, "hh:mm a", null);
                }
                String strOut = "";
                if (outTime != null) {
                    strOut = cc.formatDateToString(outTime, "hh:mm a", null);
                }
                // A row with a non-empty class_routine_id that is not "null" is a per-period
                // entry; anything else is a whole-day entry.
                if (classRoutineId != null && !classRoutineId.equals("null") && !classRoutineId.equals("")) {
                    View periodView = getActivity().getLayoutInflater().inflate(R.layout.item_period_attendance, null);
                    TextView lblSubject, lblStatus, lblTime;
                    lblSubject = periodView.findViewById(R.id.lblSubjectInDAItem);
                    lblStatus = periodView.findViewById(R.id.lblStatusInDAItem);
                    lblTime = periodView.findViewById(R.id.lblTimetInDAItem);
                    lblSubject.setText(subject_name);
                    // In a period row only "1" counts as present; every other value, including "0"
                    // and "2", is shown as absent.
                    if (inStatus.equals("1")) {
                        lblStatus.setText(getString(R.string.present));
                        lblStatus.setTextColor(getResources().getColor(R.color.green));
                    } else {
                        lblStatus.setText(getString(R.string.absent));
                        lblStatus.setTextColor(getResources().getColor(R.color.red_color));
                    }
                    // Only the in time is shown for a period row, and it is empty when no in time
                    // was parsed.
                    lblTime.setText(strIn);
                    llClassAttendanceHolder.addView(periodView);
                } else {
                    // Only the whole-day branch touches rlDailyAttendanceContent, imgStatus and
                    // lblStatus.
                    rlDailyAttendanceContent.setVisibility(View.VISIBLE);
                    llClassAttendanceHolder.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString(strDay);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
                    String status;
                    // The whole-day in_status codes map as 1 to P, 2 to A and 0 to HD, with any
                    // other value becoming NA. NA matches no case below, so imgStatus and
                    // lblStatus keep whatever they showed before.
                    switch (inStatus) {
                        case "1":
                            status = "P";
                            break;
                        case "2":
                            status = "A";
                            break;
                        case "0":
                            status = "HD";
                            break;
                        default:
                            status = "NA";
                            break;
                    }
                    switch (status) {
                        case "P":
                            imgStatus.setImageDrawable(getResources().getDrawable(R.mipmap.ic_present_half));
                            imgStatus.setVisibility(View.VISIBLE);
                            // For example, in_status "2" with a parsed in time shows the absent
                            // icon and the child_absent text followed by " @ " and the formatted
                            // time.
                            if (inTime != null) {
                                lblStatus.setText(String.format("%s @ %s", getResources().getString(R.string.child_arrived), strIn));
                            } else {
                                lblStatus.setText(getResources().getString(R.string.child_arrived));
                            }
                            break;
                        case "A":
                            imgStatus.setImageDrawable(getResources().getDrawable(R.mipmap.ic_absent_circle));
                            imgStatus.setVisibility(View.VISIBLE);
                            if (inTime != null) {
                                lblStatus.setText(String.format("%s @ %s", getResources().getString(R.string.child_absent), strIn));
                            } else {
                                lblStatus.setText(getResources().getString(R.string.child_absent));
                            }
                            break;
                        case "HD":
                            imgStatus.setImageDrawable(getResources().getDrawable(R.mipmap.ic_absent_circle));
                            imgStatus.setVisibility(View.INVISIBLE);
                            lblStatus.setText(getResources().getString(R.string.att_not_taken));
                            break;
                    }
                    // An out status of "1" runs after the in-status switch and overrides its
                    // result: in "1" with out "1" ends with the present-circle icon and the
                    // child_left text, plus the out time when one was parsed.
                    if (outStatus.equals("1")) {
                        imgStatus.setVisibility(View.VISIBLE);
                        imgStatus.setImageDrawable(getResources().getDrawable(R.mipmap.ic_present_circle));
                        if (outTime != null) {
                            lblStatus.setText(String.format("%s @ %s", getResources().getString(R.string.child_left), strOut));
                        } else {
                            lblStatus.setText(getResources().getString(R.string.child_left));
                        }
                    }
                }
            } while (c.moveToNext());
            // The panels are switched only after every row has been drawn, and the no-records
            // panel is shown only when the table is empty.
            llDetails.setVisibility(View.VISIBLE);
            llNoRecords.setVisibility(View.GONE);
        } else {
            llDetails.setVisibility(View.GONE);
            llNoRecords.setVisibility(View.VISIBLE);
        }
        c.close();
    }

    /**
     * The Params type carries the student id, the progress type is never published, and the Void
     * result means success or failure shows only through the table's contents.
     */
    public class getDailyReportFromServer extends AsyncTask<String, String, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so it stays until onPostExecute
            // dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Only the first parameter is read. Exceptions are caught here so that
                // onPostExecute still runs and renders whatever the table holds.
                getDailyReport(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            // The fragment may have been detached while the request ran, e.g. when the activity
            // was recreated; the dialog's window is then gone, and populateStatus uses
            // getResources and getActivity, so both only run while the fragment is still added.
            if (isAdded()) {
                authProgressDialog.dismiss();
                populateStatus();
            }
        }
    }

    /**
     * This runs on the task's background thread and writes to the same db used by populateStatus
     * on the UI thread.
     */
    void getDailyReport(String stuId) {
        try {
            Jsonfunctions jFn = new Jsonfunctions();
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // Locale.ENGLISH keeps the date in zero-padded ASCII digits as year-month-day,
            // whatever the device language.
            String dateStr = df.format(c.getTime());
            // The cached rows are cleared before the request, so a failed call or an unparsable
            // reply shows no records instead of the previous child's rows.
            db.delete("TodayAttendance", null, null);
            // The student id and date are appended as path segments after Config.ip.
            String result = jFn.makeServiceCall(Config.ip + "Attendance_api/dailyReport/Stu_Id/" + stuId + "/Date/" + dateStr, 1);
            if (result != null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    // A reply with any code other than "1" leaves the table empty and the screen
                    // shows the no-records panel.
                    if (jObject.getString("responsecode").equals("1")) {
                        JSONArray jsonArray = jObject.getJSONArray("result_arr");
                        // Each array element becomes one TodayAttendance row. A missing key makes
                        // getString throw a JSONException, which ends the loop but keeps the rows
                        // already inserted.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jRes = jsonArray.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("Att_Id", jRes.getString("attendance_id"));
                            cv.put("Att_Date", jRes.getString("att_date"));
                            cv.put("Class_Id", jRes.getString("class_id"));
                            cv.put("Stu_Id", jRes.getString("student_id"));
                            cv.put("In_Status", jRes.getString("in_status"));
                            cv.put("Out_Status", jRes.getString("out_status"));
                            cv.put("in_time", jRes.getString("in_time"));
                            cv.put("out_time", jRes.getString("out_time"));
                            cv.put("class_routine_id", jRes.getString("class_routine_id"));
                            cv.put("subject_name", jRes.getString("subject_name"));
                            db.insert("TodayAttendance", null, cv);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null result leaves the table empty, so populateStatus shows the no-records
                // panel.
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
