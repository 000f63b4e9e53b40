/*
 * Shows one child's teach plan for one day as three parts: a strip of child buttons, a strip of
 * dates and a list of lesson cards. Data goes from the server into local SQLite tables, and then
 * from those tables into views. Picking a child runs getTeachPlanDatesFromServer, which fills
 * all_dates, tp_dates and tp_json_keys and rebuilds the date strip. Picking a date runs
 * getTeachPlanDetailsFromServer, which fills teach_plan and rebuilds both the date strip and the
 * cards. The selected child's ids and selected_date are fields shared by click handlers,
 * background requests and view builders, so each must be set before the task that reads it starts.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class TeachPlanProgressFragment extends Fragment {

    /**
     * Opened writable in onCreateView and used both on the main thread and inside the background
     * tasks' doInBackground.
     */
    SQLiteDatabase db;
    DatabaseAdapter dba;

    /**
     * Row containers filled by the populate methods; each one is cleared before it is rebuilt.
     */
    LinearLayout llChilds, llDates, llTpHolder;
    HorizontalScrollView hsvChilds, hsvDates;

    CommonClass cc;

    Context con;

    /**
     * Set together from one childs row, either for the first child listed or on a tap, and read by
     * the server requests to build their URLs.
     */
    String strSelectedChild, str_child_id, branch_id, division_id;
    /**
     * Empty means no child has been picked yet; populateChildFilter relies on both ids being empty
     * to auto-select the first child.
     */
    String selected_class_id = "";
    String selected_section_id = "";
    /**
     * Empty until the date strip is first built, when it becomes today's date as yyyy-MM-dd; it is
     * sent as the date of the details request.
     */
    String selected_date = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.teachplan_progress, container, false);

        dba = new DatabaseAdapter(getActivity());
        // The handle is opened before populateChildFilter runs, because that method queries it
        // straight away.
        db = dba.getWritableDatabase();
        cc = new CommonClass(getActivity());

        llChilds = view.findViewById(R.id.llChildsInTP);
        hsvChilds = view.findViewById(R.id.hsvChilds);
        llDates = view.findViewById(R.id.llDatesInTP);
        llTpHolder = view.findViewById(R.id.llTpProgressHolder);
        hsvDates = view.findViewById(R.id.hsvDates);

        MainMenu.changeHeader(getResources().getString(R.string.Teach_Plan));
        // Builds the child buttons and, for the first child, starts the dates fetch; the date
        // strip stays empty until that task finishes.
        populateChildFilter();

        return view;
    }

    /**
     * Rebuilds the date strip from all_dates, one item per row. For each date it picks the normal
     * or the highlighted layout by comparing the date with selected_date. It then colours the date
     * by whether tp_dates holds a row for it.
     */
    void populateTeachPlanDates(){
        llDates.removeAllViews();
        Cursor cursor = db.rawQuery("SELECT * FROM all_dates", null);

        // An empty table, or a fragment no longer attached to an activity, leaves the strip empty;
        // the cursor is still closed at the end.
        if(cursor.getCount() != 0 && getActivity() != null) {
            llDates.setWeightSum(cursor.getCount());

            cursor.moveToFirst();
            do {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_tp_date, null);

                final LinearLayout llNormalTp = view.findViewById(R.id.llNormalTp);
                LinearLayout llSelectedTp = view.findViewById(R.id.llSelectedTp);

                TextView lblMonth, lblDate, lblDay;

                final String all_date = cursor.getString(cursor.getColumnIndex("date"));

                // Current Date
                SimpleDateFormat sdf_curr = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // Locale.ENGLISH keeps the digits in ASCII whatever the device language, so
                // today's date has the same yyyy-MM-dd form as the stored dates.
                String Curr_Date = sdf_curr.format(Calendar.getInstance().getTime());

                // Only the first build sets this default; a tap overwrites selected_date before
                // the strip is rebuilt.
                if(selected_date.equals("")){
                    selected_date = Curr_Date;
                }

                // compareDates takes the selected date first. Results 2 and 1 both keep the normal
                // layout, and any other result switches to the highlighted layout with white text.
                if(cc.compareDates(selected_date, all_date) == 2) {

                    lblMonth = view.findViewById(R.id.tp_monthInItem);
                    lblDate = view.findViewById(R.id.tp_DateInItem);
                    lblDay = view.findViewById(R.id.tp_dayInItem);

                    llNormalTp.setVisibility(View.VISIBLE);
                    llSelectedTp.setVisibility(View.GONE);

                    // These colours are replaced by the status check below whenever the date
                    // parses.
                    lblMonth.setTextColor(getResources().getColor(R.color.tp_selected_date));
                    lblDay.setTextColor(getResources().getColor(R.color.tp_selected_date));
                    lblDate.setTextColor(getResources().getColor(R.color.tp_selected_date));
                } else if(cc.compareDates(selected_date, all_date) == 1) {

                    lblMonth = view.findViewById(R.id.tp_monthInItem);
                    lblDate = view.findViewById(R.id.tp_DateInItem);
                    lblDay = view.findViewById(R.id.tp_dayInItem);

                    llNormalTp.setVisibility(View.VISIBLE);
                    llSelectedTp.setVisibility(View.GONE);
                } else {
                    // The highlighted layout has its own label views, so the labels found here
                    // belong to llSelectedTp.
                    lblMonth = view.findViewById(R.id.tp_selected_monthInItem);
                    lblDate = view.findViewById(R.id.tp_selected_DateInItem);
                    lblDay = view.findViewById(R.id.tp_selected_dayInItem);

                    llNormalTp.setVisibility(View.GONE);
                    llSelectedTp.setVisibility(View.VISIBLE);

                    lblMonth.setTextColor(Color.WHITE);
                    lblDay.setTextColor(Color.WHITE);
                    lblDate.setTextColor(Color.WHITE);
                }

                try {
                    // A stored date not in yyyy-MM-dd form throws ParseException, which is only
                    // printed, and the labels keep no text.
                    final Date convertedDate = sdf_curr.parse(all_date);
                    CharSequence convertedMonth = DateFormat.format("MMM", convertedDate); // Jun
                    CharSequence convertedDateOnly = DateFormat.format("dd", convertedDate); // 20
                    CharSequence convertedDay = DateFormat.format("EEE", convertedDate); // Thu

                    lblMonth.setText(convertedMonth);
                    lblDate.setText(convertedDateOnly);
                    lblDay.setText(convertedDay);

                    // Colour for available data or not //
                    Cursor cursorStatus = db.rawQuery("SELECT status FROM tp_dates" +
                            " WHERE date=?", new String[]{all_date});

                    // Any tp_dates row for this date counts; the status value itself is not read.
                    // A date with a row shows green, one without shows grey, and under
                    // compareDates result 3 either case shows white.
                    if(cursorStatus.getCount() != 0){
                        cursorStatus.moveToFirst();

                        if(cc.compareDates(selected_date, all_date) == 3){
                            lblMonth.setTextColor(Color.WHITE);
                            lblDay.setTextColor(Color.WHITE);
                            lblDate.setTextColor(Color.WHITE);
                        } else {
                            lblMonth.setTextColor(getResources().getColor(R.color.green));
                            lblDay.setTextColor(getResources().getColor(R.color.green));
                            lblDate.setTextColor(getResources().getColor(R.color.green));
                        }
                    } else {
                        if(cc.compareDates(selected_date, all_date) == 3){
                            lblMonth.setTextColor(Color.WHITE);
                            lblDay.setTextColor(Color.WHITE);
                            lblDate.setTextColor(Color.WHITE);
                        } else {
                            lblMonth.setTextColor(getResources().getColor(R.color.grey));
                            lblDay.setTextColor(getResources().getColor(R.color.grey));
                            lblDate.setTextColor(getResources().getColor(R.color.grey));
                        }
                    }
                    cursorStatus.close();

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Copied into a final local so the click handler can scroll to whichever label
                // this item's layout uses.
                final TextView lblMonth1 = lblMonth;

                llNormalTp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The details are refetched, and the strip is rebuilt with them so the
                        // highlight moves to this date.
                        selected_date = all_date;

                        // Runs in the background. selected_date is already set, so both the
                        // request and the rebuild after it use the tapped date.
                        new getTeachPlanDetailsFromServer().execute();

                        // Asks the strip's parent to bring the tapped label into focus right away,
                        // before the fetch finishes.
                        llDates.getParent().requestChildFocus(lblMonth1, lblMonth1);
                    }
                });

                final TextView lblMonth2 = lblMonth;

                llSelectedTp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selected_date = all_date;

                        llDates.getParent().requestChildFocus(lblMonth2, lblMonth2);

                        // Does the same work as the normal item's handler, except that here the
                        // focus request comes before the fetch starts.
                        new getTeachPlanDetailsFromServer().execute();
                    }
                });

                // Called for every item while it is built, before the item is added to the strip.
                llDates.getParent().requestChildFocus(lblMonth, lblMonth);
                llDates.addView(view);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Rebuilds the lesson cards from teach_plan, one card per row. Each row's plan_data JSON array
     * becomes text whose values follow the key order in tp_json_keys.
     */
    void populateTeachPlanDetails(){
        try {
            llTpHolder.removeAllViews();

            Cursor cursor = db.rawQuery("SELECT * FROM teach_plan", null);

            // With no rows, or a detached fragment, the else branch clears the holder again.
            if (cursor.getCount() != 0 && getActivity() != null) {
                cursor.moveToFirst();
                do {
                    View view = getActivity().getLayoutInflater().inflate(R.layout.item_tp_chapter, null);

                    TextView lblTime = view.findViewById(R.id.lblTimeInTPItem);
                    final TextView lblChapter = view.findViewById(R.id.lblChapterInTPItem);
                    TextView lblGrade = view.findViewById(R.id.lblGradeInTPItem);
                    TextView lblSection = view.findViewById(R.id.lblSectionInTPItem);
                    TextView lblSubject =  view.findViewById(R.id.lblSubjectInTPItem);

                    String start_time = cursor.getString(cursor.getColumnIndex("start_time"));
                    String end_time = cursor.getString(cursor.getColumnIndex("end_time"));

                    String plan_data = cursor.getString(cursor.getColumnIndex("plan_data"));

                    String class_name = cursor.getString(cursor.getColumnIndex("class_name"));
                    String section_name = cursor.getString(cursor.getColumnIndex("section_name"));
                    String subject_name = cursor.getString(cursor.getColumnIndex("subject_name"));

                    // cc.stringToDate receives the 24-hour input pattern and the 12-hour output
                    // pattern for both ends of the period.
                    lblTime.setText(String.format("%s - %s", cc.stringToDate(start_time, "HH:mm:ss", "hh:mm a"), cc.stringToDate(end_time, "HH:mm:ss", "hh:mm a")));
                    lblGrade.setText(class_name);
                    lblSection.setText(section_name);
                    lblSubject.setText(subject_name);

                    StringBuilder plan = new StringBuilder();

                    // plan_data must be a JSON array of objects. A malformed value throws
                    // JSONException, which ends the whole loop: cards added before it stay and
                    // later rows are skipped.
                    JSONArray array = new JSONArray(plan_data);

                    for(int i = 0; i < array.length(); i++){
                        JSONObject obj = array.getJSONObject(i);
                        if(i > 0){
                            plan.append("\n\n");
                        }

                        // The key list is read again for every entry, and the order of its rows
                        // sets the order of values in the text.
                        Cursor cursorKeys = db.rawQuery("SELECT key_name FROM tp_json_keys", null);

                        if(cursorKeys.getCount() != 0){
                            cursorKeys.moveToFirst();
                            do{
                                String key = cursorKeys.getString(cursorKeys.getColumnIndex("key_name"));
                                // optString gives an empty string for a key the entry lacks, yet
                                // the separator after it is still written. For example, keys k1,k2
                                // with entries {k1:A,k2:B} and {k1:C} give A, B and C, each
                                // followed by a blank line, then an empty last value.
                                String value = obj.optString(key);
                                plan.append(value);
                                // A blank line separates the keys of one entry, and the entries.
                                if(!cursorKeys.isLast()){
                                    plan.append("\n\n");
                                }
                            } while (cursorKeys.moveToNext());
                        }
                        cursorKeys.close();
                    }
                    lblChapter.setText(plan.toString());
                    llTpHolder.addView(view);
                } while (cursor.moveToNext());
            } else {
                llTpHolder.removeAllViews();
            }
            cursor.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one button per child allowed for the teach plan module and highlights the selected
     * one. A tap on a button switches the child and refetches the dates.
     */
    void populateChildFilter() {
        llChilds.removeAllViews();

        // The module row is looked up by the localized Teach_Plan string, so the name in
        // moduleList must match the current resources; with no row the child strip stays empty.
        Cursor cursorBelongTo = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?",
                new String[]{getString(R.string.Teach_Plan)});

        if(cursorBelongTo.getCount() != 0){
            cursorBelongTo.moveToFirst();
            String belongsTo = cursorBelongTo.getString(cursorBelongTo.getColumnIndex("belongs_to"));

            // instr is a substring match: every child whose belongs_to contains the module's value
            // is listed, so a value 2 also matches 12 or 1,2.
            Cursor cursor = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0",
                    new String[]{String.valueOf(belongsTo)});

            if (cursor.getCount() != 0 && getActivity() != null) {
                llChilds.setWeightSum(cursor.getCount());
                cursor.moveToFirst();
                do {
                    View view = getActivity().getLayoutInflater().inflate(R.layout.item_child, null);

                    Button btnChild = view.findViewById(R.id.btnChildInTP);
                    View btnSelected = view.findViewById(R.id.btnSelectedInTP);

                    final String child = cursor.getString(cursor.getColumnIndex("Stu_Name"));
                    final String child_id = cursor.getString(cursor.getColumnIndex("Stu_Id"));
                    final String class_id = cursor.getString(cursor.getColumnIndex("class_id"));
                    final String section_id = cursor.getString(cursor.getColumnIndex("section_id"));
                    final String branch_id_local = cursor.getString(cursor.getColumnIndex("branch_id"));
                    final String division_id_local = cursor.getString(cursor.getColumnIndex("division_id"));

                    btnChild.setText(child);

                    // Runs only while no child is selected. The first row becomes the selection
                    // and starts the dates fetch, so the first build starts one fetch.
                    if (selected_class_id.equals("") && selected_section_id.equals("")) {
                        selected_section_id = section_id;
                        selected_class_id = class_id;
                        strSelectedChild = child;
                        str_child_id = child_id;
                        branch_id = branch_id_local;
                        division_id = division_id_local;

                        btnSelected.setVisibility(View.VISIBLE);
                        btnChild.setTextColor(Color.WHITE);

                        new getTeachPlanDatesFromServer().execute();
                    }

                    // The highlight is matched by child name rather than by id, so two children
                    // with the same name are both highlighted.
                    if (!child.equals(strSelectedChild)) {
                        btnSelected.setVisibility(View.INVISIBLE);
                        btnChild.setTextColor(getResources().getColor(R.color.grey));
                    } else {
                        btnSelected.setVisibility(View.VISIBLE);
                        btnChild.setTextColor(Color.WHITE);
                    }

                    btnChild.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            strSelectedChild = child;
                            selected_class_id = class_id;
                            selected_section_id = section_id;
                            branch_id = branch_id_local;
                            division_id = division_id_local;
                            str_child_id = child_id;

                            // Rebuilds the list so the highlight moves to the tapped child before
                            // the dates are refetched; the previous child's plan cards go.
                            populateChildFilter();
                            llTpHolder.removeAllViews();

                            // This task rebuilds only the date strip when it ends, so the lesson
                            // cards stay empty until a date is tapped.
                            new getTeachPlanDatesFromServer().execute();
                        }
                    });

                    llChilds.addView(view);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursorBelongTo.close();
    }

    /**
     * Calls cc.getAcademicYear, fetches the date list and the plan keys for the selected child off
     * the main thread, and then rebuilds the date strip.
     */
    public class getTeachPlanDatesFromServer extends AsyncTask<Void, Void, Void> {

        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute(){
            // The dialog is indeterminate and not cancelable, so it stays until onPostExecute
            // dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Exceptions are only printed. onPostExecute still runs and rebuilds from whatever the
            // tables hold.
            try {
                // Called before both requests; the dates request that follows reads the
                // academic-year id from PrefManager.
                cc.getAcademicYear(branch_id);
                getTeachPlanDates();
                getTeachPlanKeys();

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();

            populateTeachPlanDates();
        }
    }

    /**
     * Replaces all_dates and tp_dates with the server's lists for the selected class and section.
     * A null reply or a response code other than 1 leaves both tables as they were.
     */
    void getTeachPlanDates(){
        try {
            Jsonfunctions jParser = new Jsonfunctions();
            String Details_JSON = jParser.makeServiceCall(Config.ip+"TeachPlan_api/teachPlanDates/class_id/"
                    +selected_class_id+"/section_id/"+selected_section_id+"/ac_id/"+new PrefManager(getContext()).getAc_Id(),1
            );

            if (Details_JSON != null) {
                try {
                    JSONObject Response_JsonObject = new JSONObject(Details_JSON);
                    String response_code = Response_JsonObject.getString("responsecode");


                    if (response_code.equals("1")) {

                        JSONObject jObj_resuult = Response_JsonObject.getJSONObject("result_arr");

                        JSONArray ja_all_dates = jObj_resuult.getJSONArray("all_dates");
                        JSONArray ja_status_details = jObj_resuult.getJSONArray("status_deails");

                        // Both tables are cleared only after both arrays have been read, so a
                        // reply missing either array changes nothing.
                        db.delete("all_dates", null, null);
                        db.delete("tp_dates", null, null);

                        for (int i = 0; i < ja_all_dates.length(); i++) {
                            ContentValues cv = new ContentValues();
                            // Each all_dates entry is stored in its string form.
                            cv.put("date", String.valueOf(ja_all_dates.get(i)));

                            db.insert("all_dates", null, cv);
                        }

                        // Each status entry needs both date and status. A missing field throws and
                        // stops the loop, and the rows inserted so far stay.
                        for(int i = 0; i < ja_status_details.length(); i++){
                            JSONObject obj = ja_status_details.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("date", obj.getString("date"));
                            cv.put("status", obj.getString("status"));

                            db.insert("tp_dates", null, cv);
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
     * Replaces tp_json_keys with the plan keys for the selected branch and division.
     */
    void getTeachPlanKeys(){
        try {
            Jsonfunctions jParser = new Jsonfunctions();
            // The literal text null is sent as an empty division segment. A Java null here throws,
            // the exception is caught below, and no request is made.
            if(division_id.equals("null")){
                division_id =  "";
            }
            String Details_JSON = jParser.makeServiceCall(Config.ip+"TeachPlan_api/teachPlanJsonKey" +
                    "/branch_id/"+branch_id+"/division_id/"+division_id,1
            );

            if (Details_JSON != null) {
                try {
                    JSONObject Response_JsonObject = new JSONObject(Details_JSON);

                    // Unlike in the dates request, this table is cleared before the response code
                    // is checked. Any parsed reply with a code other than 1 leaves no keys, and
                    // the plan text then holds only the separators between entries.
                    db.delete("tp_json_keys", null, null);

                    String response_code = Response_JsonObject.getString("responsecode");

                    if (response_code.equals("1")) {
                        JSONArray ja_keys = Response_JsonObject.getJSONArray("result_arr");

                        for (int i = 0; i < ja_keys.length(); i++) {
                            JSONObject obj = ja_keys.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("key_name", obj.getString("key_name"));

                            db.insert("tp_json_keys", null, cv);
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
     * Fetches the selected child's plan for selected_date off the main thread. It then rebuilds
     * the date strip, which moves the highlight, and the lesson cards.
     */
    public class getTeachPlanDetailsFromServer extends AsyncTask<Void, Void, Void> {

        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute(){
            authProgressDialog = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getTeachPlanDetails();

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();

            populateTeachPlanDates();
            populateTeachPlanDetails();
        }
    }

    /**
     * Replaces teach_plan with the server's periods for the selected child and date; each result
     * object must carry every field copied below.
     */
    void getTeachPlanDetails(){
        try {
            Jsonfunctions jParser = new Jsonfunctions();
            String Details_JSON = jParser.makeServiceCall(Config.ip+"TeachPlan_api/timetableWithTeachPlanForParent/student_id/"+str_child_id+"/date/"+selected_date+"/ac_id/"+new PrefManager(getContext()).getAc_Id(),1);

            if (Details_JSON != null) {
                try {
                    JSONObject Response_JsonObject = new JSONObject(Details_JSON);
                    String response_code = Response_JsonObject.getString("responsecode");

                    if (response_code.equals("1")) {
                        // Cleared only when the code is 1; otherwise the previous cards are
                        // rebuilt unchanged from the old rows.
                        db.delete("teach_plan", null, null);

                        JSONArray result_array = Response_JsonObject.getJSONArray("result_arr");

                        for(int i = 0; i < result_array.length(); i++){
                            JSONObject obj = result_array.getJSONObject(i);

                            Log.e("plan_data", obj.getString("plan_data"));

                            ContentValues cv = new ContentValues();
                            // getString throws JSONException for a missing field, which ends the
                            // loop; rows inserted before it stay.
                            cv.put("progress_id", obj.getString("progress_id"));
                            cv.put("subject_id", obj.getString("subject_id"));
                            cv.put("teacher_id", obj.getString("teacher_id"));
                            cv.put("plan_id", obj.getString("plan_id"));
                            cv.put("plan_data", obj.getString("plan_data"));
                            cv.put("page_no", obj.getString("page_no"));
                            cv.put("date", obj.getString("date"));
                            cv.put("status", obj.getString("status"));
                            cv.put("remarks", obj.getString("remarks"));
                            cv.put("subject_name", obj.getString("subject_name"));
                            cv.put("class_routine_id", obj.getString("class_routine_id"));
                            cv.put("class_id", obj.getString("class_id"));
                            cv.put("section_id", obj.getString("section_id"));
                            cv.put("start_time", obj.getString("start_time"));
                            cv.put("end_time", obj.getString("end_time"));
                            cv.put("teacher_name", obj.getString("teacher_name"));
                            cv.put("class_name", obj.getString("class_name"));
                            cv.put("section_name", obj.getString("section_name"));

                            db.insert("teach_plan", null, cv);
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

    @Override
    public void onResume() {
        super.onResume();

        // Skipped when the view or the activity is gone, so the key listener is set only on an
        // attached fragment.
        if (getView() != null && getActivity() != null) {
            getView().setFocusableInTouchMode(true);
            // Focus is required for the root view to receive the Back key events below.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (getActivity() != null) {
                        if (event.getAction() == KeyEvent.ACTION_UP)
                            if (keyCode == KeyEvent.KEYCODE_BACK) {

                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction xfragmentTransaction = fragmentManager.beginTransaction();
                                xfragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                                // Replaces the main content with a new HomeFragment without adding
                                // this screen to the back stack.
                                xfragmentTransaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                                xfragmentTransaction.commit();

                                return true;
                            }
                    }
                    return false;
                }
            });
        }
    }
}
