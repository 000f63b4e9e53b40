/*
 * Shows today's bus attendance for one child and one trip. populateChildList fills the child
 * spinner from the local moduleList and childs tables. Choosing a child resolves its Stu_Id and
 * starts getDailyReportFromServer, which fetches today's records off the main thread, replaces the
 * BusTodayAttendance table with them, and then calls populateStatus. Choosing a trip only
 * re-renders from that local table, so it shows whatever the last fetch stored. The database
 * handle, Stu_Id and trip_type are shared between the listeners, the background task and the
 * rendering code.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class BusDailyAttFragment extends Fragment {
    /**
     * Stored in onAttach, which runs before onCreateView, so it is ready for the font asset and
     * the spinner adapter.
     */
    Context con;
    DatabaseAdapter dbh;
    /**
     * One writable handle opened in onCreateView and used by both listeners, the background fetch
     * and populateStatus.
     */
    SQLiteDatabase db;
    private Spinner spnChildList,spnTrip;
    /**
     * "1" means pickup and "2" means any other trip; it is used as the trip_type filter on
     * BusTodayAttendance.
     */
    private String trip_type ="";
    private LinearLayout llAttendanceDetails,llAttendanceHolder,llNoRecordFound;
    /**
     * Empty until a child is chosen and found in childs; it then keeps the last found id, which
     * both the request URL and the local query use.
     */
    private String Stu_Id = "";

    CommonClass cc;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.con=context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        // Defines the xml file for the fragment
        View rootView = layoutInflater.inflate(R.layout.daily_report, viewGroup, false);
        dbh = new DatabaseAdapter(getActivity());
        db=dbh.getWritableDatabase();
        cc=new CommonClass(getActivity());

        spnChildList=rootView.findViewById(R.id.spnChildNameInDailyAttend);
        spnTrip=rootView.findViewById(R.id.spnTripInDailyAttend);
        llAttendanceDetails=rootView.findViewById(R.id.llAttendanceDetailsInDA);
        llAttendanceHolder=rootView.findViewById(R.id.llClassAttendanceHolderInDA);
        llNoRecordFound=rootView.findViewById(R.id.llNoRecordsInDA);

        // Loaded once here and captured by both spinner listeners, which restyle the shown item on
        // every selection.
        Typeface tfRobo = Typeface.createFromAsset(con.getAssets(),  "fonts/Product Sans Regular.ttf");
        spnChildList.setFocusable(true);
        // The child adapter must be bound before the listeners below read
        // spnChildList.getSelectedItem().
        populateChildList();

        spnTrip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    // Position 0 is treated as the placeholder entry: it only gets the default
                    // styling and loads nothing.
                    if(spnTrip.getSelectedItemPosition() == 0) {
                        spnTrip.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    }else {
                        spnTrip.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                        // This check compares the selected adapter object with the placeholder
                        // string, so it relies on the child adapter holding plain Strings.
                        if(!spnChildList.getSelectedItem().equals(getResources().getString(R.string.select_child))) {
                            if(!spnTrip.getSelectedItem().equals(getResources().getString(R.string.select_trip))){

                                // Only the pickup string gives "1"; any other selected entry
                                // becomes "2".
                                if(spnTrip.getSelectedItem().equals(getResources().getString(R.string.pickup))){
                                    trip_type = "1";
                                } else {
                                    trip_type = "2";
                                }
                                // Reads only the local table, so switching trips causes no network
                                // call.
                                populateStatus();

                            } else {
                                Toast.makeText(getContext(), getResources().getString(R.string.select_trip),Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getContext(), getResources().getString(R.string.select_child),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("catch",e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnChildList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try
                {
                    if(spnChildList.getSelectedItemPosition() == 0) {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        // Re-selecting the placeholder hides both the details panel and the
                        // no-record panel, leaving neither shown.
                        llAttendanceDetails.setVisibility(View.GONE);
                        llNoRecordFound.setVisibility(View.GONE);
                    }else {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                        if(!spnChildList.getSelectedItem().toString().equals(getResources().getString(R.string.select_child))) {

                            //get student id from db
                            Cursor cursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChildList.getSelectedItem().toString()});
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                Stu_Id = cursor.getString(cursor.getColumnIndex("Stu_Id"));
                                // The result is drawn in the task's onPostExecute, after the
                                // network call has finished off the main thread.
                                new getDailyReportFromServer().execute();
                            }
                            cursor.close();
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("catch",e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }); // Spinner implementation
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on the AsyncTask worker thread. It builds a URL from Stu_Id and today's date, for
     * example Config.ip + "Attendance_api/driverDailyAttendance/Stu_Id/57/Date/" followed by the
     * date, then stores every returned record in BusTodayAttendance.
     */
    void getDailyReport()
    {
        try
        {
            Jsonfunctions jParser = new Jsonfunctions();

            Calendar cal = Calendar.getInstance();
            System.out.println("Current time => " + cal.getTime());
            // Locale.ENGLISH keeps the digits ASCII on devices set to locales such as Arabic, so
            // the date in the URL path stays in a form like 2-digit month and day.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String formattedDate = df.format(cal.getTime());


            String responseString=jParser.makeServiceCall(Config.ip+"Attendance_api/driverDailyAttendance/Stu_Id/"+ Stu_Id +"/Date/"+formattedDate, 1);
            if (responseString != null)
            {

                try
                {
                    // The JSONObject is built before the delete, so a response that is not valid
                    // JSON leaves the previous rows in place.
                    JSONObject obj=new JSONObject(responseString);

                    // Clear table before inserting
                    db.delete("BusTodayAttendance",null,null);

                    // Any responsecode other than "1" leaves the table empty after the delete, so
                    // populateStatus then shows the no-record panel.
                    if(obj.getString("responsecode").equals("1")){
                        JSONArray result_arr =obj.getJSONArray("result_arr");
                        for(int i =0; i<result_arr.length(); i++){
                            JSONObject record = result_arr.getJSONObject(i);

                            ContentValues values = new ContentValues();
                            values.put("att_id", record.getString("att_id"));
                            values.put("att_date", record.getString("att_date"));
                            values.put("trip_type", record.getString("trip_type"));
                            values.put("student_id", record.getString("student_id"));
                            // The name comes from the child spinner's current selection, not from
                            // the server record.
                            values.put("student_name", spnChildList.getSelectedItem().toString());
                            values.put("in_status", record.getString("in_status"));
                            values.put("out_status", record.getString("out_status"));
                            db.insert("BusTodayAttendance", null, values);
                        }
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Works in two steps: it reads belongs_to for the bus attendance module, then keeps children
     * whose own belongs_to contains that text. instr is a substring test, so a module value "2"
     * matches a child value "1,2". The placeholder goes first only when at least one child
     * matches. If the module row or the children are missing, the spinner gets an empty list.
     */
    void populateChildList(){
        ArrayList<String> childs = new ArrayList<String>();

        //get module details of bus attendance from database
        String bus_attendance="SELECT belongs_to FROM moduleList WHERE module_name='"+ getString(R.string.bus_attendance) +"'";
        Cursor cur_bus_attendance = db.rawQuery(bus_attendance, null);
        if (cur_bus_attendance.getCount() != 0) {
            cur_bus_attendance.moveToFirst();

            String belongs_to = cur_bus_attendance.getString(cur_bus_attendance.getColumnIndex("belongs_to"));

            String child_query="SELECT * FROM childs WHERE instr(belongs_to, '"+ belongs_to +"') > 0";
            Cursor cur_child = db.rawQuery(child_query, null);
            if (cur_child.getCount() != 0) {

                //add string to adapter as select child
                childs.add(getResources().getString(R.string.select_child));

                cur_child.moveToFirst();
                // A do-while loop is fine here because the count check above guarantees that a
                // first row exists.
                do {
                    childs.add(cur_child.getString(cur_child.getColumnIndex("Stu_Name")));
                } while (cur_child.moveToNext());
            }
            cur_child.close();
        }
        cur_bus_attendance.close();

        //bind data to spnChildList
        ArrayAdapter adapter = new ArrayAdapter(con, android.R.layout.simple_spinner_item, childs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChildList.setAdapter(adapter);
    }

    /**
     * Clears the holder and renders at most one row: the first BusTodayAttendance row for Stu_Id
     * and the trip. With no match it shows the no-record panel instead. Because trip_type is
     * re-derived from the trip spinner, this also works when it is called from onPostExecute
     * rather than from the trip listener.
     */
    void populateStatus(){
        //remove all view from the holder
        Log.e("trp", trip_type);
        llAttendanceHolder.removeAllViews();

        if(spnTrip.getSelectedItem().toString().equals(getResources().getString(R.string.pickup))){
            trip_type = "1";
        } else {
            trip_type = "2";
        }

        // The query matches on the stored student_id column, so it finds rows only if the server's
        // student_id equals the local Stu_Id text.
        String att="SELECT * FROM BusTodayAttendance WHERE student_id='"+ Stu_Id +"' AND trip_type='"+trip_type+"'";
        Log.e("sql",att);
        Cursor cur_att = db.rawQuery(att, null);
        if (cur_att.getCount() != 0) {
            cur_att.moveToFirst();

            String in_status = cur_att.getString(cur_att.getColumnIndex("in_status"));
            String out_status = cur_att.getString(cur_att.getColumnIndex("out_status"));
            String att_date =  cur_att.getString(cur_att.getColumnIndex("att_date"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date dt= null;
            try {
                // att_date is expected in yyyy-MM-dd form. If parsing fails, dt stays null and is
                // still passed to formatDateToString.
                dt = sdf.parse(att_date);
                System.out.println(dt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Formats the date for display as day, full month name and year.
            String date=cc.formatDateToString(dt, "dd MMMM yyyy", null);
            cc.formatDateToString(dt, "EEEE", null);

            // inflate the attendance row to add to the holder
            LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root layout parameters from the row XML are
            // not applied when the view is added to the holder.
            View view=inflater.inflate(R.layout.preview_attendance, null);

            TextView lbl_tdy =view.findViewById(R.id.lblDateInPreviewAttendance);
            TextView lbl_trip_type =view.findViewById(R.id.lblTripTypeInPreviewAttendance);
            ImageView in_status_img =view.findViewById(R.id.imgInStatusInPreviewAttendance);
            ImageView out_status_img =view.findViewById(R.id.imgOutStatusInPreviewAttendance);

            lbl_tdy.setText(date);
            if(trip_type.equals("1")){
                lbl_trip_type.setText(getResources().getString(R.string.pickup));
            } else if(trip_type.equals("2")){
                lbl_trip_type.setText(getResources().getString(R.string.drop));
            }

            // "1" shows the check icon, while "0" and "2" both show the close icon. Any other
            // value leaves the icon the layout defines.
            if(in_status.equals("1")){
                in_status_img.setImageResource(R.mipmap.new_check_circle_outline);
            } else if(in_status.equals("0")){
                in_status_img.setImageResource(R.mipmap.new_close_circle_outline);
            } else if(in_status.equals("2")){
                in_status_img.setImageResource(R.mipmap.new_close_circle_outline);
            }

            // The out status uses the same mapping as the in status.
            if(out_status.equals("1")){
                out_status_img.setImageResource(R.mipmap.new_check_circle_outline);
            } else if(out_status.equals("0")){
                out_status_img.setImageResource(R.mipmap.new_close_circle_outline);
            } else if(out_status.equals("2")){
                out_status_img.setImageResource(R.mipmap.new_close_circle_outline);
            }

            llAttendanceHolder.addView(view);

            llAttendanceDetails.setVisibility(View.VISIBLE);
            llNoRecordFound.setVisibility(View.GONE);
        } else {
            llAttendanceDetails.setVisibility(View.GONE);
            llNoRecordFound.setVisibility(View.VISIBLE);
        }
        cur_att.close();
    }

    /**
     * Wraps getDailyReport with a blocking progress dialog; the fetch must finish before
     * populateStatus reads the refreshed table.
     */
    private class getDailyReportFromServer extends AsyncTask<Void, Void, Void> {

        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Arguments true and false make the dialog indeterminate and not cancelable, so it
            // closes only in onPostExecute.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // getDailyReport catches its own exceptions, so this catch is a second guard. The
                // task always reaches onPostExecute, even after a failed fetch.
                getDailyReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Skips dismissing the dialog and rendering once the fragment is detached, because
            // getResources and the views need an attached fragment.
            if (isAdded()){
                if(authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateStatus();
            }

        }
    }
}
