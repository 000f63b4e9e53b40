/*
 * Shows the leave requests filed for one of a parent's children. The child names come from the
 * first row of the local user table and fill a spinner. Picking a child looks up its Stu_Id and
 * branch_id in the childs table and starts a background task. That task fetches the academic year
 * and the child's leave list, then rewrites the local leave_status table. Back on the main thread,
 * each stored row is rendered as a coloured card. The listener, the task and the render step share
 * the fields selectedChild, branch_id and db, so the listener must set those IDs before it starts
 * the task.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class LeaveStatusFragment extends Fragment {

    /**
     * Opened once in onCreateView and used from both threads: the spinner listener and
     * populateReport run on the main thread, while getLeaveStatus runs in the task's background
     * thread.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    /**
     * selectedChild holds the child's Stu_Id, not its name, and goes into the leave URL; branch_id
     * is passed to getAcademicYear.
     */
    String selectedChild, branch_id;
    Spinner spnChilds;
    LinearLayout llReport, llDetails, llNoRecords;
    TextView lblNoRecords;
    /**
     * Stays null if the fragment has no activity when the view is created.
     */
    Typeface tfRobo;

    public LeaveStatusFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View leaveStatusView = inflater.inflate(R.layout.leave_status, container, false);

        // The database must be open before populateChildList runs below, because that method
        // queries it at once.
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        spnChilds = leaveStatusView.findViewById(R.id.spnChildNameInLeaveStatus);

        llReport = leaveStatusView.findViewById(R.id.llStatusInLeaveStatus);

        lblNoRecords = leaveStatusView.findViewById(R.id.lblNoRecordsInLS);

        llDetails = leaveStatusView.findViewById(R.id.llDetailsInLeaveStatus);
        llNoRecords = leaveStatusView.findViewById(R.id.llNoRecordsInLeaveStatus);

        // The first spinner entry is the select-child prompt, so the initial selection lands on
        // position 0 and fetches nothing.
        populateChildList();
        if (getActivity() != null) {
            tfRobo = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");
        }

        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt that populateChildList inserts, so both the details and
                // no-records panels are hidden until a real child is chosen.
                if (spnChilds.getSelectedItemPosition() == 0) {
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) parent.getChildAt(0)).setTextSize(18);
                    ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));

                    llDetails.setVisibility(View.GONE);
                    llNoRecords.setVisibility(View.GONE);
                } else {
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) parent.getChildAt(0)).setTextSize(18);
                    ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                    // With an ArrayAdapter the item id equals the position, so this check agrees
                    // with the else branch it sits in.
                    if (id != 0) {
                        // The child is matched by display name; if several rows share a name, the
                        // first one wins, and if none matches, no request is made and the panels
                        // keep their previous state.
                        Cursor child = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChilds.getSelectedItem().toString()});
                        if (child.getCount() != 0) {
                            child.moveToFirst();
                            selectedChild = child.getString(child.getColumnIndex("Stu_Id"));
                            branch_id = child.getString(child.getColumnIndex("branch_id"));

                            // A fresh task is created for each selection because an AsyncTask
                            // instance can be executed only once.
                            new getLeaveStatusFromServer().execute();
                        }
                        child.close();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        return leaveStatusView;
    }

    /**
     * Builds the spinner list from the first user row only; for example, a Stu_Name of "Ali|Sara"
     * yields the prompt, "Ali" and "Sara". If the user table is empty, no adapter is set, and an
     * empty name gives a list holding just the prompt.
     */
    void populateChildList() {
        List<String> children = new ArrayList<>();
        String[] childArr;

        String childName;

        Cursor userCursor = db.rawQuery("SELECT * FROM user", null);

        if (userCursor.getCount() != 0) {
            userCursor.moveToFirst();

            children.add(getResources().getString(R.string.select_child));

            childName = userCursor.getString(userCursor.getColumnIndex("Stu_Name"));

            // Several children are stored as one pipe-separated value
            if (childName == null || childName.equals("")) {
            } else if (!childName.contains("|")) {
                children.add(childName);
            } else {
                // The pipe is escaped because split takes a regex, and split drops trailing empty
                // strings, so "Ali|" gives only "Ali".
                childArr = childName.split("\\|");
                children.addAll(Arrays.asList(childArr));
            }

            if (getActivity() != null) {
                // The adapter is attached only while the fragment has an activity to build it
                // from.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, children);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnChilds.setAdapter(adapter);
            }
        }
        userCursor.close();
    }

    /**
     * The dialog is shown on the main thread, the network call and table rewrite run in
     * doInBackground, and the cards are rendered in onPostExecute once the rows are stored.
     */
    private class getLeaveStatusFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user cannot interact with the
            // screen until onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // This runs before getLeaveStatus, whose URL reads the academic-year id from
                // PrefManager.
                cc.getAcademicYear(branch_id);

                getLeaveStatus();

            } catch (Exception e) {
                // Errors are only printed, and onPostExecute still renders whatever rows are in
                // the table.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The request can finish after the fragment is detached, e.g. when the activity was
            // recreated; the dialog's window is then gone, and populating would fail on
            // getActivity() and getResources().
            if(isAdded()) {
                authProgressDialog.dismiss();
                populateReport();
            }
        }
    }

    /**
     * Runs on the background thread and replaces the leave_status contents with the server's list
     * for selectedChild; for example, a student id of 12 and an ac_id of 5 give a path ending in
     * "LeaveListForParent/student_id/12/ac_id/5".
     */
    void getLeaveStatus() {
        try {
            Jsonfunctions jsonfunctions = new Jsonfunctions();
            String url = Config.ip + "Attendance_api/LeaveListForParent/"
                    + "student_id/" + selectedChild + "/ac_id/" + new PrefManager(getContext()).getAc_Id();

            // The previous child's leaves are cleared first, so a failed call, which returns
            // null here, shows no records instead of them.
            db.delete("leave_status", null, null);
            String jsonStr = jsonfunctions.makeServiceCall(url, 1);
            Log.e("LeaveList", jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // A non-"1" response leaves no rows, and the screen shows the no-records state
                    // rather than another child's old leaves.
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray jarr = jsonObj.getJSONArray("result_arr");

                        // Each array entry becomes one row; if an entry lacks a key, a
                        // JSONException stops the loop, and rows inserted before it stay in the
                        // table.
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject object = jarr.getJSONObject(i);

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("leave_id", object.getString("id"));
                            contentValues.put("no_of_days", object.getString("no_of_days"));
                            contentValues.put("reason", object.getString("reason"));
                            contentValues.put("status", object.getString("status"));
                            contentValues.put("applied_on", object.getString("applied_on"));
                            contentValues.put("from_date", object.getString("from_date"));
                            contentValues.put("to_date", object.getString("to_date"));
                            contentValues.put("reject_reason", object.getString("reject_reason"));

                            db.insert("leave_status", null, contentValues);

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

    /**
     * Runs on the main thread after the task and reads only the local table, so it shows whatever
     * the last fetch stored.
     */
    void populateReport() {
        // Descending _id puts the last-inserted row first, which reverses the server's array
        // order.
        Cursor cursor = db.rawQuery("SELECT * FROM leave_status ORDER BY _id DESC", null);

        if (cursor.getCount() != 0 && getActivity() != null) {
            lblNoRecords.setVisibility(View.GONE);
            // Cards from a previous child are removed before the new ones are appended.
            llReport.removeAllViews();
            cursor.moveToFirst();
            do {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_leave_status, null);

                TextView lblNoOfDays, lblFromDate, lblToDate, lblDate, lblRejectReason, lblStatus;
                LinearLayout llMain;

                lblFromDate = view.findViewById(R.id.lblFromDateInLeaveItem);
                lblToDate = view.findViewById(R.id.lblToDateInLeaveItem);
                lblNoOfDays = view.findViewById(R.id.lblNumOfDaysInLeaveItem);
                lblDate = view.findViewById(R.id.lblDateInLeaveItem);
                lblStatus = view.findViewById(R.id.lblStatusInLeaveItem);
                lblRejectReason = view.findViewById(R.id.lblRejectedReasonInLeaveItem);
                llMain = view.findViewById(R.id.ItemllGradientInLeaveStatus);

                lblDate.setTypeface(tfRobo, Typeface.BOLD);
                lblStatus.setTypeface(tfRobo, Typeface.BOLD);

                // Stored dates are expected as year-month-day and shown as day.month.year; a parse
                // failure leaves that date and any after it in the try block null.
                SimpleDateFormat dateFormatShow = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date appliedOn = null, fromDate = null, toDate = null;

                try {
                    appliedOn = dateFormatShow.parse(cursor.getString(cursor.getColumnIndex("applied_on")));
                    fromDate = dateFormatShow.parse(cursor.getString(cursor.getColumnIndex("from_date")));
                    toDate = dateFormatShow.parse(cursor.getString(cursor.getColumnIndex("to_date")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                String fromDateStr, toDateStr;
                fromDateStr = cc.formatDateToString(fromDate, "dd.MM.yyyy", null);
                toDateStr = cc.formatDateToString(toDate, "dd.MM.yyyy", null);

                lblDate.setText(String.format("%s", cc.formatDateToString(appliedOn, "dd.MM.yyyy", null)));
                lblNoOfDays.setText(String.format("%s", cursor.getString(cursor.getColumnIndex("no_of_days"))));
                lblFromDate.setText(String.format("%s", fromDateStr));
                lblToDate.setText(String.format("%s", toDateStr));

                // This label holds the school's reject reason, and it is made visible only for
                // rejected leaves.
                lblRejectReason.setText(String.format("%s", cursor.getString(cursor.getColumnIndex("reject_reason"))));
                // Status "1" is pending (orange), "2" approved and "3" rejected (red); any other
                // value keeps the layout's default label and background.
                switch (cursor.getString(cursor.getColumnIndex("status"))) {
                    case "1":
                        lblStatus.setText(getResources().getString(R.string.pending));
                        if (getActivity() != null) {
                            llMain.setBackground(getResources().getDrawable(R.drawable.gradient_color_orange));
                        }
                        break;
                    case "2":
                        lblStatus.setText(getResources().getString(R.string.approved));
                        if (getActivity() != null) {
                            llMain.setBackground(getResources().getDrawable(R.drawable.gradient_color_tray));
                        }
                        break;
                    case "3":
                        lblRejectReason.setVisibility(View.VISIBLE);
                        lblStatus.setText(getResources().getString(R.string.rejected));
                        if (getActivity() != null) {
                            llMain.setBackground(getResources().getDrawable(R.drawable.gradient_color_red));
                        }
                        break;
                }


                // Cards are appended in cursor order, so the top card is the row with the highest
                // _id.
                llReport.addView(view);

            } while (cursor.moveToNext());
            // The panels switch only after every card is added, so the details panel never shows a
            // partial list.
            llDetails.setVisibility(View.VISIBLE);
            llNoRecords.setVisibility(View.GONE);
        } else {
            // This branch covers both an empty table and a detached fragment, and in each case the
            // no-records panel is shown.
            llDetails.setVisibility(View.GONE);
            llNoRecords.setVisibility(View.VISIBLE);
        }

        cursor.close();
    }

}
