/*
 * Lets a parent pick a child and then a subject, and lists that subject's study material from the
 * local SQLite tables, where each entry's document can be opened in an online viewer or
 * downloaded. Choosing a child reads the child's class and branch from the childs table. When the
 * device is online it then runs getSubjectsFromServer, which rewrites the subjects table and
 * fetches the academic year, fills the subject spinner, and starts getStudyMaterialFromServer to
 * rewrite the study_material table. Choosing a subject calls populateStudyMaterial, which builds
 * one row per matching entry. Downloads run in DownloadFileAsync, which shares mProgressDialog,
 * mDialogs and bookAvail with the fragment through showDialog, dismissDialog and onPostExecute.
 */
package obretec.valuetech.parentapp_qimam;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class StudyMaterialFragment extends Fragment {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST = 1;
    TextView lblNoRecords;
    DatabaseAdapter dbh;
    Spinner spnSubject, spnChilds;
    LinearLayout llStudyMaterial, llDetails, llNoRecords;
    SQLiteDatabase db;
    CommonClass cc;
    String Stu_Id = "";
    /**
     * Class and section ids of the selected child; strClassID is placed in both the subjects and
     * the study material request URLs.
     */
    String strClassID = "", strSectionID = "";
    /**
     * Dialogs keyed by id. showDialog creates one only while no entry exists for that id.
     */
    SparseArray<Dialog> mDialogs = new SparseArray<Dialog>();
    private ProgressDialog mProgressDialog;
    /**
     * Id of the horizontal download progress dialog, used by showDialog, onCreateDialog and
     * dismissDialog.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    /**
     * Set to 1 by a document click that started a download, and to 0 when the document name is
     * empty. DownloadFileAsync reads it to choose the completion alert.
     */
    int bookAvail = 0;
    /**
     * Branch of the selected child, sent to cc.getAcademicYear by getSubjectsFromServer.
     */
    String branch_id;

    public StudyMaterialFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.study_material, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();

        cc = new CommonClass(getActivity());

        llStudyMaterial = mainView.findViewById(R.id.llStudyMaterial);
        lblNoRecords = mainView.findViewById(R.id.lblNoRecordsInSM);
        spnSubject = mainView.findViewById(R.id.spnSubjectInStudyMaterial);
        spnChilds = mainView.findViewById(R.id.spnChildsInStudyMaterial);
        llDetails = mainView.findViewById(R.id.llDetailsInStudyMaterial);
        llNoRecords = mainView.findViewById(R.id.llNoRecordsInStudyMaterial);
        MainMenu.changeHeader(getResources().getString(R.string.Study_Material));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        // Without an activity there are no assets or resources, so the view is returned with no
        // spinner listeners and no data.
        if (getActivity() != null) {
            final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Product Sans Regular.ttf");
            // Runtime permission requests exist only from Android M on. Older versions grant
            // storage access at install, so downloads need no request there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
                }
            }

            populateChildList();
            spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                    // Position 0 is the select_child prompt that populateChildList puts first.
                    // Returning to it resets the subject spinner and hides both the list and the
                    // no-records panel.
                    if (spnChilds.getSelectedItemPosition() == 0) {
                        spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));

                        spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        spnSubject.setSelection(0);
                        llNoRecords.setVisibility(View.GONE);
                        llDetails.setVisibility(View.GONE);

                    } else {
                        spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                        // The child is found by its display name. With two children of the same
                        // name the first row wins, and with no match the ids from the previous
                        // choice stay in place.
                        Cursor cursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?",
                                new String[]{spnChilds.getSelectedItem().toString()});
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            Stu_Id = cursor.getString(cursor.getColumnIndex("Stu_Id"));
                            strClassID = cursor.getString(cursor.getColumnIndex("class_id"));
                            strSectionID = cursor.getString(cursor.getColumnIndex("section_id"));
                            branch_id = cursor.getString(cursor.getColumnIndex("branch_id"));
                        }
                        // Clears the previous child's rows before the new subjects load, so no
                        // stale material stays on screen.
                        llStudyMaterial.removeAllViews();
                        // Offline, no request is made, so the subject spinner keeps whatever the
                        // subjects table held before.
                        if (cc.isOnline()) {
                            new getSubjectsFromServer().execute();
                        }
                        cursor.close();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spnSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                    // Position 0 is the select_subject prompt added by populateSubjects.
                    if (spnSubject.getSelectedItemPosition() == 0) {
                        spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                        ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                        ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    } else {
                        // A subject only counts once a child is chosen. Otherwise the spinner
                        // snaps back to the prompt and a toast asks for a child.
                        if(spnChilds.getSelectedItemPosition() != 0) {
                            spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                            ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                            ((TextView) adapterView.getChildAt(0)).setTypeface(tf);
                            ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                            // Skips the query when the chosen label equals the prompt text.
                            if (!spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject))) {
                                populateStudyMaterial();
                            }
                        } else {
                            spnSubject.setSelection(0);
                            Toast.makeText(getActivity(), getResources().getString(R.string.select_child), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        return mainView;
    }

    /**
     * Builds the visible list from study_material rows whose subject_id belongs to the subject
     * with the selected name. Several subject ids with that name all match through the IN
     * subquery. An empty result hides llDetails and shows the no-records panel.
     */
    void populateStudyMaterial() {
        Cursor cursor = db.rawQuery("SELECT * FROM study_material WHERE subject_id IN (SELECT Subject_Id FROM subjects WHERE Subject_Name=?)",
                new String[]{spnSubject.getSelectedItem().toString()});
        // The activity is needed to inflate rows. Without it the fragment shows the no-records
        // state, just as it does for an empty cursor.
        if (cursor.getCount() != 0  && getActivity() != null) {
            lblNoRecords.setVisibility(View.GONE);
            llStudyMaterial.removeAllViews();
            cursor.moveToFirst();

            // A do-while works here because the cursor was moved to its first row and the count is
            // known to be non-zero.
            do {
                View convertView;
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_study_material, null);
                TextView lblTitle = convertView.findViewById(R.id.ItemLblStudyMaterialTitle);
                TextView lblDesc = convertView.findViewById(R.id.ItemLblStudyMaterialDesc);
                TextView lbldocName = convertView.findViewById(R.id.ItemLblStudyMaterialDoc);
                final LinearLayout llTitle = convertView.findViewById(R.id.llStudyMaterialTitleInItem);
                final LinearLayout llDesc = convertView.findViewById(R.id.ItemLLStudyMaterialDesc);

                // Tapping the title row toggles the description. opened == 1 means it is currently
                // collapsed, so the first tap expands it.
                llTitle.setOnClickListener(new View.OnClickListener() {
                    int opened = 1;

                    @Override
                    public void onClick(View view) {
                        try {
                            if (opened == 1) {
                                llDesc.setVisibility(View.VISIBLE);
                                opened = 0;
                            } else {
                                llDesc.setVisibility(View.GONE);
                                opened = 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The title label gets its own listener with the same toggle logic, so a tap on
                // the text also expands or collapses the description.
                lblTitle.setOnClickListener(new View.OnClickListener() {
                    int opened = 1;

                    @Override
                    public void onClick(View view) {
                        try {
                            if (opened == 1) {
                                llDesc.setVisibility(View.VISIBLE);
                                opened = 0;
                            } else {
                                llDesc.setVisibility(View.GONE);
                                opened = 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                if (getActivity() != null) {
                    Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
                    lblTitle.setText(cursor.getString(cursor.getColumnIndex("title")));

                    lblDesc.setText(cursor.getString(cursor.getColumnIndex("description")));
                    final String docUrl = cursor.getString(cursor.getColumnIndex("file_name"));
                    // A file_name stored as the text "null" marks an entry without a document, and
                    // the label then keeps its inflated text. Any other value is shown underlined
                    // in blue as a link.
                    if (!docUrl.equals("null")) {
                        // Empties the label first so the styled name is the only thing appended.
                        lbldocName.setText(String.format("%s", ""));
                        SpannableString content = new SpannableString(docUrl);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        content.setSpan(new ForegroundColorSpan(Color.BLUE), 0, content.length(), 0);
                        lbldocName.append(content);
                    }
                    // A long press always downloads the file, skipping the online viewer. It
                    // returns true so the press does not also fire the click listener.
                    lbldocName.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (cc.isOnline()) {
                                if (!docUrl.equals("") && !docUrl.equals("")) {
                                    // Documents are served under the uploads host's document/ path
                                    // with the stored file name appended, so name "a.pdf" gives
                                    // Config.Uploadsip + "document/a.pdf".
                                    String url = Config.Uploadsip +"document/" + docUrl;
                                    DownloadFileAsync downloadTask = new DownloadFileAsync();
                                    downloadTask.execute(url, docUrl);
                                    // Set after execute() on the main thread, which always runs
                                    // before the task's onPostExecute, so the alert sees this
                                    // value.
                                    bookAvail = 1;
                                } else
                                    bookAvail = 0;
                            } else {
                                cc.showAlertForInternet();
                            }
                            return true;
                        }
                    });

                    lbldocName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (cc.isOnline()) {
                                if (!docUrl.equals("") && !docUrl.equals("")) {
                                    String url = Config.Uploadsip + "document/" + docUrl;

                                    try {
                                        // Opens the document URL through the Config.googleDocView
                                        // prefix in whatever app handles ACTION_VIEW for it.
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.googleDocView + url));
                                        startActivity(i);
                                    } catch (ActivityNotFoundException ev) {
                                        ev.printStackTrace();
                                        DownloadFileAsync downloadTask = new DownloadFileAsync();
                                        downloadTask.execute(url, docUrl); /* No viewer available: download the file into the StudyMaterial folder */
                                    }

                                    Log.e("url", url);
                                    bookAvail = 1;
                                } else {
                                    bookAvail = 0;
                                }
                            } else {
                                cc.showAlertForInternet();
                            }
                        }
                    });
                }
                // Each row is appended in cursor order, whether or not its fields could be filled.
                llStudyMaterial.addView(convertView);

            } while (cursor.moveToNext());
            llDetails.setVisibility(View.VISIBLE);
            llNoRecords.setVisibility(View.GONE);
        } else {
            llDetails.setVisibility(View.GONE);
            llNoRecords.setVisibility(View.VISIBLE);
            lblNoRecords.setVisibility(View.VISIBLE);
        }

        cursor.close();
    }

    /**
     * Public entry for showing a dialog by id. An existing entry in mDialogs means the dialog is
     * already up, and no second one is created.
     */
    public void showDialog(int id) {
        // Each id's dialog is created and shown, then kept in mDialogs until dismissDialog drops
        // it, so the next download creates and shows a new one.
        if (mDialogs.get(id) == null) {
            Dialog dialog = onCreateDialog(id);
            mDialogs.put(id, dialog);
        }
    }

    @SuppressWarnings("deprecation")
    public void dismissDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                // Closes the dialog and drops its entry from mDialogs.
                mProgressDialog.dismiss();
                mDialogs.remove(id);
                break;
            default:
        }
    }

    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(int id) {

        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                // The dialog is kept in mProgressDialog as well, because onProgressUpdate and
                // dismissDialog reach it through that field rather than through mDialogs.
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.downloading_file));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so it stays until onPostExecute dismisses it through
                // dismissDialog.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Fills the child spinner with children linked to this screen's module. It looks up the
     * module's belongs_to value by the localized Study_Material name, then takes children whose
     * belongs_to contains that value.
     */
    void populateChildList() {
        List<String> lables = new ArrayList<String>();
        String moduleName = this.getString(R.string.Study_Material);
        Cursor moduleCursor = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{moduleName});
        if (moduleCursor.getCount() != 0) {
            moduleCursor.moveToFirst();
            String belongsTo = moduleCursor.getString(moduleCursor.getColumnIndex("belongs_to"));

            // instr(...) > 0 is a substring test. A child whose belongs_to is "ab" matches a
            // module value of "a" as well as "ab".
            Cursor childCursor = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{String.valueOf(belongsTo)});
            if (childCursor.getCount() != 0) {
                // The prompt is added only when at least one child exists, so with no children the
                // spinner is empty and has no prompt at position 0.
                lables.add(getResources().getString(R.string.select_child));
                childCursor.moveToFirst();
                do {
                    lables.add(childCursor.getString(childCursor.getColumnIndex("Stu_Name")));
                } while (childCursor.moveToNext());
            }
            childCursor.close();
        }
        moduleCursor.close();

        // With an empty label list the adapter has no items, so no selection event fires and
        // nothing further loads.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lables);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChilds.setAdapter(dataAdapter);
    }

    /**
     * Runs on the worker thread of getSubjectsFromServer and rewrites the subjects table from the
     * subject list of strClassID. Failures are only printed, and the table is then left as the
     * reply handling left it.
     */
    void getSubjects() {
        try {
            Jsonfunctions jParser = new Jsonfunctions();
            String subjectResponse = jParser.makeServiceCall(Config.ip + "SubjectsList_api/subjectList/" + "Class_Id/" + strClassID, 1);
            Log.e("JsonSubject", subjectResponse);
            if (subjectResponse != null) {
                try {
                    JSONObject jObj = new JSONObject(subjectResponse);
                    // The table is cleared as soon as the reply parses as JSON, before
                    // responsecode is checked. A reply with any code other than "1" therefore
                    // leaves subjects empty.
                    db.delete("subjects", null, null);
                    String responseCode = jObj.getString("responsecode");

                    if (responseCode.equals("1")) {
                        JSONArray array = jObj.getJSONArray("result_arr");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject subjectObject = array.getJSONObject(i);
                            ContentValues values = new ContentValues();

                            values.put("Subject_Id", subjectObject.getString("subject_id"));
                            values.put("Subject_Name", subjectObject.getString("name"));
                            // Inserts one row per array element. A missing subject_id or name
                            // throws JSONException, which stops the loop and keeps the rows
                            // already inserted.
                            db.insert("subjects", null, values);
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
     * Runs on the main thread after the subjects download. It sets a new adapter only when the
     * table has rows, so an empty table leaves the spinner's old entries in place.
     */
    void populateSubjects() {
        List<String> lables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT * FROM subjects", null);
        if (cursor.getCount() != 0) {
            if (getActivity() != null) {
                cursor.moveToFirst();
                lables.add(getResources().getString(R.string.select_subject));
                do {
                    lables.add(cursor.getString(cursor.getColumnIndex("Subject_Name")));
                } while (cursor.moveToNext());

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lables);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnSubject.setAdapter(dataAdapter);
            }
        }
        cursor.close();
    }

    /**
     * Runs on the worker thread of getStudyMaterialFromServer and replaces study_material with the
     * material for strClassID and the academic year id from PrefManager. The list is rebuilt from
     * this table only when a subject is next chosen.
     */
    void getStudyMaterial() {
        try {
            Jsonfunctions jParser = new Jsonfunctions();
            String materialResponse = jParser.makeServiceCall(Config.ip + "Syllabus_api/studyMaterial/class_id/" + strClassID +
                    "/ac_id/"+ new PrefManager(getContext()).getAc_Id(), 1);

            if (materialResponse != null) {
                try {
                    JSONObject jObj = new JSONObject(materialResponse);
                    // As with subjects, the table is emptied before responsecode is checked, so
                    // any code other than "1" leaves no material.
                    db.delete("study_material", null, null);
                    String responseCode = jObj.getString("responsecode");

                    if (responseCode.equals("1")) {
                        // A new adapter and database handle replace the fields here, so every
                        // later query in the fragment uses this handle.
                        dbh = new DatabaseAdapter(getActivity());
                        db = dbh.getWritableDatabase();
                        JSONArray array = jObj.getJSONArray("result_arr");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject materialObject = array.getJSONObject(i);
                            ContentValues values = new ContentValues();

                            values.put("subject_id", materialObject.getString("subject_id"));
                            values.put("subject_name", materialObject.getString("subject_name"));
                            values.put("title", materialObject.getString("title"));
                            values.put("description", materialObject.getString("description"));
                            // file_name is stored exactly as getString returns it.
                            // populateStudyMaterial treats the text "null" as no document.
                            values.put("file_name", materialObject.getString("file_name"));
                            values.put("timestamp", materialObject.getString("timestamp"));

                            db.insert("study_material", null, values);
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
     * Downloads aurl[0] into the StudyMaterial folder under Config.BookPath as file aurl[1],
     * reporting percent progress. The result is null on success, "refused" for a name that leaves
     * the folder, and "failed" on any exception.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the progress dialog is showing before
            // doInBackground starts.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                File folder = new File(Config.BookPath);
                File SubFolder = new File(Config.BookPath + "StudyMaterial/");
                // mkdir creates one level only, so the parent is made first and then the
                // StudyMaterial subfolder inside it.
                if (!folder.exists()) {
                    boolean status = folder.mkdir();
                    if (status) {
                        Log.e("folder", "created");
                    }
                }
                if (!SubFolder.exists()) {
                    boolean status = SubFolder.mkdir();
                    if (status) {
                        Log.e("folder", "created");
                    }
                }

                File outFile = new File(SubFolder, aurl[1]);
                // Checked before any network access, so a refused name opens no connection and
                // writes nothing.
                if (!isWithinFolder(SubFolder, outFile)) {
                    Log.e("NAME", "Invalid file name: " + aurl[1]);
                    return "refused";
                }

                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                // The content length comes from this connection. The bytes themselves are read
                // through url.openStream, which opens a second connection to the same URL.
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
                Log.d("NAME", aurl[1]);
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(outFile);
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent is computed as total * 100 / length in long arithmetic. For example
                    // 512000 of 1024000 bytes gives 50. The cast to int comes after the division,
                    // so large files do not overflow.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                // Output is flushed and closed before input. An exception earlier in the loop
                // skips all three closes and returns "failed".
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                return "failed";
            }
            // A null result is what onPostExecute treats as a successful transfer.
            return null;

        }

        /**
         * Holds the byte count of the latest read for the copy loop in doInBackground.
         */
        protected int count = 0;

        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread with the percent string published by doInBackground and
            // moves the horizontal bar.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            // A fragment left meanwhile has no resources to show the alert with.
            if (!isAdded()) {
                return;
            }
            // bookAvail is set by the click handler right after execute(), on the main thread.
            // That always happens before this callback runs, so it reflects the row that started
            // this download. A refused name or a failed transfer returns a non-null result.
            if (bookAvail == 1 && unused == null) {
                cc.showAlertWithTitle(getResources().getString(R.string.dwnd_complete), getResources().getString(R.string.file_downloaded_in_folder));
            } else {
                cc.showAlertWithTitle(getResources().getString(R.string.dwnd_failed), getResources().getString(R.string.file_not_found_in_folder));
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symlinks are resolved first. The
     * appended separator makes a sibling such as "/x/StudyMaterialB/f" fail against base
     * "/x/StudyMaterial/". Canonicalizing the name "../a.pdf" leaves the folder, so it fails too.
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {

                // An alert appears only when the user denies the request. An empty result array,
                // which comes from an interrupted request, shows nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.cant_dwnd_files));
                }
                break;
            }
        }
    }

    /**
     * Background wrapper around getStudyMaterial with no main-thread work before or after. It is
     * started only from getSubjectsFromServer.onPostExecute, so it follows the subjects and
     * academic year calls.
     */
    public class getStudyMaterialFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getStudyMaterial();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
    /**
     * Refreshes subjects and the academic year off the main thread behind a non-cancelable wait
     * dialog, then fills the subject spinner and chains the study material download.
     */
    public class getSubjectsFromServer extends AsyncTask<Void, Void, Void> {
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
                getSubjects();

                // Called after the subjects table is written, with the branch of the selected
                // child. An exception here is printed and the task still finishes normally.
                cc.getAcademicYear(branch_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The wait dialog is dismissed in any case; UI work is skipped when the fragment has
            // been detached during the request.
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            if (isAdded()) {
                populateSubjects();
                new getStudyMaterialFromServer().execute();
                Log.e("Server", "Called StudyMaterial From Server");
            }
        }
    }

    /**
     * Installs a back-key handler each time the fragment resumes, after its view exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && getView() != null) {
            getView().setFocusableInTouchMode(true);
            // Key events only reach this listener while the root view holds focus, so it is made
            // focusable and focused first.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (getActivity() != null) {
                        // Back is handled on key-up, replacing this screen with HomeFragment.
                        // Returning true consumes the event so the activity does not act on it as
                        // well.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            fragmentTransaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                            fragmentTransaction.commit();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
}
