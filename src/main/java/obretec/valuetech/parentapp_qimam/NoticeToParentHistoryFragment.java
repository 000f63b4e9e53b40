/*
 * Searches the parent's notice history between two chosen dates and lists the results. The start
 * and end buttons each open SelectDateFragment, which writes the picked date into the button text;
 * that text is both the label and the value sent to the server. Submit checks that both dates are
 * set and that cc.compareDates does not return 1 for them, then RetrieveNotificationHistory runs
 * getNoticeHistory on a worker thread to refill the NoticeParentHistory table, and
 * displayIntoNoticeContainer renders its rows on the UI thread. The buttons, dateType and cc are
 * static so the static nested dialog fragment can reach them. dateType has to be set before a
 * picker is shown.
 */
package obretec.valuetech.parentapp_qimam;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class NoticeToParentHistoryFragment extends Fragment {


    /**
     * Static so SelectDateFragment can write into it; it always refers to the button of the most
     * recently created view.
     */
    @SuppressLint("StaticFieldLeak")
    static Button btnStartDate;
    @SuppressLint("StaticFieldLeak")
    static Button btnEndDate;
    Button btnSubInVieHist;
    LinearLayout histsubstilayer;
    TextView histsubtv;
    LinearLayout llDetails;
    LinearLayout llNoRecords;

    /**
     * Set to 1 by the start button and 2 by the end button just before a picker opens;
     * populateSetDate treats any value other than 1 as the end date.
     */
    static int dateType;
    String parent_id="";

    DatabaseAdapter NoDa;
    SQLiteDatabase NoDb;

    /**
     * Static because SelectDateFragment uses it to format the picked date.
     */
    static CommonClass cc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.notice_to_parent_history_fragment,container,false);

        NoDa=new DatabaseAdapter(getActivity());
        NoDb=NoDa.getWritableDatabase();

        cc=new CommonClass(getActivity());

        btnStartDate=view.findViewById(R.id.btnStartDateInNotHist);
        btnEndDate=view.findViewById(R.id.btnEndDateInNotHist);
        btnSubInVieHist=view.findViewById(R.id.btnSubInNotHist);
        histsubstilayer=view.findViewById(R.id.histnotlayer);
        histsubtv=view.findViewById(R.id.histsubtvinNot);

        llDetails=view.findViewById(R.id.llDetailsInNoticeHistory);
        llNoRecords=view.findViewById(R.id.llNoRecordsInNoticeHistory);

        // As in the notice screen, only the first user row supplies the parent id.
        Cursor c=NoDb.rawQuery("SELECT * FROM user",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            parent_id=c.getString(c.getColumnIndex("Parent_Id"));
        }


        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dialog is shown, because onDateSet reads it later to know which
                // button to fill.
                dateType=1;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getChildFragmentManager(), "DatePicker");
            }
        });

        btnEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateType=2;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getChildFragmentManager(), "DatePicker");
            }
        });

        btnSubInVieHist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button text still equal to its label means no date was picked; the button is
                // then marked with an error and red text, and nothing is fetched.
                if (btnStartDate.getText().toString().equals(getResources().getString(R.string.start_date))) {
                    btnStartDate.setError("");
                    btnStartDate.setText(getResources().getString(R.string.start_date));
                    btnStartDate.setTextColor(Color.RED);
                } else if (btnEndDate.getText().toString().equals(getResources().getString(R.string.end_date))) {
                    btnEndDate.setError("");
                    btnEndDate.setText(getResources().getString(R.string.end_date));
                    btnEndDate.setTextColor(Color.RED);
                }else if (cc.compareDates(btnStartDate.getText().toString(),btnEndDate.getText().toString())==1) {
                    btnEndDate.setText(getResources().getString(R.string.end_date));
                    cc.showAlertWithTitle(getResources().getString(R.string.alert),getResources().getString(R.string.to_date_cannot_grater));
                }else {
                    new RetrieveNotificationHistory().execute();

                }
            }
        });

        // Both result panels stay hidden until the first search completes.
        llDetails.setVisibility(View.GONE);
        llNoRecords.setVisibility(View.GONE);


        return view;
    }
    @SuppressLint("ValidFragment")
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months run from 0, so 5 January 2024 arrives as (2024, 0, 5) and is
            // passed on as (2024, 1, 5).
            populateSetDate(year, month+1, day);
        }
        public void populateSetDate(int year, int month, int day) {

            // Builds text such as "2024-1-5"; the "yyyy-M-d" pattern accepts one- or two-digit
            // month and day, so "2024-12-25" parses too.
            String unpaddedDate = year+"-"+month+"-"+day;

            Log.e("Date",unpaddedDate);
            SimpleDateFormat unpaddedFormat = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date dateObj = null;
            try {

                dateObj = unpaddedFormat.parse(unpaddedDate);
                System.out.println(dateObj);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The parsed date is passed to cc.formatDateToString with the pattern "yyyy-MM-dd"; if
            // parsing failed, dateObj is still null here.
            String formattedDate= cc.formatDateToString(dateObj,"yyyy-MM-dd",null);
            if(dateType==1){
                btnStartDate.setText(formattedDate);
                // The changed colour and background show that a date has been set; submit checks
                // the text itself, not this styling.
                btnStartDate.setTextColor(getResources().getColor(R.color.main_background));
                btnStartDate.setBackground(getResources().getDrawable(R.drawable.calender_selection));
            }
            else  {
                btnEndDate.setText(formattedDate);

                btnEndDate.setBackground(getResources().getDrawable(R.drawable.calender_selection));
                btnEndDate.setTextColor(getResources().getColor(R.color.main_background));

            }

        }
    }
    /**
     * Same three-step shape as the notice task: dialog, getNoticeHistory on a worker thread, then
     * the view rebuilt from the table.
     */
    private class RetrieveNotificationHistory extends AsyncTask{
        ProgressDialog authProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            getNoticeHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // A detached fragment (e.g. after a rotation) lost the dialog's window with its old
            // activity, so the dialog is dismissed only while the fragment is added.
            if(isAdded()) {
                authProgressDialog.dismiss();
                displayIntoNoticeContainer();
            }
        }
    }

    /**
     * Reads the button texts from the worker thread; both dates are URL-encoded into path
     * segments, while parent_id is inserted as read.
     */
    private void getNoticeHistory() {
        try {

            // The history table is cleared before the request, so a failed or unreadable reply
            // leads to the no-records view, not to the previous search's rows.
            NoDb.delete("NoticeParentHistory",null,null);
            Jsonfunctions jParser=new Jsonfunctions();
            String json=jParser.makeServiceCall(Config.ip+"Notification_api/noticeHistoryParent/parent_id/"+parent_id+"/from_date/"
                    +URLEncoder.encode(btnStartDate.getText().toString(),"UTF-8")+"/to_date/"+URLEncoder.encode(btnEndDate.getText().toString(),"UTF-8"), 1);

            Log.e("NoticeTeacherurl",Config.ip+"Notification_api/noticeHistoryParent/parent_id/"+parent_id+"/from_date/"
                    +URLEncoder.encode(btnStartDate.getText().toString(),"UTF-8")+"/to_date/"+URLEncoder.encode(btnEndDate.getText().toString(),"UTF-8"));

            if (json != null) {

                try {
                    JSONObject jsonobject = new JSONObject(json);

                    String Responsecode = jsonobject.getString("responsecode");
                    // Any other response code inserts nothing, so the table stays empty and the
                    // no-records panel is shown.
                    if (Responsecode.equals("1")) {
                        JSONArray HisArr = jsonobject.getJSONArray("result_arr");
                        for (int i = 0; i < HisArr.length(); i++) {

                            JSONObject hisObj = HisArr.getJSONObject(i);

                            ContentValues cv=new ContentValues();

                            cv.put("notice_id",hisObj.getString("notice_id"));
                            cv.put("notice_number",hisObj.getString("notice_number"));
                            cv.put("notice",hisObj.getString("notice"));
                            cv.put("added_on",hisObj.getString("added_on"));
                            // The server's parent_id field is stored in the receiver_id column.
                            cv.put("receiver_id",hisObj.getString("parent_id"));
                            cv.put("seen_status",hisObj.getString("seen_status"));

                            // getString returns the text "null" for a JSON null, so null, "null"
                            // and "" all become "--"; a missing remarks key throws instead and
                            // ends the loop.
                            if(hisObj.getString("remarks")!=null&&!hisObj.getString("remarks").equalsIgnoreCase("null")&&!hisObj.getString("remarks").equals("")){
                                cv.put("remarks",hisObj.getString("remarks"));
                            }else {
                                cv.put("remarks","--");
                            }


                            NoDb.insert("NoticeParentHistory",null,cv);
                            Log.e("NoticeParentHistory", "Inserted");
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
     * Must run on the UI thread; any exception, including a date that does not parse, is caught
     * here and stops the loop, leaving the panels as they were.
     */
    private void displayIntoNoticeContainer() {
        try {
            Cursor c = NoDb.rawQuery("SELECT * FROM NoticeParentHistory", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                // Old rows are cleared only when there is data; in the empty branch the details
                // panel is hidden instead.
                histsubstilayer.removeAllViews();
                histsubtv.setVisibility(View.GONE);
                int i=0;

                // "HH" is the 0-23 hour field, so "2024-01-05 12:30:00" is shown as
                // "05 Jan 2024,12:30 PM" and "2024-01-05 15:30:00" as "05 Jan 2024,03:30 PM".
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy,hh:mm a", Locale.ENGLISH);
                do {
                    View dv = getActivity().getLayoutInflater().inflate(R.layout.item_notice_history, null);
                    TextView Noticenumbertv = dv.findViewById(R.id.noticenumberTv);
                    TextView Datetv = dv.findViewById(R.id.dateTv);
                    TextView Noticetv = dv.findViewById(R.id.noticeTv);
                    TextView remarkstv = dv.findViewById(R.id.remarksTv);

                    LinearLayout llGradientColor = dv.findViewById(R.id.llGradientColor);

                    String noticenumber = c.getString(c.getColumnIndex("notice_number"));
                    String notice = c.getString(c.getColumnIndex("notice"));
                    String addedon = c.getString(c.getColumnIndex("added_on"));
                    String remarks = c.getString(c.getColumnIndex("remarks"));

                    i++;
                    // The checks run in order from 4 down to 2 on a count that starts at 1, so
                    // rows get orange, purple, tray, red, orange, tray, orange, red for i = 1..8
                    // (6 matches the 3 check before the 2 check).
                    if (i % 4 == 0) {
                        llGradientColor.setBackground(getResources().getDrawable(R.drawable.gradient_color_red));
                    } else if (i % 3 == 0) {
                        llGradientColor.setBackground(getResources().getDrawable(R.drawable.gradient_color_tray));
                    } else if (i % 2 == 0) {
                        llGradientColor.setBackground(getResources().getDrawable(R.drawable.gradient_color_purple));
                    } else {
                        llGradientColor.setBackground(getResources().getDrawable(R.drawable.gradient_color_orange));
                    }

                    Noticenumbertv.setText(noticenumber);
                    // added_on must match the input pattern; otherwise parse throws, no more rows
                    // are added, and the details panel is not made visible.
                    Datetv.setText(output.format(input.parse(addedon)));
                    Noticetv.setText(notice);
                    remarkstv.setText(remarks);

                    histsubstilayer.addView(dv);

                } while (c.moveToNext());

                // Shown only after every row has been added.
                llDetails.setVisibility(View.VISIBLE);
                llNoRecords.setVisibility(View.GONE);

            } else {
                llDetails.setVisibility(View.GONE);
                llNoRecords.setVisibility(View.VISIBLE);

            }


        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
