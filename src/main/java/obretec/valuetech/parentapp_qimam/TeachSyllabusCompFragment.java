/*
 * Shows a parent, for one chosen child and subject, the syllabus plans that fall inside a date
 * range, and caches what the server returns in local SQLite tables. Child names come from the user
 * table and fill the child spinner. Picking a child looks up its class id in childs, and when
 * online a background task reloads that class's subjects into the subjects table and rebuilds the
 * subject spinner. The search button checks the subject and both dates, then a second task reloads
 * teach_comp_syllabus from the server, and the list is rebuilt from that table on the main thread.
 * The date buttons and cc are static, so the static date dialog can write the picked date back
 * through datePickerFor.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

public class TeachSyllabusCompFragment extends Fragment
{
    /**
     * One writable handle, used by the main-thread queries and by the background tasks' deletes
     * and inserts.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    /**
     * Static so the static SelectDateFragment can format dates; each onCreateView replaces it with
     * a helper for the newest activity.
     */
    static CommonClass cc;
    private int year;
    private int month;
    private int day;
    private Calendar cal;
    /**
     * Static for the same reason as cc: the dialog sets their text directly, and each onCreateView
     * points them at the newest view's buttons.
     */
    static Button frombtn;
    static Button tobutton;
    Spinner spnCompSubject,spnCompChilds;
    /**
     * 1 means the from button opened the picker and 2 the to button; populateSetDate treats any
     * value other than 1 as the to button.
     */
    static int datePickerFor=0;
    Button btnTeachCompSyllabus;
    LinearLayout llCompTeach;
    /**
     * Filled by the spinner listeners. strClassID goes into the subjects URL and strSubjectId into
     * the plans URL; each keeps its earlier value when a lookup finds no row.
     */
    String Stu_Id="",strClassID="",strSectionID="",strSubjectId="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.teach_syllabus_comp_frag,container,false);

        // Loaded once and captured by both spinner listeners to style the closed spinner's text.
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/ADAM.CG PRO.OTF");

        dbh = new DatabaseAdapter(getActivity());
        db=dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        btnTeachCompSyllabus=view.findViewById(R.id.btnTeachCompSyllabus);
        frombtn = view.findViewById(R.id.btnFromDateInTeachCompSyllabus);
        tobutton = view.findViewById(R.id.btnToDateInTeachCompSyllabus);
        llCompTeach=view.findViewById(R.id.llTeachCompSyllabusList);
        spnCompChilds=view.findViewById(R.id.spnSelectCompChild);
        spnCompSubject=view.findViewById(R.id.spnSelectCompSubject);

        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        frombtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the dialog is shown, because onDateSet reads it to decide
                // which button gets the date.
                datePickerFor=1;
                DialogFragment df = new SelectDateFragment();
                df.show(getChildFragmentManager(), "DatePicker");
            }
        });
        tobutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerFor=2;
                DialogFragment df = new SelectDateFragment();
                df.show(getChildFragmentManager(), "DatePicker");
            }
        });

        populateChildList();
        spnCompChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ((TextView) parent.getChildAt(0)).setTypeface(tf,Typeface.BOLD);
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColor));

                // Matched by display name, so if two children share a name the first row wins.
                Cursor cursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnCompChilds.getSelectedItem().toString()});
                if (cursor.getCount() != 0)
                {
                    cursor.moveToFirst();
                    Stu_Id = cursor.getString(cursor.getColumnIndex("Stu_Id"));
                    strClassID = cursor.getString(cursor.getColumnIndex("class_id"));
                    strSectionID = cursor.getString(cursor.getColumnIndex("section_id"));
                }
                cursor.close();
                // Offline, the subject spinner keeps whatever adapter it already had, possibly
                // none, which is why the search button checks for a null selection.
                if(cc.isOnline())
                {
                    new getSubjectsFromServer().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnCompSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ((TextView) parent.getChildAt(0)).setTypeface(tf,Typeface.BOLD);
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColor));
                // The hard-coded text is skipped. Any other entry is looked up by name, and the
                // first matching row supplies the id that getTeachingCompleteSyllabus sends.
                if(!spnCompSubject.getSelectedItem().toString().equals("--Select Subject--"))
                {
                    Cursor cursor = db.rawQuery("SELECT * FROM subjects WHERE Subject_Name=?", new String[]{spnCompSubject.getSelectedItem().toString()});
                    if (cursor.getCount() != 0)
                    {
                        cursor.moveToFirst();
                        strSubjectId = cursor.getString(cursor.getColumnIndex("Subject_Id"));
                        Log.e("selectedsubject",strSubjectId);
                    }
                    cursor.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        btnTeachCompSyllabus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String from_date = frombtn.getText().toString();
                String to_date = tobutton.getText().toString();
                // Computed before any check, even while a button still shows its placeholder text,
                // but only read in the last branch, where a result of 1 blocks the search.
                int result = cc.compareDates(from_date, to_date);
                if (cc.isOnline())
                {
                    // With no subject list loaded yet (the screen was opened offline) there is
                    // nothing to search.
                    if (spnCompSubject.getSelectedItem() == null)
                    {
                        return;
                    }
                    // The checks run in order and stop at the first failure, so only one field is
                    // marked red per click.
                    if (spnCompSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject)))
                    {
                        TextView errorText = (TextView) spnCompSubject.getSelectedView();
                        // An empty error message still shows the error icon; the placeholder text
                        // is then put back in red.
                        errorText.setError("");
                        errorText.setTextColor(Color.RED);
                        errorText.setText(getResources().getString(R.string.select_subject));
                    } else if (frombtn.getText().toString().equals(getResources().getString(R.string.from_date)))
                    {
                        // The button still shows its R.string.from_date placeholder, meaning no
                        // date has been picked yet.
                        frombtn.setError("");
                        frombtn.setText(getResources().getString(R.string.from_date));
                        frombtn.setTextColor(Color.RED);
                    }
                    else if (tobutton.getText().toString().equals(getResources().getString(R.string.to_date)))
                    {
                        tobutton.setError("");
                        tobutton.setText(getResources().getString(R.string.to_date));
                        tobutton.setTextColor(Color.RED);

                    }
                    else if(result==1)
                    {

                        cc.showAlertWithTitle(getResources().getString(R.string.alert),getResources().getString(R.string.to_date_cannot_grater));
                    }
                    else
                    {
                        // The task reads the button texts and strSubjectId when it runs on its
                        // worker thread, not at the moment of the click.
                        new getTeachingCompleteSyllabusFromServer().execute();
                    }
                }
                else
                {
                    cc.showAlertForInternet();
                }
            }
        });
        return view;
    }

    /**
     * Reads the first user row, whose Stu_Name holds every child name joined by '|'; for example
     * "A|B" gives the entries A and B, a name with no pipe gives one entry, and null or empty
     * gives an empty spinner.
     */
    void populateChildList()
    {
        List<String> listChilds = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT * FROM user" , null);
        // the user row holds all child names joined by '|'
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String Stu_Names = cursor.getString(cursor.getColumnIndex("Stu_Name"));

            if (Stu_Names != null && !Stu_Names.equals("")) {
                if (Stu_Names.contains("|")) {
                    // split takes a regular expression, so the pipe is escaped; trailing empty
                    // pieces, as from "A|", are dropped.
                    listChilds.addAll(Arrays.asList(Stu_Names.split("\\|")));

                } else {

                    listChilds.add(Stu_Names);
                }

            }
        }
        cursor.close();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listChilds);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCompChilds.setAdapter(dataAdapter);
    }

    /**
     * A static nested DialogFragment with no link to the fragment that opened it; it reports the
     * picked date only through the static buttons and datePickerFor.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Always opens on today's date, not on the date shown on the button.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months start at 0, so March arrives as 2 and is sent on as 3.
            month = month + 1;
            populateSetDate(year, month, day);
        }

        public void populateSetDate(int year, int month, int day) {

            // Builds an unpadded string, so month 3 and day 7 give "-3-7"; parsing it with
            // yyyy-M-d and formatting with yyyy-MM-dd pads this to "-03-07".
            String fromDate = year + "-" + month + "-" + day;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date date = null;
            try {
                date = simpleDateFormat.parse(fromDate);
                System.out.println(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // datePickerFor tells which button opened the picker; that button shows the picked date.
            if (datePickerFor == 1) {
                frombtn.setText(cc.formatDateToString(date, "yyyy-MM-dd", null));
            } else {
                tobutton.setText(cc.formatDateToString(date, "yyyy-MM-dd", null));
            }
        }
    }
    /**
     * Loads the subjects for strClassID in the background, then rebuilds the subject spinner from
     * the table.
     */
    public class getSubjectsFromServer extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {

                getSubjects();
            }
            catch (Exception e)
            {
                // Errors are only printed; onPostExecute still rebuilds the spinner from whatever
                // the table holds.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The fragment may have been detached while the request ran, and populateSubjects
            // needs getActivity and getResources.
            if (TeachSyllabusCompFragment.this.isAdded())
            {
                populateSubjects();
                Log.e("Server", "Called StudyMaterial From Server");
            }
        }
    }
    /**
     * Runs on the worker thread. It replaces the cached subject rows with the server's list for
     * strClassID.
     */
    void getSubjects()
    {
        try
        {
            Jsonfunctions jParser = new Jsonfunctions();

            String jsonString = jParser.makeServiceCall(Config.ip+"SubjectsList_api/subjectList/Class_Id/"+strClassID, 1);
            if (jsonString != null)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(jsonString);

                    // Reached only when the body parses as JSON, so a null response or a parse
                    // failure keeps the old rows. A response code other than "1" leaves the table
                    // empty.
                    db.delete("subjects", null, null);
                    if (jsonObj.getString("responsecode").equals("1"))
                    {
                        JSONArray result_arr = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < result_arr.length(); i++)
                        {

                            JSONObject c = result_arr.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            // The server keys subject_id and name map to the Subject_Id and
                            // Subject_Name columns. A missing key throws JSONException, which ends
                            // the loop and keeps the rows already inserted.
                            cv.put("Subject_Id", c.getString("subject_id"));
                            cv.put("Subject_Name", c.getString("name"));
                            db.insert("subjects", null, cv);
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
     * With rows Math and Science the spinner gets the R.string.select_subject text, Math and
     * Science, in that order. An empty table gives a single empty entry instead, with no
     * placeholder.
     */
    void populateSubjects()
    {
        List<String> listSubjects = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT * FROM subjects" , null);
        if (cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            // The placeholder is added once, ahead of the do-while loop, so it is always the first
            // entry.
            listSubjects.add(getResources().getString(R.string.select_subject));
            do
            {
                String Subject_Name = cursor.getString(cursor.getColumnIndex("Subject_Name"));

                listSubjects.add(Subject_Name);
            }
            while (cursor.moveToNext());
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listSubjects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCompSubject.setAdapter(dataAdapter);

        }
        else
        {
            listSubjects.add("");
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listSubjects);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCompSubject.setAdapter(dataAdapter1);
        }
        cursor.close();
    }

    /**
     * Downloads the plans for the chosen range and subject, then draws them once the fragment is
     * still attached.
     */
    public class getTeachingCompleteSyllabusFromServer extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            // Needs no try block here because getTeachingCompleteSyllabus catches its own
            // exceptions.
            getTeachingCompleteSyllabus();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if (TeachSyllabusCompFragment.this.isAdded())
            {//to check if fragment is attached to activity

                viewCompletedPlans();
            }
        }
    }

    /**
     * Rebuilds the list from scratch, inflating one row for each cached plan. With no rows it
     * hides the list and shows the no_records alert.
     */
    void viewCompletedPlans()
    {
        // Clears the previous search's rows so results do not pile up across searches.
        llCompTeach.removeAllViews();
        Cursor cursor = db.rawQuery("SELECT * FROM teach_comp_syllabus", null);
        if (cursor.getCount() != 0)
        {
            llCompTeach.setVisibility(View.VISIBLE);
            cursor.moveToFirst();
            do
            {
                // With a null root, the item layout's own root layout parameters are not applied
                // when it is added to llCompTeach.
                View child = getActivity().getLayoutInflater().inflate(R.layout.item_teach_syllabus, null);

                TextView lblPlanDate = child.findViewById(R.id.lblPlanDateInUpcoming);
                TextView lblChapter=child.findViewById(R.id.lblChapInUpcoming);
                TextView lblTitle=child.findViewById(R.id.lblTitleInUpcoming);
                TextView lblBookName=child.findViewById(R.id.lblBookNameInUpcoming);
                TextView lblTeacherName=child.findViewById(R.id.lblTeacherNameInUpcoming);
                TextView lblStatus=child.findViewById(R.id.lblStatusInUpcoming);

                // The status label is made visible for this screen's rows.
                lblStatus.setVisibility(View.VISIBLE);

                final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");

                String value = cursor.getString(cursor.getColumnIndex("plan_date"));
                lblPlanDate.setText(getResources().getString(R.string.plan_date) + " : " + value);
                lblPlanDate.setTypeface(tf);
                lblPlanDate.setTextSize(16);

                value = cursor.getString(cursor.getColumnIndex("chapter"));
                lblChapter.setText(getResources().getString(R.string.chapter) + " : " + value);
                lblChapter.setTypeface(tf);
                lblChapter.setTextSize(16);

                value = cursor.getString(cursor.getColumnIndex("title"));
                lblTitle.setText(getResources().getString(R.string.title) + " : " + value);
                lblTitle.setTypeface(tf);
                lblTitle.setTextSize(16);

                value = cursor.getString(cursor.getColumnIndex("book_name"));
                lblBookName.setText(getResources().getString(R.string.book_name)+ " : " + value);
                lblBookName.setTypeface(tf);
                lblBookName.setTextSize(16);

                value = cursor.getString(cursor.getColumnIndex("teacher_name"));
                lblTeacherName.setText(getResources().getString(R.string.teacher) + " : " + value);
                lblTeacherName.setTypeface(tf);
                lblTeacherName.setTextSize(16);

                value = cursor.getString(cursor.getColumnIndex("status"));

                String tasksStatus =null;
                // Status codes "1", "2" and "3" map to pending, partially completed and completed.
                // Any other code leaves tasksStatus null, and the concatenation below then prints
                // "null".
                switch (value) {
                    case "1":
                        tasksStatus = getResources().getString(R.string.pending);

                        break;
                    case "2":
                        tasksStatus = getResources().getString(R.string.partially_completed);
                        break;
                    case "3":
                        tasksStatus = getResources().getString(R.string.completed);
                        break;
                }

                lblStatus.setText(getResources().getString(R.string.status)+ " : " + tasksStatus);
                lblStatus.setTypeface(tf);
                lblStatus.setTextSize(16);

                llCompTeach.addView(child);

            }
            while (cursor.moveToNext());
        }
        else
        {
            llCompTeach.setVisibility(View.GONE);
            cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_records));

        }
    }

    /**
     * Runs on the worker thread. The dates are the button texts, which the dialog sets as
     * yyyy-MM-dd, and only the subject id is URL-encoded.
     */
    private void getTeachingCompleteSyllabus()
    {
        try
        {
            Jsonfunctions jParser = new Jsonfunctions();
            Log.e("url",Config.ip+"Curriculum_api/childTeachPlanProgress/from_date/"+frombtn.getText().toString()+"/to_date/"+tobutton.getText().toString()+"/subject_id/"+ URLEncoder.encode(strSubjectId,"UTF-8"));
            String jsonString = jParser.makeServiceCall(Config.ip+"Curriculum_api/childTeachPlanProgress/from_date/"+frombtn.getText().toString()+"/to_date/"+tobutton.getText().toString()+"/subject_id/"+ URLEncoder.encode(strSubjectId,"UTF-8"), 1);
            if (jsonString != null)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(jsonString);

                    // As in getSubjects, the old plans are cleared only once the body parses, and
                    // a response code other than "1" leaves the table empty so the list shows
                    // no_records.
                    db.delete("teach_comp_syllabus", null, null);
                    if (jsonObj.getString("responsecode").equals("1"))
                    {
                        JSONArray result_arr = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < result_arr.length(); i++)
                        {

                            JSONObject c = result_arr.getJSONObject(i);
                            ContentValues cv = new ContentValues();

                            // All nine keys must be present or JSONException ends the loop.
                            // chap_id, comment and teacher_id are stored but not displayed by
                            // viewCompletedPlans.
                            cv.put("chap_id", c.getString("chap_id"));
                            cv.put("plan_date", c.getString("plan_date"));
                            cv.put("chapter", c.getString("chapter"));
                            cv.put("title", c.getString("title"));
                            cv.put("book_name", c.getString("book_name"));
                            cv.put("status", c.getString("status"));
                            cv.put("comment", c.getString("comment"));
                            cv.put("teacher_id", c.getString("teacher_id"));
                            cv.put("teacher_name", c.getString("teacher_name"));

                            db.insert("teach_comp_syllabus", null, cv);
                        }
                        Log.e("Responsecode", "1");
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
}
