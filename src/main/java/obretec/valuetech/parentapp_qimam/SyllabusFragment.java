/*
 * Shows the syllabus for one chosen child. Picking a child reloads the local subjects and
 * academic_syllabus tables from the server in two background tasks; picking a subject then draws
 * its topics and attached files from academic_syllabus into the details panel. All methods share
 * one writable SQLiteDatabase and the child fields Stu_Id, strClassID, strSectionID and branch_id,
 * which the child spinner sets before the fetches read them. Tapping a file opens it in a web
 * document viewer, a long press downloads it with a progress dialog cached in mDialogs, and Back
 * on key-up returns to HomeFragment.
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
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

public class SyllabusFragment extends Fragment {
    ImageView imgTopic, imgAttach;
    /**
     * Adapter and database are opened once in onCreateView; every query, delete and insert in this
     * fragment, including those run on background threads, goes through this one db handle.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;

    Spinner spnSubject, spnChilds;
    LinearLayout llDetails, llNoRecords, llTopics, llBoooks;

    /**
     * Selection state filled in by the spinner listeners and link handlers. The strings start
     * empty and branch_id starts null, and each keeps its last value when a lookup finds no
     * matching row.
     */
    String Subject_Id = "", Book_Id = "", Stu_Id = "", strClassID = "", strSectionID = "", branch_id;
    /**
     * Set to 1 when a link handler starts a viewer or download for a usable file name and to 0
     * otherwise; DownloadFileAsync.onPostExecute reports success only while it is 1.
     */
    int bookAvail = 0;


    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * Dialogs built by onCreateDialog, keyed by dialog id, so a second showDialog for the same id
     * reuses the entry instead of opening another window.
     */
    SparseArray<Dialog> mDialogs = new SparseArray<>();
    private ProgressDialog mProgressDialog;
    /**
     * Id 0 is both the onCreateDialog switch case and the mDialogs key for the download progress
     * bar.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates without attaching, because the fragment manager adds the returned view to
        // container itself.
        View v = inflater.inflate(R.layout.sylabus, container, false);

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        spnSubject=v.findViewById(R.id.spnSubInSylabus);
        spnChilds=v.findViewById(R.id.spnChildsInSylabus);
        llDetails=v.findViewById(R.id.llDetailsInSylabus);
        llNoRecords=v.findViewById(R.id.llNoRecordsInSylabus);
        imgTopic = v.findViewById(R.id.imgTopicsExtentInSylabus);
        imgAttach = v.findViewById(R.id.imgAttachmentsExtentInSylabus);
        // The header, back button and menu button are static views on MainMenu, so this fragment
        // changes them directly for as long as it is shown.
        MainMenu.changeHeader(getResources().getString(R.string.syllabus));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        // Runtime permission checks exist only from API 23; on older versions the manifest grant
        // is enough and no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (getContext() != null) {
                int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST);
                }
            }
        }

        if (getActivity() != null) {
            // Loaded once here and captured by both spinner listeners, which restyle the selected
            // item on every change.
            final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
            llTopics=v.findViewById(R.id.llTopicsInSylabus);
            llBoooks=v.findViewById(R.id.llBooksInSylabus);
            // Must run before the listeners are attached, because the spinner needs an adapter to
            // have a selection; position 0 holds the select_child prompt when any child exists.
            populateChildList();

            spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Position 0 is the select_child prompt, so choosing it resets the screen
                    // rather than loading data.
                    if (spnChilds.getSelectedItemPosition()==0) {
                        // parent.getChildAt(0) is the view showing the current selection, which
                        // gets prompt styling here and selected styling in the else branch.
                        spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(
                                getResources().getColor(R.color.new_color_3));
                        // Clearing the child also resets the subject spinner to its prompt and
                        // hides both the details and the no-records panes, so no data from the
                        // previous child stays on screen.
                        spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        spnSubject.setSelection(0);
                        llNoRecords.setVisibility(View.GONE);
                        llDetails.setVisibility(View.GONE);
                    } else {
                        spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(
                                getResources().getColor(R.color.main_background));

                        // The child row is found by its display name, so if two children share a
                        // name the first row returned supplies the ids.
                        Cursor csr = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?",
                                new String[]{spnChilds.getSelectedItem().toString()});
                        if (csr.getCount() != 0) {
                            csr.moveToFirst();
                            Stu_Id = csr.getString(csr.getColumnIndex("Stu_Id"));
                            strClassID = csr.getString(csr.getColumnIndex("class_id"));
                            strSectionID = csr.getString(csr.getColumnIndex("section_id"));
                            branch_id = csr.getString(csr.getColumnIndex("branch_id"));
                        }
                        csr.close();
                        // Both tasks use AsyncTask.execute, which runs them one after another on
                        // the shared serial executor, so subjects are stored before the syllabus
                        // fetch starts; each shows its own wait dialog.
                        new getSubjectsFromServer().execute();
                        new getAcademicSyllabusFromServer().execute();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spnSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Position 0 here is the select_subject prompt, restyled like the child
                    // prompt.
                    if (spnSubject.getSelectedItemPosition()==0) {
                        spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(
                                getResources().getColor(R.color.new_color_3));

                    } else if (spnChilds.getSelectedItemPosition()==0) {
                        // A subject cannot be chosen before a child, because the subject and
                        // syllabus tables hold data for the selected child's class only; the
                        // spinner is reset and the user is told to pick a child.
                        spnSubject.setSelection(0);
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_child),
                                Toast.LENGTH_LONG).show();
                    } else {
                        spnSubject.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(
                                getResources().getColor(R.color.main_background));
                        if (!spnSubject.getSelectedItem().toString().equals(getResources().getString(R.string.select_subject))) {
                            // Subject ids are looked up by display name in the subjects table
                            // written by getSubjects; a name with no row shows the no-records
                            // pane.
                            Cursor csr = db.rawQuery("SELECT Subject_Id FROM subjects WHERE Subject_Name=?",
                                    new String[]{spnSubject.getSelectedItem().toString()});
                            if (csr.getCount()!=0) {
                                csr.moveToFirst();
                                Subject_Id = csr.getString(csr.getColumnIndex("Subject_Id"));
                                populateTopics(Subject_Id);
                            } else {
                                llDetails.setVisibility(View.GONE);
                                llNoRecords.setVisibility(View.VISIBLE);
                            }
                            csr.close();
                        } else {
                            llDetails.setVisibility(View.GONE);
                            llNoRecords.setVisibility(View.GONE);
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }


        return v;
    }

    /**
     * Rebuilds the topics list from academic_syllabus rows whose subject_id matches, adding a bold
     * 18sp title and a 15sp description per row with 30px margins. When rows exist it opens the
     * details pane with the topics expanded (minus icon) and goes on to populateBooks; with no
     * rows it shows the no-records pane instead. Any exception is printed and leaves the views as
     * they were.
     */
    void populateTopics(String Subject_Id) {
        try {
            if (getActivity() != null) {
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
                Typeface tfBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Bold.ttf");
                Cursor csr = db.rawQuery("SELECT * FROM academic_syllabus WHERE subject_id=?",
                        new String[]{String.valueOf(Subject_Id)});
                if (csr.getCount() != 0) {
                    csr.moveToFirst();
                    // Old topic views are removed only when new rows exist, so the list never
                    // mixes two subjects.
                    llTopics.removeAllViews();
                    do {
                        String Title = csr.getString(csr.getColumnIndex("title"));
                        String Description = csr.getString(csr.getColumnIndex("description"));

                        TextView txtTopic = new TextView(getActivity());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(30, 30, 30, 30);
                        txtTopic.setLayoutParams(layoutParams);
                        txtTopic.setText(Title);
                        txtTopic.setTextColor(getResources().getColor(R.color.text_color));
                        txtTopic.setTypeface(tfBold);
                        txtTopic.setTextSize(18);


                        TextView txtDesc = new TextView(getActivity());
                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams1.setMargins(30, 0, 30, 30);
                        txtDesc.setLayoutParams(layoutParams1);
                        txtDesc.setText(Description);
                        txtDesc.setTextColor(getResources().getColor(R.color.text_color));
                        txtDesc.setTypeface(tf);
                        txtDesc.setTextSize(15);

                        llTopics.addView(txtTopic);
                        llTopics.addView(txtDesc);
                    } while (csr.moveToNext());

                    llTopics.setVisibility(View.VISIBLE);
                    imgTopic.setImageResource(R.mipmap.new_minus);
                    llDetails.setVisibility(View.VISIBLE);
                    llNoRecords.setVisibility(View.GONE);
                    // Runs the same query again, so books always come from the same rows as the
                    // topics just drawn.
                    populateBooks(Subject_Id);
                } else {
                    llDetails.setVisibility(View.GONE);
                    llNoRecords.setVisibility(View.VISIBLE);
                }
                csr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one underlined blue link per academic_syllabus row of the subject, using file_name
     * both as the label and as the file to fetch. Whether the list is built at all depends on the
     * first row's file_name alone: an empty one hides the books area and shows the plus icon while
     * the topics stay visible.
     */
    void populateBooks(String Subject_Id) {
        try {
            if (getActivity() != null) {
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
                Cursor csr = db.rawQuery("SELECT * FROM academic_syllabus WHERE subject_id=?",
                        new String[]{String.valueOf(Subject_Id)});
                if (csr.getCount() != 0) {
                    csr.moveToFirst();
                    if (!csr.getString(csr.getColumnIndex("file_name")).equals("")) {
                        llBoooks.removeAllViews();

                        do {
                            String BookName = csr.getString(csr.getColumnIndex("file_name"));
                            // Captured as finals so each link's handlers keep their own row's id
                            // and file name after the cursor moves on.
                            final String dBook_Id = csr.getString(csr.getColumnIndex("academic_syllabus_id"));
                            final String fileName = csr.getString(csr.getColumnIndex("file_name"));

                            final TextView txtBookName = new TextView(getActivity());
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(30, 30, 30, 30);
                            txtBookName.setLayoutParams(layoutParams);
                            txtBookName.setText(BookName);
                            txtBookName.setTextColor(Color.BLUE);
                            txtBookName.setTypeface(tf);
                            txtBookName.setTextSize(18);
                            txtBookName.setPaintFlags(txtBookName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            txtBookName.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // Long press always downloads the file to the device rather
                                    // than opening it in a viewer.
                                    if (cc.isOnline()) {
                                        Log.e("Book ID", dBook_Id);
                                        Book_Id = dBook_Id;

                                        if (!fileName.equals("") && !fileName.equals("") && !fileName.equalsIgnoreCase("null")) {
                                            // Download URL is Config.Uploadsip followed by
                                            // "syllabus/" and the stored file name, for example
                                            // "<Uploadsip>syllabus/ch1.pdf" for file_name
                                            // "ch1.pdf"; the same name becomes the local file
                                            // name.
                                            String bookUrl = Config.Uploadsip + "syllabus/" + fileName;
                                            Log.e("url", bookUrl);

                                            new DownloadFileAsync().execute(bookUrl, fileName);
                                            // Set on the main thread right after execute, so it is
                                            // already 1 when onPostExecute later runs on the same
                                            // thread.
                                            bookAvail = 1;
                                        } else {
                                            bookAvail = 0;
                                        }
                                    } else {
                                        cc.showAlertForInternet();
                                    }
                                    // Returning true consumes the long press, so the view does
                                    // not also handle it as a click and open the viewer.
                                    return true;
                                }
                            });
                            txtBookName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (cc.isOnline()) {
                                        Log.e("Book ID", dBook_Id);
                                        Book_Id = dBook_Id;

                                        if (!fileName.equals("") && !fileName.equals("") && !fileName.equalsIgnoreCase("null")) {
                                            String bookUrl = Config.Uploadsip + "syllabus/" + fileName;
                                            Log.e("url", bookUrl);

                                            // Open in an online document viewer; download directly if nothing can handle it
                                            try {
                                                // The viewer link is Config.googleDocView with the
                                                // full file URL appended, so the document is opened
                                                // by whatever app handles that web address.
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.googleDocView + bookUrl));
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                                // The download fallback runs only when no activity
                                                // can handle the view intent; bookAvail is still set
                                                // to 1 below so the download's result alert reflects
                                                // the transfer.
                                                new DownloadFileAsync().execute(bookUrl, fileName);
                                            }
                                            bookAvail = 1;
                                        } else {
                                            bookAvail = 0;
                                        }
                                    } else {
                                        cc.showAlertForInternet();
                                    }
                                }
                            });
                            llBoooks.addView(txtBookName);

                        } while (csr.moveToNext());

                        llBoooks.setVisibility(View.VISIBLE);
                        imgAttach.setImageResource(R.mipmap.new_minus);
                        llDetails.setVisibility(View.VISIBLE);
                        llNoRecords.setVisibility(View.GONE);
                    } else {
                        llBoooks.setVisibility(View.GONE);
                        imgAttach.setImageResource(R.mipmap.new_plus);
                    }
                } else {
                    llDetails.setVisibility(View.GONE);
                    llNoRecords.setVisibility(View.VISIBLE);
                }
                csr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread from getAcademicSyllabusFromServer and replaces the whole
     * academic_syllabus table with the rows for strClassID and the academic year id held by
     * PrefManager. Because it reads strClassID at run time, the child spinner must have set it
     * before the task starts.
     */
    void getAcademicSyllabus() {
        try {
            Jsonfunctions jsonfunctions = new Jsonfunctions();
            String syllabusUrl = Config.ip + "Syllabus_api/syllabus/class_id/" + strClassID + "/ac_id/" + new PrefManager(getContext()).getAc_Id();
            String jsonData = jsonfunctions.makeServiceCall(syllabusUrl, 1);

            if (jsonData != null) {
                try {
                    JSONObject jobj = new JSONObject(jsonData);
                    // The table is cleared as soon as the reply parses as JSON and before
                    // responsecode is checked, so a reply other than "1" leaves it empty; a null
                    // reply or a parse failure leaves the old rows in place.
                    db.delete("academic_syllabus", null, null);
                    if (jobj.getString("responsecode").equals("1")) {
                        JSONArray jarr = jobj.getJSONArray("result_arr");
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject jobjItem = jarr.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            // Server keys are stored under the same column names that
                            // populateTopics and populateBooks read, with subject_id linking each
                            // row to the subjects table.
                            cv.put("academic_syllabus_id", jobjItem.getString("academic_syllabus_id"));
                            cv.put("title", jobjItem.getString("title"));
                            cv.put("description", jobjItem.getString("description"));
                            cv.put("file_name", jobjItem.getString("file_name"));
                            cv.put("subject_id", jobjItem.getString("subject_id"));
                            db.insert("academic_syllabus", null, cv);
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
     * Fills the subject spinner with the select_subject prompt at position 0 followed by every
     * Subject_Name in table order. With an empty table or a detached fragment no adapter is set,
     * so the spinner keeps whatever list it had before.
     */
    void populateSubjects() {
        try {
            List<String> list = new ArrayList<>();
            Cursor cr = db.rawQuery("SELECT * FROM subjects", null);
            if (cr.getCount() != 0) {
                if (getActivity() != null) {
                    list.add(getResources().getString(R.string.select_subject));
                    cr.moveToFirst();
                    do {
                        String Subject = cr.getString(cr.getColumnIndex("Subject_Name"));
                        list.add(Subject);
                    } while (cr.moveToNext());

                    ArrayAdapter<String> subjectAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, list);
                    subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spnSubject.setAdapter(subjectAdapter);
                }
            }
            cr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background counterpart of populateSubjects: fetches the subject list for strClassID and
     * replaces the subjects table with it.
     */
    void getSubjects() {
        try {
            Jsonfunctions jsonfunctions = new Jsonfunctions();
            String subjectsUrl = Config.ip + "SubjectsList_api/subjectList/Class_Id/" + strClassID;
            Log.e("Url", subjectsUrl);
            String jsonData = jsonfunctions.makeServiceCall(subjectsUrl, 1);
            Log.e("Json", String.valueOf(jsonData));

            if (jsonData != null) {
                try {
                    JSONObject jobj = new JSONObject(jsonData);
                    // Cleared before responsecode is checked, so a reply other than "1" leaves no
                    // subjects; a null reply or bad JSON keeps the old ones.
                    db.delete("subjects", null, null);

                    if (jobj.getString("responsecode").equals("1")) {
                        JSONArray jarr = jobj.getJSONArray("result_arr");
                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject jobjItem = jarr.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            // Renames the server keys subject_id and name to the Subject_Id and
                            // Subject_Name columns used by the spinner lookups.
                            cv.put("Subject_Id", jobjItem.getString("subject_id"));
                            cv.put("Subject_Name", jobjItem.getString("name"));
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
     * Builds the child spinner from children whose belongs_to column contains the belongs_to value
     * stored for the syllabus module in moduleList. The prompt is added only when at least one
     * child matches, so with no module row or no matching child the spinner gets an empty adapter.
     */
    void populateChildList() {
        List<String> list = new ArrayList<>();

        Cursor cr = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?",
                new String[]{getString(R.string.syllabus)});
        if(cr.getCount()!=0) {
            cr.moveToFirst();
            String strBelongsTo = cr.getString(cr.getColumnIndex("belongs_to"));

            // instr(belongs_to, ?) > 0 is a substring match: a child row is kept whenever the
            // module's value appears anywhere inside its belongs_to text.
            Cursor crChilds = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0",
                    new String[]{String.valueOf(strBelongsTo)});
            if (crChilds.getCount() != 0) {
                list.add(getResources().getString(R.string.select_child));
                crChilds.moveToFirst();
                do {
                    String Student_Name = crChilds.getString(crChilds.getColumnIndex("Stu_Name"));
                    list.add(Student_Name);
                } while (crChilds.moveToNext());
            }
            crChilds.close();
        }
        cr.close();

        ArrayAdapter<String> childAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                list);
        childAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChilds.setAdapter(childAdapter);
    }

    public void showDialog(int dialogId) {
        // Dialogs are cached per id in mDialogs until dismissDialog drops them; a dialog is built
        // and shown only when none is cached for that id yet.
        final Dialog dialog = mDialogs.get(dialogId);
        if (dialog == null) {
            Dialog builtDialog = onCreateDialog(dialogId);
            mDialogs.put(dialogId, builtDialog);
        }
    }

    /**
     * Only DIALOG_DOWNLOAD_PROGRESS builds a dialog: a horizontal, non-cancelable bar that is
     * shown at once and kept in mProgressDialog for onProgressUpdate and dismissDialog. Any other
     * id returns null, which showDialog still stores in the cache.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage("Downloading file..");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Downloads one file in the background; execute takes the URL as the first argument and the
     * file name as the second. It returns null on success and "failed" on any exception, and
     * onPostExecute turns that into an alert.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the progress dialog exists before
            // any progress update arrives.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                File file = new File(Config.BookPath);
                if (!file.exists()) {
                    // mkdir makes only the last folder of Config.BookPath; the parent folders must
                    // already exist.
                    if (file.mkdir()) {
                        Log.e("Folder", "Created");
                    }
                }

                File target = new File(file, aurl[1]);
                // Canonical paths resolve ".." and links, so a name such as "../x.pdf" lands
                // outside the book folder and is rejected before any connection is made.
                if (!target.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + aurl[1]);
                }

                URL url = new URL(aurl[0]);
                // This connection only supplies the content length for the percentage; the data
                // itself is read from a second request opened by url.openStream().
                URLConnection conexion = url.openConnection();
                conexion.connect();
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
                Log.d("NAME", aurl[1]);
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(target);

                byte data[] = new byte[1024];

                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent is total*100/length in long arithmetic, so large files do not
                    // overflow an int; for example 512 bytes read of 2048 gives 51200/2048 = 25.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
                return "failed";
            }
            return null;

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread with the percent string sent by publishProgress.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // Dismissed before the isAdded check so the dialog closes even if the fragment has
            // left.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

            // A fragment left meanwhile has no resources to show the alert with.
            if (!isAdded()) {
                return;
            }
            // bookAvail is set by the click handler when the download is started; a failed
            // transfer returns a non-null result and shows the failure alert.
            if (bookAvail == 1 && unused == null) {
                cc.showAlertWithTitle(getResources().getString(R.string.dwnd_complete),
                        getResources().getString(R.string.file_downloaded_in_folder));
            } else {
                cc.showAlertWithTitle(getResources().getString(R.string.dwnd_failed),
                        getResources().getString(R.string.file_not_found_in_folder));
            }
        }
    }

    /**
     * Closes the download bar and removes its cache entry, so the next showDialog for that id
     * builds and shows a fresh dialog.
     */
    public void dismissDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_DOWNLOAD_PROGRESS: {
                mProgressDialog.dismiss();
                mDialogs.remove(dialogId);
                break;
            }
        }
    }

    /**
     * Wraps getSubjects and getAcademicYear in a non-cancelable wait dialog, then fills the
     * subject spinner on the main thread.
     */
    public class getSubjectsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources()
                    .getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getSubjects();
                // Passes the branch_id set from the selected child's row; when no row matched it
                // is still null or the previous child's value.
                cc.getAcademicYear(branch_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Skips the dismiss and the spinner refresh when the fragment has been detached during
            // the fetch, because getResources and getActivity need an attached fragment.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateSubjects();
            }
        }
    }

    /**
     * Runs getAcademicSyllabus behind its own wait dialog; it only stores data, and the topics are
     * read later when a subject is picked.
     */
    public class getAcademicSyllabusFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources()
                    .getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getAcademicSyllabus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // permission denied: downloads won't be possible
                    cc.showAlertWithTitle("Alert", "You cant download any Syllabus!");

                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and hold focus to receive key events, otherwise the Back
        // listener below never fires.
        if (getView() != null && getActivity() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (getActivity() != null) {
                        // Acting only on ACTION_UP handles each Back press once, since the
                        // ACTION_DOWN event of the same press returns false and passes on.
                        if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            // Replaces this fragment instead of popping the back stack, so Back
                            // always leads to a new HomeFragment whatever screen came before.
                            fragmentTransaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                            fragmentTransaction.commit();

                            // Returning true consumes Back so the activity does not also handle
                            // it; every other key returns false and keeps its default handling.
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });
        }
    }
}
