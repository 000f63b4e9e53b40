/*
 * Shows today's absent children for the logged-in parent and lets the parent send a comment
 * acknowledging each absence. onCreateView starts getDailyReportFromServer, whose background step
 * getDailyReport reads the parent id from the local user table, fetches the absentee list, and
 * rewrites the TodayAbsentees table. Its onPostExecute then shows either the no-records panel or
 * the details panel, and populateAbsentees builds one row view per table row. A comment typed
 * inline or in openAckPopup goes through postAckToServer to postAck. On response code "1" the
 * whole fetch-and-render cycle runs again, with TodayAbsentees as the state shared between the
 * background and UI steps.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class DailyAttendanceAbsentFragment extends Fragment {

        /**
         * Opened in onCreateView and used from both the background fetch and the UI thread, so
         * onCreateView must run before either async task starts.
         */
        SQLiteDatabase db;
        DatabaseAdapter dbh;
        CommonClass cc;
        TextView lblNoRecords;
        LinearLayout llAbsentList, llDetails, llNoRecords;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.daily_absentees, container, false);
            dbh = new DatabaseAdapter(getActivity());
            db = dbh.getWritableDatabase();
            cc = new CommonClass(getActivity());

            lblNoRecords=view.findViewById(R.id.lblNoRecordsInDailyAbsentees);
            llAbsentList=view.findViewById(R.id.llAbsenteesList) ;
            llDetails=view.findViewById(R.id.llDetailsInAbsentees);
            llNoRecords=view.findViewById(R.id.llNoRecordsInAbsentees);

            // Without an activity nothing is fetched and both panels keep the visibility set in
            // the layout.
            if(getActivity() != null) {
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
                // Both panels stay hidden until onPostExecute decides which one fits the fetched
                // data.
                llDetails.setVisibility(View.GONE);
                llNoRecords.setVisibility(View.GONE);
                new getDailyReportFromServer().execute();
            }

            return view;
        }

    /**
     * Renders one inflated item per TodayAbsentees row; if the table is empty or the fragment has
     * no activity, the existing rows in the list are left as they are.
     */
    void populateAbsentees() {

        Cursor cr=db.rawQuery("SELECT * FROM TodayAbsentees",null);
        if (cr.getCount() != 0 && getActivity() != null ) {
            // Clearing first keeps a refresh after an acknowledgement from adding the same
            // children twice.
            llAbsentList.removeAllViews();
            cr.moveToFirst();
            do {
                View absent=getActivity().getLayoutInflater().inflate(R.layout.item_absentees,null);
                TextView lblStudentName=absent.findViewById(R.id.lblStudentNameInItemAbsent);
                TextView lblClassSection=absent.findViewById(R.id.lblClassSectionInItemAbsent);
                TextView lblStatus=absent.findViewById(R.id.lblStatusInItemAbsent);
                Button btnAck=absent.findViewById(R.id.btnAcknowledgeInItemAbsent);
                final EditText edtComment=absent.findViewById(R.id.edtCommentBoxInAck);
                final Button btnSubmit=absent.findViewById(R.id.btnSubmitInAck);
                // Starts disabled; the text watcher below turns it on once the comment box has
                // text.
                btnSubmit.setEnabled(false);
                lblStudentName.setText(String.format("%s", cr.getString(cr.getColumnIndex("student_name"))));
                lblClassSection.setText(String.format("%s", cr.getString(cr.getColumnIndex("section_name"))));
                // An empty comment, or the literal text "null", means the parent has not yet
                // acknowledged, so the generic acknowledgement prompt is shown instead of the
                // comment.
                if(cr.getString(cr.getColumnIndex("comment_by_parent")).equals("") || cr.getString(cr.getColumnIndex("comment_by_parent")).equals("null")){
                    lblStatus.setText(String.format("%s", getString(R.string.absent_ack)));
                }
                else {
                    lblStatus.setText(String.format("%s ", cr.getString(cr.getColumnIndex("comment_by_parent"))));
                }

                // Captured per row so that each row's button and dialog post for their own child,
                // not for the cursor's last position.
                final String student_id = cr.getString(cr.getColumnIndex("student_id"));
                btnAck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAckPopup(student_id);
                    }
                });
                // Submit is only enabled while a comment has been typed
                edtComment.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() > 0) {
                            btnSubmit.setEnabled(true);
                            btnSubmit.setBackground(getResources().getDrawable(R.drawable.button_border));
                        } else {
                            btnSubmit.setEnabled(false);
                            btnSubmit.setBackground(getResources().getDrawable(R.color.new_color_11));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                });
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Offline taps show the internet alert and post nothing; the empty check
                        // still applies if the button is enabled while the text is blank.
                        if (cc.isOnline()) {
                            if (edtComment.getText().toString().isEmpty()) {
                                edtComment.setError(getResources().getString(R.string.fields_empty));
                            } else {
                                // Argument order must match postAckToServer, which reads
                                // strings[0] as the student id and strings[1] as the comment.
                                new postAckToServer().execute(student_id, edtComment.getText().toString());
                            }
                        } else {
                            cc.showAlertForInternet();
                        }
                    }
                });
                llAbsentList.addView(absent);
            }while (cr.moveToNext());
        }

        cr.close();
    }

    /**
     * Shows a dialog with its own comment box for the given child; sending and going offline both
     * close it, and an empty comment keeps it open with an error on the field.
     */
    void openAckPopup(final String student_id) {
        if (getActivity() != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            View inflatedView = getLayoutInflater().inflate(R.layout.item_dialog_acknowledge, null);
            alert.setView(inflatedView);
            alert.setCancelable(true);
            final AlertDialog popup = alert.create();


            final EditText edtComment = inflatedView.findViewById(R.id.edtCommentBoxInAck);
            Button btnAck = inflatedView.findViewById(R.id.btnSubmitInAck);

            Typeface tfLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");
            Typeface tfAdan = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ADAM.CG PRO.OTF");

            edtComment.setTypeface(tfLight);
            btnAck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (cc.isOnline()) {
                        if (edtComment.getText().toString().isEmpty()) {
                            edtComment.setError(getResources().getString(R.string.fields_empty));
                        } else {
                            new postAckToServer().execute(student_id, edtComment.getText().toString());
                            // The dialog closes as soon as the post starts, so the result shows up
                            // only through the list refresh or the no-records label.
                            popup.cancel();
                        }
                    } else {
                        popup.cancel();
                        cc.showAlertForInternet();
                    }
                }
            });
            btnAck.setTextSize(18);
            btnAck.setTypeface(tfAdan);
            popup.show();
        }
    }

        /**
         * Runs on the background thread and touches no views; it uses only the first row of the
         * user table, and does nothing if that table is empty.
         */
        void getDailyReport() {

            try {

            Jsonfunctions jFunctions = new Jsonfunctions();
            String url;
            Cursor cr = null;
            String Response;

            cr = db.rawQuery("SELECT * FROM user", null);

            if (cr.getCount() != 0) {
                cr.moveToFirst();

                String strParentId = cr.getString(cr.getColumnIndex("Parent_Id"));
                Log.e("url", Config.ip+"Attendance_api/todaysChildAbsents/parent_id/" + strParentId);
                url = Config.ip+"Attendance_api/todaysChildAbsents/parent_id/" + strParentId;

                // On a null reply the old TodayAbsentees rows stay, so the previous list is shown
                // again.
                Response = jFunctions.makeServiceCall(url, 1);

                if (Response != null) {
                    try {
                        JSONObject json = new JSONObject(Response);
                        String strResCode = null;
                        // The table is cleared once the reply parses as JSON but before the code
                        // is checked. Any code other than "1" therefore leaves it empty, and the
                        // UI shows no records.
                        db.delete("TodayAbsentees", null, null);
                        strResCode = json.getString("responsecode");

                        if (strResCode.equals("1")) {

                            JSONArray arr = json.getJSONArray("result_arr");
                            // A missing key throws JSONException out of this loop, so rows
                            // inserted before the bad entry are kept and later ones are dropped.
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject absentee = arr.getJSONObject(i);

                                ContentValues cv = new ContentValues();
                                cv.put("student_id", absentee.getString("student_id"));
                                cv.put("student_name", absentee.getString("student_name"));
                                cv.put("photo", absentee.getString("photo"));
                                cv.put("class_name", absentee.getString("class_name"));
                                cv.put("section_name", absentee.getString("section_name"));
                                cv.put("comment_by_parent", absentee.getString("comment_by_parent"));

                                db.insert("TodayAbsentees", null, cv);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }

            cr.close();
        }catch (Exception e)
            {
                e.printStackTrace();
            }
    }

    /**
     * Wraps getDailyReport with a blocking progress dialog and then picks the panel to show from
     * the refreshed table.
     */
    public class getDailyReportFromServer extends AsyncTask<Void,Void,Void> {
        ProgressDialog authProgressDialog;
        @Override
        protected void onPreExecute() {

            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                getDailyReport();
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Views and resources are touched only while the fragment is still attached.
            if (isAdded()) {

                if (authProgressDialog != null)
                    authProgressDialog.dismiss();

                // The row count decides the panel; with zero rows populateAbsentees is skipped
                // entirely.
                Cursor cursor = db.rawQuery("SELECT * FROM TodayAbsentees",null);
                if(cursor.getCount()==0)
                {
                    llNoRecords.setVisibility(View.VISIBLE);
                    llDetails.setVisibility(View.GONE);
                }
                else
                {
                    llNoRecords.setVisibility(View.GONE);
                    llDetails.setVisibility(View.VISIBLE);
                    populateAbsentees();
                }
                cursor.close();
            }
        }
    }

    /**
     * Posts one acknowledgement; the result is the server's response code string, or null on any
     * failure.
     */
    public class postAckToServer extends AsyncTask<String,Void,String>
    {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {

            String result=null;
            try {
                return postAck(strings[0],strings[1]);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            if (isAdded()) {
                // The constant-first comparison also handles a null result, which falls into the
                // else branch.
                if ("1".equals(s)) {
                    new getDailyReportFromServer().execute();
                }else {
                    // Any result other than "1", including a network failure, hides the list and
                    // shows the no-records label.
                    lblNoRecords.setVisibility(View.VISIBLE);
                    llAbsentList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends a form body through cc.sendPostData and returns the reply's responsecode, or null when
     * the reply is missing, not JSON, or lacks that key.
     */
    String postAck(String strStudentId,String strComment)
    {
        String res=null;
        try {
            // The comment is URL-encoded, so '&' or '=' in it stays part of the comment.
            String reply = cc.sendPostData("Attendance_api/absentAcknowledge", "student_id=" + strStudentId + "&comment=" + java.net.URLEncoder.encode(strComment, "UTF-8"));


            // For example, the comment "Fever & cough" is sent as "Fever+%26+cough", which arrives
            // back as the original text.
            if (reply != null) {
                try {
                    JSONObject c = new JSONObject(reply);
                    res = c.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }


}
