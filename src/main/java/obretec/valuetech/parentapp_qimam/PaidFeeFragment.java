/*
 * Shows the fees already paid for one child of the logged-in parent. populateChildList fills a
 * spinner with child names from the local user row; picking a name looks up that child's Stu_Id in
 * the childs table and starts getPaidFeeFromServer. Its background step, getPaidFee, downloads the
 * paid-fee list for Stu_Id and rewrites the local paidFees table, and its UI step reads paidFees
 * back and binds it to the list through MyAdapter. The SQLite handle db and the Stu_Id field are
 * shared by these steps, so Stu_Id must be set before each task starts. The back key returns to
 * HomeFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class PaidFeeFragment extends Fragment {
    ListView lstFees;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    Spinner spnChilds;
    /**
     * Server id of the child picked in the spinner. It is written on the UI thread in
     * onItemSelected and read by getPaidFee in the background task. It starts empty and keeps its
     * last value when a name lookup finds no row.
     */
    String Stu_Id = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.paid_pending_fee, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        lstFees = rootView.findViewById(R.id.lstPendingPaid);
        spnChilds = rootView.findViewById(R.id.spnChildsInPendingPaid);
        TextView lblTitle = rootView.findViewById(R.id.lblTitleInPendingHeader);
        TextView lblAmount = rootView.findViewById(R.id.lblAmountInPendingHeader);
        TextView lblStatus = rootView.findViewById(R.id.lblStatusInPendingHeader);
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ADAM.CG PRO.OTF");
        lblTitle.setTypeface(tf, Typeface.BOLD);
        lblTitle.setTextSize(16);
        lblAmount.setTypeface(tf, Typeface.BOLD);
        lblAmount.setTextSize(16);
        // The header's status column is relabelled so it heads the paid date that each row shows
        // in that slot.
        lblStatus.setText(getResources().getString(R.string.paid_on));
        lblStatus.setTypeface(tf, Typeface.BOLD);
        lblStatus.setTextSize(16);
        // The spinner is filled before the listener is attached. The spinner reports its initial
        // selection once it is laid out, which starts the first fee load for the first child.
        populateChildList();

        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                ((TextView) parent.getChildAt(0))
                        .setTypeface(tf, Typeface.BOLD);
                ((TextView) parent.getChildAt(0))
                        .setTextColor(getResources().getColor(R.color.textColor));
                // Maps the displayed name back to its id. If two rows share a name, the first row
                // returned is used.
                Cursor c = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?",
                        new String[]{spnChilds.getSelectedItem().toString()});
                // With no matching row Stu_Id is left unchanged, so the request below is sent for
                // the previous child or, on the first pick, with an empty id.
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    Stu_Id = c.getString(c.getColumnIndex("Stu_Id"));
                }
                c.close();
                // Each selection starts a new task, and the list is rebuilt from paidFees when
                // that task finishes.
                new getPaidFeeFromServer().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    /**
     * doInBackground runs the network call and the table rewrite off the UI thread, and
     * onPostExecute refreshes the list on the UI thread. Exceptions from getPaidFee are printed
     * and swallowed, so the list is still rebuilt from whatever paidFees holds.
     */
    public class getPaidFeeFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getPaidFee();

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment is detached. Without this check getActivity()
            // would be null and the views would no longer be shown.
            if (isAdded()) {
                // Rows are shown newest-inserted first, which reverses the order of result_arr.
                // SELECT * includes _id, which a cursor adapter needs. The cursor is handed to the
                // adapter, which reads from it while the list is shown.
                Cursor c = db.rawQuery("SELECT * FROM paidFees ORDER BY _id DESC", null);
                if (c.getCount() != 0) {
                    lstFees.setVisibility(View.VISIBLE);
                    MyAdapter adapter = new MyAdapter(getActivity(), c);
                    lstFees.setAdapter(adapter);
                } else {
                    // An empty table hides the list entirely, for example after a response code
                    // other than 1.
                    lstFees.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Fetches the paid fees for Stu_Id and replaces the paidFees rows with them. It runs on the
     * background thread and returns nothing, leaving onPostExecute to read the table.
     */
    void getPaidFee() {
        try {
            Jsonfunctions jFunctions = new Jsonfunctions();
            // Stu_Id is appended as the last path segment, so an empty id yields a URL ending in
            // the slash after Student_Id.
            String jsonStr = jFunctions.makeServiceCall(Config.ip + "Fees_api/feesPaidDetails/Student_Id/" + Stu_Id, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The table is cleared as soon as the reply parses as JSON, before the
                    // response code is checked. A null or unparsable reply leaves the old rows in
                    // place, while any parsed reply, even an error one, empties the table first.
                    db.delete("paidFees", null, null);
                    String responsecode = jsonObj.getString("responsecode");
                    // Only code 1 reads rows from result_arr; any other code leaves the table
                    // empty.
                    if (responsecode.equals("1")) {
                        // Getting JSON Array node
                        JSONArray array = jsonObj.getJSONArray("result_arr");
                        // looping through All Fees
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject c = array.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("fees_term", c.getString("fees_title"));
                            // The stored amount is fee plus fine, as text: total_fees_amount 100
                            // and fine_amount 5.5 give 105.5, and 100 with 0 gives 100.0. A
                            // non-numeric value throws NumberFormatException, which skips the
                            // JSONException handler and reaches the outer catch, ending the loop
                            // with the earlier rows already inserted.
                            values.put("total_fees_amount", String.valueOf(Double.parseDouble(c.getString("total_fees_amount")) + Double.parseDouble(c.getString("fine_amount"))));
                            values.put("paid_on", c.getString("paid_on"));
                            db.insert("paidFees", null, values);
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With no reply nothing is deleted, so the list shows the rows left from the
                // previous fetch.
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the spinner items from the Stu_Name column of the first user row, which holds one
     * name or several joined with |. For example, A|B yields the items A and B. A missing user row
     * or an empty name leaves the spinner with no items, so no fee load starts.
     */
    void populateChildList() {
        List<String> childsList = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            String val = c.getString(c.getColumnIndex("Stu_Name"));
            if (val != null && !val.isEmpty()) {
                if (val.contains("|")) {
                    // The pipe is escaped because split takes a regular expression.
                    String values[] = val.split("\\|");
                    for (int i = 0; i < values.length; i++) {
                        childsList.add(values[i]);
                    }
                } else {
                    childsList.add(val);
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, childsList);
        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChilds.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Focus is requested first so the root view receives key events. Only the release of Back
        // is handled: it swaps in HomeFragment and returns true to consume the event. Other keys,
        // and the key press itself, return false and fall through.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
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
        });
    }

    /**
     * Binds each paidFees row to the item_pending_fee layout, putting fees_term in the title, the
     * summed amount in the amount, and paid_on in the status slot.
     */
    private class MyAdapter extends ResourceCursorAdapter {

        public MyAdapter(Context context, Cursor c) {
            super(context, R.layout.item_pending_fee, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.item_pending_fee, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                TextView lblTitle = view.findViewById(R.id.lblTitleInPending);
                TextView lblAmount = view.findViewById(R.id.lblAmountInPending);
                TextView lblStatus = view.findViewById(R.id.lblStatusInPending);
                LinearLayout ButtonLayout = view.findViewById(R.id.ButtonLayout);
                LinearLayout outerLayout = view.findViewById(R.id.outerLayout);
                final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");
                String title = cursor.getString(cursor.getColumnIndex("fees_term"));
                String amount = cursor.getString(cursor.getColumnIndex("total_fees_amount"));
                String status = cursor.getString(cursor.getColumnIndex("paid_on"));
                // The button area is hidden on every bind, so recycled rows never show it.
                ButtonLayout.setVisibility(View.GONE);
                outerLayout.setBackgroundResource(R.color.bgColor);
                lblTitle.setText(title);
                lblAmount.setText(amount);
                lblStatus.setText(status);
                lblTitle.setTypeface(tf);
                lblTitle.setTextSize(18);
                lblAmount.setTypeface(tf);
                lblAmount.setTextSize(18);
                lblStatus.setTypeface(tf);
                lblStatus.setTextSize(18);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
