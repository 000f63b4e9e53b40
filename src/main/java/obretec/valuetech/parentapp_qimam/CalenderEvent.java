/*
 * Shows a month calendar that marks school events, vacations (status 1), breaks (status 2) and
 * exam date ranges, all read from local SQLite tables. When the view is created it builds a
 * comma-separated list of section ids from the childs table. If the device is online, a background
 * task downloads events and exams for those sections and vacations and breaks for the stored ac
 * id, rewrites the cached tables, then repaints the markers on the UI thread. Offline, markers are
 * painted straight from the cache. Changing month or tapping a date repaints all four marker sets,
 * and a tap on a marked date also shows a popup with that entry's title.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.CalendarLib.MFCalendarView;
import obretec.valuetech.parentapp_qimam.CalendarLib.onMFCalendarViewListener;
import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class CalenderEvent extends Fragment {
    MFCalendarView mf;
    Context con;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    TextView lblBg,lblTitle;
    LinearLayout llPopUp;
    CommonClass cc;
    /**
     * Comma-joined section ids, built once in onCreateView and placed in the URLs of getEvents and
     * getExams, so it must be filled before the download task starts.
     */
    StringBuilder strSections;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for DatabaseAdapter, CommonClass and PrefManager, which are created later in
        // onCreateView and getVacations.
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calender_frag, container, false);
        dbh = new DatabaseAdapter(con);
        // One writable handle is shared by UI-thread reads and by the background task's deletes
        // and inserts.
        db = dbh.getWritableDatabase();
        cc=new CommonClass(con);
        mf = rootView.findViewById(R.id.mFCalendarView);
        lblBg = rootView.findViewById(R.id.lblBackground);
        lblTitle = rootView.findViewById(R.id.lblTitle);
        llPopUp = rootView.findViewById(R.id.llPopUp);
        // Stays hidden until a tapped date matches a row in one of the tables.
        llPopUp.setVisibility(View.GONE);
        // The header, back button and menu button are static views owned by MainMenu, so this
        // fragment sets them on every view creation.
        MainMenu.changeHeader(getResources().getString(R.string.events));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        strSections=new StringBuilder();
        // Example: childs rows with section ids 4 and 9 produce "4,9". An empty table leaves the
        // builder empty, so the URLs end with the path segment and no ids.
        Cursor c=db.rawQuery("SELECT section_id FROM childs",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            do{
                strSections.append(c.getString(c.getColumnIndex("section_id")));
                // The isLast check keeps a trailing comma out of the list.
                if(!c.isLast()) strSections.append(",");
            }while (c.moveToNext());
        }
        c.close();

        if (cc.isOnline()){
            new getEventFromServer().execute();
        }else {
            // Offline path: markers come only from whatever the last successful download left in
            // the tables.
            AddEvents();
            AddVacations();
            AddBreaks();
            AddExams();
        }

        mf.setOnCalendarViewListener(new onMFCalendarViewListener() {
            @Override
            public void onDisplayedMonthChanged(int month, int year, String date) {
                // A month change repaints every marker set and hides any popup left from the
                // previous month.
                AddEvents();
                AddVacations();
                AddBreaks();
                AddExams();
                llPopUp.setVisibility(View.GONE);

            }

            @Override
            public void onDateChanged(String date) {
                // The four queries run in order and each match overwrites title and status, so
                // precedence is exam over break over vacation over event. Example: a date that has
                // an event and also falls inside an exam range shows the exam title and exam
                // background. Only the first row of each query is read.
                Cursor c=db.rawQuery("SELECT * FROM Events WHERE Event_Date=?",new String[]{date});
                String title="",status="";
                if(c.getCount()!=0){
                    c.moveToFirst();
                    title=c.getString(c.getColumnIndex("Event_Title"));
                    status="events";
                }
                c.close();

                // BETWEEN compares text here, so it relies on the tapped date and the stored
                // columns sharing an ordering format such as the yyyy-MM-dd that LocalDate.parse
                // reads in AddVacations.
                Cursor c1=db.rawQuery("SELECT * FROM vacations WHERE status=1 AND ? BETWEEN from_date and to_date",new String[]{date});
                if(c1.getCount()!=0){
                    c1.moveToFirst();
                    title=c1.getString(c1.getColumnIndex("title"));
                    status="vacations1";
                }
                c1.close();

                Cursor c2=db.rawQuery("SELECT * FROM vacations WHERE status=2 AND ? BETWEEN from_date and to_date",new String[]{date});
                if(c2.getCount()!=0){
                    c2.moveToFirst();
                    title=c2.getString(c2.getColumnIndex("title"));
                    status="vacations2";
                }
                c2.close();

                Cursor c3=db.rawQuery("SELECT * FROM exam_dates WHERE ? BETWEEN from_date and to_date",new String[]{date});
                if(c3.getCount()!=0){
                    c3.moveToFirst();
                    title=c3.getString(c3.getColumnIndex("title"));
                    status="exam_dates";
                }
                c3.close();

                // An empty title means no table matched. Both branches repaint the same four
                // marker sets; only the popup differs.
                if (!title.equals("")) {
                    llPopUp.setVisibility(View.VISIBLE);
                    lblTitle.setText(title);
                    if (status.equals("events"))
                        lblBg.setBackgroundResource(R.mipmap.new_cell_selected);
                    else if (status.equals("vacations1"))
                        lblBg.setBackgroundResource(R.mipmap.new_vacation);
                    else if (status.equals("exam_dates"))
                        lblBg.setBackgroundResource(R.mipmap.new_exam);
                    else if (status.equals("vacations2"))
                        lblBg.setBackgroundResource(R.mipmap.new_breaks);
                    AddEvents();
                    AddVacations();
                    AddBreaks();
                    AddExams();

                } else {
                    AddEvents();
                    AddVacations();
                    AddBreaks();
                    AddExams();
                }
            }
        });

        return rootView;
    }

    /**
     * Collects every Event_Date into one list and hands it over in a single setEvents call. With
     * an empty table setEvents is not called, so the calendar keeps whatever events it already
     * held.
     */
    void AddEvents(){
        ArrayList<String> date = new ArrayList<String>();
        Cursor c=db.rawQuery("SELECT * FROM Events",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            do{
                date.add(c.getString(c.getColumnIndex("Event_Date")));

            }while (c.moveToNext());
            mf.setEvents(date);
        }
        c.close();
    }

    /**
     * For each status-1 row, expands the inclusive from_date..to_date range into one ISO date
     * string per day and passes that row's list to setVacations. Rows are passed one call at a
     * time, not merged.
     */
    void AddVacations(){
        Cursor c=db.rawQuery("SELECT * FROM vacations WHERE status=1",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            do{
                LocalDate fromDate = LocalDate.parse(c.getString(c.getColumnIndex("from_date")));
                LocalDate toDate = LocalDate.parse(c.getString(c.getColumnIndex("to_date")));

                // Example: a to_date two days after from_date gives days = 2, and the loop (i =
                // 0..2) adds three dates. If to_date is earlier than from_date, days is negative,
                // the loop adds nothing and an empty list is still passed.
                int days = Days.daysBetween(fromDate,toDate).getDays();
                ArrayList<String> date = new ArrayList<String>();
                for(int i=0;i<=days;i++){
                    LocalDate d = fromDate.plusDays(i);
                    date.add(d.toString());
                }
                mf.setVacations(date);
            }while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Same expansion as AddVacations but over status-2 rows, passed to setBreaks; breaks share the
     * vacations table and differ only by status.
     */
    void AddBreaks(){
        Cursor c=db.rawQuery("SELECT * FROM vacations WHERE status=2",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            do{
                LocalDate fromDate = LocalDate.parse(c.getString(c.getColumnIndex("from_date")));
                LocalDate toDate = LocalDate.parse(c.getString(c.getColumnIndex("to_date")));

                int days = Days.daysBetween(fromDate,toDate).getDays();
                ArrayList<String> date = new ArrayList<String>();
                for(int i=0;i<=days;i++){
                    LocalDate d = fromDate.plusDays(i);
                    date.add(d.toString());
                }
                mf.setBreaks(date);
            }while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Same per-row day expansion over exam_dates, passed to setExams. This table has no status
     * filter.
     */
    void AddExams(){
        Cursor c=db.rawQuery("SELECT * FROM exam_dates",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            do{
                LocalDate fromDate = LocalDate.parse(c.getString(c.getColumnIndex("from_date")));
                LocalDate toDate = LocalDate.parse(c.getString(c.getColumnIndex("to_date")));

                int days = Days.daysBetween(fromDate,toDate).getDays();
                ArrayList<String> date = new ArrayList<String>();
                for(int i=0;i<=days;i++){
                    LocalDate d = fromDate.plusDays(i);
                    date.add(d.toString());
                }
                mf.setExams(date);
            }while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Runs on the background thread with a blocking service call. Replaces the Events table with
     * the server's list for the current sections; the UI is repainted later by onPostExecute.
     */
    void getEvents(){
        try {
            Jsonfunctions sh = new Jsonfunctions();

            String jsonStr = sh.makeServiceCall(Config.ip + "Events_api/event/section_id/"+strSections.toString(), 1);


            if (jsonStr != null) {

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The table is cleared as soon as the reply parses as JSON, before
                    // responsecode is checked, so a parsed reply with any code other than "1"
                    // leaves Events empty. A null or unparseable reply keeps the old rows.
                    db.delete("Events",null,null);
                    String responseCode = jsonObj.getString("responsecode");

                    if (responseCode.equals("1")) {

                        // Getting JSON Array node
                        JSONArray feeds = jsonObj.getJSONArray("result_arr");
                        // Each array element is mapped from server keys to local column names. A
                        // missing key throws JSONException and stops the loop, keeping the rows
                        // inserted so far.
                        for (int i = 0; i < feeds.length(); i++) {
                            JSONObject c = feeds.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("Event_Id", c.getString("event_id"));
                            cv.put("Event_Title", c.getString("title"));
                            cv.put("Event_Info", c.getString("event_info"));
                            cv.put("Event_Date", c.getString("event_date"));
                            cv.put("Event_AddedOn", c.getString("added_on"));
                            cv.put("Last_UpdateOn", c.getString("updated_on"));
                            db.insert("Events", null, cv);
                        }
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getEvents, but keyed by the ac id from PrefManager rather than by section.
     * It fills both vacations and breaks, which AddVacations and AddBreaks later split by status.
     */
    void getVacations(){
        try {
            Jsonfunctions sh = new Jsonfunctions();

            String jsonStr = sh.makeServiceCall(Config.ip + "Events_api/vacations_breaks/ac_id/"+new PrefManager(con).getAc_Id(), 1);


            if (jsonStr != null) {

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Cleared under the same rule as in getEvents: any reply that parses empties
                    // the table, whatever its responsecode.
                    db.delete("vacations",null,null);
                    String responseCode = jsonObj.getString("responsecode");

                    if (responseCode.equals("1")) {

                        // Getting JSON Array node
                        JSONArray feeds = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < feeds.length(); i++) {
                            JSONObject c = feeds.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            // The server's "_id" becomes vacation_id. Status is copied as a string
                            // and later matched against the numbers 1 and 2 in SQL.
                            cv.put("vacation_id", c.getString("_id"));
                            cv.put("title", c.getString("title"));
                            cv.put("from_date", c.getString("from_date"));
                            cv.put("to_date", c.getString("to_date"));
                            cv.put("status", c.getString("status"));
                            db.insert("vacations", null, cv);
                        }
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same pattern again for exam ranges for the current sections. The server's "name" is stored
     * as title, which is the column onDateChanged reads.
     */
    void getExams(){
        try {
            Jsonfunctions sh = new Jsonfunctions();

            String jsonStr = sh.makeServiceCall(Config.ip + "Events_api/exam_dates/section_id/"+strSections.toString(), 1);


            if (jsonStr != null) {

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // As in the other downloads, the table is emptied once the reply parses as
                    // JSON.
                    db.delete("exam_dates",null,null);
                    String responseCode = jsonObj.getString("responsecode");

                    if (responseCode.equals("1")) {

                        // Getting JSON Array node
                        JSONArray feeds = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < feeds.length(); i++) {
                            JSONObject c = feeds.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("exam_id", c.getString("exam_id"));
                            cv.put("title", c.getString("name"));
                            cv.put("from_date", c.getString("from_date"));
                            cv.put("to_date", c.getString("to_date"));
                            db.insert("exam_dates", null, cv);
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView can be null if the view was not created. Focus in touch mode is required for
        // this root view to receive the hardware back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (getActivity() != null) {
                        // Acting only on ACTION_UP makes one press navigate once. Returning true
                        // consumes the key so the activity does not handle back as well.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.slide_out_right,
                                        R.anim.slide_in_left);
                                // Replaces this fragment with a new HomeFragment instead of
                                // popping the back stack.
                                fragmentTransaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                                fragmentTransaction.commit();
                                return true;
                            }
                        }
                        return false;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Runs the three downloads one after another off the UI thread, then repaints on the UI
     * thread. Breaks need no separate request because they come from the vacations download.
     */
    private class getEventFromServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                getEvents();
                getVacations();
                getExams();
            }catch (Exception e){
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after every table has been refreshed, so the calendar reflects
            // the new data whether or not a download succeeded.
            AddEvents();
            AddVacations();
            AddBreaks();
            AddExams();
        }


    }
}
