/*
 * Shows a parent's children and, for the chosen child, the assignments of a chosen subject,
 * keeping subjects and assignments in local SQLite tables that are refilled from a web service.
 * Choosing a child copies its class, section and branch ids into fields. A background task then
 * fetches the academic year and subjects, fills the subject spinner from the table, and chains a
 * second task that replaces the assignment rows. Choosing a subject queries those rows and binds
 * them through a cursor adapter whose rows expand on tap and open or download the attached
 * document, reporting progress through a cached dialog and the shared bookAvail flag.
 */
package obretec.valuetech.parentapp_qimam;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * Holds one database handle for its whole life; every query, the spinner listeners and the
 * background tasks' inserts and deletes all go through the same db field.
 */
public class AssignmentFragment extends Fragment {

    SQLiteDatabase db;
    String branch_id;
    DatabaseAdapter dbh;
    final int MY_PERMISSIONS_REQUEST = 1;
    CommonClass cc;
    ListView lstHomeWork;
    Spinner spnSubject, spnChilds;
    /**
     * Empty until a child is chosen, then set from that child's row in the childs table;
     * getSubjects and getAssignment build their request paths from these values.
     */
    String Stu_Id = "";
    String strClassID = "", strSectionID = "";
    LinearLayout llDetails, llNoRecords;
    TextView lblNoRecords;
    private ProgressDialog mProgressDialog;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Keyed by dialog id; showDialog fills it and dismissDialog removes the entry, so a cached
     * entry means a download dialog is currently up.
     */
    SparseArray<Dialog> mDialogs = new SparseArray<Dialog>();
    /**
     * Set to 1 when a row's document is opened or its download is started, and to 0 when the row
     * has no document; DownloadFileAsync's onPostExecute reads it to choose the success or failure
     * alert.
     */
    int bookAvail = 0;
    /**
     * Shared by every bound row and counted up on each bindView call, so row colours follow the
     * order rows are bound in, not their list positions.
     */
    int colorIndex = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.assignments, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // The same writable handle is used on the main thread and inside the AsyncTasks'
        // doInBackground methods.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());


        lstHomeWork = rootView.findViewById(R.id.lstAssignment);
        spnSubject = rootView.findViewById(R.id.spnSubjectInAssignment);
        spnChilds = rootView.findViewById(R.id.spnChildsInAssignment);
        lblNoRecords = rootView.findViewById(R.id.lblNoRecordsInAssignment);
        llDetails = rootView.findViewById(R.id.llDetailsInAssignment);
        llNoRecords = rootView.findViewById(R.id.llNoRecordsInAssignment);




