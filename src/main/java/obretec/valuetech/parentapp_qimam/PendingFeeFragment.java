/*
 * Shows a child's outstanding fee entries and lets the parent start a receipt upload for one of
 * them. The child names come from the local user table and fill a spinner. Picking a name looks up
 * that child's id in the childs table. A background task then rebuilds the pendingFees table from
 * the server response, and the UI thread shows that table through a cursor adapter. The database
 * handle and Stu_Id are fields shared by the UI thread and the background task.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class PendingFeeFragment extends Fragment {
    Spinner spnChilds;
    ListView lstFees;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Empty until a spinner selection finds a matching row in childs. If no row matches, it keeps
     * the id from the previous selection.
     */
    String Stu_Id = "";
    CommonClass cc;


    /**
     * populateChildList runs before the listener is attached. The spinner still reports its
     * initial selection once laid out, so the first child's fees load without a tap.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paid_pending_fee, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        lstFees = view.findViewById(R.id.lstPendingPaid);
        spnChilds = view.findViewById(R.id.spnChildsInPendingPaid);
        TextView lblTitleInHeader = view.findViewById(R.id.lblTitleInPendingHeader);
        TextView lblAmountInPendingHeader = view.findViewById(R.id.lblAmountInPendingHeader);
        TextView lblStatusInHeader = view.findViewById(R.id.lblStatusInPendingHeader);
        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ADAM.CG PRO.OTF");
        lblTitleInHeader.setTypeface(type, Typeface.BOLD);
        lblTitleInHeader.setTextSize(16);
        lblAmountInPendingHeader.setTypeface(type, Typeface.BOLD);
        lblAmountInPendingHeader.setTextSize(16);
        lblStatusInHeader.setTypeface(type, Typeface.BOLD);
        lblStatusInHeader.setTextSize(16);
        populateChildList();
        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) spnChilds.getChildAt(0)).setTypeface(type, Typeface.BOLD);
                ((TextView) spnChilds.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColor));
                // The lookup matches on the visible name, so two children with the same name both
                // resolve to the first matching row.
                Cursor cursor1 = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChilds.getSelectedItem().toString()});
                if (cursor1.getCount() != 0) {
                    cursor1.moveToFirst();
                    Stu_Id = cursor1.getString(cursor1.getColumnIndex("Stu_Id"));
                }
                cursor1.close();
                // A new task starts per selection. execute() queues tasks on AsyncTask's serial
                // executor, and each task reads Stu_Id only when it runs, so a queued task uses
                // whatever child is selected at that time.
                new getPendingFeeFromServer().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    /**
     * Runs on the background thread. It builds the request URL by appending Stu_Id, so an empty id
     * produces a URL ending in a slash.
     */
    void getPendingFee() {
        try {
            JSONObject c;
            Jsonfunctions jFun = new Jsonfunctions();
            String getResult = jFun.makeServiceCall(Config.ip + "Fees_api/feesPendingDetails/Student_Id/" + Stu_Id, 1);
            Log.e("Data", Config.ip + "Fees_api/feesPendingDetails/Student_Id/" + Stu_Id);
            // With a null response the table is left untouched, so the list still shows the last
            // fetched data.
            if (getResult != null) {
                try {
                    JSONObject jsonobject = new JSONObject(getResult);
                    // The table is cleared only after the body parses as JSON, but before
                    // responsecode is checked. Any code other than "1" leaves the table empty, and
                    // the list is then hidden. If a later element lacks a key, getString throws
                    // and only the rows inserted before it remain.
                    db.delete("pendingFees", null, null);
                    if (jsonobject.getString("responsecode").equals("1")) {
                        JSONArray jsonArray = jsonobject.getJSONArray("result_arr");
                        for (int counter = 0; counter < jsonArray.length(); counter++) {
                            c = jsonArray.getJSONObject(counter);
                            ContentValues cv = new ContentValues();
                            cv.put("pending_id", c.getString("pending_id"));
                            cv.put("fees_term", c.getString("fees_term"));
                            cv.put("fees_amount", c.getString("fees_amount"));
                            cv.put("reject_reason", c.getString("reject_reason"));
                            cv.put("action_status", c.getString("action_status"));
                            // Each of the five fields is stored as the string the server sent, and
                            // bindView compares them as strings.
                            db.insert("pendingFees", null, cv);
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
     * Only the first row of the user table is read. A null or empty Stu_Name gives an empty
     * spinner, so no selection fires and nothing is fetched.
     */
    void populateChildList() {
        List<String> list = new ArrayList<>();
        Cursor cursor2 = db.rawQuery("SELECT * FROM user", null);
        if (cursor2.getCount() != 0) {
            cursor2.moveToFirst();
            String childName = cursor2.getString(cursor2.getColumnIndex("Stu_Name"));
            if (childName != null && !childName.isEmpty()) {
                // several children are stored as "name1|name2|..."
                if (childName.contains("|")) {
                    // split takes a regex, so the bar must be escaped. "A|B|C" gives three
                    // entries. A trailing bar is dropped ("A|" gives one entry), but a leading bar
                    // yields an empty first name.
                    String childArr[] = childName.split("\\|");
                    for (int i = 0; i < childArr.length; i++)
                        list.add(childArr[i]);
                } else {
                    list.add(childName);
                }
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChilds.setAdapter(dataAdapter);
    }

    /**
     * doInBackground only fills the database. All view work waits for onPostExecute on the UI
     * thread.
     */
    public class getPendingFeeFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            try {
                getPendingFee();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may already have been replaced, for example by the back key, before the
            // request finishes. Touching views or getActivity() then would fail.
            if (isAdded()) {
                // This cursor is not closed here because the adapter reads rows from it as the
                // list scrolls.
                Cursor cursor = db.rawQuery("SELECT * FROM pendingFees", null);
                if (cursor.getCount() != 0) {
                    lstFees.setVisibility(ListView.VISIBLE);
                    MyAdapter adapter = new MyAdapter(getActivity(), cursor);
                    lstFees.setAdapter(adapter);
                } else {
                    // With no rows the list is hidden, but any earlier adapter stays attached.
                    lstFees.setVisibility(ListView.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused to receive key events, which is how the back
        // key is caught here.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acting only on ACTION_UP handles each press once. Returning true consumes the
                // key, so the activity's own back handling does not run, and Home replaces this
                // fragment instead.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right,R.anim.slide_in_left);
                    ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    ft.commit();
                    return true;
                }
                return false;
            }
        } );
    }

    //adapter
    private class MyAdapter extends ResourceCursorAdapter {

        /**
         * The super constructor that takes no flags is deprecated, which is why the warning is
         * suppressed.
         */
        @SuppressWarnings("deprecation")
        public MyAdapter(Context context, Cursor c) {
            super(context, R.layout.item_pending_fee, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.item_pending_fee, parent, false);
        }

        /**
         * Called for each visible row with the cursor already positioned on that row. A term value
         * other than "1" to "4" sets no text.
         */
        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            try {
                TextView txtTerm = view.findViewById(R.id.lblTitleInPending);
                TextView lblAmount = view.findViewById(R.id.lblAmountInPending);
                TextView lblStatus = view.findViewById(R.id.lblStatusInPending);
                TextView lblRejected = view.findViewById(R.id.lblRejected);
                TextView lblRejectedReason = view.findViewById(R.id.lblRejectedReason);
                Button btnUploadBtn = view.findViewById(R.id.uploadBtn);
                LinearLayout ButtonLayout = view.findViewById(R.id.ButtonLayout);
                LinearLayout RejectedLayout = view.findViewById(R.id.RejectedLayout);
                // The font asset is loaded again on every bind.
                Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");
                String feesTerm = cursor.getString(cursor.getColumnIndex("fees_term"));
                String feesAmount = cursor.getString(cursor.getColumnIndex("fees_amount"));
                String actionStatus = cursor.getString(cursor.getColumnIndex("action_status"));
                String rejectReason = cursor.getString(cursor.getColumnIndex("reject_reason"));
                String pending_id = cursor.getString(cursor.getColumnIndex("pending_id"));
                if (feesTerm.equals("1")) {
                    txtTerm.setText(getResources().getString(R.string.first_term));
                } else if (feesTerm.equals("2")) {
                    txtTerm.setText(getResources().getString(R.string.second_term));
                } else if (feesTerm.equals("3")) {
                    txtTerm.setText(getResources().getString(R.string.third_term));
                } else if (feesTerm.equals("4")) {
                    txtTerm.setText(getResources().getString(R.string.fourth_term));
                }
                lblAmount.setText(feesAmount);
                // Status codes map as follows: 1 is open with Upload, 2 is paid, 3 is suspended
                // (red), 4 is pending, and 5 is rejected with Reapply and the reason. Only 1 and 5
                // show the button.
                if (actionStatus.equals("1")) {
                    lblStatus.setText(getResources().getString(R.string.open));
                    lblStatus.setTextColor(Color.GRAY);
                    ButtonLayout.setVisibility(View.VISIBLE);
                    btnUploadBtn.setText(getResources().getString(R.string.upload));
                    RejectedLayout.setVisibility(View.GONE);
                } else if (actionStatus.equals("2")) {
                    lblStatus.setText(getResources().getString(R.string.paid));
                    lblStatus.setTextColor(Color.GRAY);
                    ButtonLayout.setVisibility(View.GONE);
                    RejectedLayout.setVisibility(View.GONE);
                } else if (actionStatus.equals("3")) {
                    lblStatus.setText(getResources().getString(R.string.suspended));
                    lblStatus.setTextColor(Color.RED);
                    ButtonLayout.setVisibility(View.GONE);
                    RejectedLayout.setVisibility(View.GONE);
                } else if (actionStatus.equals("4")) {
                    lblStatus.setText(getResources().getString(R.string.pending));
                    lblStatus.setTextColor(Color.GRAY);
                    RejectedLayout.setVisibility(View.GONE);
                    ButtonLayout.setVisibility(View.GONE);
                } else if (actionStatus.equals("5")) {
                    lblStatus.setText(getResources().getString(R.string.rejected));
                    lblStatus.setTextColor(Color.parseColor("#F4543C"));
                    ButtonLayout.setVisibility(View.VISIBLE);
                    RejectedLayout.setVisibility(View.VISIBLE);
                    btnUploadBtn.setText(getResources().getString(R.string.reapply));
                    SpannableString ss1 =  new SpannableString(rejectReason);
                    // A single StyleSpan covers the whole reason, from index 0 to its length, so
                    // all of it is bold.
                    ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
                    lblRejectedReason.setText(ss1);
                }
                txtTerm.setTypeface(font);
                txtTerm.setTextSize(18);
                lblAmount.setTypeface(font);
                lblAmount.setTextSize(18);
                lblStatus.setTypeface(font);
                lblStatus.setTextSize(18);
                lblRejectedReason.setTypeface(font);
                lblRejectedReason.setTextSize(18);
                lblRejected.setTypeface(font);
                lblRejected.setTextSize(18);
                // pending_id is captured from this row at bind time, while Stu_Id is read from the
                // field at click time.
                btnUploadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sp = getActivity().getSharedPreferences("MyChild", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("StudId", Stu_Id);
                        editor.putString("pending_id", pending_id);
                        // commit() writes synchronously, so both values are stored before the
                        // upload fragment replaces this one.
                        editor.commit();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        ft.replace(R.id.activity_main_content_fragment, new FeesReciptUploadFragment());
                        ft.commit();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
