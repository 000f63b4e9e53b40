/*
 * Shows a parent the marks report for one chosen child and exam, using data that is downloaded
 * into local SQLite tables and then read back. Picking a child reads that child's ids from the
 * childs table and starts a background download that refills the semester and exams tables, after
 * which the semester spinner is filled. Picking a semester fills the exam spinner from exams, and
 * picking an exam resolves its id. The submit button starts a second download that refills
 * marksreporting and Grade, and the result is drawn as rows of views built in code. The selected
 * ids live in fields shared by the spinner listeners, the background tasks and the rendering code,
 * so the child has to be chosen before semester and exam for the lookups to use matching ids.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
 * The fields hold the current selection ids and view references that the listeners, both AsyncTask
 * inner classes and populateMarkList read and write, so a change to how one of them is filled
 * affects every later step in the chain.
 */
public class MarksReportFragment extends Fragment {
    Context con;
    Typeface tfRobo;
    View rootview;
    Button btnSubmitInMarkSheet;
    /**
     * llDetails and llNoRecords are shown one at a time by getExamMarksFromServer, and llMarkList
     * is the container that receives the report tree generated by populateMarkList.
     */
    LinearLayout llMarkList, llDetails, llNoRecords;
    TextView lblNoRecords;
    Spinner spnSelectSemester, spnSelectExam, spnChilds;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    /**
     * Ids of the current selection, copied from local table rows by the spinner listeners and
     * spliced into request URLs and queries. strSemesterID and strExamID fall back to "0" when the
     * selected text matches no row, while the child ids keep their previous values in that case.
     */
    String strSemesterID = "", strExamID = "", Stu_Id = "", strClassID = "", strSectionID = "";
    /**
     * Stays null until a child row is read, and is then used both for the academic-year request
     * and in the semester URL.
     */
    String branch_id;
    CommonClass cc;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        con = context;
    }

    /**
     * Wires the three spinners into a dependent chain (child, then semester, then exam) plus the
     * submit button, each step reading and writing the shared id fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up once here, and later code, including the background tasks'
        // onPostExecute, works through these references.
        rootview = inflater.inflate(R.layout.marksreport_fragment, container, false);
        spnSelectSemester = rootview.findViewById(R.id.spnSelectSemester);
        spnSelectExam = rootview.findViewById(R.id.spnSelectExam);
        spnChilds = rootview.findViewById(R.id.spnSelectChild);
        btnSubmitInMarkSheet = rootview.findViewById(R.id.btnSubmitInMarkSheet);
        llMarkList = rootview.findViewById(R.id.llStudentMarkList);
        lblNoRecords = rootview.findViewById(R.id.lblNoRecordsInMark);
        llDetails = rootview.findViewById(R.id.llDetailsInMarkList);
        llNoRecords = rootview.findViewById(R.id.llNoRecordsInMarkList);

        // Both typefaces load the same asset: the final local one is captured by the spinner
        // listeners below, while the field is used when populateMarkList builds its views.
        final Typeface tf = Typeface.createFromAsset(con.getAssets(), "fonts/Product Sans Regular.ttf");
        tfRobo = Typeface.createFromAsset(con.getAssets(), "fonts/Product Sans Regular.ttf");
        MainMenu.changeHeader(getResources().getString(R.string.marksheet_report));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        dbh = new DatabaseAdapter(con);
        // This one writable handle is shared by the queries on the UI thread and by the download
        // methods that run inside doInBackground.
        db = dbh.getWritableDatabase();

        cc = new CommonClass(con);

        // The child list is built before any listener is attached; its first entry is the
        // select_child placeholder whenever at least one child matches.
        populateChildList();

        // Position 0 is the placeholder added by populateSemester, so only a real entry triggers
        // an id lookup and a refill of the exam spinner.
        spnSelectSemester.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // getChildAt(0) is the view shown in the closed spinner; the placeholder gets the
                // default background and a muted color, and a real choice gets the selection
                // style.
                if (spnSelectSemester.getSelectedItemPosition() == 0) {
                    spnSelectSemester.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                } else {
                    spnSelectSemester.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                    // The semester id is found by matching the shown text against the semester
                    // column, so two semesters with the same name resolve to the first row
                    // returned.
                    Cursor cSem = db.rawQuery("SELECT * FROM semester WHERE semester=?", new String[]{spnSelectSemester.getSelectedItem().toString()});
                    if (cSem.getCount() != 0) {
                        cSem.moveToFirst();
                        strSemesterID = cSem.getString(cSem.getColumnIndex("semester_id"));
                    } else {
                        // With no matching row the id becomes "0"; populateExam then finds no
                        // exams and shows a single select_sem entry.
                        strSemesterID = "0";
                    }
                    cSem.close();
                    Log.e("strSemesterID ", strSemesterID);

                    // Refilling the exam spinner replaces its adapter, so an exam chosen earlier
                    // is dropped from view, but strExamID keeps its old value until a new exam is
                    // picked.
                    populateExam(strSemesterID);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Resolves the chosen exam title to its id; nothing is fetched here, the id is only stored
        // for the submit request.
        spnSelectExam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (spnSelectExam.getSelectedItemPosition() == 0) {
                    spnSelectExam.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                } else {
                    spnSelectExam.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                    // The exam is matched by both title and the current strSemesterID, so the same
                    // title under another semester is not picked. Without a match strExamID
                    // becomes "0" and the marks request asks for exam 0.
                    Cursor cExam = db.rawQuery("SELECT * FROM exams WHERE title=? AND semester_id =?", new String[]{spnSelectExam.getSelectedItem().toString(), strSemesterID});
                    if (cExam.getCount() != 0) {
                        cExam.moveToFirst();
                        strExamID = cExam.getString(cExam.getColumnIndex("exam_id"));
                    } else {
                        strExamID = "0";
                    }
                    cExam.close();
                    Log.e("strExamID", strExamID);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the placeholder resets the other two spinners to their first entry and
                // hides both the details and the no-records panels, leaving the report area blank
                // until a child is chosen.
                if (spnChilds.getSelectedItemPosition() == 0) {
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    spnSelectSemester.setSelection(0);
                    spnSelectExam.setSelection(0);
                    llNoRecords.setVisibility(View.GONE);
                    llDetails.setVisibility(View.GONE);
                } else {
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                    // The child is found by display name; the ids read here feed the exams URL
                    // (section), the grades URL (class), the semester URL (branch) and the marks
                    // URL (Stu_Id). Two children with the same name resolve to the first row
                    // returned.
                    Cursor cChilds = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChilds.getSelectedItem().toString()});
                    if (cChilds.getCount() != 0) {
                        cChilds.moveToFirst();
                        Stu_Id = cChilds.getString(cChilds.getColumnIndex("Stu_Id"));
                        strClassID = cChilds.getString(cChilds.getColumnIndex("class_id"));
                        strSectionID = cChilds.getString(cChilds.getColumnIndex("section_id"));
                        branch_id = cChilds.getString(cChilds.getColumnIndex("branch_id"));
                    }
                    cChilds.close();

                    // Each real child selection starts a fresh download of semesters and exams;
                    // the semester spinner is refilled only once that task finishes.
                    new getExamsFromServer().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Validates the three spinners and, if all hold real choices, downloads and shows the
        // report for the ids already stored by the listeners.
        btnSubmitInMarkSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cc.isOnline()) {
                    if (!(spnSelectSemester.getSelectedItem() == null) || !(spnSelectExam.getSelectedItem() == null)) {
                        // The checks run in the order semester, exam, child; the first spinner
                        // that still shows a prompt or a blank entry gets its prompt drawn in red,
                        // and no request is made.
                        if (!spnSelectSemester.getSelectedItem().toString().equals(getResources().getString(R.string.select_sem)) && !spnSelectSemester.getSelectedItem().toString().equals(" ")) {
                            // The exam spinner can hold select_sem as its only entry when the
                            // chosen semester has no exams, so that text is rejected here as well
                            // as select_exam.
                            if (!spnSelectExam.getSelectedItem().toString().equals(getResources().getString(R.string.select_sem)) && !spnSelectExam.getSelectedItem().toString().equals(getResources().getString(R.string.select_exam)) && !spnSelectExam.getSelectedItem().toString().equals(" ")) {
                                if (!spnChilds.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) && !spnChilds.getSelectedItem().toString().equals(" ")) {
                                    // Marks and grades are downloaded in the background and drawn
                                    // in onPostExecute, using strExamID and Stu_Id as they stand
                                    // at this moment.
                                    new getExamMarksFromServer().execute();

                                } else {
                                    TextView errorText = (TextView) spnChilds.getSelectedView();
                                    // setError with an empty message marks the selected view with
                                    // the error icon, and the view's text is then replaced by the
                                    // prompt in red until the listener restyles it on the next
                                    // selection.
                                    errorText.setError("");
                                    errorText.setTextColor(Color.RED);
                                    errorText.setText(getResources().getString(R.string.select_child));

                                }

                            } else {
                                TextView errorText = (TextView) spnSelectExam.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);
                                errorText.setText(getResources().getString(R.string.select_exam));

                            }

                        } else {
                            TextView errorText = (TextView) spnSelectSemester.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_sem));

                        }
                    }

                } else {
                    cc.showAlertForInternet();
                }

            }
        });
        return rootview;
    }

    /**
     * Runs on the background thread: it downloads the exams of the current section and replaces
     * the exams table with them, catching every exception so a failure only leaves the table in
     * whatever state it reached.
     */
    void getExams() {
        try {

            Jsonfunctions jsonFunctions = new Jsonfunctions();
            // Every request in this class passes 1 as the second argument to makeServiceCall.
            String strjsnExamInfo = jsonFunctions.makeServiceCall(Config.ip + "Marksheet_api/listExams/sec_id/" + strSectionID, 1);
            if (strjsnExamInfo != null) {
                try {
                    JSONObject json_root = new JSONObject(strjsnExamInfo);
                    // The table is cleared only after the text parses as JSON but before
                    // responsecode is checked, so a reply with any other code leaves exams empty,
                    // while a null reply or unparseable text keeps the old rows.
                    db.delete("exams", null, null);
                    if (json_root.getString("responsecode").equals("1")) {
                        JSONArray results_arr = json_root.getJSONArray("result_arr");
                        // Each element must carry all five keys; a missing one throws
                        // JSONException partway through, leaving only the rows inserted before it.
                        for (int i = 0; i < results_arr.length(); i++) {
                            JSONObject json_data = results_arr.getJSONObject(i);
                            ContentValues cvExam = new ContentValues();
                            cvExam.put("exam_id", json_data.getString("exam_id"));
                            cvExam.put("semester_id", json_data.getString("semester_id"));
                            // The server's name field is stored as title, the column the exam
                            // spinner shows and the exam listener matches on.
                            cvExam.put("title", json_data.getString("name"));
                            cvExam.put("from_date", json_data.getString("from_date"));
                            cvExam.put("to_date", json_data.getString("to_date"));
                            db.insert("exams", null, cvExam);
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
     * Downloads the semesters for the current branch and the academic year id held by PrefManager,
     * replacing the semester table with the same clear-then-check order as getExams.
     */
    void getSemester() {
        try {
            Jsonfunctions jsonFunctions = new Jsonfunctions();
            String strjsnSemester = jsonFunctions.makeServiceCall(Config.ip + "Marksheet_api/listSemesters/branch_id/" + branch_id + "/ac_id/" + new PrefManager(con).getAc_Id(), 1);
            if (strjsnSemester != null) {
                try {
                    JSONObject json_root = new JSONObject(strjsnSemester);
                    db.delete("semester", null, null);
                    if (json_root.getString("responsecode").equals("1")) {
                        JSONArray results_arr = json_root.getJSONArray("result_arr");
                        for (int i = 0; i < results_arr.length(); i++) {
                            JSONObject json_data = results_arr.getJSONObject(i);
                            ContentValues cvSemester = new ContentValues();
                            // The server's _id becomes semester_id, the key populateExam uses to
                            // filter exams.
                            cvSemester.put("semester_id", json_data.getString("_id"));
                            cvSemester.put("semester", json_data.getString("semester"));
                            db.insert("semester", null, cvSemester);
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
     * Rebuilds the semester spinner from every row of the semester table with select_sem first;
     * with an empty table the spinner keeps its previous adapter and items.
     */
    void populateSemester() {
        Cursor c = db.rawQuery("SELECT * FROM semester", null);
        if (c.getCount() != 0) {
            List<String> samaples = new ArrayList<>();
            samaples.add(getResources().getString(R.string.select_sem));
            c.moveToFirst();
            do {

                samaples.add(c.getString(c.getColumnIndex("semester")));
            } while (c.moveToNext());

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(con, android.R.layout.simple_list_item_1, samaples);
            // Replacing the adapter discards the earlier semester choice, so a new semester pick
            // is needed before the exam spinner refills.
            spnSelectSemester.setAdapter(spinnerAdapter);
        }
        c.close();
    }

    /**
     * Lists the titles of the exams stored for one semester id, with select_exam first; for
     * example a semester id with two stored exams gives three entries.
     */
    void populateExam(String strSemesterID) {
        Cursor c = db.rawQuery("SELECT * FROM exams WHERE semester_id =?", new String[]{strSemesterID});
        if (c.getCount() != 0) {
            List<String> samaples = new ArrayList<>();
            samaples.add(getResources().getString(R.string.select_exam));
            c.moveToFirst();
            do {

                samaples.add(c.getString(c.getColumnIndex("title")));
            } while (c.moveToNext());

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(con, android.R.layout.simple_list_item_1, samaples);
            spnSelectExam.setAdapter(spinnerAdapter);
        } else {
            // With no exams the spinner shows only the select_sem prompt, which the submit check
            // also rejects.
            List<String> samaples = new ArrayList<>();
            samaples.add(getResources().getString(R.string.select_sem));
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(con, android.R.layout.simple_list_item_1, samaples);
            spnSelectExam.setAdapter(spinnerAdapter);
        }
        c.close();
    }

    /**
     * Finds the belongs_to value of the marksheet_report module and lists the children whose own
     * belongs_to text contains it, reading both tables from local storage only.
     */
    void populateChildList() {
        List<String> list = new ArrayList<>();
        Cursor cModule = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.marksheet_report)});
        if (cModule.getCount() != 0) {
            cModule.moveToFirst();
            String belongsTo = cModule.getString(cModule.getColumnIndex("belongs_to"));
            // instr gives the 1-based position of the value inside belongs_to, or 0 when it is
            // absent, so this is a substring test: a child belongs_to of "1,2" matches a module
            // value of "2".
            Cursor cChilds = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{belongsTo});
            if (cChilds.getCount() != 0) {
                // The placeholder is added only when at least one child matches; with no module
                // row or no children the spinner gets an empty list.
                list.add(getResources().getString(R.string.select_child));
                cChilds.moveToFirst();
                do {
                    list.add(cChilds.getString(cChilds.getColumnIndex("Stu_Name")));

                } while (cChilds.moveToNext());
            }
            cChilds.close();
        }
        cModule.close();
        // Unlike the semester and exam spinners, this one uses the spinner item and dropdown
        // layouts.
        ArrayAdapter<String> adapterChildList = new ArrayAdapter<>(con, android.R.layout.simple_spinner_item, list);
        adapterChildList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChilds.setAdapter(adapterChildList);
    }


    /**
     * Downloads the mark rows for the chosen exam and child and replaces marksreporting. A null
     * reply keeps the previous rows, so onPostExecute then judges by whatever was stored before.
     */
    void getMarkList() {
        try {
            Jsonfunctions jsonFunctions = new Jsonfunctions();
            String strjsnMarkInfo = jsonFunctions.makeServiceCall(Config.ip + "Marksheet_api/childMarksReport/exam_id/" + strExamID + "/child_id/" + Stu_Id, 1);
            Log.e("markslist", Config.ip + "Marksheet_api/childMarksReport/exam_id/" + strExamID + "/child_id/" + Stu_Id);
            if (strjsnMarkInfo != null) {
                try {
                    JSONObject json_root = new JSONObject(strjsnMarkInfo);
                    db.delete("marksreporting", null, null);
                    if (json_root.getString("responsecode").equals("1")) {
                        JSONArray results_arr = json_root.getJSONArray("result_arr");
                        for (int i = 0; i < results_arr.length(); i++) {
                            JSONObject json_data = results_arr.getJSONObject(i);
                            ContentValues cvMark = new ContentValues();
                            cvMark.put("mark_id", json_data.getString("mark_id"));
                            cvMark.put("student_id", json_data.getString("student_id"));
                            cvMark.put("subject_id", json_data.getString("subject_id"));
                            cvMark.put("class_id", json_data.getString("class_id"));
                            cvMark.put("section_id", json_data.getString("section_id"));
                            cvMark.put("exam_id", json_data.getString("exam_id"));
                            cvMark.put("mark_obtained", json_data.getString("mark_obtained"));
                            // total_marks is stored as mark_total, the column that
                            // populateMarkList sums for the report total.
                            cvMark.put("mark_total", json_data.getString("total_marks"));
                            cvMark.put("comment", json_data.getString("comment"));
                            cvMark.put("subject_name", json_data.getString("subject_name"));
                            cvMark.put("exam_name", json_data.getString("exam_name"));
                            db.insert("marksreporting", null, cvMark);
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
     * Downloads the grade bands for the child's class and replaces the Grade table; each band is a
     * name with an inclusive integer range that populateMarkList looks marks up in.
     */
    void getGrade() {
        try {
            Jsonfunctions jsonFunctions = new Jsonfunctions();
            String strjsnGradeInfo = jsonFunctions.makeServiceCall(Config.ip + "Marksheet_api/listGrades/class_id/" + strClassID, 1);
            if (strjsnGradeInfo != null) {
                try {
                    JSONObject json_root = new JSONObject(strjsnGradeInfo);
                    db.delete("Grade", null, null);
                    if (json_root.getString("responsecode").equals("1")) {
                        JSONArray results_arr = json_root.getJSONArray("result_arr");
                        for (int i = 0; i < results_arr.length(); i++) {
                            JSONObject json_data = results_arr.getJSONObject(i);
                            ContentValues cvGradeBook = new ContentValues();
                            cvGradeBook.put("grade_id", json_data.getString("grade_id"));
                            cvGradeBook.put("grade_point", json_data.getString("name"));
                            // The bounds are parsed to int so range comparisons work numerically;
                            // a value such as "59.5" throws NumberFormatException, which the outer
                            // catch takes, stopping the loop with the earlier rows already
                            // inserted.
                            cvGradeBook.put("mark_from", Integer.parseInt(json_data.getString("mark_from")));
                            cvGradeBook.put("mark_upto", Integer.parseInt(json_data.getString("mark_upto")));
                            db.insert("Grade", null, cvGradeBook);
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

        // The root view has to be focusable and focused to receive the back key through the
        // listener below, and focus is requested again on every resume.
        rootview.setFocusableInTouchMode(true);
        rootview.requestFocus();
        rootview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Without an attached activity the event is passed on unhandled.
                if (getActivity() != null) {
                    // Acting only on ACTION_UP handles each press once; the fragment is replaced
                    // by a new HomeFragment rather than popping the back stack.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        ft.commit();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });


    }

    /**
     * Builds the report in code from marksreporting and Grade: a header with the roll number and
     * column titles, one row per subject with name, grade and mark, then total, percentage and
     * comment rows. Any exception is caught and printed, which can leave llMarkList empty because
     * it is cleared early.
     */
    private void populateMarkList() {
        try {
            // Calculating total Marks
            String strTotalMarks = "";
            // The total sums mark_total over every stored row for this exam, not only this child's
            // rows; SUM over no rows yields null.
            Cursor cTotal = db.rawQuery("SELECT SUM(mark_total) AS total FROM marksreporting WHERE exam_id=?", new String[]{strExamID});
            cTotal.moveToFirst();
            strTotalMarks = cTotal.getString(cTotal.getColumnIndex("total"));
            cTotal.close();
            // Old views are removed first so repeated submits replace the report instead of
            // stacking it.
            llMarkList.removeAllViews();

            Cursor cMarkList = db.rawQuery("SELECT * FROM marksreporting WHERE exam_id=? AND student_id=?", new String[]{strExamID, Stu_Id});
            if (cMarkList.getCount() != 0) {
                cMarkList.moveToFirst();
                // Collects each shown mark text, summed after the loop for the total.
                List<String> marks = new ArrayList<>();

                LinearLayout llMainList = new LinearLayout(con);
                LinearLayout.LayoutParams llMainListParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llMainListParams.setMargins(0, 0, 0, 0);
                llMainList.setLayoutParams(llMainListParams);
                llMainList.setOrientation(LinearLayout.VERTICAL);

                LinearLayout llMarksReportHeader = new LinearLayout(con);
                LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llMarksReportHeader.setLayoutParams(main_params);
                llMarksReportHeader.setOrientation(LinearLayout.VERTICAL);

                // header
                // roll no
                TextView tvRollNo = new TextView(con);
                // The roll number banner is a fixed 200 pixels high and shows Stu_Id.
                LinearLayout.LayoutParams tvRollNoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200);
                tvRollNo.setPadding(20, 0, 0, 0);
                tvRollNo.setLayoutParams(tvRollNoParams);
                tvRollNo.setText(String.format("Roll No : %s", Stu_Id));
                tvRollNo.setTextSize(18);
                tvRollNo.setTypeface(tfRobo);
                tvRollNo.setTextColor(Color.WHITE);
                tvRollNo.setGravity(Gravity.CENTER_VERTICAL);
                tvRollNo.setBackgroundResource(R.drawable.gradient_color_tray);

                LinearLayout llMarkListTitle = new LinearLayout(con);
                llMarkListTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                llMarkListTitle.setOrientation(LinearLayout.HORIZONTAL);
                // Two title columns share the width equally, each with weight 1 in a sum of 2.
                llMarkListTitle.setWeightSum(2);

                //subject
                TextView tvSubject = new TextView(con);
                LinearLayout.LayoutParams subjectParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                subjectParams.setMargins(10, 10, 10, 10);
                subjectParams.weight = 1;
                tvSubject.setLayoutParams(subjectParams);
                tvSubject.setText(R.string.subject);
                tvSubject.setPadding(20, 20, 20, 20);
                tvSubject.setTextSize(16);
                tvSubject.setGravity(Gravity.CENTER_VERTICAL);
                tvSubject.setTypeface(tfRobo);
                tvSubject.setTextColor(getResources().getColor(R.color.new_color_11));
                TextView tvMarks = new TextView(con);
                LinearLayout.LayoutParams marksParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                marksParams.setMargins(10, 10, 10, 10);
                marksParams.weight = 1;
                tvMarks.setLayoutParams(marksParams);
                tvMarks.setText(R.string.marks);
                tvMarks.setTextSize(16);
                tvMarks.setPadding(20, 20, 20, 20);
                tvMarks.setTypeface(tfRobo);
                tvMarks.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                tvMarks.setTextColor(getResources().getColor(R.color.new_color_11));
                llMarkListTitle.addView(tvSubject);
                llMarkListTitle.addView(tvMarks);

                // A 1-pixel-high TextView with a colored background serves as a divider.
                TextView line = new TextView(con);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lineParams.setMargins(40, 20, 40, 20);
                line.setPadding(1, 1, 1, 1);
                line.setLayoutParams(lineParams);
                line.setBackgroundResource(R.color.new_color_11);

                LinearLayout llSubjectDetails = new LinearLayout(con);
                llSubjectDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                llSubjectDetails.setOrientation(LinearLayout.VERTICAL);

                // List subject
                String strComment;
                // strComment is overwritten on each pass, so after the loop it holds the comment
                // of the last subject row.
                do {
                    String strMarks = cMarkList.getString(cMarkList.getColumnIndex("mark_obtained"));
                    String subject_name = cMarkList.getString(cMarkList.getColumnIndex("subject_name"));
                    strComment = cMarkList.getString(cMarkList.getColumnIndex("comment"));

                    LinearLayout llSubjectList = new LinearLayout(con);
                    llSubjectList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    llSubjectList.setOrientation(LinearLayout.HORIZONTAL);
                    // Three columns, name, grade and mark, each with weight 1 in a sum of 3.
                    llSubjectList.setWeightSum(3);

                    TextView tvSubjectName = new TextView(con);
                    LinearLayout.LayoutParams tvSubjectNameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvSubjectNameParams.setMargins(10, 10, 10, 10);
                    tvSubjectNameParams.weight = 1;
                    tvSubjectName.setPadding(20, 20, 20, 20);
                    tvSubjectName.setLayoutParams(tvSubjectNameParams);
                    tvSubjectName.setText(subject_name);
                    tvSubjectName.setTextSize(18);
                    tvSubjectName.setTypeface(tfRobo);
                    tvSubjectName.setTextColor(getResources().getColor(R.color.text_color));

                    final TextView tvInputMark = new TextView(con);
                    LinearLayout.LayoutParams tvInputMarkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tvInputMarkParams.setMargins(10, 10, 10, 10);
                    tvInputMarkParams.weight = 1;
                    tvInputMark.setLayoutParams(tvInputMarkParams);
                    tvInputMark.setText(strMarks);
                    tvInputMark.setPadding(20, 20, 20, 20);
                    tvInputMark.setTextSize(18);
                    tvInputMark.setGravity(Gravity.END);
                    tvInputMark.setInputType(InputType.TYPE_CLASS_PHONE);
                    tvInputMark.setTypeface(tfRobo);
                    tvInputMark.setTextColor(getResources().getColor(R.color.text_color));
                    marks.add(tvInputMark.getText().toString());
                    final TextView tvGrade = new TextView(con);
                    // tvGrade reuses the subject name's LayoutParams object, so the two views
                    // share one set of margins and weight.
                    tvSubjectNameParams.setMargins(10, 10, 10, 10);
                    tvSubjectNameParams.weight = 1;
                    tvGrade.setLayoutParams(tvSubjectNameParams);
                    tvGrade.setGravity(Gravity.CENTER);
                    tvGrade.setTextSize(18);
                    tvGrade.setTypeface(tfRobo, Typeface.BOLD);
                    tvGrade.setTextColor(getResources().getColor(R.color.text_color));

                    // Add order sets the column order: subject name, grade, then mark.
                    llSubjectList.addView(tvSubjectName);
                    llSubjectList.addView(tvGrade);
                    llSubjectList.addView(tvInputMark);
                    // The grade lookup needs each mark_obtained to parse as a number, such as 85 or
                    // 72.5; a non-numeric mark throws NumberFormatException here, which the outer
                    // catch swallows, so the whole report stays empty after removeAllViews.
                    // Because Grade is queried by range, a mark of 75 matches a row with mark_from
                    // 70 and mark_upto 79; if no row covers the mark the grade cell stays blank.
                    Cursor cGradeBook_name = db.rawQuery("SELECT grade_point FROM Grade WHERE mark_from <= " + Double.parseDouble(tvInputMark.getText().toString()) + " AND mark_upto >= " + Double.parseDouble(tvInputMark.getText().toString()), null);
                    if (cGradeBook_name.getCount() != 0) {
                        cGradeBook_name.moveToFirst();
                        String strGradePoint = cGradeBook_name.getString(cGradeBook_name.getColumnIndex("grade_point"));
                        // Only the exact grade text "F" is drawn in red; every other grade is dark
                        // green.
                        if (strGradePoint.equals("F")) {
                            tvGrade.setText(strGradePoint);
                            tvGrade.setTextColor(Color.RED);
                        } else {
                            tvGrade.setText(strGradePoint);
                            tvGrade.setTextColor(getResources().getColor(R.color.dark_green));
                        }
                    }
                    cGradeBook_name.close();
                    llSubjectDetails.addView(llSubjectList);
                } while (cMarkList.moveToNext());
                TextView line2 = new TextView(con);
                LinearLayout.LayoutParams lineParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lineParams2.setMargins(40, 20, 40, 20);
                line2.setPadding(1, 1, 1, 1);
                line2.setLayoutParams(lineParams2);
                line2.setBackgroundResource(R.color.new_color_11);
                LinearLayout llTotal = new LinearLayout(con);
                LinearLayout.LayoutParams tvTotalMain_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llTotal.setLayoutParams(tvTotalMain_params);
                llTotal.setOrientation(LinearLayout.HORIZONTAL);
                llTotal.setWeightSum(3);
                // Example: marks "80" and "70" sum to 150; with strTotalMarks "200" the percentage
                // is 150 / 200 * 100 = 75.0.
                double double_total = 0;
                for (int i = 0; i < marks.size(); i++) {
                    double_total = double_total + Double.parseDouble(marks.get(i));

                }
                double double_percentage = (double_total / Double.parseDouble(strTotalMarks)) * 100;
                // Total
                TextView tvTotal = new TextView(con);
                LinearLayout.LayoutParams tvTotal_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvTotal_params.setMargins(10, 10, 10, 10);
                tvTotal_params.weight = 1;
                tvTotal.setLayoutParams(tvTotal_params);
                tvTotal.setTextSize(18);
                tvTotal.setText(R.string.total);
                tvTotal.setPadding(20, 20, 20, 20);
                tvTotal.setTypeface(tfRobo);
                tvTotal.setTextColor(getResources().getColor(R.color.text_color));
                // This middle cell gets no text, keeping the total row's three columns aligned
                // with the grade column of the subject rows.
                TextView tvGrade = new TextView(con);
                // tvTotal_params is one object shared by several views below; each reapplies the
                // same margins and weight, so they all stay equal.
                tvTotal_params.setMargins(10, 10, 10, 10);
                tvTotal_params.weight = 1;
                tvGrade.setLayoutParams(tvTotal_params);
                tvGrade.setGravity(Gravity.END);
                tvGrade.setTextSize(18);
                tvGrade.setPadding(20, 20, 20, 20);
                tvGrade.setTypeface(tfRobo);
                tvGrade.setTextColor(getResources().getColor(R.color.text_color));
                TextView tvMarksTotal = new TextView(con);
                LinearLayout.LayoutParams marksTotalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                marksTotalParams.setMargins(10, 10, 10, 10);
                marksTotalParams.weight = 1;
                tvMarksTotal.setLayoutParams(marksTotalParams);
                tvMarksTotal.setTextSize(18);
                // Shown as obtained over total, for example "150/200"; %.0f rounds half up, so
                // 149.5 becomes "150", and Locale.ENGLISH keeps Latin digits whatever the device
                // locale.
                tvMarksTotal.setText(String.format("%s/%s", String.format(Locale.ENGLISH, "%.0f", double_total), strTotalMarks));
                tvMarksTotal.setGravity(Gravity.END);
                tvMarksTotal.setPadding(20, 20, 20, 20);
                tvMarksTotal.setTypeface(tfRobo);
                tvMarksTotal.setTextColor(getResources().getColor(R.color.text_color));
                llTotal.addView(tvTotal);
                llTotal.addView(tvGrade);
                llTotal.addView(tvMarksTotal);

                LinearLayout llTotalPercentage = new LinearLayout(con);
                // The percentage and comment rows reuse the total row's params object, sharing its
                // width and wrap height.
                llTotalPercentage.setLayoutParams(tvTotalMain_params);
                llTotalPercentage.setOrientation(LinearLayout.HORIZONTAL);
                llTotalPercentage.setWeightSum(2);
                TextView tvPercentage = new TextView(con);
                tvTotal_params.setMargins(10, 10, 10, 10);
                tvTotal_params.weight = 1;
                tvPercentage.setLayoutParams(tvTotal_params);
                tvPercentage.setPadding(20, 20, 20, 0);
                tvPercentage.setGravity(Gravity.CENTER_VERTICAL);
                tvPercentage.setTextSize(16);
                tvPercentage.setText(R.string.percentage_);
                tvPercentage.setTypeface(tfRobo);
                tvPercentage.setTextColor(getResources().getColor(R.color.new_color_11));

                // The cast truncates toward zero, so 74.9 becomes 74.
                int int_percentage = (int) double_percentage;
                // The result of this query is never read, so the percentage grade is not shown
                // anywhere; its cursor is closed at once.
                db.rawQuery("SELECT grade_point FROM Grade WHERE mark_from <= " + int_percentage + " AND mark_upto >= " + int_percentage, null).close();

                TextView tvPercentageGrade = new TextView(con);
                tvTotal_params.setMargins(10, 10, 10, 10);
                tvTotal_params.weight = 1;
                tvPercentageGrade.setLayoutParams(tvTotal_params);
                tvPercentageGrade.setTextSize(16);
                tvPercentageGrade.setText(R.string.comment_);
                tvPercentageGrade.setTypeface(tfRobo);
                tvPercentageGrade.setTextColor(getResources().getColor(R.color.new_color_11));
                tvPercentageGrade.setPadding(20, 20, 20, 0);
                tvPercentageGrade.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                tvPercentageGrade.setSingleLine(false);
                tvPercentageGrade.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                llTotalPercentage.addView(tvPercentage);
                llTotalPercentage.addView(tvPercentageGrade);

                LinearLayout llPercentage = new LinearLayout(con);
                llPercentage.setLayoutParams(tvTotalMain_params);
                llPercentage.setOrientation(LinearLayout.HORIZONTAL);
                llPercentage.setWeightSum(2);

                TextView tvPercentageValue = new TextView(con);
                tvTotal_params.setMargins(10, 10, 10, 10);
                tvTotal_params.weight = 1;
                tvPercentageValue.setLayoutParams(tvTotal_params);
                tvPercentageValue.setTextSize(18);
                tvPercentageValue.setPadding(20, 0, 20, 20);
                tvPercentageValue.setGravity(Gravity.CENTER_VERTICAL);
                // Rounded for display, so 74.6 shows as "75 %" while the truncated value above is
                // 74.
                tvPercentageValue.setText(String.format(Locale.ENGLISH, "%.0f", double_percentage) + " %");
                tvPercentageValue.setTypeface(tfRobo);
                tvPercentageValue.setTextColor(getResources().getColor(R.color.text_color));
                TextView tvPercentageGradeValue = new TextView(con);
                LinearLayout.LayoutParams tvPercentageGradeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvPercentageGradeParams.setMargins(10, 10, 10, 10);
                tvPercentageGradeParams.weight = 1;
                tvPercentageGradeValue.setLayoutParams(tvPercentageGradeParams);
                tvPercentageGradeValue.setTextSize(18);
                // The comment of the last subject row; a JSON null reaches the table as the text
                // "null" through getString, and that case leaves the cell blank.
                if (!strComment.equals("null")) {
                    tvPercentageGradeValue.setText(strComment);
                }
                tvPercentageGradeValue.setPadding(20, 0, 20, 20);
                tvPercentageGradeValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                tvPercentageGradeValue.setTypeface(tfRobo);
                tvPercentageGradeValue.setTextColor(getResources().getColor(R.color.text_color));
                tvPercentageGradeValue.setSingleLine(false);
                tvPercentageGradeValue.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);


                llPercentage.addView(tvPercentageValue);
                llPercentage.addView(tvPercentageGradeValue);

                // The totals sit under a second divider that follows the subject rows.
                llSubjectDetails.addView(line2);
                llSubjectDetails.addView(llTotal);
                llSubjectDetails.addView(llTotalPercentage);
                llSubjectDetails.addView(llPercentage);

                llMarksReportHeader.addView(tvRollNo);
                llMarksReportHeader.addView(llMarkListTitle);
                llMarksReportHeader.addView(line);
                llMainList.addView(llMarksReportHeader);
                llMainList.addView(llSubjectDetails);

                // The finished tree is attached only after every row was built without an
                // exception.
                llMarkList.addView(llMainList);

            } else {
                llMarkList.removeAllViews();
            }

            cMarkList.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Downloads marks then grades off the UI thread behind a modal progress dialog, then shows
     * either the report or the no-records panel.
     */
    public class getExamMarksFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so input is blocked until onPostExecute dismisses
            // it.
            authProgressDialog = ProgressDialog.show(con, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Marks come before grades, and both tables are filled by the time doInBackground
                // returns, which populateMarkList needs for its grade lookups.
                getMarkList();
                getGrade();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            // This check counts every row in marksreporting, while populateMarkList filters by
            // exam and child, so the details panel can show with an empty list when no stored row
            // belongs to this child.
            Cursor c = db.rawQuery("SELECT * FROM marksreporting", null);
            if (c.getCount() != 0) {
                populateMarkList();
                llDetails.setVisibility(View.VISIBLE);
                llNoRecords.setVisibility(View.GONE);
            } else {
                llDetails.setVisibility(View.GONE);
                llNoRecords.setVisibility(View.VISIBLE);
            }
            c.close();

        }

    }

    /**
     * Downloads the academic year, semesters and exams for the selected child off the UI thread,
     * then refills the semester spinner.
     */
    public class getExamsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Uses the hosting activity rather than the stored context; the dialog is modal and
            // not cancelable.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // getAcademicYear runs first because getSemester reads the academic year id from
                // PrefManager when it builds its URL.
                cc.getAcademicYear(branch_id);
                getSemester();
                getExams();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed only when the dialog was created.
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            // Only a non-empty semester table refills the spinner; otherwise it keeps its earlier
            // items.
            Cursor c = db.rawQuery("SELECT * FROM semester", null);
            if (c.getCount() != 0) {
                populateSemester();

            }
            c.close();
        }

    }
}
