/*
 * Lets a parent pick a child, loads that child's class subjects from the server into the local
 * subjects table, and, on a button press, fetches the upcoming teaching plan for the chosen
 * subject into teach_syllabus and shows it as inflated rows. Selecting a child reads that child's
 * row from childs into the id fields, then getSubjectsFromServer runs getSubjects off the UI
 * thread and populateSubjects after it. Selecting a subject sets strSubjectId, and the button runs
 * getTeachingSyllabusFromServer, which calls getTeachingSyllabus and then viewTeachPlan. The
 * listeners and background tasks share the db handle and the string id fields.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.ContentValues;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class TeachSyllabusFragment extends Fragment {

    /**
     * Opened in onCreateView and used both by UI listeners and by the background doInBackground
     * methods.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    Button btnTeachSyllabus ;
    LinearLayout llTeachPlanList ;
    Spinner spnChilds , spnSubject ;
    /**
     * Stay empty until a child is selected and found in childs; strClassID is appended to the
     * subjects URL.
     */
    String Stu_Id = "";
    String strClassID = "" , strSectionID = "";
    /**
     * Set only by the subject spinner listener and URL-encoded into the teach plan request; stays
     * empty if no real subject was ever matched.
     */
    String strSubjectId = "";
    CommonClass cc;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.teach_syllabus_frag, container, false);

        // Loaded once here and captured by the child listener to style whichever item is currently
        // shown.
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ADAM.CG PRO.OTF");

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        btnTeachSyllabus = rootView.findViewById(R.id.btnTeachSyllabus);
        llTeachPlanList = rootView.findViewById(R.id.llTeachPlanList);

        spnChilds = rootView.findViewById(R.id.spnSelectChild);
        spnSubject = rootView.findViewById(R.id.spnSelectSubject);

        // The adapter is set before the listener is attached; once the listener exists, the
        // spinner's reported selection is what starts the first subject fetch.
        populateChildList();

        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)parent.getChildAt(0)).setTypeface(tf, Typeface.BOLD);
                ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColor));

                // The child is matched by display name, so with duplicate names the first row
                // wins; if nothing matches, the three id fields keep their previous values.
                Cursor c1 = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChilds.getSelectedItem().toString()});
                if (c1.getCount() != 0)
                {
                    c1.moveToFirst();
                    Stu_Id = c1.getString(c1.getColumnIndex("Stu_Id"));
                    strClassID = c1.getString(c1.getColumnIndex("class_id"));
                    strSectionID = c1.getString(c1.getColumnIndex("section_id"));
                }

                c1.close();

                // When offline the subject spinner is left with whatever adapter it already had,
                // possibly none.
                if (cc.isOnline())
                {
                    new getSubjectsFromServer().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder entry is skipped, so choosing it leaves strSubjectId at its last
                // value; the button handler blocks that case separately.
                if (!spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject))) {
                    Cursor c = db.rawQuery("SELECT * FROM subjects WHERE Subject_Name=?", new String[]{spnSubject.getSelectedItem().toString()});
                    if (c.getCount() != 0) {
                        c.moveToFirst();

                        strSubjectId = c.getString(c.getColumnIndex("Subject_Id"));

                        Log.e("selectedsubject", strSubjectId);
                    }

                    c.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnTeachSyllabus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cc.isOnline())
                {
                    // With no subject list loaded yet (the screen was opened offline) there is
                    // nothing to search.
                    if (spnSubject.getSelectedItem() == null)
                    {
                        return;
                    }
                    // The placeholder is still selected: the visible item is marked with an error
                    // icon and red text instead of starting a request.
                    if (spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject)))
                    {
                        TextView tvSubject = (TextView) spnSubject.getSelectedView();
                        tvSubject.setError("");
                        tvSubject.setTextColor(Color.RED);
                        tvSubject.setText(getResources().getString(R.string.select_subject));
                    }
                    else
                    {
                        new getTeachingSyllabusFromServer().execute();
                    }
                }
                else
                {
                    cc.showAlertForInternet();
                }
            }
        });

        return rootView;
    }

    /**
     * Fills the child spinner from the first row of user, where Stu_Name holds every child's name
     * joined by pipes.
     */
    void populateChildList() {

        List listChilds = new ArrayList();

        // A null or empty Stu_Name, or an empty table, leaves the list empty and the spinner
        // without items.
        Cursor c = db.rawQuery("SELECT * FROM user",null);
        if (c.getCount() != 0)
        {
            c.moveToFirst();

            String strChilds = c.getString(c.getColumnIndex("Stu_Name"));

            if (strChilds != null && !strChilds.equals(""))
            {
                if (strChilds.contains("|"))
                {
                    // split takes a regex, so the pipe is escaped; for example "Ali|Sara" gives
                    // ["Ali", "Sara"].
                    listChilds.addAll(Arrays.asList(strChilds.split("\\|")));
                }
                else
                {
                    listChilds.add(strChilds);
                }
            }
        }
        c.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listChilds);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnChilds.setAdapter(dataAdapter);
    }

    /**
     * Runs on the background thread and replaces the cached subject list for strClassID.
     */
    void getSubjects() {
        try {

            // Creating service handler class instance
            Jsonfunctions sh = new Jsonfunctions();

            // The class id is appended as-is to the path.
            String url =Config.ip+ "SubjectsList_api/subjectList/Class_Id/" + strClassID;

            String jsonStr = sh.makeServiceCall(url, 1);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // The old rows are deleted as soon as the body parses as JSON and before
                    // responsecode is checked, so any code other than "1" leaves the table empty;
                    // a parse failure leaves the old rows in place.
                    db.delete("subjects",null,null);

                    if (jsonObj.getString("responsecode").equals("1")) {

                        JSONArray result_arr = jsonObj.getJSONArray("result_arr");

                        // A missing subject_id or name throws JSONException and ends the loop,
                        // keeping the rows inserted so far.
                        for (int i = 0; i < result_arr.length(); i++) {
                            JSONObject jsonObj1 = result_arr.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("Subject_Id", jsonObj1.getString("subject_id"));
                            cv.put("Subject_Name", jsonObj1.getString("name"));

                            db.insert("subjects", null, cv);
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
     * Rebuilds the subject spinner from the table; for rows Math and Science the list is
     * [select_subject, Math, Science], with the placeholder first.
     */
    void populateSubjects() {

        List listSubjects = new ArrayList();

        Cursor c = db.rawQuery("SELECT * FROM subjects",null);
        if (c.getCount() != 0)
        {
            c.moveToFirst();

            listSubjects.add(getResources().getString(R.string.select_subject));

            do
            {
                listSubjects.add(c.getString(c.getColumnIndex("Subject_Name")));

            }while (c.moveToNext());

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listSubjects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spnSubject.setAdapter(dataAdapter);
        }
        else
        {
            // An empty table yields a single blank entry rather than the placeholder, so selecting
            // it runs a lookup for "" in the subject listener.
            listSubjects.add("");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listSubjects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spnSubject.setAdapter(dataAdapter);
        }
    }

    /**
     * Renders every cached teach_syllabus row as an item_teach_syllabus view, or hides the list
     * and alerts when there are none.
     */
    void viewTeachPlan() {

        Cursor c = db.rawQuery("SELECT * FROM teach_syllabus",null);

        // Clearing first keeps repeated searches from stacking their results.
        llTeachPlanList.removeAllViews();

        if (c.getCount() != 0)
        {
            llTeachPlanList.setVisibility(View.VISIBLE);

            c.moveToFirst();
            do
            {
                // Inflated with a null root, so the item layout's own root layout params are not
                // applied before addView.
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_teach_syllabus,null);

                TextView lblPlanDate = view.findViewById(R.id.lblPlanDateInUpcoming);
                TextView lblChap = view.findViewById(R.id.lblChapInUpcoming);
                TextView lblTitle = view.findViewById(R.id.lblTitleInUpcoming);
                TextView lblBookName = view.findViewById(R.id.lblBookNameInUpcoming);
                TextView lblTeacherName = view.findViewById(R.id.lblTeacherNameInUpcoming);

                Typeface tfs = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");

                // Each label is the localized caption, " : ", then the column value; a null column
                // shows as "null", e.g. "Chapter : null".
                String strPlanDate = getResources().getString(R.string.plan_date) +" : "+c.getString(c.getColumnIndex("plan_date"));
                lblPlanDate.setText(strPlanDate);
                lblPlanDate.setTypeface(tfs);
                lblPlanDate.setTextSize(16);

                String strChap = getResources().getString(R.string.chapter) +" : "+c.getString(c.getColumnIndex("chapter"));
                lblChap.setText(strChap);
                lblChap.setTypeface(tfs);
                lblChap.setTextSize(16);

                String strTitle = getResources().getString(R.string.title) +" : "+c.getString(c.getColumnIndex("title"));
                lblTitle.setText(strTitle);
                lblTitle.setTypeface(tfs);
                lblTitle.setTextSize(16);

                String strBookName = getResources().getString(R.string.book_name) +" : "+c.getString(c.getColumnIndex("book_name"));
                lblBookName.setText(strBookName);
                lblBookName.setTypeface(tfs);
                lblBookName.setTextSize(16);

                String strTeacherName = getResources().getString(R.string.teacher) +" : "+c.getString(c.getColumnIndex("teacher_name"));
                lblTeacherName.setText(strTeacherName);
                lblTeacherName.setTypeface(tfs);
                lblTeacherName.setTextSize(16);

                llTeachPlanList.addView(view);

            }while (c.moveToNext());
        }
        else
        {
            llTeachPlanList.setVisibility(View.GONE);

            cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_records));
        }

        c.close();
    }

    /**
     * Refreshes the subjects table in the background, then rebuilds the spinner on the UI thread.
     */
    public  class  getSubjectsFromServer extends AsyncTask<Void , Void , Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try
            {
                getSubjects();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // populateSubjects needs getActivity and getResources, so it is skipped when the
            // fragment has been detached while the request ran.
            if (isAdded())
            {
                populateSubjects();
            }
        }
    }

    /**
     * Refreshes teach_syllabus for strSubjectId in the background, then renders it.
     */
    public  class  getTeachingSyllabusFromServer extends AsyncTask<Void , Void , Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // No try here, because getTeachingSyllabus catches its own exceptions.
            getTeachingSyllabus();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // As above, rendering needs an attached fragment.
            if (isAdded())
            {
                viewTeachPlan();
            }
        }
    }

    /**
     * Replaces the cached plan with the server's upcoming items for the current subject id.
     */
    private void getTeachingSyllabus() {
        String url = "";

        try {

            // Creating service handler class instance
            Jsonfunctions sh = new Jsonfunctions();

            // The subject id is UTF-8 URL-encoded before being placed in the path segment.
            url=Config.ip+"Curriculum_api/childUpcomingTeachPlanProgress/subject_id/"+URLEncoder.encode(strSubjectId, "UTF-8");

            Log.e("url",url);

            String jsonStr = sh.makeServiceCall(url, 1);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // As with subjects, deletion happens before the responsecode check, so a
                    // non-"1" response empties the plan and viewTeachPlan then shows the no
                    // records alert.
                    db.delete("teach_syllabus",null,null);

                    if (jsonObj.getString("responsecode").equals("1")) {

                        JSONArray result_arr = jsonObj.getJSONArray("result_arr");

                        // Each of the nine fields is required; a missing one throws JSONException
                        // and stops the loop after the rows inserted so far.
                        for (int i = 0; i < result_arr.length(); i++) {
                            JSONObject jsonObj1 = result_arr.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("chap_id" , jsonObj1.getString("chap_id"));
                            cv.put("plan_date" , jsonObj1.getString("plan_date"));
                            cv.put("chapter" , jsonObj1.getString("chapter"));
                            cv.put("title" , jsonObj1.getString("title"));
                            cv.put("book_name" , jsonObj1.getString("book_name"));
                            cv.put("status" , jsonObj1.getString("status"));
                            cv.put("comment" , jsonObj1.getString("comment"));
                            cv.put("teacher_id" , jsonObj1.getString("teacher_id"));
                            cv.put("teacher_name" , jsonObj1.getString("teacher_name"));

                            db.insert("teach_syllabus" , null , cv);
                        }
                        Log.e("Responsecode", "1");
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
     * Cursor adapter binding the day, from_page, to_page and book_name columns into the
     * item_teach_syllabus layout.
     */
    private class MyAdapter extends ResourceCursorAdapter
    {

        public MyAdapter(Context context, Cursor cur) {
            super(context, R.layout.item_teach_syllabus, cur);

        }

        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the adapter view adds the returned row itself; passing
            // parent still lets the row's layout params apply.
            return li.inflate(R.layout.item_teach_syllabus, parent, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor cur) {

            TextView lblDay = v.findViewById(R.id.ItemLblTeachSyllabusDay);
            TextView lblFromPage = v.findViewById(R.id.ItemLblTeachSyllabusfrom);
            TextView lblToPage = v.findViewById(R.id.ItemLblTeachSyllabusto);
            TextView lblBooks = v.findViewById(R.id.ItemLblTeachSyllabusbook);


            // A typeface is loaded from assets on every bind, once per row shown.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");

            // Caption, then " :" with no trailing space, then the value; a day of 3 gives the day
            // caption followed by " :3", and a null value appends "null".
            StringBuilder strDay =new StringBuilder(getResources().getString(R.string.day));
            strDay.append(" :");
            strDay.append(cur.getString(cur.getColumnIndex("day")));
            lblDay.setText(strDay.toString());
            lblDay.setTypeface(tf);
            lblDay.setTextSize(16);

            StringBuilder strFromPage =new StringBuilder (getResources().getString(R.string.from_page));
            strFromPage.append(" :");
            strFromPage.append(cur.getString(cur.getColumnIndex("from_page")));
            lblFromPage.setText(strFromPage.toString());
            lblFromPage.setTypeface(tf);
            lblFromPage.setTextSize(16);

            StringBuilder strToPage =new StringBuilder (getResources().getString(R.string.to_page));
            strToPage.append(" :");
            strToPage.append(cur.getString(cur.getColumnIndex("to_page")));
            lblToPage.setText(strToPage.toString());
            lblToPage.setTypeface(tf);
            lblToPage.setTextSize(16);

            StringBuilder strBooks =new StringBuilder(getResources().getString(R.string.book));
            strBooks.append(" :");
            strBooks.append(cur.getString(cur.getColumnIndex("book_name")));
            lblBooks.setText(strBooks.toString());
            lblBooks.setTypeface(tf);
            lblBooks.setTextSize(16);
        }
    }
}
