/*
 * Lets a parent pick a child, a subject and a month, then downloads that child's scholastic
 * evaluation ratings and shows them as cards. onCreateView fills the child spinner from the local
 * childs and moduleList tables. Choosing a child looks up its ids and, when cc.isOnline() is true,
 * fetches the subject list in the background, which replaces the subjects table and then rebuilds
 * the subject spinner. Choosing a subject resolves its id. Choosing a month or pressing submit
 * checks all three choices and starts getScholasticFromServer, which stores the reply in
 * EvaluationStudent and EvaluationStdValue before populateData draws one card per student. The
 * selection fields carry ids from the listeners to the background tasks, and the database tables
 * hand results from the background thread back to the UI thread.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class EvaluationScholastic extends Fragment
{
    Spinner spnChild,spnSubject,spnMonth;
    Button btnSubmit;
    /**
     * Set in onAttach, which runs before onCreateView, so every later use of con in this fragment
     * sees the host context.
     */
    Context con;
    /**
     * One writable handle, opened in onCreateView, is shared by the listeners, the UI-thread
     * builders and both background tasks.
     */
    SQLiteDatabase Evaluationdb;
    DatabaseAdapter EvaluationDbA;
    /**
     * child_id, strClassID and strSectionID come from the selected child's row, strSubjectID from
     * the selected subject's row, and month is the selected month's text. All are sent in request
     * URLs. response is set to "1" only when an evaluation reply has responsecode "1".
     */
    String strClassID,strSectionID,child_id="",strSubjectID = "", month = "",response="";
    CommonClass cc;
    /**
     * llScholasticDetails holds the generated cards, llDetails and llNoRecords are the two panels
     * toggled after a load, and llRatings is rebuilt for each card in populateData.
     */
    LinearLayout llScholasticDetails,llDetails,llNoRecords,llRatings;
    /**
     * Formats ratings with one decimal place, so a rating of 4 shows as "4.0" and 3.75 shows as
     * "3.8".
     */
    NumberFormat numberFormat = new DecimalFormat("0.0");
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.con=context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootview=inflater.inflate(R.layout.evaluation_scholocatic_fragment,container,false);
        // The database must be open before populateChildList runs below, because that method
        // queries it straight away.
        EvaluationDbA=new DatabaseAdapter(con);
        Evaluationdb=EvaluationDbA.getWritableDatabase();
        cc=new CommonClass(con);
        spnChild=rootview.findViewById(R.id.spnChildInScholastic);
        spnSubject=rootview.findViewById(R.id.spnSubjectInScholastic);
        spnMonth=rootview.findViewById(R.id.spnMonthInScholastic);
        btnSubmit=rootview.findViewById(R.id.btnSubmitInScholastic);
        llScholasticDetails=rootview.findViewById(R.id.llScholasticDetails);
        llDetails=rootview.findViewById(R.id.llDetailsInScholastic);
        llNoRecords=rootview.findViewById(R.id.llNoRecordsInScholastic);
        // The font is loaded once here and captured by the three spinner listeners, which restyle
        // the shown item each time a selection changes.
        final Typeface tf = Typeface.createFromAsset(con.getAssets(), "fonts/Product Sans Regular.ttf");



        // Runs after spnChild is bound. When no child matches, the spinner gets an empty adapter
        // and every later validation path stops at its null-selection check.
        populateChildList();

        spnChild.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try
                {
                    // Position 0 is the "select child" prompt, which populateChildList adds ahead
                    // of the names whenever at least one child exists.
                    if(spnChild.getSelectedItemPosition() == 0)
                    {
                        spnChild.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        // Going back to the prompt returns subject and month to their first items
                        // and hides both result panels, so no old cards stay on screen without a
                        // child chosen.
                        spnSubject.setSelection(0);
                        spnMonth.setSelection(0);
                        llDetails.setVisibility(View.GONE);
                        llNoRecords.setVisibility(View.GONE);

                    }
                    else
                    {
                        spnChild.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_color));
                        // A newly picked child also resets subject and month, so the next request
                        // cannot pair this child with a subject or month chosen earlier.
                        spnSubject.setSelection(0);
                        spnMonth.setSelection(0);
                        // The child is matched by display name. If two rows share a name, the
                        // first row returned supplies the ids.
                        Cursor childCursor=Evaluationdb.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChild.getSelectedItem().toString()});
                        // When no row matches, the ids from the previous child stay in the fields.
                        if(childCursor.getCount()!=0) {
                            childCursor.moveToFirst();
                            child_id=childCursor.getString(childCursor.getColumnIndex("Stu_Id"));
                            strClassID=childCursor.getString(childCursor.getColumnIndex("class_id"));
                            strSectionID=childCursor.getString(childCursor.getColumnIndex("section_id"));
                        }
                        childCursor.close();

                        // The subject list is only refreshed when cc.isOnline() is true. Otherwise
                        // no request is made and the subject spinner keeps its current adapter.
                        if(cc.isOnline())
                        {
                            new getSubjectsFromServer().execute();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spnSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try
                {

                    // Position 0 is the "select subject" prompt, which populateSubjects always
                    // puts first.
                    if(spnSubject.getSelectedItemPosition() == 0)
                    {
                        spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        // Clearing the month forces the user to pick a month again before any
                        // request for this subject.
                        spnMonth.setSelection(0);
                    }
                    else
                    {
                        spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_color));
                        spnMonth.setSelection(0);
                        // The name check skips the lookup when the shown item is the prompt text,
                        // so strSubjectID is only replaced by a real subject's id.
                        if(!spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject))) {
                            // The subject is matched by name. The first matching row wins, and
                            // when no row matches the previous strSubjectID is kept.
                            Cursor subjectCursor = Evaluationdb.rawQuery("SELECT * FROM subjects WHERE Subject_Name=?", new String[]{spnSubject.getSelectedItem().toString()});
                            if (subjectCursor.getCount() != 0) {
                                subjectCursor.moveToFirst();
                                strSubjectID = subjectCursor.getString(subjectCursor.getColumnIndex("Subject_Id"));
                                Log.e("selectedSubject", strSubjectID);
                            }
                            subjectCursor.close();
                        }
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spnMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try
                {
                    // Index 0 of R.array.Months is the month prompt. Choosing it hides both result
                    // panels.
                    if(spnMonth.getSelectedItemPosition() == 0)
                    {
                        spnMonth.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        llDetails.setVisibility(View.GONE);
                        llNoRecords.setVisibility(View.GONE);
                    }
                    else
                    {
                        spnMonth.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.text_color));
                        if(cc.isOnline())
                        {


                            // getSelectedItem is null when the child adapter is empty. In that
                            // case nothing is validated and no request is sent.
                            if(spnChild.getSelectedItem()!=null) {
                                // Child, subject and month are checked in that order. Only the
                                // first spinner still on its prompt (or empty) is marked, and no
                                // request is sent.
                                if (spnChild.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) || spnChild.getAdapter().isEmpty()) {
                                    TextView errorText = (TextView) spnChild.getSelectedView();
                                    // A non-null error string makes the TextView show its error
                                    // indicator, and the red prompt text makes the missing choice
                                    // visible.
                                    errorText.setError("");
                                    errorText.setTextColor(Color.RED);
                                    errorText.setText(getResources().getString(R.string.select_child));
                                } else {
                                    if (spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject)) || spnSubject.getAdapter().isEmpty()) {
                                        TextView errorText = (TextView) spnSubject.getSelectedView();
                                        errorText.setError("");
                                        errorText.setTextColor(Color.RED);
                                        errorText.setText((getResources().getString(R.string.select_subject)));
                                    } else {
                                        if (spnMonth.getSelectedItem().toString().equals(getResources().getStringArray(R.array.Months)[0]) || spnMonth.getAdapter().isEmpty()) {
                                            TextView errorText = (TextView) spnMonth.getSelectedView();
                                            errorText.setError("");
                                            errorText.setTextColor(Color.RED);
                                            errorText.setText(getResources().getStringArray(R.array.Months)[0]);
                                        } else {
                                            // The month text is sent exactly as it appears in the
                                            // spinner, as the last segment of the evaluation URL.
                                            month=spnMonth.getSelectedItem().toString();
                                            // Each run builds a new AsyncTask, because an
                                            // AsyncTask instance can only be executed once.
                                            new getScholasticFromServer().execute();
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // When offline, an alert is shown and the current cards stay as they
                            // are.
                            cc.showAlertForInternet();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Submit repeats the month listener's checks, so the same child, subject and month can be
        // requested again without changing the month.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cc.isOnline())
                {


                    // As in the month listener, an empty child list gives a null selection and the
                    // click does nothing.
                    if(spnChild.getSelectedItem()!=null) {
                        if (spnChild.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) || spnChild.getAdapter().isEmpty()) {
                            TextView errorText = (TextView) spnChild.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_child));
                        } else {
                            if (spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject)) || spnSubject.getAdapter().isEmpty()) {
                                TextView errorText = (TextView) spnSubject.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);
                                errorText.setText((getResources().getString(R.string.select_subject)));
                            } else {
                                if (spnMonth.getSelectedItem().toString().equals(getResources().getStringArray(R.array.Months)[0]) || spnMonth.getAdapter().isEmpty()) {
                                    TextView errorText = (TextView) spnMonth.getSelectedView();
                                    errorText.setError("");
                                    errorText.setTextColor(Color.RED);
                                    errorText.setText(getResources().getStringArray(R.array.Months)[0]);
                                } else {
                                    month=spnMonth.getSelectedItem().toString();
                                    new getScholasticFromServer().execute();
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Shown only when cc.isOnline() is false. No validation happens in that case.
                    cc.showAlertForInternet();
                }
            }
        });

        return rootview;
    }

    /**
     * Builds the child list by reading the evaluation module's belongs_to value and keeping
     * children whose own belongs_to contains it as a substring, via instr. The prompt goes first
     * only when at least one child matches. Otherwise the list stays empty.
     */
    void populateChildList()
    {
        List<String> childs=new ArrayList<>();
        // The module row is keyed by the localized evaluation string, so the lookup depends on
        // that resource text matching the stored module_name.
        Cursor moduleCursor=Evaluationdb.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.evaluation)});
        if(moduleCursor.getCount()!=0) {
            moduleCursor.moveToFirst();
            String belongsTo = moduleCursor.getString(moduleCursor.getColumnIndex("belongs_to"));
            // instr returns the 1-based position of the match or 0 when there is none. A
            // belongs_to of "1,2" therefore matches the value "2" at position 3, which is greater
            // than 0.
            Cursor childCursor = Evaluationdb.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{belongsTo});

            if (childCursor.getCount() != 0) {
                childs.add(getResources().getString(R.string.select_child));
                childCursor.moveToFirst();

                do {
                    childs.add(childCursor.getString(childCursor.getColumnIndex("Stu_Name")));
                } while (childCursor.moveToNext());
            }
            childCursor.close();
        }
        moduleCursor.close();

        // The adapter is set even when the list is empty, which replaces any earlier list.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(con, android.R.layout.simple_spinner_item, childs);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChild.setAdapter(dataAdapter);
    }

    /**
     * Runs on the background thread of getSubjectsFromServer. It asks for the subjects of
     * strClassID and rewrites the subjects table from the reply.
     */
    void getSubjects()
    {
        try
        {
            Jsonfunctions sh = new Jsonfunctions();

            Log.e("StudentEvaluation", Config.ip+"SubjectsList_api/subjectList"+"/Class_Id/"+strClassID);
            // strClassID is whatever the last child lookup stored. If no child lookup has
            // succeeded yet, it is still null.
            String jsonStr = sh.makeServiceCall(Config.ip+"SubjectsList_api/subjectList"+"/Class_Id/"+strClassID, 1);
            if (jsonStr != null)
            {
                try {
                    JSONObject jsonobject = new JSONObject(jsonStr);
                    // The table is cleared only after the reply parses as JSON. A reply with any
                    // code other than "1" therefore leaves it empty, while a null reply or a parse
                    // error keeps the old rows.
                    Evaluationdb.delete("subjects", null, null);
                    if(jsonobject.getString("responsecode").equals("1"))
                    {
                        JSONArray dataArray = jsonobject.getJSONArray("result_arr");

                        // Each entry becomes one row. Rows from the same reply are inserted in
                        // order without any duplicate check.
                        for(int i=0;i<dataArray.length(); i++)
                        {
                            JSONObject result = dataArray.getJSONObject(i);
                            ContentValues values=new ContentValues();
                            values.put("Subject_Id",result.getString("subject_id"));
                            values.put("Subject_Name",result.getString("name"));
                            Evaluationdb.insert("subjects",null,values);
                            Log.e("Inserted Db","Subject");
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {Log.e("ServiceHandler", "Couldn't get any data from the url");}

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the subject spinner from the subjects table. The prompt is always at position 0 and
     * is the only item when the table is empty, which keeps the subject listener's position-0 rule
     * true.
     */
    void populateSubjects()
    {
        List<String> subjectList=new ArrayList<>();
        Cursor subjectCursor=Evaluationdb.rawQuery("SELECT * FROM subjects",null);
        if(subjectCursor.getCount()!=0)
        {
            subjectList.add(getResources().getString(R.string.select_subject));
            subjectCursor.moveToFirst();
            do
            {
                subjectList.add(subjectCursor.getString(subjectCursor.getColumnIndex("Subject_Name")));
            }while(subjectCursor.moveToNext());
        } else
        {
            subjectList.add(getResources().getString(R.string.select_subject));
        }
        subjectCursor.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(con, android.R.layout.simple_spinner_item, subjectList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter resets the selection to position 0, which returns the subject
        // spinner to its prompt.
        spnSubject.setAdapter(dataAdapter);
    }

    /**
     * Runs on the background thread of getScholasticFromServer. It fetches ratings for child_id,
     * strSubjectID and month and stores them for populateData to read on the UI thread.
     */
    private void getScholasticDetails()
    {
        try
        {
            Jsonfunctions sh = new Jsonfunctions();
            String jsonStr = sh.makeServiceCall(Config.ip+"Curriculum_api/childScholasticEvaluation"+"/student_id/"+ child_id+"/subject_id/"+ strSubjectID+"/month/"+ month, 1);
            Log.e("ScholasticDownload", Config.ip+"Curriculum_api/childScholasticEvaluation"+"/student_id/"+ child_id+"/subject_id/"+ strSubjectID+"/month/"+ month);
            // Both tables are cleared before the reply is read, so a failed request or a reply
            // with any other code leaves them empty and populateData then shows the no-records
            // panel instead of the previous selection's cards.
            Evaluationdb.delete("EvaluationStudent",null,null);
            Evaluationdb.delete("EvaluationStdValue",null,null);
            if (jsonStr != null)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Only responsecode "1" fills the tables. Any other code leaves them as
                    // cleared above.
                    if(jsonObj.getString("responsecode").equals("1"))
                    {
                        response="1";
                        JSONArray dataArray = jsonObj.getJSONArray("result_arr");
                        // For each student entry, that student's ratings are inserted first and
                        // the student row afterwards. A missing key throws JSONException, which
                        // ends the loop and keeps the rows already inserted.
                        for (int i = 0; i <dataArray.length(); i++)
                        {
                            JSONObject c = dataArray.getJSONObject(i);
                            ContentValues cv=new ContentValues();
                            cv.put("id",c.getString("_id"));
                            cv.put("student_id",c.getString("student_id"));
                            // The student id is kept separately because it is the only link
                            // between each rating row and its student row.
                            String student_id=c.getString("student_id");
                            cv.put("class_id",c.getString("class_id"));
                            cv.put("section_id",c.getString("section_id"));
                            cv.put("subject_id",c.getString("subject_id"));
                            cv.put("month",c.getString("month"));
                            cv.put("approve_status",c.getString("approve_status"));
                            cv.put("approved_by",c.getString("approved_by"));
                            cv.put("added_on",c.getString("added_on"));
                            cv.put("added_by",c.getString("added_by"));
                            cv.put("updated_on",c.getString("updated_on"));
                            cv.put("student_name",c.getString("student_name"));
                            cv.put("class_name",c.getString("class_name"));
                            cv.put("section_name",c.getString("section_name"));
                            cv.put("photo",c.getString("photo"));
                            JSONArray ratingsArray=c.getJSONArray("ratings");
                            for(int j=0;j<ratingsArray.length();j++)
                            {
                                JSONObject ratingObject=ratingsArray.getJSONObject(j);
                                ContentValues cvTopic=new ContentValues();
                                // Rating rows carry no evaluation id, so populateData groups them
                                // only by student_id.
                                cvTopic.put("student_id",student_id);
                                cvTopic.put("topic_id",ratingObject.getString("topic_id"));
                                cvTopic.put("topic",ratingObject.getString("topic"));
                                cvTopic.put("rating",ratingObject.getString("rating"));
                                Evaluationdb.insert("EvaluationStdValue",null,cvTopic);
                                Log.e("EvaluationStdValue","inserted");
                            }
                            Evaluationdb.insert("EvaluationStudent",null,cv);
                            Log.e("EvaluagtionStudent","inserted");

                        }
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a blocking progress dialog, runs getScholasticDetails off the UI thread, then redraws
     * the cards from the tables it filled.
     */
    private class getScholasticFromServer extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The last two arguments make the dialog indeterminate and not cancelable, so the user
            // cannot change the spinners while a request is running.
            authProgressDialog = ProgressDialog.show(con, "", getResources().getString(R.string.pls_wait), true, false);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Network and database writes run here, so none of the views are touched until
            // onPostExecute.
            getScholasticDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (authProgressDialog != null)
            {
                authProgressDialog.dismiss();
            }

           // A fragment detached meanwhile has no resources to build the cards with.
           if (isAdded())
           {
               populateData();
           }

        }
    }

    /**
     * Rebuilds the results area from the EvaluationStudent table. Each student row gets a white
     * card with a photo, name and class header, a separator line and that student's ratings. No
     * rows means the no-records panel is shown instead.
     */
    private void populateData(){
        // Removing the old cards first means each run shows only the latest reply, never cards
        // added on top of an earlier load.
        llScholasticDetails.removeAllViews();
        final Typeface tf = Typeface.createFromAsset(con.getAssets(), "fonts/Product Sans Regular.ttf");
        Cursor evaluationCursor = Evaluationdb.rawQuery("SELECT * FROM EvaluationStudent", null);
        if (evaluationCursor.getCount() != 0)
        {   Log.e("FROM HERE","FROM HERE");
            evaluationCursor.moveToFirst();
            do {
                String photo = evaluationCursor.getString(evaluationCursor.getColumnIndex("photo"));
                String student_name = evaluationCursor.getString(evaluationCursor.getColumnIndex("student_name"));
                String class_name = evaluationCursor.getString(evaluationCursor.getColumnIndex("class_name"));
                String section_name = evaluationCursor.getString(evaluationCursor.getColumnIndex("section_name"));
                String student_id = evaluationCursor.getString(evaluationCursor.getColumnIndex("student_id"));

                CardView mainCardLayout = new CardView(con);
                LinearLayout.LayoutParams lpMainCard = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpMainCard.setMargins(0, 0, 0, 0);
                mainCardLayout.setLayoutParams(lpMainCard);
                // Radius, padding and the 250 size below are raw values, which the platform
                // applies as pixels.
                mainCardLayout.setRadius(9);
                mainCardLayout.setContentPadding(15, 15, 15, 15);
                mainCardLayout.setCardBackgroundColor(Color.WHITE);
                mainCardLayout.setCardElevation(0);
                LinearLayout childLayout = new LinearLayout(con);
                LinearLayout.LayoutParams lpLayout1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                childLayout.setOrientation(LinearLayout.VERTICAL);
                childLayout.setLayoutParams(lpLayout1);
                RelativeLayout rlForImageandName=new RelativeLayout(con);
                // The fixed ids let the RelativeLayout rules below refer to sibling views. Each
                // card has its own RelativeLayout, so repeating the same ids across cards does not
                // mix up the rules.
                rlForImageandName.setId(292);
                rlForImageandName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ImageView image = new ImageView(con);
                image.setBackground(getResources().getDrawable(R.mipmap.new_profile_bg));
                image.setId(200);
                RelativeLayout.LayoutParams lpForImage = new RelativeLayout.LayoutParams(250, 250);
                lpForImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                image.setPadding(20, 20, 20, 20);
                lpForImage.leftMargin = 10;
                image.setLayoutParams(lpForImage);

                // Picasso loads the photo asynchronously from Config.Image followed by the stored
                // path, showing the placeholder until the image arrives or if loading fails.
                Picasso.get()
                        .load(Config.Image + photo)
                        .placeholder(R.mipmap.childinformation)
                        .into(image);


                TextView stud_name = new TextView(con);
                stud_name.setId(700);
                RelativeLayout.LayoutParams tvstud_name = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The name sits to the right of the image, which these rules find by id 200.
                tvstud_name.addRule(RelativeLayout.RIGHT_OF, image.getId());
                tvstud_name.setMargins(50, 60, 0, 0);
                stud_name.setLayoutParams(tvstud_name);
                stud_name.setText(student_name);
                stud_name.setTypeface(tf);
                stud_name.setTextColor(getResources().getColor(R.color.text_color));
                stud_name.setTextSize(18);

                TextView stud_class = new TextView(con);
                stud_class.setId(800);
                RelativeLayout.LayoutParams tvstud_class = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvstud_class.addRule(RelativeLayout.RIGHT_OF, image.getId());
                // The class line sits below the name (id 700) and to the right of the photo.
                tvstud_class.addRule(RelativeLayout.BELOW, stud_name.getId());
                tvstud_class.setMargins(50, 10, 0, 40);
                stud_class.setLayoutParams(tvstud_class);
                // Class and section are joined with two spaces, so class "5" and section "A" read
                // "5  A".
                String cs_name = String.format("%s  %s", class_name, section_name);

                stud_class.setText(cs_name);
                stud_class.setTypeface(tf);
                stud_class.setTextColor(getResources().getColor(R.color.text_color));
                stud_class.setTextSize(18);


                // llRatings is a field because inflateIntoCard fills it; it must be recreated for
                // each student before inflateIntoCard runs, or ratings would go into the previous
                // card.
                llRatings = new LinearLayout(con);
                LinearLayout.LayoutParams llRatingsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llRatings.setOrientation(LinearLayout.VERTICAL);
                llRatings.setLayoutParams(llRatingsParams);


                LinearLayout separatorLine = new LinearLayout(con);
                LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                line.setMargins(50, 50, 50, 50);
                separatorLine.setLayoutParams(line);
                separatorLine.setBackgroundColor(getResources().getColor(R.color.new_color_12));
                // Ratings are picked by this student's id. When no rows exist, llRatings stays
                // empty and the card shows only its header.
                Cursor EvaluationdbRating = Evaluationdb.rawQuery("SELECT * FROM EvaluationStdValue WHERE student_id=?", new String[]{student_id});
                if (EvaluationdbRating.getCount() != 0) {

                    inflateIntoCard(EvaluationdbRating);

                }
                EvaluationdbRating.close();
                // Views are added only after inflateIntoCard has filled llRatings, giving the
                // order header, separator, ratings.
                rlForImageandName.addView(image);
                rlForImageandName.addView(stud_name);
                rlForImageandName.addView(stud_class);
                childLayout.addView(rlForImageandName);
                childLayout.addView(separatorLine);
                childLayout.addView(llRatings);
                mainCardLayout.addView(childLayout);
                llScholasticDetails.addView(mainCardLayout);


            } while (evaluationCursor.moveToNext());
            // Shown only after at least one card has been built.
            llDetails.setVisibility(View.VISIBLE);
            llNoRecords.setVisibility(View.GONE);

        } else {
            // An empty table, whether from a failed request or a code other than "1", shows the
            // no-records panel.
            llDetails.setVisibility(View.GONE);
            llNoRecords.setVisibility(View.VISIBLE);
        }
        evaluationCursor.close();


    }
    /**
     * Fills llRatings with one ratings_card per row, starting from the first row. The cursor must
     * not be empty and is left open here.
     */
    void inflateIntoCard(Cursor EvaluationdbRating)
    {
        // The null check only protects against a missing cursor. populateData passes a cursor only
        // after checking that it has rows.
        if(EvaluationdbRating!=null) {
            // Clearing first means that calling this twice on the same llRatings does not stack
            // two sets of rows.
            llRatings.removeAllViews();
            // Moving to the first row is required because the do-while reads the current row
            // before it advances.
            EvaluationdbRating.moveToFirst();
            do {
                View mainstudchild = null;

                mainstudchild = getLayoutInflater().inflate(R.layout.ratings_card, null);
                TextView topic = mainstudchild.findViewById(R.id.topic);
                TextView ratingNo = mainstudchild.findViewById(R.id.ratingNo);
                RatingBar rating = mainstudchild.findViewById(R.id.rateingbar);
                String ratingvalue = EvaluationdbRating.getString(EvaluationdbRating.getColumnIndex("rating"));
                // The rating text must parse as a number. A stored "3.5" shows as "3.5", and the
                // RatingBar below gets 3.5f from the same text.
                ratingNo.setText(numberFormat.format(Double.parseDouble(ratingvalue)));
                String topicS = EvaluationdbRating.getString(EvaluationdbRating.getColumnIndex("topic"));
                String ratingS = EvaluationdbRating.getString(EvaluationdbRating.getColumnIndex("rating"));
                topic.setText(topicS);
                rating.setRating(Float.parseFloat(ratingS));
                llRatings.addView(mainstudchild);
            } while (EvaluationdbRating.moveToNext());
        }
    }

    /**
     * Shows a blocking progress dialog, refreshes the subjects table through getSubjects off the
     * UI thread, then rebuilds the subject spinner.
     */
    public class getSubjectsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(con, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // The extra catch keeps any exception that escapes getSubjects from ending the
                // background run, so onPostExecute still dismisses the dialog.
                getSubjects();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is always created in onPreExecute, so it is dismissed here without a null
            // check.
            authProgressDialog.dismiss();
            // A fragment detached meanwhile has no resources to build the list with.
            if (isAdded()) {
                populateSubjects();
            }

        }
    }
}
