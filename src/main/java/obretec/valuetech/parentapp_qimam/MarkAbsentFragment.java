/*
 * Lets a parent mark one child absent for today and lists the children already marked absent
 * today. onCreateView finds the views, formats today's date into curentDate, shows the stored
 * absences through fillNotes and fills the child spinner from the local childs table. Submitting
 * with a real child selected opens a confirmation dialog, which looks up the child's id and starts
 * markAttendanceInServer. Its background step posts the id to the server and, on success, records
 * the absence in the local markAbsent table; onPostExecute then refreshes the list or shows a
 * message chosen by markAttRes. The back key swaps in HomeFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.libs.MultiSelectionSpinner;

public class MarkAbsentFragment extends Fragment {
    Spinner spnChildList;
    Button btnSubmit;
    CommonClass cc;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * markAttRes is written by the background task and read in onPostExecute on the UI thread;
     * markAttendance resets it to "" before each request so an earlier result is not reported
     * again.
     */
    String response = "", markAttRes = "";
    TextView lblNotes;
    MultiSelectionSpinner mspnChilds;
    /**
     * Shared by the fillNotes query and by the delete and insert in markAttendance, so all three
     * compare the same string form of today's date.
     */
    String curentDate;
    LinearLayout llChildList, llDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mark_absent, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        spnChildList = view.findViewById(R.id.mspnChildInMarkAbsent);
        btnSubmit = view.findViewById(R.id.btnSubmitInMarkAbsent);
        lblNotes = view.findViewById(R.id.lblSelectedChildsInMarkAbsent);
        llDetails = view.findViewById(R.id.llDetailsInMarkAbsent);
        llChildList = view.findViewById(R.id.llChildListInMarkAbsent);

        MainMenu.changeHeader(getResources().getString(R.string.mark_absent));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        final Typeface tfRobo = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");

        Date currentDate = Calendar.getInstance().getTime();
        // Locale.ENGLISH keeps the month abbreviation the same whatever the device language, so
        // rows written on one day still match the query made later that day.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        curentDate = formatter.format(currentDate);

        // Must run after curentDate is set, since the query filters on it.
        fillNotes();

        populateChildList();

        spnChildList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the select_child prompt that populateChildList puts first, so
                    // it gets the default style; parent.getChildAt(0) is the view showing the
                    // current selection.
                    if (spnChildList.getSelectedItemPosition() == 0) {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    } else {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                    }
                } catch (Exception e) {
                    Log.e("catch", e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the prompt, and a spinner with no adapter reports -1, so both
                // cases fall to the select_child toast instead of opening the dialog.
                if (spnChildList.getSelectedItemPosition() > 0) {
                    showAlertForMarkAbsent();
                } else {
                    Toast.makeText(getContext(), getString(R.string.select_child), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    /**
     * Rebuilds the list of children marked absent today from markAbsent and shows llDetails only
     * when at least one row exists.
     */
    void fillNotes() {
        Cursor cur = db.rawQuery("SELECT * FROM markAbsent WHERE date='" + curentDate + "'", null);
        if (cur.getCount() != 0) {
            // The cursor starts before the first row, so this moves it onto the first row and the
            // do-while then visits every row, the first included.
            cur.moveToNext();
            StringBuilder builder = new StringBuilder();

            // Clearing first lets the list be rebuilt after each successful submit without showing
            // the same names twice.
            llChildList.removeAllViews();
            do {
                builder.append(cur.getString(cur.getColumnIndex("student_name")));
                builder.append(",");
                View view = getLayoutInflater().inflate(R.layout.mark_absent_list_preview, null);
                ((TextView) view.findViewById(R.id.ItemlblChildInMarkAbsentList)).setText(cur.getString(cur.getColumnIndex("student_name")));
                llChildList.addView(view);
            } while (cur.moveToNext());

            llDetails.setVisibility(View.VISIBLE);
        } else
            llDetails.setVisibility(View.GONE);

        cur.close();
    }

    /**
     * Runs on the background thread. On responsecode "1" it adds today's record for this child to
     * the local markAbsent table, dropping the rows of earlier days.
     */
    void markAttendance(String stId) {
        try {
            String serviceUrl = "Attendance_api/insertBusAttendanceByParent";

            Log.e("STIDD", stId.trim());
            // Building Parameters
            String urlParameters = "student_id=" + URLEncoder.encode(stId, "UTF-8");

            markAttRes = "";
            String response = cc.sendPostData(serviceUrl, urlParameters);
            Log.e("response", stId);
            // A null response means the request produced no data. markAttRes then stays empty and
            // counts as a failure.
            if (response != null) {

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // getString throws JSONException when the key is absent; the assignment is
                    // then skipped, markAttRes stays "" and onPostExecute reports a failure.
                    markAttRes = jsonObj.getString("responsecode");
                    if (markAttRes.equals("1")) {
                        //markAttendance in local db; rows of earlier days are dropped
                        db.delete("markAbsent", "date!=?", new String[]{curentDate});

                        ContentValues values = new ContentValues();
                        values.put("date", curentDate);
                        values.put("student_id", stId);
                        // The stored name is the spinner text, which is exactly what fillNotes
                        // shows later.
                        values.put("student_name", spnChildList.getSelectedItem().toString());
                        db.insert("markAbsent", null, values);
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
     * Splits the comma-joined names from mspnChilds and looks up each trimmed name in childs.
     * Names with no match are skipped, so the result can be shorter than the selection. If several
     * children share a name, the id of the first matching row is used. For example, "Sara, Omar"
     * gives the ids of Sara and Omar, or only Omar's if Sara has no row.
     */
    List<String> getSelectedChildId() {
        String childList[] = mspnChilds.getSelectedItemsAsString().split(",");

        List<String> childID = new ArrayList<>();
        for (String anItem : childList) {
            Cursor cur = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{anItem.trim()});
            if (cur.getCount() != 0) {
                cur.moveToFirst();
                childID.add(cur.getString(cur.getColumnIndex("Stu_Id")));
            }
            cur.close();
        }

        return childID;
    }

    public void showAlertForMarkAbsent() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        // Not cancelable, so the dialog closes only through its OK or Cancel button.
        alertDialogBuilder.setCancelable(false);

        // The prompt text is followed by the selected child's name on its own line.
        View view = getLayoutInflater().inflate(R.layout.mark_absent_alert_preview, null);
        ((TextView) view.findViewById(R.id.ItemlblPromptInMarkAbsent)).setText(getResources().getString(R.string.mark_absent_prompt) + "\n" + spnChildList.getSelectedItem().toString());

        alertDialogBuilder.setView(view);

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The selected name is matched exactly, so a child whose name only contains it is
                // not picked. If nothing matches, stId stays empty and is still sent to the server.
                Cursor cur = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChildList.getSelectedItem().toString()});
                String stId = "";

                if (cur.getCount() != 0) {
                    cur.moveToFirst();
                    stId = cur.getString(cur.getColumnIndex("Stu_Id"));
                }
                cur.close();

                // A new task object is created each time because an AsyncTask instance can execute
                // only once.
                new markAttendanceInServer().execute(stId);

                dialog.cancel();
            }
        });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Reads this module's belongs_to value from moduleList, then lists the children whose
     * belongs_to contains it. The prompt is added at index 0 only when at least one child matches.
     * With no module row or no matching child, no adapter is set and the spinner stays empty.
     */
    void populateChildList() {
        List<String> childs = new ArrayList<>();

        // getString and the ArrayAdapter below need the fragment attached to an activity.
        if (getActivity() == null) return;
        //populating childList
        String belongsTo = "";
        Cursor cur = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.mark_absent)});
        if (cur.getCount() != 0) {
            cur.moveToFirst();
            belongsTo = cur.getString(cur.getColumnIndex("belongs_to"));

            // instr returns the 1-based position of the substring, or 0 when it is absent, so a
            // module value "A" matches a child whose belongs_to is "A,B".
            Cursor curChild = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{belongsTo});
            if (curChild.getCount() != 0) {
                childs.add(getResources().getString(R.string.select_child));

                curChild.moveToFirst();
                do {
                    childs.add(curChild.getString(curChild.getColumnIndex("Stu_Name")));
                } while (curChild.moveToNext());

                ArrayAdapter<String> studentAdapter =
                        new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, childs);
                studentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnChildList.setAdapter(studentAdapter);
            }
            curChild.close();
        }
        cur.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // if main act is null then no need to proceed
        if (getActivity() == null) {
            return;
        }

        // The root view must be focusable in touch mode and hold focus to receive key events; the
        // listener is set again on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // We just need action_up, so we ignore down action
                if (getActivity() == null) {
                    return false;
                }
                // Returning true on back consumes the key, so the activity's own back handling
                // does not also run.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Handling back key press and redirect to home page
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        transaction.replace(
                                R.id.activity_main_content_fragment,
                                new HomeFragment());
                        transaction.commit();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground runs markAttendance
     * with the child id, and onPostExecute acts on markAttRes back on the UI thread.
     */
    private class markAttendanceInServer extends AsyncTask<String, String, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected Void doInBackground(String... args) {
            markAttendance(args[0]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The empty title, indeterminate true and cancelable false keep the user waiting on
            // this dialog until the request ends.
            authProgressDialog = ProgressDialog
                    .show(getContext(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected void onPostExecute(Void result) {

            // if this fragment is currently not added to its activity, or its activity is null then return.
            if (!isAdded() || getActivity() == null) return;

            authProgressDialog.dismiss();

            // "1" reloads the list from the row just inserted, and "3" shows the
            // some_child_marked_already text in lblNotes. Any other value, including "" after a
            // null response, a missing key or an exception, gives the failure toast.
            switch (markAttRes) {
                case "1":
                    fillNotes();
                    Toast.makeText(getContext(), getResources().getString(R.string.success), Toast.LENGTH_LONG).show();
                    break;
                case "3":
                    lblNotes.setText(getString(R.string.some_child_marked_already));
                    break;
                default:
                    Toast.makeText(getContext(), getResources().getString(R.string.failed_try_again), Toast.LENGTH_LONG).show();
            }

        }
    }
}
