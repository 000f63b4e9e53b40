/*
 * Shows a child's profile: a spinner lists children from the local SQLite table childs, and
 * choosing one fetches that child's details into StudentDetails and renders them. The selection
 * listener copies the child's ids into fields. A getExamsFromServer task then runs
 * getStudentDetails off the main thread and DisplayDetails back on it. The other fetch methods
 * each refill one table (MarksObtained, exams, semester, Grade) from an endpoint keyed by those
 * ids. displaymarks builds the mark sheet from all four, so they must be filled before it runs.
 * The methods share the one database handle opened in onCreateView.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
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

/**
 * State lives in fields between callbacks: the spinner listener writes the child's ids, the fetch
 * methods read them to build URLs, and the display methods read the tables those fetches fill.
 */
public class ChildProfileFragment extends Fragment {

    /**
     * Position 0 of this spinner is the select_child prompt; children's names follow in the order
     * the childs query returns them.
     */
    Spinner spnChilds;
    TextView father_primary_titletv,fathers_primary_tv,father_secondary_titletv,fathers_secondary_tv,mother_primary_titletv,mother_primary_tv,mother_secondary_titletv,mother_secondary_tv;
    /**
     * llProfileDetails and llNoRecordsFound are toggled together so at most one of them is
     * visible; layoutStudentMarkList receives the blocks displaymarks generates.
     */
    LinearLayout innerlayout,layoutStudentMarkList,llProfileDetails,llNoRecordsFound;
    CommonClass cc;
    View rootView;
    /**
     * contact_detail_card is hidden when all four phone numbers are empty, and studentmarkcard
     * becomes visible once displaymarks renders a subject row.
     */
    CardView basic_detail_card, studentmarkcard,contact_detail_card;
    DatabaseAdapter dataAdap;
    /**
     * Opened once per view creation and used both on the main thread and from the task's worker
     * thread, through getStudentDetails.
     */
    SQLiteDatabase databa;

    ImageView image_item;
    TextView nametitletv,nametv,classtitletv,classtv,rolltitletv,rolltv,fathernametitletv,fathernametv,mothernametitletv,mothernametv,
            addresstitletv,addresstv,bloodgrouptitletv,bloddgrouptv;

    /**
     * Student holds the spinner text after population; the four ids are copied from the selected
     * child's childs row and feed the URLs: StudentId for details and marks, section_id for exams,
     * branch_id for semesters, class_id for grades.
     */
    String Student = "", StudentId = "", class_id = "", section_id,  branch_id;
    /**
     * Used by displaymarks: markTotal adds obtained marks, examTotal adds each subject's maximum,
     * and Percentile is their ratio times 100.
     */
    Double markTotal = 0.0, Percentile = 0.0;
    int examTotal = 0;
    /**
     * Loaded once in onCreateView and applied to the spinner's shown item and to every TextView
     * displaymarks creates.
     */
    Typeface tf;

