/*
 * Shows a chosen child's class timetable for a chosen weekday. On creation it fills the child
 * spinner from the local childs table, filtered by the belongs_to value stored for this module.
 * Picking a child copies that child's class, section and branch ids into fields, then starts a
 * background task that refills the local classRoutine table from the server. Picking a day reads
 * that day's classRoutine rows and inflates one row view per period. The id fields are written by
 * the child listener and read by the task, so a child must be chosen before any fetch.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class ClassRoutineFragment extends Fragment {
    /**
     * llDetails and llNoRecords are switched so that at most one is visible after a query; both
     * start hidden.
     */
    LinearLayout llClassRoutine, llDetails, llNoRecords;
    Spinner spnChildList, spnDay;
    Context con;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    /**
     * Stu_Id and the class and section ids stay empty strings until a child row is found; the ids
     * become path segments of the server URL.
     */
    String Stu_Id = "";
    String strClassID = "", strSectionID = "";
    CommonClass cc;
    /**
     * Stays null until the first child lookup and is then passed to getAcademicYear before each
     * fetch.
     */
    String branch_id;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because onCreateView builds the database helper and CommonClass from it, and
        // onAttach runs before onCreateView.
        this.con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.class_routine, container, false);
        dbh = new DatabaseAdapter(con);
        // This single handle serves every query here, including the inserts made on the background
        // thread.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(con);
        llClassRoutine = rootview.findViewById(R.id.llClassRoutine);
        llDetails = rootview.findViewById(R.id.llDetailsInClassRoutine);
        llNoRecords = rootview.findViewById(R.id.llNoRecordsInClassRoutine);
        spnDay = rootview.findViewById(R.id.spnDayInClassR);
        spnChildList = rootview.findViewById(R.id.spnChildsInClassR);
        llDetails.setVisibility(View.GONE);
        llNoRecords.setVisibility(View.GONE);
        final Typeface tf = Typeface.createFromAsset(con.getAssets(), "fonts/Product Sans Regular.ttf");
        // The header, back button and menu button are static views of MainMenu shared by all
        // screens, so each screen sets them itself.
        MainMenu.changeHeader(getResources().getString(R.string.class_routine));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        // Filled before the listener is attached; the adapter keeps the placeholder at position 0.
        populateChildList();
        spnChildList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Position 0 is the select-child placeholder, so choosing it resets the day
                // spinner and hides both result panels.
                if (spnChildList.getSelectedItemPosition() == 0) {
                    spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) parent.getChildAt(0)).setTextSize(18);
                    ((TextView) parent.getChildAt(0)).setTypeface(tf);
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    // Resetting the day to 0 fires the day listener, which only restyles the
                    // spinner in that case.
                    spnDay.setSelection(0);
                    spnDay.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) parent.getChildAt(0)).setTextSize(18);
                    ((TextView) parent.getChildAt(0)).setTypeface(tf);
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    llDetails.setVisibility(View.GONE);
                    llNoRecords.setVisibility(View.GONE);
                } else {
                    spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) parent.getChildAt(0)).setTextSize(18);
                    ((TextView) parent.getChildAt(0)).setTypeface(tf);
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_color));
                    if (!spnChildList.getSelectedItem().toString().equals(getResources().getString(R.string.select_child))) {
                        // The child is matched by display name, so if two rows share a name the
                        // first returned is used; with no match the ids keep their previous
                        // values.
                        Cursor childCursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChildList.getSelectedItem().toString()});
                        if (childCursor.getCount() != 0) {
                            childCursor.moveToFirst();
                            Stu_Id = childCursor.getString(childCursor.getColumnIndex("Stu_Id"));
                            strClassID = childCursor.getString(childCursor.getColumnIndex("class_id"));
                            strSectionID = childCursor.getString(childCursor.getColumnIndex("section_id"));
                            branch_id = childCursor.getString(childCursor.getColumnIndex("branch_id"));
                        }
                        childCursor.close();
                        // A fresh task is made for every selection because an AsyncTask instance
                        // can be executed only once.
                        getClassRoutineFromServer task = new getClassRoutineFromServer();
                        task.execute();
                    } else {
                        Toast.makeText(con, getResources().getString(R.string.select_child), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spnDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Position 0 is the select-day placeholder and only gets the default styling.
                if (spnDay.getSelectedItemPosition() == 0) {
                    spnDay.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) parent.getChildAt(0)).setTextSize(18);
                    ((TextView) parent.getChildAt(0)).setTypeface(tf);
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                } else if (spnChildList.getSelectedItemPosition() == 0) {
                    // With no child chosen the day is put back to 0, which re-enters this listener
                    // through the first branch.
                    spnDay.setSelection(0);
                    Toast.makeText(getActivity(), getResources().getString(R.string.select_child), Toast.LENGTH_LONG).show();
                } else {
                    spnDay.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) parent.getChildAt(0)).setTextSize(18);
                    ((TextView) parent.getChildAt(0)).setTypeface(tf);
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_color));
                    if (!spnDay.getSelectedItem().toString().equals(getResources().getString(R.string.select_day))) {
                        // Reads only the local table, so it shows whatever the last fetch stored
                        // for the current child.
                        populateClassRoutine();
                    } else {
                        llClassRoutine.removeAllViews();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        return rootview;
    }

    void populateClassRoutine() {
        // Day is matched case-insensitively; CAST takes the leading integer of the text, so
        // "08:30" sorts as 8 and "13:00" as 13, ordering by hour only.
        Cursor classroutineCursor = db.rawQuery("SELECT * FROM classRoutine WHERE Day=? COLLATE NOCASE ORDER BY CAST(" + "Start_Time" + " AS INTEGER) ASC", new String[]{spnDay.getSelectedItem().toString()});
        llClassRoutine.removeAllViews();
        // getActivity can be null when this runs from onPostExecute after the fragment has been
        // detached; that case falls to the no-records branch.
        if (classroutineCursor.getCount() != 0 && getActivity() != null) {
            classroutineCursor.moveToFirst();
            // Counts rows so the last one can be recognised and lose its divider.
            int classroutine = 0;
            do {
                View vi = getActivity().getLayoutInflater().inflate(R.layout.item_class_routine, null);
                TextView ItemLblClassDuration = vi.findViewById(R.id.ItemLblClassDuration);
                TextView ItemLblSubjectTitle = vi.findViewById(R.id.ItemLblSubjectTitle);
                TextView ItemLblSubTeacher = vi.findViewById(R.id.ItemLblSubTeacher);
                TextView ItemlblBorder = vi.findViewById(R.id.ItemlblBorder);
                classroutine++;
                String start_time = classroutineCursor.getString(classroutineCursor.getColumnIndex("Start_Time"));
                String end_time = classroutineCursor.getString(classroutineCursor.getColumnIndex("End_Time"));
                String start_time_12formate = "", end_time_12_formate = "";
                // Times are read as 24-hour "HH:mm" and rewritten with the 12-hour pattern "hh:mm
                // aa"; if parsing fails both strings stay empty and the row shows only "-".
                try {
                    SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                    Date datestart = displayFormat.parse(start_time);
                    Date dateend = displayFormat.parse(end_time);
                    start_time_12formate = cc.formatDateToString(datestart, "hh:mm aa", null);
                    end_time_12_formate = cc.formatDateToString(dateend, "hh:mm aa", null);
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage());
                }
                // Subject_Id and Teacher_Id hold names here, because getClassRoutine stores
                // subject_name and teacher_name in those columns.
                String Subject_name = classroutineCursor.getString(classroutineCursor.getColumnIndex("Subject_Id"));
                String Teacher_name = classroutineCursor.getString(classroutineCursor.getColumnIndex("Teacher_Id"));
                ItemLblClassDuration.setText(String.format("%s-%s", start_time_12formate, end_time_12_formate));
                ItemLblSubjectTitle.setText(Subject_name);
                ItemLblSubTeacher.setText(String.format("%s : %s", getResources().getString(R.string.teacher), Teacher_name));
                llClassRoutine.addView(vi);
                // The counter equals the row count only on the final iteration, so only the last
                // item hides its border.
                if (classroutine == classroutineCursor.getCount()) {
                    ItemlblBorder.setVisibility(View.GONE);
                }
            } while (classroutineCursor.moveToNext());
            llDetails.setVisibility(View.VISIBLE);
            llNoRecords.setVisibility(View.GONE);
        } else {
            llDetails.setVisibility(View.GONE);
            llNoRecords.setVisibility(View.VISIBLE);
        }
        classroutineCursor.close();
    }

    /**
     * Runs on the background thread; the URL is built from the class and section ids of the
     * selected child plus the ac_id from PrefManager.
     */
    void getClassRoutine() {
        try {
            Jsonfunctions jParser = new Jsonfunctions();
            String url = Config.ip + "ClassRoutine_api/classRoutine/class_id/" + strClassID + "/section_id/" + strSectionID+ "/ac_id/" + new PrefManager(getContext()).getAc_Id();
            String jsonString = jParser.makeServiceCall(url, 1);
            if (jsonString != null) {
                try {
                    JSONObject result = new JSONObject(jsonString);
                    // The table is cleared as soon as the reply parses as JSON, before the
                    // response code is checked, so a reply whose code is not "1" leaves it empty
                    // and the day view then shows no records.
                    db.delete("classRoutine", null, null);
                    if (result.getString("responsecode").equals("1")) {
                        JSONArray result_arr = result.getJSONArray("result_arr");
                        // Each array element becomes one row; a missing key throws JSONException,
                        // which is caught below, and rows inserted before it remain.
                        for (int i = 0; i < result_arr.length(); i++) {
                            JSONObject Details = result_arr.getJSONObject(i);
                            ContentValues classRoutineTable = new ContentValues();
                            classRoutineTable.put("Class_Routine_Id", Details.getString("class_routine_id"));
                            classRoutineTable.put("Class_Id", Details.getString("class_id"));
                            classRoutineTable.put("Subject_Id", Details.getString("subject_name"));
                            classRoutineTable.put("Start_Time", Details.getString("start_time"));
                            classRoutineTable.put("End_Time", Details.getString("end_time"));
                            classRoutineTable.put("Teacher_Id", Details.getString("teacher_name"));
                            classRoutineTable.put("Day", Details.getString("day"));
                            db.insert("classRoutine", null, classRoutineTable);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    void populateChildList() {
        final List<String> mListType = new ArrayList<String>();
        // Looks up the belongs_to value registered for the module whose name is the class-routine
        // string.
        Cursor moduleBelonsTo = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.class_routine)});
        if (moduleBelonsTo.getCount() != 0) {
            moduleBelonsTo.moveToFirst();
            String belongs_to = moduleBelonsTo.getString(moduleBelonsTo.getColumnIndex("belongs_to"));
            // instr > 0 keeps children whose own belongs_to text contains the module's value
            // anywhere inside it.
            Cursor childCursor = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{belongs_to});
            if (childCursor.getCount() != 0) {
                // The placeholder is added only when at least one child matches, so with no match
                // the spinner has no items at all.
                mListType.add(getResources().getString(R.string.select_child));
                childCursor.moveToFirst();
                do {
                    mListType.add(childCursor.getString(childCursor.getColumnIndex("Stu_Name")));
                } while (childCursor.moveToNext());
            }
            childCursor.close();
        }
        moduleBelonsTo.close();
        // The list order is what the listeners rely on: placeholder at position 0, child names
        // after it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(con, android.R.layout.simple_spinner_item, mListType);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChildList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable in touch mode and focused, or it receives no key events.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP is handled so one back press triggers a single replacement
                    // with the home screen.
                    if (getActivity() != null && event.getAction() == KeyEvent.ACTION_UP && keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        ft.commit();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Fetches the timetable off the main thread while a blocking progress dialog is shown, then
     * redraws if a day is already chosen.
     */
    public class getClassRoutineFromServer extends AsyncTask<Void, Void, Void> {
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
                // getAcademicYear runs before getClassRoutine; an exception from either is only
                // printed, so onPostExecute still runs and closes the dialog.
                cc.getAcademicYear(branch_id);
                getClassRoutine();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed first so it closes even if redrawing the list fails.
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            // A day already chosen shows the new child's routine for it.
            if (spnDay.getSelectedItemPosition() != 0) {
                populateClassRoutine();
            }
        }
    }
}
