/*
 * Shows a chosen child's monthly evaluation for a chosen subject, using three spinners that are
 * meant to be used in order: child, then subject, then month. Picking a child looks up its ids in
 * the local childs table. When online, a background task then replaces the local subjects table
 * from the server and rebuilds the subject spinner. Picking a subject looks up its id, and a
 * second task replaces the MonthlyStudentEval table for that child and subject. Picking a month,
 * or tapping a generated month button, only reads that local table and fills the details card; one
 * writable database handle and the selected ids are shared by the listeners and the background
 * tasks.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * Views, database handle and selection ids are package-private fields, all set in onCreateView or
 * by the listeners registered there.
 */
public class EvaluationMonthly extends Fragment {

    DatabaseAdapter dba;
    /**
     * The listeners and populate methods use this handle on the main thread, while getSubjects and
     * getMonthlyEvaluation use it on the AsyncTask worker thread.
     */
    SQLiteDatabase db;
    /**
     * Position 0 of each spinner is treated as the unselected prompt; the listeners style it as
     * default and reset the spinners that depend on it.
     */
    Spinner spnChildInMonthly, spnSubjectInMonthly, spnMonthInMontly;
    Button btnSubmit;
    TextView lblName, lblClass, lblEvaluation, lblComment;
    ImageView imgChildImage;
    /**
     * strChildId and strClassID are written when a child is picked and strSubjectID when a subject
     * is picked; the server URLs are built from them, so they must be set before the matching task
     * runs. response receives the last evaluation reply's responsecode.
     */
    String strChildId, strClassID, strSubjectID, response;
    CommonClass cc;
    LinearLayout llMonthsView, llDetails, llNoRecords;
    HorizontalScrollView hscMonths;
    CardView cvMonthlyDetails;
    /**
     * Stays null when the fragment has no activity at creation; the listeners apply it to the
     * selected spinner text.
     */
    Typeface tf;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.evaluation_monthly_fragment, container, false);
        dba = new DatabaseAdapter(getActivity());
        db = dba.getWritableDatabase();
        cc = new CommonClass(getActivity());
        spnChildInMonthly = rootView.findViewById(R.id.spnChildInMonthly);
        spnSubjectInMonthly = rootView.findViewById(R.id.spnSubjectInMonthly);
        spnMonthInMontly = rootView.findViewById(R.id.spnMonthInMonthly);
        btnSubmit = rootView.findViewById(R.id.btnSubmitInMonthly);
        lblName = rootView.findViewById(R.id.lblNameInMonthly);
        lblClass = rootView.findViewById(R.id.lblClassInMonthly);
        lblEvaluation = rootView.findViewById(R.id.lblEvaluationInMonthly);
        lblComment = rootView.findViewById(R.id.lblCommentInMonthly);
        imgChildImage = rootView.findViewById(R.id.imgChildImageInMonthly);
        llMonthsView = rootView.findViewById(R.id.llMonthsInMonthly);
        hscMonths = rootView.findViewById(R.id.hscMonths);
        cvMonthlyDetails = rootView.findViewById(R.id.cvMonthlyDetails);
        llDetails = rootView.findViewById(R.id.llDetailsInMonthly);
        llNoRecords = rootView.findViewById(R.id.llNoRecordsInMonthly);
        // The asset lookup needs a Context, so without an activity tf is left unset.
        if (getActivity() != null) {
            tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
        }
        // The child list is filled before the listeners are attached; the spinner's first
        // selection callback comes at layout, after they are set, so it runs the position-0
        // branch.
        populateChildList();
        spnChildInMonthly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the prompt added by populateChildList; choosing it resets both
                    // dependent spinners and hides the details and no-records panels.
                    if (spnChildInMonthly.getSelectedItemPosition() == 0) {
                        // parent.getChildAt(0) is the view showing the selected item; size 18 is
                        // in sp, and the same restyling block recurs in every listener.
                        spnChildInMonthly.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        spnSubjectInMonthly.setSelection(0);
                        spnMonthInMontly.setSelection(0);
                        llDetails.setVisibility(View.GONE);
                        llNoRecords.setVisibility(View.GONE);
                    } else {
                        spnChildInMonthly.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        // Both dependent spinners go back to their prompt, so a subject and month
                        // must be picked again for this child.
                        spnSubjectInMonthly.setSelection(0);
                        spnMonthInMontly.setSelection(0);
                        // The child is found by its display name, and the first row with that
                        // Stu_Name supplies Stu_Id and class_id; class_id is what getSubjects
                        // sends to the server.
                        String selectStudent = "SELECT * FROM childs WHERE Stu_Name=?";
                        Cursor c = db.rawQuery(selectStudent, new String[]{spnChildInMonthly.getSelectedItem().toString()});
                        if (c.getCount() != 0) {
                            c.moveToFirst();
                            strChildId = c.getString(c.getColumnIndex("Stu_Id"));
                            strClassID = c.getString(c.getColumnIndex("class_id"));
                        }
                        c.close();
                        // Subjects are refreshed only when online; offline, the subject spinner
                        // keeps its previous list and no alert is shown.
                        if (cc.isOnline())
                            new getSubjectsFromServer().execute();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnSubjectInMonthly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the prompt that populateSubjects always places first.
                    if (spnSubjectInMonthly.getSelectedItemPosition() == 0) {
                        spnSubjectInMonthly.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        spnMonthInMontly.setSelection(0);
                    } else {
                        spnSubjectInMonthly.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        spnMonthInMontly.setSelection(0);
                        // An item whose text equals the prompt triggers no lookup and no request.
                        if (!spnSubjectInMonthly.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject))) {
                            // Maps the display name back to the Subject_Id stored by getSubjects;
                            // that id and strChildId form the evaluation URL.
                            String selectSubject = "SELECT * FROM subjects WHERE Subject_Name=?";
                            Cursor cSubject = db.rawQuery(selectSubject, new String[]{spnSubjectInMonthly.getSelectedItem().toString()});
                            if (cSubject.getCount() != 0) {
                                cSubject.moveToFirst();
                                strSubjectID = cSubject.getString(cSubject.getColumnIndex("Subject_Id"));
                                Log.e("selectedSubject", strSubjectID);
                            }
                            cSubject.close();
                            // This request only refills MonthlyStudentEval; the card is filled
                            // later, when a month is picked.
                            if (cc.isOnline()) {
                                new getMonthlyFromServer().execute();
                            } else {
                                cc.showAlertForInternet();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnMonthInMontly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Any non-prompt month leads to the display, after checking that a real child
                    // and subject are selected.
                    if (spnMonthInMontly.getSelectedItemPosition() == 0) {
                        spnMonthInMontly.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    } else {
                        spnMonthInMontly.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        if (cc.isOnline()) {
                            if (spnMonthInMontly.getSelectedItem() != null) {
                                // A missing choice is flagged on that spinner: setError puts the
                                // error icon on its selected view and its text is replaced in red
                                // by the prompt, without changing the selection.
                                if (spnChildInMonthly.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) || spnChildInMonthly.getAdapter().isEmpty()) {
                                    TextView errorText = (TextView) spnChildInMonthly.getSelectedView();
                                    errorText.setError("");
                                    errorText.setTextColor(Color.RED);
                                    errorText.setText(getResources().getString(R.string.select_child));
                                } else if (spnSubjectInMonthly.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject)) || spnSubjectInMonthly.getAdapter().isEmpty()) {
                                    TextView errorText = (TextView) spnSubjectInMonthly.getSelectedView();
                                    errorText.setError("");
                                    errorText.setTextColor(Color.RED);
                                    errorText.setText(getResources().getString(R.string.select_subject));
                                } else {
                                    if (cc.isOnline()) {
                                        // Reads only the local table from the last
                                        // getMonthlyFromServer run, so the no-records panel shows
                                        // when that table holds no row for the month.
                                        populateMonthlyEvaluation(spnMonthInMontly.getSelectedItem().toString());
                                    } else {
                                        cc.showAlertForInternet();
                                    }
                                }
                            }
                        } else {
                            cc.showAlertForInternet();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs the same checks as the month listener, then downloads the evaluations for the
        // current child and subject again without redrawing the card; the new rows appear at the
        // next month pick.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cc.isOnline()) {
                    // With an empty child adapter there is no selected item, so the click does
                    // nothing.
                    if (spnChildInMonthly.getSelectedItem() != null) {
                        if (spnChildInMonthly.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) || spnChildInMonthly.getAdapter().isEmpty()) {
                            TextView errorText = (TextView) spnChildInMonthly.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_child));
                        } else if (spnSubjectInMonthly.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject)) || spnSubjectInMonthly.getAdapter().isEmpty()) {
                            TextView errorText = (TextView) spnSubjectInMonthly.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_subject));
                        } else {
                            if (cc.isOnline()) {
                                new getMonthlyFromServer().execute();
                            } else {
                                cc.showAlertForInternet();
                            }
                        }
                    }
                } else {
                    cc.showAlertForInternet();
                }
            }
        });
        return rootView;
    }

    /**
     * Runs on the worker thread of getSubjectsFromServer and replaces the local subjects table
     * with the list for strClassID.
     */
    void getSubjects() {
        try {
            Jsonfunctions service = new Jsonfunctions();
            Log.e("Student Evaluation", Config.ip + "SubjectsList_api/subjectList/" + "Class_Id/" + strClassID);
            String jsonStr = service.makeServiceCall(Config.ip + "SubjectsList_api/subjectList/" + "Class_Id/" + strClassID, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The table is emptied only after the reply parses as JSON, so a null or
                    // unreadable reply keeps the old subjects, while a parsed reply whose
                    // responsecode is not "1" leaves the table empty.
                    db.delete("subjects", null, null);
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray details = jsonObj.getJSONArray("result_arr");
                        // Each entry becomes one row; a missing subject_id or name throws
                        // JSONException, which ends the loop but keeps the rows already inserted.
                        for (int i = 0; i < details.length(); i++) {
                            JSONObject c = details.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("Subject_Id", c.getString("subject_id"));
                            values.put("Subject_Name", c.getString("name"));
                            db.insert("subjects", null, values);
                            Log.e("Inserted Db", "Subject");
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
     * Builds one button per month name from R.array.Months, skipping any entry equal to the first,
     * which serves as the prompt; an array of a prompt plus twelve months gives twelve buttons.
     * removeAllViews first keeps repeated calls from doubling the row.
     */
    void populateMonthsFilter() {
        llMonthsView.removeAllViews();
        for (final String month : getResources().getStringArray(R.array.Months)) {
            if (!month.equals(getResources().getStringArray(R.array.Months)[0])) {
                Button tagButton = new Button(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins and padding here are in pixels, as LayoutParams and setPadding take
                // them.
                layoutParams.setMargins(10, 10, 10, 10);
                layoutParams.weight = 1.0f;
                tagButton.setLayoutParams(layoutParams);
                tagButton.setText(month);
                tagButton.setTextColor(Color.WHITE);
                tagButton.setBackgroundColor(getResources().getColor(R.color.textColor));
                tagButton.setPadding(10, 10, 10, 10);
                // A null transformation method shows the month text as written instead of the
                // button's default all-caps form.
                tagButton.setTransformationMethod(null);
                tagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each listener captures its own final month string, so every button
                        // queries the table with its own month.
                        populateMonthlyEvaluation(month);
                    }
                });
                llMonthsView.addView(tagButton);
            }
        }
    }

    /**
     * Builds the subject spinner from the local subjects table with the prompt always at position
     * 0; an empty table gives a list holding only the prompt. The adapter is set only while
     * attached, since ArrayAdapter needs the activity as its Context.
     */
    void populateSubjects() {
        List<String> listSubject = new ArrayList<String>();
        String item = "select * from subjects";
        Cursor cSubjects = db.rawQuery(item, null);
        if (cSubjects.getCount() != 0) {
            listSubject.add(getResources().getString(R.string.select_subject));
            cSubjects.moveToFirst();
            do {
                String name = cSubjects.getString(cSubjects.getColumnIndex("Subject_Name"));
                listSubject.add(name);
            } while (cSubjects.moveToNext());
        } else {
            listSubject.add(getResources().getString(R.string.select_subject));
        }
        cSubjects.close();
        if (getActivity() != null) {
            ArrayAdapter<String> adapterSubject = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listSubject);
            adapterSubject.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSubjectInMonthly.setAdapter(adapterSubject);
        }
    }

    /**
     * Runs on the worker thread of getMonthlyFromServer and replaces MonthlyStudentEval with the
     * rows for strChildId and strSubjectID; only a responsecode of "1" loads rows from result_arr.
     */
    void getMonthlyEvaluation() {
        try {
            Jsonfunctions service = new Jsonfunctions();
            String jsonStr = service.makeServiceCall(Config.ip + "Curriculum_api/childMonthlyEvaluation/" + "student_id/" + strChildId + "/subject_id/" + strSubjectID, 1);
            Log.e("EvalClass", Config.ip + "Curriculum_api/childMonthlyEvaluation/" + "student_id/" + strChildId + "/subject_id/" + strSubjectID);
            // The table is cleared before the reply is read, so a failed request or reply leaves
            // no months to show rather than the previous child's or subject's.
            db.delete("MonthlyStudentEval", null, null);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    response = jsonObj.getString("responsecode");
                    if (jsonObj.getString("responsecode").equals("1")) {
                        JSONArray details = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < details.length(); i++) {
                            JSONObject c = details.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            // Each server entry maps to one row, with the server's _id stored as
                            // id; month is the column that populateMonthlyEvaluation matches.
                            values.put("id", c.getString("_id"));
                            values.put("month", c.getString("month"));
                            values.put("evaluation", c.getString("evaluation"));
                            values.put("comment", c.getString("comment"));
                            values.put("student_name", c.getString("student_name"));
                            values.put("class_name", c.getString("class_name"));
                            values.put("section_name", c.getString("section_name"));
                            values.put("photo", c.getString("photo"));
                            db.insert("MonthlyStudentEval", null, values);
                            Log.e("MonthlyStudentEval", "Inserted");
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
     * Shows the first stored row whose month equals the argument ignoring case, so "March" matches
     * a stored "MARCH". With no match the details are hidden and the no-records panel shown;
     * cvMonthlyDetails is made visible only on a match and is left as it was otherwise.
     */
    public void populateMonthlyEvaluation(String month) {
        String item = "select * from MonthlyStudentEval WHERE month=?" + " COLLATE NOCASE";
        Cursor cEvaluation = db.rawQuery(item, new String[]{String.valueOf(month)});
        if (cEvaluation.getCount() != 0) {
            cvMonthlyDetails.setVisibility(View.VISIBLE);
            cEvaluation.moveToFirst();
            String strImage = cEvaluation.getString(cEvaluation.getColumnIndex("photo"));
            String strName = cEvaluation.getString(cEvaluation.getColumnIndex("student_name"));
            String strClass = cEvaluation.getString(cEvaluation.getColumnIndex("class_name"));
            String strSection = cEvaluation.getString(cEvaluation.getColumnIndex("section_name"));
            String strEvaluation = cEvaluation.getString(cEvaluation.getColumnIndex("evaluation"));
            String strComment = cEvaluation.getString(cEvaluation.getColumnIndex("comment"));
            // Config.Image is prefixed to the stored photo value, and the placeholder icon shows
            // while Picasso loads the image.
            Picasso.get().load(Config.Image + strImage).placeholder(R.mipmap.childinformation).into(imgChildImage);
            lblName.setText(String.format("%s", strName));
            // Class and section share one label, so class "5" and section "B" give "5 B".
            lblClass.setText(String.format("%s %s", strClass, strSection));
            lblComment.setText(String.format("%s", strComment));
            lblEvaluation.setText(String.format("%s", strEvaluation));
            llDetails.setVisibility(View.VISIBLE);
            llNoRecords.setVisibility(View.GONE);
        } else {
            llDetails.setVisibility(View.GONE);
            llNoRecords.setVisibility(View.VISIBLE);
        }
        cEvaluation.close();
    }

    /**
     * Lists only children attached to the evaluation module. It reads that module's belongs_to
     * from moduleList and keeps children whose own belongs_to contains it, so a module value "EV"
     * selects a child whose belongs_to is "ATT,EV". If the module row or all children are missing,
     * the list stays empty without even the prompt, and the spinner has no selected item.
     */
    void populateChildList() {
        List<String> listChild = new ArrayList<String>();
        //get access module id from database
        Cursor cModule = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.evaluation)});
        if (cModule.getCount() != 0) {
            cModule.moveToFirst();
            String strBelongsTo = cModule.getString(cModule.getColumnIndex("belongs_to"));
            String item = "select * from childs" + " WHERE instr(belongs_to, ?) > 0";
            Cursor c = db.rawQuery(item, new String[]{String.valueOf(strBelongsTo)});
            if (c.getCount() != 0) {
                listChild.add(getResources().getString(R.string.select_child));
                c.moveToFirst();
                do {
                    String name = c.getString(c.getColumnIndex("Stu_Name"));
                    listChild.add(name);
                } while (c.moveToNext());
            }
            c.close();
        }
        cModule.close();
        if (getActivity() != null) {
            ArrayAdapter<String> adapterChild = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listChild);
            adapterChild.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnChildInMonthly.setAdapter(adapterChild);
        }
    }

    /**
     * Shows a wait dialog while getSubjects runs on the worker thread, then rebuilds the subject
     * spinner on the main thread.
     */
    public class getSubjectsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        /**
         * ProgressDialog.show needs the activity, so the task must be started while attached; the
         * true and false arguments make the dialog indeterminate and not cancelable.
         */
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        /**
         * Exceptions are caught here as well as inside getSubjects, so onPostExecute still runs
         * and dismisses the dialog.
         */
        protected Void doInBackground(Void... params) {
            try {
                getSubjects();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The dialog is dismissed before populateSubjects runs, which is skipped once the fragment
         * has been detached. Setting the new adapter makes the spinner select position 0 again,
         * which resets the month.
         */
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            if (isAdded()) {
                populateSubjects();
            }
        }
    }

    /**
     * Uses the same dialog pattern around getMonthlyEvaluation, but onPostExecute only dismisses
     * the dialog: it neither reads the new rows nor updates any view.
     */
    private class getMonthlyFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        /**
         * No catch is needed here because getMonthlyEvaluation catches every Exception itself.
         */
        protected Void doInBackground(Void... params) {
            getMonthlyEvaluation();
            return null;
        }

        protected void onPostExecute(Void result) {
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
        }
    }
}