        // Loaded once and captured by both spinner listeners, which restyle the selected-item text
        // with it on every selection.
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
        // Works through static views on MainMenu, so that activity's header label and buttons must
        // already be set when this view is built.
        MainMenu.changeHeader(getResources().getString(R.string.Assignments));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);


        // Runtime permission requests only apply from Android 6.0 on; the answer arrives later in
        // onRequestPermissionsResult, and the view is built without waiting for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST);
            }
        }
        // Filled before the listeners are attached; when at least one child exists, position 0
        // holds the select-child prompt that the listener below treats as no selection.
        populateChildList();


        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                // Position 0 is the prompt row: the spinner is restyled as unselected, the subject
                // spinner goes back to its prompt and both result panels are hidden.
                if (spnChilds.getSelectedItemPosition() == 0) {
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) adapter.getChildAt(0)).setTextSize(18);
                    ((TextView) adapter.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapter.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    spnSubject.setSelection(0);
                    llNoRecords.setVisibility(View.GONE);
                    llDetails.setVisibility(View.GONE);
                } else {
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) adapter.getChildAt(0)).setTextSize(18);
                    ((TextView) adapter.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapter.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));



                    // Looked up by display name, so when two children share a name the first row
                    // wins; when no row matches, the id fields keep their earlier values.
                    Cursor dbCursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?",
                            new String[]{spnChilds.getSelectedItem().toString()});
                    if (dbCursor.getCount() != 0) {
                        dbCursor.moveToFirst();
                        Stu_Id = dbCursor.getString(dbCursor.getColumnIndex("Stu_Id"));
                        strClassID = dbCursor.getString(dbCursor.getColumnIndex("class_id"));
                        strSectionID = dbCursor.getString(dbCursor.getColumnIndex("section_id"));
                        branch_id = dbCursor.getString(dbCursor.getColumnIndex("branch_id"));
                    }
                    dbCursor.close();
                    // The old assignment list is hidden until a subject is chosen again for the
                    // new child.
                    lstHomeWork.setVisibility(View.GONE);

                    // Offline, nothing is fetched and the subject spinner keeps whatever entries
                    // it held before.
                    if (cc.isOnline()) {
                        new getSubjectsFromServer().execute();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spnSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1, int pos, long arg3) {
                // Position 0 is the subject prompt; only the styling is reset and the list is left
                // as it is.
                if (spnSubject.getSelectedItemPosition() == 0) {
                    spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) adapter.getChildAt(0)).setTextSize(18);
                    ((TextView) adapter.getChildAt(0)).setTypeface(tf);
                    ((TextView) adapter.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                } else {
                    // A subject picked while no child is chosen is pushed back to the prompt with
                    // a toast, because the class and section ids may still be unset.
                    if (spnChilds.getSelectedItemPosition() != 0) {
                        spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) adapter.getChildAt(0)).setTextSize(18);
                        ((TextView) adapter.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapter.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        // Guards against a later row whose text equals the prompt string, which
                        // then just hides the list.
                        if (spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject))) {
                            lstHomeWork.setVisibility(View.GONE);
                        } else {
                            //for subject_id in dbase
                            Cursor dbSubId = db.rawQuery("SELECT * FROM assignment WHERE subject_id IN (SELECT Subject_Id FROM subjects WHERE " +
                                    "Subject_Name=?)", new String[]{spnSubject.getSelectedItem().toString()});

                            if (dbSubId.getCount() != 0) {
                                //If records found
                                lblNoRecords.setVisibility(View.GONE);
                                lstHomeWork.setVisibility(View.VISIBLE);
                                // The cursor is handed to the adapter and not closed here, since
                                // the list reads rows from it while it is displayed.
                                MyAdapter adapter1 = new MyAdapter(getActivity(), dbSubId);
                                lstHomeWork.setAdapter(adapter1);
                                llDetails.setVisibility(View.VISIBLE);
                                llNoRecords.setVisibility(View.GONE);

                            } else {
                                llDetails.setVisibility(View.GONE);
                                llNoRecords.setVisibility(View.VISIBLE);
                                lblNoRecords.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        spnSubject.setSelection(0);
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_child), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        return rootView;
    }

    /**
     * Rebuilds the subject spinner from the local subjects table, putting the prompt at position 0
     * ahead of the names in table order.
     */
    void populateSubjects() {
        List<String> list = new ArrayList<String>();
        Cursor dbCursor = db.rawQuery("SELECT * FROM subjects", null);
        if (dbCursor.getCount() != 0) {
            dbCursor.moveToFirst();
            list.add(getResources().getString(R.string.select_subject));
            do {
                String subs_name = dbCursor.getString(dbCursor.getColumnIndex("Subject_Name"));
                list.add(subs_name);
            } while (dbCursor.moveToNext());
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSubject.setAdapter(dataAdapter);
        } else {
            // With an empty table the spinner gets one blank entry and no prompt, so it sits at
            // position 0 and the subject listener only restyles.
            list.add("");
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSubject.setAdapter(dataAdapter);
        }
        dbCursor.close();
    }


    /**
     * Started on each child selection when online: shows a wait dialog, refreshes academic year
     * and subjects off the main thread, then fills the spinner and starts the assignment fetch.
     */
    public class getSubjectsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        protected void onPreExecute() {
            // The two trailing arguments make the dialog indeterminate and not cancelable, so the
            // screen is blocked until onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);

        }
        protected Void doInBackground(Void... param) {

            try {

                // The academic year is requested before the subjects; an exception thrown by it
                // skips getSubjects entirely for this run.
                cc.getAcademicYear(branch_id);
                getSubjects();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void param) {
            // If the fragment was detached meanwhile, nothing below runs: the dialog stays, the
            // spinner is not rebuilt and no assignment fetch starts.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateSubjects();
                // Chaining here means assignment rows are requested only after the subjects have
                // been stored and shown.
                new getAssignmentFromServer().execute();
            }

        }
    }

    /**
     * Replaces the subjects table with the server's list for strClassID; it runs on the background
     * thread of getSubjectsFromServer.
     */
    void getSubjects() {
        try {
            String jsonString;
            Jsonfunctions jFunctions = new Jsonfunctions();
            String strUrlParams = "SubjectsList_api/subjectList/Class_Id/" + strClassID;


            jsonString = jFunctions.makeServiceCall(Config.ip + strUrlParams, 1);
            if (jsonString != null) {
                try {
                    JSONObject jRootObject = new JSONObject(jsonString);
                    // The delete comes after the text parses as JSON but before the response code
                    // is checked: a reply with responsecode other than "1" leaves the table empty,
                    // while text that fails to parse throws first and the old rows stay.
                    db.delete("subjects", null, null);
                    String strCode = jRootObject.getString("responsecode");
                    if (strCode.equals("1")) {
                        JSONArray jsonEmbeddedArray = jRootObject.getJSONArray("result_arr");
                        // A JSONException part way through, such as an entry missing "name", stops
                        // the loop and keeps the rows already inserted.
                        for (int i = 0; i < jsonEmbeddedArray.length(); i++) {
                            JSONObject loginObject = null;
                            loginObject = jsonEmbeddedArray.getJSONObject(i);
                            ContentValues insertValues = new ContentValues();

                            insertValues.put("Subject_Id", loginObject.getString("subject_id"));
                            insertValues.put("Subject_Name", loginObject.getString("name"));
                            db.insert("subjects", null, insertValues);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With no response at all the table is left untouched and the spinner shows the
                // previous subjects.
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the assignment table for the current class, section and the academic year id kept
     * in PrefManager; for class 5, section 2 and year 9 the path is
     * "Homework_api/assignment/class_id/5/section_id/2/ac_id/9" appended to Config.ip.
     */
    void getAssignment() {
        try {
            String jsonString;
            PrefManager pref = new PrefManager(getContext());
            Jsonfunctions jFunctions = new Jsonfunctions();
            String strUrlParams = "Homework_api/assignment/class_id/" + strClassID + "/section_id/" +
                    strSectionID + "/ac_id/" + pref.getAc_Id();

            jsonString = jFunctions.makeServiceCall(Config.ip + strUrlParams, 1);
            if (jsonString != null) {
                try {
                    JSONObject jRootObject = new JSONObject(jsonString);

                    // Same order as in getSubjects: parsed JSON with a non-"1" code empties the
                    // table, while unparsable text keeps the old rows.
                    db.delete("assignment", null, null);
                    String strCode = jRootObject.getString("responsecode");
                    if (strCode.equals("1")) {
                        JSONArray jsonEmbeddedArray = jRootObject.getJSONArray("result_arr");
                        for (int i = 0; i < jsonEmbeddedArray.length(); i++) {
                            JSONObject loginObject = null;
                            loginObject = jsonEmbeddedArray.getJSONObject(i);
                            ContentValues insertValues = new ContentValues();
                            // Each entry must carry all six keys; getString throws on a missing
                            // one, ending the loop with the earlier rows kept.
                            insertValues.put("assignment_id", loginObject.getString("assignment_id"));
                            insertValues.put("subject_id", loginObject.getString("subject_id"));
                            insertValues.put("title", loginObject.getString("title"));
                            insertValues.put("description", loginObject.getString("description"));
                            insertValues.put("assignment_doc_url", loginObject.getString("assignment_doc_url"));
                            insertValues.put("due_date", loginObject.getString("due_date"));

                            db.insert("assignment", null, insertValues);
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
     * Only blocks the screen while getAssignment runs; the list is not re-queried here, so new
     * rows appear the next time a subject is selected.
     */
    public class getAssignmentFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);

        }

        protected Void doInBackground(Void... param) {
            try {
                getAssignment();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void param) {
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
        }
    }

    /**
     * Lists the children allowed to use the homework or assignments module, prefixed by the
     * select-child prompt when any are found.
     */
    void populateChildList() {
        List<String> list = new ArrayList<String>();
        // Either module name matches, and only the first matching row's belongs_to value is used.
        Cursor dbCursor = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=? OR module_name=?",
                new String[]{getString(R.string.Homework), getString(R.string.Assignments)});
        if (dbCursor.getCount() != 0) {
            dbCursor.moveToFirst();
            String belongs_to = dbCursor.getString(dbCursor.getColumnIndex("belongs_to"));

            // instr makes this a substring test, so every child whose belongs_to text contains the
            // module's value is listed; a null value is passed as the text "null" by
            // String.valueOf.
            Cursor dbCursor1 = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0",
                    new String[]{String.valueOf(belongs_to)});

            // The prompt is added only when a child was found, so with no module row or no
            // children the spinner ends up with no entries at all.
            if (dbCursor1.getCount() != 0) {
                list.add(getResources().getString(R.string.select_child));
                dbCursor1.moveToFirst();
                do {
                    String stu_name = dbCursor1.getString(dbCursor1.getColumnIndex("Stu_Name"));
                    list.add(stu_name);
                } while (dbCursor1.moveToNext());
            }
            dbCursor1.close();
        }
        dbCursor.close();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChilds.setAdapter(dataAdapter);

    }


    /**
     * Binds assignment rows from the cursor built in the subject listener into item_homework
     * views, each with a collapsible description and a document link.
     */
    private class MyAdapter extends ResourceCursorAdapter {

        public MyAdapter(Context context, Cursor c) {
            super(context, R.layout.item_homework, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.item_homework, parent, false);
        }


        /**
         * Runs for each row shown, including views being reused for another row, so listeners and
         * the collapsed state are set afresh on every call.
         */
        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            try {


                if (cursor.getCount() != 0) {


                    final TextView txtTitle = view.findViewById(R.id.ItemLblHomeworkTitle);
                    final TextView txtDate = view.findViewById(R.id.ItemLblHomeworkDate);
                    final TextView txtDesc = view.findViewById(R.id.ItemLblHomeworkDesc);
                    final TextView txtDueDate = view.findViewById(R.id.ItemLblHomeworkDueDate);
                    final LinearLayout llGradient = view.findViewById(R.id.ItemllGradientInHomework);
                    final ImageView imgSigns = view.findViewById(R.id.ItemImgInHomework);
                    LinearLayout llTitle = view.findViewById(R.id.LLHomeworkTitleInItem);
                    final LinearLayout LLDesc = view.findViewById(R.id.ItemLLHomeworkDesc);

                    // Each listener keeps its own open flag, starting at 1 meaning collapsed; the
                    // first tap shows the description and the next hides it, leaving the
                    // plus/minus icon unchanged.
                    llTitle.setOnClickListener(new View.OnClickListener() {
                        int opned = 1;

                        @Override
                        public void onClick(View v) {
                            try {
                                if (opned == 1) {
                                    LLDesc.setVisibility(View.VISIBLE);
                                    opned = 0;
                                } else {
                                    LLDesc.setVisibility(View.GONE);
                                    opned = 1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Its flag is separate from the title's: after a title tap opens the
                    // description this flag is still 1, so a tap here shows it again and switches
                    // the icon to minus, and only a second tap collapses it.
                    llGradient.setOnClickListener(new View.OnClickListener() {
                        int opene = 1;

                        @Override
                        public void onClick(View v) {
                            try {
                                if (opene == 1) {
                                    LLDesc.setVisibility(View.VISIBLE);
                                    imgSigns.setImageResource(R.mipmap.new_minus);
                                    opene = 0;
                                } else {
                                    LLDesc.setVisibility(View.GONE);
                                    imgSigns.setImageResource(R.mipmap.new_plus);
                                    opene = 1;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Every bind starts the row collapsed with the plus icon, matching the fresh
                    // flags of the new listeners.
                    LLDesc.setVisibility(View.GONE);
                    imgSigns.setImageResource(R.mipmap.new_plus);

                    // Counts up before the check: binds one to four give red, tray, purple and
                    // orange, and the fourth resets the count to 0 so the fifth bind is red again.
                    colorIndex = colorIndex + 1;

                    if (colorIndex == 1) {
                        llGradient.setBackground(getResources().getDrawable(R.drawable.gradient_color_red));
                    } else if (colorIndex == 2) {
                        llGradient.setBackground(getResources().getDrawable(R.drawable.gradient_color_tray));
                    } else if (colorIndex == 3) {
                        llGradient.setBackground(getResources().getDrawable(R.drawable.gradient_color_purple));
                    } else if (colorIndex == 4) {
                        llGradient.setBackground(getResources().getDrawable(R.drawable.gradient_color_orange));

                        colorIndex=0;

                    }


                    Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");

                    // Columns are read from the row the cursor is positioned on for this bind.
                    txtTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
                    txtDesc.setText(cursor.getString(cursor.getColumnIndex("description")));
                    final String doc_url = cursor.getString(cursor.getColumnIndex("assignment_doc_url"));
                    txtDate.setText("");

                    // The document name itself is shown, underlined and blue, as the tappable
                    // link.
                    SpannableString content = new SpannableString(doc_url);
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    content.setSpan(new ForegroundColorSpan(Color.BLUE), 0, content.length(), 0);
                    txtDate.append(content);

                    txtDueDate.setText(cursor.getString(cursor.getColumnIndex("due_date")));

                    // A long press always downloads the document; returning true consumes the
                    // press so the plain click handler does not run as well.
                    txtDate.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (cc.isOnline()) {

                                if (doc_url.equals("") || doc_url.equals("") || doc_url.equalsIgnoreCase("null")) {
                                    bookAvail = 0;
                                } else {
                                    // The stored value is only a file name; the full address is
                                    // the uploads base plus the assignments_teacher folder plus
                                    // that name.
                                    String bookUrl = Config.Uploadsip + "assignments_teacher/" + doc_url;
                                    Log.e("url", bookUrl);
                                    new DownloadFileAsync().execute(bookUrl, doc_url);
                                    // Set after execute, yet it still lands before the task's
                                    // onPostExecute, which is posted later on the same main
                                    // thread.
                                    bookAvail = 1;
                                }
                            } else {
                                cc.showAlertForInternet();
                            }
                            return true;
                        }
                    });
                    // A plain tap opens the document through the Config.googleDocView prefix in a
                    // viewing app, and starts a download instead when no app can handle the
                    // intent.
                    txtDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cc.isOnline()) {

                                if (doc_url.equals("") || doc_url.equals("") || doc_url.equalsIgnoreCase("null")) {
                                    bookAvail = 0;
                                } else {
                                    String bookUrl = Config.Uploadsip + "assignments_teacher/" + doc_url;

                                    Log.e("url", bookUrl);
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.googleDocView + bookUrl));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        new DownloadFileAsync().execute(bookUrl, doc_url);
                                    }

                                    bookAvail = 1;
                                }
                            } else {
                                cc.showAlertForInternet();
                            }


                        }
                    });
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Takes the source URL and the file name, saves the file under Config.BookPath's Assignments
     * folder and returns null on success, "refused" for a path outside that folder, or "failed" on
     * any exception.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);

        }

        @Override
        protected String doInBackground(String... aurl) {


            try {
                // mkdir creates only one level, so if the parent of Config.BookPath is missing
                // both folders stay absent and opening the output file throws, which ends in
                // "failed".
                File file = new File(Config.BookPath);
                File file2 = new File(Config.BookPath + "Assignments/");

                if (!file.exists()) {
                    file.mkdir();
                }
                if (!file2.exists()) {
                    file2.mkdir();
                }

                File outFile = new File(file2, aurl[1]);
                // Resolve the target inside the Assignments folder and refuse any name that lands
                // outside it. A document name such as "../x" resolves above file2 and is rejected
                // here, and onPostExecute then shows the failure alert.
                if (!outFile.getCanonicalPath().startsWith(file2.getCanonicalPath() + File.separator)) {
                    return "refused";
                }


                URL url = new URL(aurl[0]);

                // This connection only supplies the content length; the bytes are read through a
                // second stream opened by url.openStream().
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // URLConnection reports -1 when the length is unknown; a reported length of zero
                // with data still arriving makes the percentage division throw, and the catch
                // turns that into "failed".
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
                Log.d("NAME", aurl[1]);
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(outFile);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent is computed with long arithmetic so total * 100 does not overflow;
                    // after 512 bytes of a 2048-byte file this publishes "25".
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure while connecting, reading or writing returns "failed", which
                // onPostExecute shows as the failed alert.
                return "failed";
            }
            return null;

        }

        /**
         * Updates the dialog that onCreateDialog stored in mProgressDialog, turning the published
         * string back into a whole percent.
         */
        protected void onProgressUpdate(String... progress) {
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {

            // The dialog is dismissed before the isAdded check, so it closes even when the
            // fragment has left.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            // A fragment left meanwhile has no resources to show the alert with.
            if (!isAdded()) {
                return;
            }
            // A rejected path or a failed connection in doInBackground returns a non-null result
            // and shows the failure message.
            if (bookAvail == 1 && unused == null) {
                cc.showAlertWithTitle(getResources().getString(R.string.dwnd_complete), getResources().getString(R.string.file_downloaded_in_folder));
            } else {
                cc.showAlertWithTitle(getResources().getString(R.string.dwnd_failed), getResources().getString(R.string.file_not_found_in_folder));
            }


        }
    }

    /**
     * Dialogs are cached by id until dismissDialog drops them, so each download creates and shows
     * its own progress dialog.
     */
    public void showDialog(int id) {
        // With a dialog still cached for this id, nothing new is created or shown.
        Dialog dialog = mDialogs.get(id);
        if (dialog == null) {
            dialog = onCreateDialog(id);
            mDialogs.put(id, dialog);
        }
    }

    /**
     * Builds, shows and returns the horizontal download dialog, storing it in mProgressDialog for
     * progress updates; any other id yields null.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {

            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.downloading_file));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;

            default:
                return null;


        }
    }

    /**
     * Dismisses the shared mProgressDialog and drops its cache entry, so it depends on
     * onCreateDialog having created that dialog first; other ids do nothing.
     */
    public Dialog dismissDialog(int id) {
        switch (id) {

            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog.dismiss();
                mDialogs.remove(id);
                return mProgressDialog;


            default:
                return null;


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Only a refusal shows an alert; an empty result array, as when the request is
                // interrupted, shows nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.cant_dwnd_files));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused to receive key events, so the back-key
        // listener below is attached again on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled, replacing this screen with HomeFragment; the
                // press itself returns false and passes on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    trans.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    trans.commit();
                    return true;
                }
                return false;
            }
        });
    }
}