    /**
     * Inflates the layout, opens the database, binds the views, sets the shared header, fills the
     * spinner and installs its listener; the inflated view is also kept in rootView so onResume
     * can attach the back-key listener to it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.child_profile, container, false);
        dataAdap = new DatabaseAdapter(getActivity());
        // The handle is kept in databa and used by every query, delete and insert in this class.
        databa = dataAdap.getWritableDatabase();
        cc = new CommonClass(getActivity());

        spnChilds = rootView.findViewById(R.id.spnSelectChild);
        innerlayout = rootView.findViewById(R.id.innerlayout);
        layoutStudentMarkList = rootView.findViewById(R.id.layoutStudentMarkList);

        basic_detail_card = rootView.findViewById(R.id.basic_detail_card);
        studentmarkcard = rootView.findViewById(R.id.studentmarkcard);
        contact_detail_card = rootView.findViewById(R.id.contact_detail_card);

        image_item = rootView.findViewById(R.id.image_item);
        nametitletv = rootView.findViewById(R.id.nametitletv);
        nametv = rootView.findViewById(R.id.nametv);
        classtitletv = rootView.findViewById(R.id.classtitletv);
        classtv = rootView.findViewById(R.id.classtv);
        rolltitletv = rootView.findViewById(R.id.rolltitletv);
        rolltv = rootView.findViewById(R.id.rolltv);
        fathernametitletv = rootView.findViewById(R.id.fathernametitletv);
        fathernametv = rootView.findViewById(R.id.fathernametv);
        mothernametitletv = rootView.findViewById(R.id.mothernametitletv);
        mothernametv = rootView.findViewById(R.id.mothernametv);
        addresstitletv = rootView.findViewById(R.id.addresstitletv);
        addresstv = rootView.findViewById(R.id.addresstv);
        bloodgrouptitletv = rootView.findViewById(R.id.bloodgrouptitletv);
        bloddgrouptv = rootView.findViewById(R.id.bloddgrouptv);

        //contact details
        father_primary_titletv = rootView.findViewById(R.id.father_primary_titletv);
        fathers_primary_tv = rootView.findViewById(R.id.fathers_primary_tv);
        father_secondary_titletv = rootView.findViewById(R.id.father_secondary_titletv);
        fathers_secondary_tv = rootView.findViewById(R.id.fathers_secondary_tv);
        mother_primary_titletv = rootView.findViewById(R.id.mother_primary_titletv);
        mother_primary_tv = rootView.findViewById(R.id.mother_primary_tv);
        mother_secondary_titletv = rootView.findViewById(R.id.mother_secondary_titletv);
        mother_secondary_tv = rootView.findViewById(R.id.mother_secondary_tv);

        llProfileDetails = rootView.findViewById(R.id.llProfileDetailsInChildProfile);
        llNoRecordsFound = rootView.findViewById(R.id.llNoRecordsInChildProfile);

        // Both panels start hidden; only a lookup after a real child is picked reveals one of
        // them.
        llProfileDetails.setVisibility(View.GONE);
        llNoRecordsFound.setVisibility(View.GONE);

        // Adjusts the header owned by MainMenu while this screen is open: child_profile title,
        // centered, back button shown and menu button hidden.
        MainMenu.changeHeader(getResources().getString(R.string.child_profile));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        // createFromAsset throws if the file is missing from assets, so this path must match the
        // asset name exactly, spaces included.
        tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");

        // The adapter is set before the listener is attached; the Spinner still reports its
        // initial selection, position 0, once laid out, so the prompt branch below runs when the
        // screen opens.
        populateChildList();
        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is always the prompt that populateChildList inserts ahead of the
                // names, so choosing it clears the screen instead of loading data.
                if (spnChilds.getSelectedItemPosition() == 0) {
                    // Prompt style: default background and new_color_3 text.
                    // adapterView.getChildAt(0) is the view showing the chosen item, restyled on
                    // every selection so the prompt and a chosen name look different.
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));

                    // Hiding both panels leaves nothing shown until a real child is picked again.
                    llProfileDetails.setVisibility(View.GONE);
                    llNoRecordsFound.setVisibility(View.GONE);
                } else {
                    // Chosen-child style: spinner_selection background and main_background text
                    // color.
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                    // The child is found by display name, so if two children share a name the
                    // first matching row supplies the ids.
                    Cursor cStudentdata = databa.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChilds.getSelectedItem().toString()});
                    // If no row matches, no fetch starts and the panels keep whatever they showed
                    // before.
                    if (cStudentdata.getCount() != 0) {
                        cStudentdata.moveToFirst();
                        StudentId = cStudentdata.getString(cStudentdata.getColumnIndex("Stu_Id"));
                        class_id = cStudentdata.getString(cStudentdata.getColumnIndex("class_id"));
                        section_id = cStudentdata.getString(cStudentdata.getColumnIndex("section_id"));
                        branch_id = cStudentdata.getString(cStudentdata.getColumnIndex("branch_id"));

                        // An AsyncTask instance can run only once, so each selection creates a new
                        // one; execute queues it on the shared serial executor, so quick repeated
                        // selections fetch one after another.
                        new getExamsFromServer().execute();
                    }
                    // Closed in both branches; the task reads the ids from the fields set above,
                    // not from this cursor.
                    cStudentdata.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return rootView;
    }

    /**
     * Builds the spinner list by looking up the belongs_to value stored for this module, then
     * taking every child whose belongs_to text contains it. The prompt is added only when at least
     * one child matches; with none, the spinner gets no adapter and the screen stays empty.
     */
    void populateChildList(){
        List<String> spinnerArray = new ArrayList<String>();
        // The module is matched by the localized child_profile string, so a moduleList row matches
        // only if it stores the name exactly as the app's current resources spell it.
        Cursor cModulecur = databa.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.child_profile)});
        if (cModulecur.getCount() != 0) {
            cModulecur.moveToFirst();
            String student_id = cModulecur.getString(cModulecur.getColumnIndex("belongs_to"));
            // instr(belongs_to, ?) > 0 is a substring test: a row matches when its belongs_to
            // contains the value anywhere, not only when it is equal.
            Cursor childcur = databa.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{student_id});
            if (childcur.getCount() != 0) {
                // The prompt goes first so positions 1 to n map to the children in cursor order.
                spinnerArray.add(getResources().getString(R.string.select_child));
                childcur.moveToFirst();
                do {
                    // StudentId is overwritten on each row, ending with the last child's id until
                    // a selection replaces it.
                    StudentId = childcur.getString(childcur.getColumnIndex("Stu_Id"));
                    spinnerArray.add(childcur.getString(childcur.getColumnIndex("Stu_Name")));
                } while (childcur.moveToNext());
                // simple_spinner_item draws the closed spinner and simple_spinner_dropdown_item
                // the open list.
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, spinnerArray);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnChilds.setAdapter(spinnerArrayAdapter);
                // Right after setAdapter the selection is position 0, so Student holds the prompt
                // text here.
                Student = spnChilds.getSelectedItem().toString();
            }
            childcur.close();
        }
        cModulecur.close();
    }

    /**
     * Replaces MarksObtained with the selected student's marks for the academic year kept in
     * PrefManager. makeServiceCall returns the response text directly, so this method waits on the
     * network and belongs on a worker thread.
     */
    private void getStudentMarks() {
        try {
            Jsonfunctions sh = new Jsonfunctions();
            // For StudentId 12 and academic year 3, the path after Config.ip ends in
            // student_id/12/ac_id/3.
            String url = Config.ip + "Students_api/StudentMarksDetailsById/student_id/" + StudentId + "/ac_id/" + new PrefManager(getContext()).getAc_Id();
            String jsonStr = sh.makeServiceCall(url, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The delete comes after the body parses as JSON, so a null response or a
                    // malformed body keeps the old rows. A responsecode other than "1" leaves the
                    // table empty.
                    databa.delete("MarksObtained", null, null);
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray results = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject c = results.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            // Each array element becomes one row; the server's total_marks is
                            // stored as mark_total, which displaymarks reads back with
                            // Integer.parseInt.
                            values.put("mark_id", c.getString("mark_id"));
                            values.put("subject_id", c.getString("subject_id"));
                            values.put("exam_id", c.getString("exam_id"));
                            values.put("mark_obtained", c.getString("mark_obtained"));
                            values.put("mark_total", c.getString("total_marks"));
                            values.put("subject_name", c.getString("subject_name"));
                            databa.insert("MarksObtained", null, values);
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
     * Replaces the exams table with the exams listed for section_id, clearing only after the body
     * parses, as in getStudentMarks. The server's name is stored as title, and semester_id links
     * each exam to a semester row for displaymarks.
     */
    void getExams(){
        try {
            Jsonfunctions sh = new Jsonfunctions();
            String url = Config.ip + "Marksheet_api/listExams/sec_id/" + section_id;
            String jsonStr = sh.makeServiceCall(url, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    databa.delete("exams", null, null);
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray results = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject c = results.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("exam_id", c.getString("exam_id"));
                            values.put("semester_id", c.getString("semester_id"));
                            values.put("title", c.getString("name"));
                            values.put("from_date", c.getString("from_date"));
                            values.put("to_date", c.getString("to_date"));
                            databa.insert("exams", null, values);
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
     * Refreshes StudentDetails for StudentId; this is the fetch the selection task runs. Every
     * result element is inserted, but DisplayDetails reads only the first row.
     */
    void getStudentDetails() {
        try {
            // Deleting first means a failed request or a "0" responsecode leaves StudentDetails
            // empty. DisplayDetails then shows the no-records panel.
            databa.delete("StudentDetails", null, null);
            Jsonfunctions sh = new Jsonfunctions();
            // Only the student id goes into this URL, while the marks endpoint also takes the
            // academic year.
            String url = Config.ip + "Students_api/StudentDetailsById/student_id/" + StudentId;
            String jsonStr = sh.makeServiceCall(url, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Any other code falls through with the table already emptied by the delete
                    // above.
                    if (jsonObj.getString("responsecode").equals("1")) {

                        JSONArray results = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject c = results.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("student_id", c.getString("student_id"));
                            values.put("name", c.getString("name"));
                            values.put("blood_group", c.getString("blood_group"));
                            // The JSON key student_iqama is stored under the column
                            // Student_Iqama_ID, so the two names must be changed together.
                            values.put("Student_Iqama_ID", c.getString("student_iqama"));
                            values.put("class_name", c.getString("class_name"));
                            values.put("section_name", c.getString("section_name"));
                            values.put("roll_number", c.getString("roll_number"));
                            values.put("door_number", c.getString("door_number"));
                            values.put("Street_Name", c.getString("Street_Name"));
                            values.put("Area", c.getString("Area"));
                            values.put("Landmark", c.getString("Landmark"));
                            values.put("pincode", c.getString("pincode"));
                            values.put("Document_Status", c.getString("Document_Status"));
                            values.put("Admission_Status", c.getString("Admission_Status"));
                            values.put("photo", c.getString("photo"));
                            values.put("Father_Primary_Mobile", c.getString("Father_Primary_Mobile"));
                            values.put("Father_Secondary_Mobile", c.getString("Father_Secondary_Mobile"));
                            values.put("Mother_Primary_Mobile", c.getString("Mother_Primary_Mobile"));
                            values.put("Mother_Secondary_Mobile", c.getString("Mother_Secondary_Mobile"));
                            values.put("father_name", c.getString("father_name"));
                            values.put("mother_name", c.getString("mother_name"));
                            values.put("child_count", c.getString("child_count"));
                            values.put("attendance_percentage", c.getString("attendance_percentage"));
                            values.put("fees_status", c.getString("fees_status"));
                            // SQLiteDatabase.insert returns -1 instead of throwing when a row is
                            // rejected, so such a row is skipped without reaching the catch
                            // blocks.
                            databa.insert("StudentDetails", null, values);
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
     * Replaces the semester table with the branch's semesters for the current academic year,
     * clearing only after the body parses. The server's _id becomes semester_id, the value exams
     * rows point to, and ac_id becomes academic_year_id.
     */
    void getSemester(){
        try {
            Jsonfunctions sh = new Jsonfunctions();
            String url = Config.ip + "Marksheet_api/listSemesters/branch_id/" + branch_id + "/ac_id/" + new PrefManager(getContext()).getAc_Id();
            String jsonStr = sh.makeServiceCall(url, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    databa.delete("semester", null, null);
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray results = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject c = results.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("semester_id", c.getString("_id"));
                            values.put("academic_year_id", c.getString("ac_id"));
                            values.put("semester", c.getString("semester"));
                            databa.insert("semester", null, values);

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
     * Replaces Grade with the class's grade bands, clearing only after the body parses. mark_from
     * and mark_upto are stored as integers so displaymarks can compare them numerically with a
     * percentage.
     */
    void getGrade(){
        try {
            Jsonfunctions sh = new Jsonfunctions();
            String url = Config.ip + "Marksheet_api/listGrades/class_id/" + class_id;
            String jsonStr = sh.makeServiceCall(url, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    databa.delete("Grade", null, null);
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray results = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject c = results.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("grade_id", c.getString("grade_id"));
                            values.put("grade_point", c.getString("grade_point"));
                            // A non-integer bound throws NumberFormatException, which bypasses the
                            // JSONException handler and lands in the outer catch. The table was
                            // already cleared, so only rows inserted before the bad one remain.
                            values.put("mark_from", Integer.parseInt(c.getString("mark_from")));
                            values.put("mark_upto", Integer.parseInt(c.getString("mark_upto")));
                            databa.insert("Grade", null, values);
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
     * Runs on the main thread from onPostExecute after getStudentDetails has refreshed the table.
     * It renders the first StudentDetails row into the profile panel, or shows the no-records
     * panel when the table is empty.
     */
    void DisplayDetails() {
        innerlayout.setVisibility(View.VISIBLE);
        Cursor c = databa.rawQuery("SELECT * FROM StudentDetails", null);
        if (c.getCount() != 0) {
            basic_detail_card.setVisibility(View.VISIBLE);
            c.moveToFirst();

            // Values are read by column name; getColumnIndex returns -1 for a column that does not
            // exist and getString then fails, so StudentDetails must have each of these columns.
            String photo = c.getString(c.getColumnIndex("photo"));
            String name = c.getString(c.getColumnIndex("name"));
            // Class and section are joined with a space, so "5" and "A" show as "5 A".
            String class_name = c.getString(c.getColumnIndex("class_name")) + " " + c.getString(c.getColumnIndex("section_name"));
            String roll_number = c.getString(c.getColumnIndex("roll_number"));
            String fathername = c.getString(c.getColumnIndex("father_name"));
            String mothername = c.getString(c.getColumnIndex("mother_name"));
            String door_number = c.getString(c.getColumnIndex("door_number"));
            String Street_Name = c.getString(c.getColumnIndex("Street_Name"));
            String area = c.getString(c.getColumnIndex("Area"));
            String landmark = c.getString(c.getColumnIndex("Landmark"));
            String pincode = c.getString(c.getColumnIndex("pincode"));
            String blood_group = c.getString(c.getColumnIndex("blood_group"));

            String father_primary_mobile = c.getString(c.getColumnIndex("Father_Primary_Mobile"));
            String father_secondary_mobile = c.getString(c.getColumnIndex("Father_Secondary_Mobile"));
            String mother_primary_mobile = c.getString(c.getColumnIndex("Mother_Primary_Mobile"));
            String mother_secondary_mobile = c.getString(c.getColumnIndex("Mother_Secondary_Mobile"));

            // The image URL is Config.Image followed by the stored file name; the placeholder
            // shows until Picasso has loaded it.
            Picasso.get().load(Config.Image + photo).placeholder(R.mipmap.ic_small_driver_profile).into(image_item);
            // An empty value shows as "-" instead of blank; the same rule is applied to roll
            // number, both parents' names and blood group below.
            if(!name.equals("")){
                nametv.setText(name);
            }else {
                nametv.setText("-");
            }
            if(class_name.equals("")){
                classtv.setText("-");
            }else {
                classtv.setText(class_name);
            }

            if(!roll_number.equals("")){
                rolltv.setText(roll_number);
            }else {
                rolltv.setText("-");
            }
            if(!fathername.equals("")){
                fathernametv.setText(fathername);
            }else {
                fathernametv.setText("-");
            }
            if(!mothername.equals("")){
                mothernametv.setText(mothername);
            }else {
                mothernametv.setText("-");
            }
            // Address parts are joined line by line with no empty check: "12", "Main St", "North",
            // "Park", "560001" give five lines, the fourth reading "Landmark - Park".
            addresstv.setText(door_number + "\n" + Street_Name + "\n" + area + "\n" + "Landmark - "+ landmark + "\n" + pincode);

            if(!blood_group.equals("")) {
                bloddgrouptv.setText(blood_group);
            }else{
                bloddgrouptv.setText("-");
            }

            // The contact card is hidden only when all four numbers are empty; if any one is
            // present, all four are written, empty ones as blank text.
            if(father_primary_mobile.equals("") && father_secondary_mobile.equals("") && mother_primary_mobile.equals("") && mother_secondary_mobile.equals("")){
                contact_detail_card.setVisibility(View.GONE);
            }else {
                contact_detail_card.setVisibility(View.VISIBLE);
                //contact details
                fathers_primary_tv.setText(father_primary_mobile);
                fathers_secondary_tv.setText(father_secondary_mobile);
                mother_primary_tv.setText(mother_primary_mobile);
                mother_secondary_tv.setText(mother_secondary_mobile);
            }
            // Success path: the details panel replaces the no-records panel.
            llProfileDetails.setVisibility(View.VISIBLE);
            llNoRecordsFound.setVisibility(View.GONE);

        } else {
            llProfileDetails.setVisibility(View.GONE);
            llNoRecordsFound.setVisibility(View.VISIBLE);
        }
        c.close();
    }

    /**
     * Rebuilds the mark sheet from the local tables. Each semester gets a vertical block holding
     * its exams, and each exam with marks gets subject rows followed by total, percentage, grade
     * and a divider. Exams without marks add nothing, and a semester block is added even when
     * empty. Any exception stops rendering and leaves earlier semester blocks in place.
     */
    private void displaymarks() {
        Cursor c, cExam, cMarks, cGrade;
        try {
            // Clearing first lets the method run again without duplicating blocks.
            layoutStudentMarkList.removeAllViews();
            c = databa.rawQuery("SELECT * FROM semester", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                do {
                    String sem_id = c.getString(c.getColumnIndex("semester_id"));
                    String semester = c.getString(c.getColumnIndex("semester"));
                    LinearLayout subj = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // setMargins takes pixels, so these and the later margins are pixel values,
                    // not dp.
                    params5.setMargins(10, 10, 10, 10);
                    subj.setOrientation(LinearLayout.VERTICAL);
                    subj.setLayoutParams(params5);

                    TextView txtsubjtitle = new TextView(getActivity());
                    LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsTitle.setMargins(10, 10, 10, 10);
                    txtsubjtitle.setLayoutParams(paramsTitle);
                    String title = getString(R.string.semester);
                    txtsubjtitle.setText(title + " : " + semester);
                    txtsubjtitle.setTextSize(18);
                    txtsubjtitle.setTypeface(tf);
                    // Exams link to semesters through semester_id, which getSemester fills from
                    // the server's _id.
                    cExam = databa.rawQuery("SELECT * FROM exams WHERE semester_id = ?", new String[]{sem_id});
                    if (cExam.getCount() != 0) {

                        cExam.moveToFirst();
                        do {
                            String exam_id = cExam.getString(cExam.getColumnIndex("exam_id"));
                            String title_tv = cExam.getString(cExam.getColumnIndex("title"));

                            TextView txttitle = new TextView(getActivity());
                            txttitle.setLayoutParams(paramsTitle);
                            String exam = getString(R.string.exam);
                            txttitle.setText(exam + " : " + title_tv);
                            txttitle.setTextSize(18);
                            txttitle.setTypeface(tf);
                            // getStudentMarks replaces MarksObtained with one student's marks, so
                            // filtering by exam alone gives that student's marks for this exam.
                            cMarks = databa.rawQuery("SELECT * FROM MarksObtained WHERE exam_id = ?", new String[]{exam_id});
                            if (cMarks.getCount() != 0) {
                                // The semester title view is added once, above the first exam that
                                // has marks; a TextView can have only one parent.
                                if (txtsubjtitle.getParent() == null)
                                    subj.addView(txtsubjtitle);
                                subj.addView(txttitle);
                                subj.setVisibility(View.VISIBLE);
                                cMarks.moveToFirst();

                                do {
                                    // The marks card is shown as soon as any subject row is built.
                                    studentmarkcard.setVisibility(View.VISIBLE);
                                    RelativeLayout rl1 = new RelativeLayout(getActivity());
                                    RelativeLayout.LayoutParams paramsRl = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    paramsRl.setMargins(10, 10, 10, 10);
                                    rl1.setLayoutParams(paramsRl);

                                    String subject = cMarks.getString(cMarks.getColumnIndex("subject_name"));
                                    String marks = cMarks.getString(cMarks.getColumnIndex("mark_obtained"));
                                    String markTotal = cMarks.getString(cMarks.getColumnIndex("mark_total"));
                                    // The obtained mark may be fractional, but the total must be a
                                    // whole number: "42.5" and "50" parse to 42.5 and 50 and the
                                    // row shows "42.5/50". A fractional total throws and ends the
                                    // method through the outer catch.
                                    Double obtainedmark = Double.parseDouble(marks);
                                    int outofmark = Integer.parseInt(markTotal);
                                    // this. is required because the local String markTotal above
                                    // shadows the field of the same name.
                                    this.markTotal = this.markTotal + obtainedmark;
                                    this.examTotal = this.examTotal + outofmark;

                                    TextView txtsubject = new TextView(getActivity());
                                    RelativeLayout.LayoutParams parmstxtSubj = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // The subject name is pinned to the left edge and its score to
                                    // the right edge of the same row.
                                    parmstxtSubj.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    parmstxtSubj.setMargins(10, 10, 10, 10);
                                    txtsubject.setLayoutParams(parmstxtSubj);
                                    txtsubject.setText(subject);
                                    txtsubject.setTextSize(15);
                                    txtsubject.setTypeface(tf);
                                    rl1.addView(txtsubject);

                                    TextView txtmark = new TextView(getActivity());
                                    RelativeLayout.LayoutParams parmstxtmark = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    parmstxtmark.setMargins(10, 10, 10, 10);
                                    parmstxtmark.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    txtmark.setLayoutParams(parmstxtmark);
                                    txtmark.setText(marks + "/" + markTotal);
                                    txtmark.setTextSize(15);
                                    txtmark.setTypeface(tf);
                                    rl1.addView(txtmark);

                                    subj.addView(rl1);

                                } while (cMarks.moveToNext());

                                // The local markTotal is out of scope here, so markTotal is the
                                // Double field. Example: field sums 75.0 and 100 give (75.0 / 100)
                                // * 100 = 75.0, because a Double divided by an int divides in
                                // floating point.
                                if (this.markTotal != 0 || this.examTotal != 0) {
                                    this.Percentile = (markTotal / examTotal) * 100;

                                    RelativeLayout rlTotal = new RelativeLayout(getActivity());
                                    RelativeLayout.LayoutParams paramsRlTotal = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    paramsRlTotal.setMargins(10, 10, 10, 10);
                                    rlTotal.setLayoutParams(paramsRlTotal);

                                    TextView txttotal = new TextView(getActivity());
                                    RelativeLayout.LayoutParams parmstxttotal = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    parmstxttotal.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    parmstxttotal.setMargins(10, 10, 10, 10);
                                    txttotal.setLayoutParams(parmstxttotal);
                                    String total = getString(R.string.total);
                                    txttotal.setText(total + " :");
                                    txttotal.setTextSize(15);
                                    txttotal.setTypeface(tf);
                                    rlTotal.addView(txttotal);

                                    TextView txtmarktotal = new TextView(getActivity());
                                    RelativeLayout.LayoutParams parmstxtmarktotal = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    parmstxtmarktotal.setMargins(10, 10, 10, 10);
                                    parmstxtmarktotal.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    txtmarktotal.setLayoutParams(parmstxtmarktotal);
                                    // String.valueOf on the Double keeps a decimal point, so the
                                    // row reads "75.0/100".
                                    txtmarktotal.setText(String.valueOf(this.markTotal) + "/" + String.valueOf(this.examTotal));
                                    txtmarktotal.setTextSize(15);
                                    txtmarktotal.setTypeface(tf);
                                    rlTotal.addView(txtmarktotal);

                                    subj.addView(rlTotal);

                                    RelativeLayout rlPercentage = new RelativeLayout(getActivity());
                                    RelativeLayout.LayoutParams paramsRlPercentage = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    paramsRlPercentage.setMargins(10, 10, 10, 10);
                                    rlPercentage.setLayoutParams(paramsRlPercentage);

                                    TextView txtpercentage = new TextView(getActivity());
                                    RelativeLayout.LayoutParams parmspercentage = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    parmspercentage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    parmspercentage.setMargins(10, 10, 10, 10);
                                    txtpercentage.setLayoutParams(parmspercentage);
                                    String percent = getString(R.string.percentage);
                                    txtpercentage.setText(percent + " :");
                                    txtpercentage.setTextSize(15);
                                    txtpercentage.setTypeface(tf);
                                    rlPercentage.addView(txtpercentage);

                                    TextView txtPercentageval = new TextView(getActivity());
                                    RelativeLayout.LayoutParams parmsPercentageval = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    parmsPercentageval.setMargins(10, 10, 10, 10);
                                    parmsPercentageval.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    txtPercentageval.setLayoutParams(parmsPercentageval);
                                    // Locale.ENGLISH fixes the decimal point and digits whatever
                                    // the device locale, so 75.0 shows as "75.00".
                                    txtPercentageval.setText(String.format(Locale.ENGLISH, "%.2f", Percentile));
                                    txtPercentageval.setTextSize(15);
                                    txtPercentageval.setTypeface(tf);
                                    rlPercentage.addView(txtPercentageval);

                                    subj.addView(rlPercentage);

                                    RelativeLayout rlgrade = new RelativeLayout(getActivity());
                                    RelativeLayout.LayoutParams paramsRlgrade = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    paramsRlgrade.setMargins(10, 10, 10, 10);
                                    rlgrade.setLayoutParams(paramsRlgrade);

                                    // Percentile is appended with Double.toString, which always
                                    // uses '.', giving "mark_from <= 75.0 AND mark_upto >= 75.0".
                                    // A value between two bands, such as 79.5 with bands 70 to 79
                                    // and 80 to 89, matches no row, and the grade row is then
                                    // added with no text.
                                    String sqlgrade = "SELECT grade_point FROM Grade WHERE mark_from <= " + Percentile + " AND mark_upto >= " + Percentile;
                                    cGrade = databa.rawQuery(sqlgrade, null);
                                    if (cGrade.getCount() != 0) {
                                        cGrade.moveToFirst();

                                        TextView txtgrade = new TextView(getActivity());
                                        RelativeLayout.LayoutParams parmsgrade = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        parmsgrade.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                        parmsgrade.setMargins(10, 10, 10, 10);
                                        txtgrade.setLayoutParams(parmsgrade);
                                        String grade = getString(R.string.grade);
                                        txtgrade.setText(grade + " :");
                                        txtgrade.setTextSize(15);
                                        txtgrade.setTypeface(tf);
                                        rlgrade.addView(txtgrade);

                                        TextView txtgradeval = new TextView(getActivity());
                                        RelativeLayout.LayoutParams parmsgradeval = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        parmsgradeval.setMargins(10, 10, 10, 10);
                                        parmsgradeval.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                        txtgradeval.setLayoutParams(parmsgradeval);
                                        txtgradeval.setTextSize(15);
                                        txtgradeval.setTypeface(tf);
                                        String gradeval = cGrade.getString(cGrade.getColumnIndex("grade_point"));
                                        txtgradeval.setText(gradeval);
                                        // Only the grade "F" is shown in red; every other
                                        // grade_point is shown in green.
                                        if (gradeval.equals("F")) {
                                            txtgradeval.setTextColor(Color.RED);
                                        } else {
                                            txtgradeval.setTextColor(Color.GREEN);
                                        }

                                        rlgrade.addView(txtgradeval);

                                    }
                                    // cGrade is closed whether or not a band matched, and the
                                    // grade row is added either way.
                                    cGrade.close();
                                    subj.addView(rlgrade);

                                    // A strip 4 pixels high in textColor with 80-pixel side
                                    // margins separates one exam's results from the next.
                                    LinearLayout line = new LinearLayout(getActivity());
                                    LinearLayout.LayoutParams paramsline = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT, 4);
                                    paramsline.setMargins(80, 10, 80, 10);
                                    line.setLayoutParams(paramsline);
                                    line.setBackgroundColor(getResources().getColor(R.color.textColor));
                                    subj.addView(line);
                                }
                            }
                            cMarks.close();
                        } while (cExam.moveToNext());
                        cExam.close();
                    }
                    // The semester block is attached after all its exams are processed, so a
                    // failure midway loses the whole current block.
                    layoutStudentMarkList.addView(subj);
                } while (c.moveToNext());
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Re-registers the back-key handler on every resume. The root view must be focusable and
     * focused because key events reach only the focused view; if focus moves to a child such as
     * the spinner, this listener does not receive the key.
     */
    @Override
    public void onResume() {
        super.onResume();

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one press trigger one replace; returning true
                // marks the release as handled, while the press itself returns false below.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    // getActivity is null once the fragment is detached; the key is then still
                    // consumed but nothing is replaced.
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft1 = fm.beginTransaction();
                        // Custom animations apply only to operations added after them, so this
                        // call must precede replace.
                        ft1.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        // Replaces this screen with a new HomeFragment; with no addToBackStack,
                        // this transaction is not recorded on the back stack.
                        ft1.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        ft1.commit();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Fetches student details: a modal dialog shows while getStudentDetails runs on a worker
     * thread, then the details are drawn on the main thread.
     */
    public class getExamsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the back key cannot dismiss it; only
            // onPostExecute does.
            authProgressDialog = ProgressDialog.show(getActivity(), "",
                    getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Runs off the main thread because the service call waits for the network
                // response.
                getStudentDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed first so it never stays up, even when the fragment is no
            // longer attached.
            if (authProgressDialog != null)
                authProgressDialog.dismiss();

            // isAdded guards against the fragment being removed while the request ran, since
            // DisplayDetails uses views and resources that need an attached fragment.
            if(isAdded()) {
                DisplayDetails();
            }
        }
    }

}
