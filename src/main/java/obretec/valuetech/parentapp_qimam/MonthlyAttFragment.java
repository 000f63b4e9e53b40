/*
 * Shows one child's attendance for a chosen month. The user picks a child from a spinner filled
 * from the local childs table and a month from a month-year picker. On submit, an AsyncTask
 * fetches that month from the server. getMonthlyReport clears the MonthlyAttendance table and
 * refills it from the JSON result, and onPostExecute then calls viewAttendanceReport, which reads
 * the rows back for the selected Stu_Id and inflates one row view per day. The fields
 * selectedChild and selectedMonth are shared by the listeners, the background fetch and the
 * rendering, so both must be set before the task starts.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.dewinjm.monthyearpicker.MonthYearPickerDialog;
import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;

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

public class MonthlyAttFragment extends Fragment {
    /**
     * Set in onAttach. onCreateView builds DatabaseAdapter and CommonClass from it, so it must be
     * non-null by then.
     */
    Context con;
    RelativeLayout rlTitle;
    CommonClass cc;
    Spinner spnMonth,spnChilds;
    Button btnSubmit;
    /**
     * Holds the month label text, in the form MM/yy followed by a space, as read at submit time.
     * getMonthlyReport splits it on the slash to get the month and year parts of the request URL.
     */
    String selectedMonth="";
    /**
     * The Stu_Id of the chosen child. It stays empty until a real child is chosen, and it keeps
     * its last value if a name lookup finds no row. It is used both in the request URL and in the
     * query that renders the report.
     */
    String selectedChild="";
    TextView lblTitleDate,lblTitleIN,lblTitleOUT,lblSelectMonth;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    LinearLayout llReport,llDetails,llNoRecords;
    Typeface tfRobo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        con = context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.monthly_report, container, false);
        dbh = new DatabaseAdapter(con);
        // One writable handle, opened per view creation, serves every query and insert in this
        // fragment, including those on the background thread.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(con);
        lblSelectMonth = rootView.findViewById(R.id.lblMonthsInMonthlyAttend);
        spnChilds = rootView.findViewById(R.id.spnChildNameInMonthlyAttend);
        btnSubmit = rootView.findViewById(R.id.btnSubmitInMonthlyAttend);

        llReport = rootView.findViewById(R.id.llAttendanceMonthlyReport);
        llDetails = rootView.findViewById(R.id.llDetailsInAttendanceMonthlyReport);
        llNoRecords = rootView.findViewById(R.id.llNoRecordsInAttendanceMonthlyReport);

        lblTitleDate = rootView.findViewById(R.id.lblTitleDateInAttendance);
        lblTitleIN = rootView.findViewById(R.id.lblTitleINInAttendance);
        lblTitleOUT = rootView.findViewById(R.id.lblTitleOUTInAttendance);

        rlTitle = rootView.findViewById(R.id.rlTitleinMothlyReport);
        // This needs spnChilds and db, so it must run after both are assigned above.
        populateChildList();
        // Kept in a field because the spinner listener restyles the selected text with it on every
        // selection.
        tfRobo = Typeface.createFromAsset(con.getAssets(),
                "fonts/Product Sans Regular.ttf");
        Typeface tfRoboBold = Typeface.createFromAsset(con.getAssets(),
                "fonts/Product Sans Regular.ttf");
        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getResources on a detached fragment throws, so the styling and lookup run only
                // while attached.
                if (isAdded()) {
                    // Position 0 is the placeholder entry that populateChildList puts first.
                    // Choosing it hides both result panels, so no earlier report stays visible.
                    if (spnChilds.getSelectedItemPosition() == 0) {
                        spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        llNoRecords.setVisibility(View.GONE);
                        llDetails.setVisibility(View.GONE);
                    } else {
                        spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        // ArrayAdapter reports each item's id as its position, so id 0 is the
                        // placeholder as well. The name check covers the same case by text.
                        if (!spnChilds.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) && id != 0) {
                            // The spinner lists only the children of the attendance module, so
                            // the child is looked up by the chosen name, not by its position.
                            Cursor selectedChilditem = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChilds.getSelectedItem().toString()});
                            // If several children share a name, the first matching row supplies
                            // the Stu_Id.
                            if (selectedChilditem.getCount() != 0) {
                                selectedChilditem.moveToFirst();
                                selectedChild = selectedChilditem.getString(selectedChilditem.getColumnIndex("Stu_Id"));
                            }
                            selectedChilditem.close();
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The picker opens at the current month. Calendar.MONTH is zero-based, which matches the
        // monthOfYear the picker hands back.
        final Calendar c =Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        lblSelectMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MonthYearPickerDialogFragment dialogFragment = MonthYearPickerDialogFragment
                        .getInstance(mMonth, mYear);

                dialogFragment.show(getChildFragmentManager(), null);

                dialogFragment.setOnDateSetListener(new MonthYearPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int monthOfYear) {
                        String chosedMonth;
                        // The picker's month is zero-based, so one is added and single digits are
                        // padded. For example, monthOfYear 2 becomes mm 3, shown as 03.
                        int mm=monthOfYear+1;
                        if(mm<10){
                            chosedMonth = "0"+mm;
                        }else {
                            chosedMonth = Integer.toString(mm);
                        }
                        // Keeps only the last two digits of a four-digit year, so the label reads
                        // like 03/45 followed by a space.
                        String yearString = Integer.toString(year).substring(2);
                        // This label text is the only record of the chosen month. The submit
                        // handler reads it back rather than keeping the picked numbers.
                        lblSelectMonth.setText(chosedMonth+"/"+yearString+" ");
                        lblSelectMonth.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    }
                });
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only the internet alert is shown, and nothing is validated
                // or fetched.
                if(cc.isOnline()){
                    selectedMonth = lblSelectMonth.getText().toString();
                    Log.e("month",selectedMonth);
                    // The fetch starts only when the label no longer shows the select-month prompt
                    // and the spinner shows a real child. getSelectedItem is null when the spinner
                    // has no items.
                    if(!selectedMonth.equals(getResources().getString(R.string.select_month))
                            && spnChilds.getSelectedItem() != null
                            && !spnChilds.getSelectedItem().toString().equals(getResources().getString(R.string.select_child))){
                        new getMonthlyReportFromServer().execute();
                    }else{
                        // Each missing choice gets its own error marker, so both can be flagged in
                        // one tap.
                        if(selectedMonth.equals(getResources().getString(R.string.select_month))){
                            lblSelectMonth.setError(getResources().getString(R.string.select_month));
                        }
                        if(spnChilds.getSelectedItem() != null && spnChilds.getSelectedItem().toString().equals(getResources().getString(R.string.select_child))){
                            ((TextView) spnChilds.getSelectedView()).setError(getResources().getString(R.string.select_child));
                        }
                    }
                }else{
                    cc.showAlertForInternet();
                }
            }
        });
        return rootView;
    }

    void populateChildList(){
        if (isAdded()) {
            if(con!=null){
                List<String> childNames = new ArrayList<>();
                // Finds which group the attendance module belongs to. Only children whose
                // belongs_to text contains that value, as a substring match through instr, are
                // listed.
                Cursor moduleCursor = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.attendance)});
                if (moduleCursor.getCount() != 0) {
                    moduleCursor.moveToFirst();
                    String belongsTo = moduleCursor.getString(moduleCursor.getColumnIndex("belongs_to"));
                    Cursor childCursor;
                    childCursor = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{String.valueOf(belongsTo)});
                    // The placeholder is added only when at least one child matches. With no
                    // match, the adapter is empty and getSelectedItem returns null, which the
                    // submit check allows for.
                    if (childCursor.getCount() != 0) {
                        childNames.add(getResources().getString(R.string.select_child));
                        childCursor.moveToFirst();
                        do {
                            childNames.add(childCursor.getString(childCursor.getColumnIndex("Stu_Name")));
                        } while (childCursor.moveToNext());
                    }
                    childCursor.close();
                }
                moduleCursor.close();
                // The adapter is set even when the list is empty, which clears any earlier entries
                // from the spinner.
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(con, android.R.layout.simple_spinner_item, childNames);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnChilds.setAdapter(spinnerArrayAdapter);
            }
        }
    }

    /**
     * These are the start values for the picker. They are set once in onCreateView and never
     * updated in onDateSet, so the picker reopens at the current month.
     */
    private int mYear, mMonth;
    void viewAttendanceReport(){
        // Rows from an earlier report are removed first, because every call appends a full new
        // set.
        llReport.removeAllViews();
        Cursor cursor = db.rawQuery("SELECT * FROM MonthlyAttendance WHERE Stu_Id=?", new String[]{selectedChild});
        // getActivity is needed for the inflater. If the fragment has no activity, the no-records
        // panel is shown even when rows exist.
        if(cursor.getCount() != 0 && getActivity()!=null){
            rlTitle.setVisibility(View.VISIBLE);
            llReport.setVisibility(View.VISIBLE);
            View child;
            int i = 0;
            String attDate="";
            cursor.moveToFirst();
            do {
                child = getActivity().getLayoutInflater().inflate(R.layout.item_attendance, null);
                TextView lblAttendanceDate = child.findViewById(R.id.lblDateInAttendance);
                TextView lblAttendanceTime = child.findViewById(R.id.lblTImeInAttendance);
                TextView lblLine = child.findViewById(R.id.lblLineInAttendance);
                ImageView imgInStatus = child.findViewById(R.id.imgInStatusInAttendance);
                ImageView imgOutStatus = child.findViewById(R.id.imgOutStatusInAttendance);

                String inTIme = cursor.getString(cursor.getColumnIndex("in_time"));
                String outTime = cursor.getString(cursor.getColumnIndex("out_time"));
                // Each value stays null unless its parse succeeds. A bad Att_Date throws before
                // either time is parsed, so both times then show as a dash.
                Date theDate = null;
                Date inTImeDate = null;
                Date outTimeDate = null;
                SimpleDateFormat sdfdateonly = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
                SimpleDateFormat sdfIN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
                SimpleDateFormat sdfOUT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
                try {
                    theDate = sdfdateonly.parse(cursor.getString(cursor.getColumnIndex("Att_Date")));
                    System.out.println(theDate);
                    // The server's in and out times can arrive as the text null or as an all-zero
                    // datetime. Both count as no time, and neither is parsed.
                    if(inTIme!=null && !inTIme.equals("null")
                            && !inTIme.equals("0000-00-00 00:00:00")){
                        inTImeDate = sdfIN.parse(inTIme);
                    }
                    if(outTime!=null && !outTime.equals("null")
                            && !outTime.equals("0000-00-00 00:00:00")){
                        outTimeDate = sdfOUT.parse(outTime);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A dash stands for any missing time. For example, a parsed in-time with no
                // out-time shows as 08:05 AM | -.
                String startTime="-";
                String endTime="-";
                if(inTImeDate!=null){
                    startTime = cc.formatDateToString(inTImeDate, "hh:mm a", null);
                }
                if(outTimeDate!=null){
                    endTime = cc.formatDateToString(outTimeDate, "hh:mm a", null);
                }
                if(endTime.equals("")){
                    lblAttendanceTime.setText(startTime);
                }else{
                    lblAttendanceTime.setText(startTime+" | "+endTime);
                }
                // Shows only day and short month, such as 05 Mar, because the whole report covers
                // a single month.
                attDate = cc.formatDateToString(theDate, "dd MMM", null);
                lblAttendanceDate.setText(attDate);
                String inStatus = cursor.getString(cursor.getColumnIndex("In_Status"));
                // Status codes are strings. 1 shows the check icon, 2 shows the cross icon, and
                // any other value shows the not-taken icon.
                switch (inStatus) {
                    case "1"://Present
                        imgInStatus.setImageDrawable(getResources().getDrawable(R.mipmap.new_check_circle_outline));
                        break;
                    case "2"://Absent
                        imgInStatus.setImageDrawable(getResources().getDrawable(R.mipmap.new_close_circle_outline));
                        break;
                    default://Not Taken
                        imgInStatus.setImageDrawable(getResources().getDrawable(R.mipmap.ic_att_not_taken));
                        break;
                }
                String outStatus = cursor.getString(cursor.getColumnIndex("Out_Status"));
                switch (outStatus) {
                    case "1"://Present
                        imgOutStatus.setImageDrawable(getResources().getDrawable(R.mipmap.new_check_circle_outline));
                        break;
                    case "2"://Absent
                        imgOutStatus.setImageDrawable(getResources().getDrawable(R.mipmap.new_close_circle_outline));
                        break;
                    default://Not Taken
                        imgOutStatus.setImageDrawable(getResources().getDrawable(R.mipmap.ic_att_not_taken));
                        break;
                }
                // i counts the rows built so far. When it reaches the cursor's row count, this is
                // the last row, and its separator line is hidden.
                i++;
                if(i==cursor.getCount()){
                    lblLine.setVisibility(View.GONE);
                }
                llReport.addView(child);
            } while (cursor.moveToNext());
            llDetails.setVisibility(View.VISIBLE);
            llNoRecords.setVisibility(View.GONE);
        }else{
            llDetails.setVisibility(View.GONE);
            llNoRecords.setVisibility(View.VISIBLE);
        }
        cursor.close();
    }
    /**
     * Runs the network fetch off the main thread, then renders from the table on the main thread
     * once the fetch ends.
     */
    private class getMonthlyReportFromServer extends AsyncTask<Void,Void,Void> {
        ProgressDialog authProgressDialog;
        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the user waits for the fetch
            // to finish.
            authProgressDialog = ProgressDialog.show(getActivity(), "",
                    getResources().getString(R.string.pls_wait), true, false);
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // All exceptions are caught here, so onPostExecute always runs and renders
                // whatever the table holds.
                getMonthlyReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed, and the report built, only while the fragment is still
            // attached.
            if (isAdded()){
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();
                viewAttendanceReport();
            }
        }
    }
    /**
     * Runs on the background thread. It replaces MonthlyAttendance with the server's rows for the
     * chosen child and month. Network and JSON failures are logged and leave the table empty, so
     * no earlier or partial report is shown.
     */
    void getMonthlyReport(){
        try{
            // The table is cleared before the request, so the report holds only rows from this
            // fetch.
            db.delete("MonthlyAttendance", null, null);
            Jsonfunctions jf = new Jsonfunctions();
            // The month and year come from the label text split on the slash. For example, 03/45
            // gives Att_Month 03 and the text after the slash as Year.
            String jsondata =jf.makeServiceCall(Config.ip+"Attendance_api/monthlyReport/Stu_Id/"
                    +selectedChild+"/Att_Month/"+selectedMonth.split("/")[0]+"/Year/"+selectedMonth.split("/")[1], 1);
            if(jsondata != null){
                try {
                    JSONObject jObject = new JSONObject(jsondata);
                    // The table was cleared before the request. Any code other than "1" leaves it
                    // empty, and the screen then shows "no records".
                    String responseCode = jObject.getString("responsecode");
                    if (responseCode.equals("1")) {
                        JSONArray jArray = jObject.getJSONArray("result_arr");
                        // Each element of result_arr becomes one row. viewAttendanceReport later
                        // shows the rows in the order the cursor returns them.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObject1 = jArray.getJSONObject(i);
                            ContentValues cv=new ContentValues();
                            cv.put("Att_Id", jObject1.getString("attendance_id"));
                            cv.put("Att_Date", jObject1.getString("att_date"));
                            cv.put("Class_Id", jObject1.getString("class_id"));
                            cv.put("Stu_Id", jObject1.getString("student_id"));
                            // The name is taken from the spinner's current selection, not from the
                            // server response.
                            cv.put("Stu_Name", spnChilds.getSelectedItem().toString());
                            cv.put("In_Status", jObject1.getString("in_status"));
                            cv.put("Out_Status", jObject1.getString("out_status"));
                            cv.put("in_time", jObject1.getString("in_time"));
                            cv.put("out_time", jObject1.getString("out_time"));
                            db.insert("MonthlyAttendance", null ,cv);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    db.delete("MonthlyAttendance", null, null);
                }
            }else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
