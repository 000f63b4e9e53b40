/*
 * Shows a leave-request form in which a parent picks a child from names stored in a local SQLite
 * table, picks a start and an end date with a date-picker dialog, types a reason, and sends the
 * request through cc.sendPostData. The static button fields, dateSelection and cc are shared with
 * the static nested SelectDateFragment, which writes the picked date as the text of whichever date
 * button is flagged. Tapping submit checks connectivity, the child, both dates, their order and
 * the reason, then runs sendDataToServer. That task calls sendData off the UI thread, and sendData
 * stores the server's responsecode in the response field. onPostExecute reads that field to either
 * reset the form or show a failure alert.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;

public class LeaveRequestFragment extends Fragment {

    /**
     * Static so that SelectDateFragment, which has no outer instance, can set the date text. These
     * fields hold the views from the most recently created fragment view.
     */
    static Button btnSubmit;
    static Button btnStartDate;
    Spinner spnChilds;
    static Button btnEndDate;
    // 1 while the start date is being picked, 2 for the end date
    static int dateSelection;
    EditText edtReason;
    /**
     * Holds the responsecode from the last sendData call. onPostExecute treats "1" as success, and
     * the field is cleared only after a success.
     */
    String response = "";
    SQLiteDatabase db;
    Typeface tfRobo;
    /**
     * Set together with selectedChild from the childs table when a child name is chosen, and null
     * until then. selectedChild is sent as student_id.
     */
    String branch_id;
    String selectedChild;
    DatabaseAdapter dbh;
    /**
     * Static so that SelectDateFragment can use it to format the picked date.
     */
    static CommonClass cc;

    public LeaveRequestFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.leave_request, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // The database must be open before populateChildList runs below, because it queries db.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        edtReason = rootView.findViewById(R.id.edtReasonInLeaveRequest);
        spnChilds = rootView.findViewById(R.id.spnChildNameInLeaveRequest);
        btnSubmit = rootView.findViewById(R.id.btnSubmitInLeaveRequest);
        btnStartDate = rootView.findViewById(R.id.btnStartDateInLeaveRequest);
        btnEndDate = rootView.findViewById(R.id.btnEndDateInLeaveRequest);
        populateChildList();
        tfRobo = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
        btnSubmit.setTypeface(tf);

        btnStartDate.setTypeface(tfRobo);
        btnEndDate.setTypeface(tfRobo);
        final Calendar calendar = Calendar.getInstance();


        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Caps the reason at 150 characters.
        edtReason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        btnStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells SelectDateFragment to write the picked date into the start button. The
                // end-date listener sets 2.
                dateSelection = 1;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });
        btnEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateSelection = 2;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });
        edtReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Submit is enabled only while the reason has text. The click handler still checks
                // for an empty reason on its own.
                if (charSequence.length() > 0) {

                    edtReason.setBackground(getResources().getDrawable(R.drawable.theme_border));
                    edtReason.setTextColor(getResources().getColor(R.color.main_background));
                    edtReason.setPadding(10, 10, 10, 10);
                    btnSubmit.setEnabled(true);
                    btnSubmit.setBackground(getResources().getDrawable(R.drawable.button_border));

                } else {
                    edtReason.setBackground(getResources().getDrawable(R.drawable.chat_border));
                    edtReason.setTextColor(getResources().getColor(R.color.new_color_11));
                    edtReason.setPadding(10, 10, 10, 10);
                    btnSubmit.setEnabled(false);
                    btnSubmit.setBackground(getResources().getDrawable(R.color.new_color_12));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the select_child placeholder added by populateChildList. Choosing
                // it resets both date buttons to their placeholder text and look, so any picked
                // dates are discarded.
                if (spnChilds.getSelectedItemPosition() == 0) {
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tfRobo);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    btnStartDate.setBackground(getResources().getDrawable(R.drawable.calender_default));
                    btnStartDate.setText(getResources().getString(R.string.start_date));
                    btnStartDate.setTextColor(getResources().getColor(R.color.new_color_11));
                    btnEndDate.setBackground(getResources().getDrawable(R.drawable.calender_default));
                    btnEndDate.setTextColor(getResources().getColor(R.color.new_color_11));
                    btnEndDate.setText(getResources().getString(R.string.end_date));
                } else {
                    spnChilds.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0)).setTypeface(tfRobo);
                    ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                    if (!spnChilds.getSelectedItem().toString().equals(getResources().getString(R.string.select_child))) {
                        // ArrayAdapter reports the position as the item id, so this repeats the
                        // position check. The lookup is by name: if several rows share a name, the
                        // first row wins; if none match, selectedChild and branch_id keep their
                        // earlier values.
                        if (id != 0) {
                            Cursor mCursor = null;
                            mCursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChilds.getSelectedItem().toString()});
                            if (mCursor.getCount() != 0) {
                                mCursor.moveToFirst();
                                selectedChild = mCursor.getString(mCursor.getColumnIndex("Stu_Id"));
                                branch_id = mCursor.getString(mCursor.getColumnIndex("branch_id"));
                            }
                            mCursor.close();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connectivity check runs first, so no field is validated while offline.
                if(cc.isOnline()) {
                String startDate = btnStartDate.getText().toString();
                String endDate = btnEndDate.getText().toString();
                // Computed before the dates are known to be chosen, so it may compare placeholder
                // texts. The result is only used once both buttons hold dates, where 1 triggers
                // the to_date_cannot_grater alert.
                int compareDate =cc.compareDates(startDate,endDate);
                if (!spnChilds.getSelectedItem().toString().equals(getResources().getString(R.string.select_child))) {
                    // A date counts as chosen once its button text no longer equals the
                    // placeholder string.
                    if (!btnStartDate.getText().toString().equals(getString(R.string.start_date)) && !btnEndDate.getText().toString().equals(getActivity().getResources().getString(R.string.end_date))) {
                        if (compareDate == 1) {
                            cc.showAlertWithTitle(LeaveRequestFragment.this.getResources().getString(R.string.alert),
                                    LeaveRequestFragment.this.getResources().getString(R.string.to_date_cannot_grater));
                        } else if (!edtReason.getText().toString().equals("")) {

                            new sendDataToServer().execute();
                        } else
                        {
                            // An empty reason does not submit. Instead the hint is replaced and
                            // turned red.
                            edtReason.setHint(getResources().getString(R.string.enter_the_reason));
                            edtReason.setHintTextColor(Color.RED);
                        }


                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.select_date), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.select_child), Toast.LENGTH_SHORT).show();
                }
            }
                else
                {
                    cc.showAlertForInternet();
                }
            }
        });
        return rootView;
    }

    /**
     * Builds the spinner items from only the first row of the user table, where Stu_Name may hold
     * several names joined by '|'. For example, "A|B" gives [select_child, A, B]. If the table is
     * empty, the list stays empty and has no placeholder.
     */
    void populateChildList() {
        String stud = null;
        List<String> childList = new ArrayList<String>();
        Cursor mCursor = null;
        mCursor = db.rawQuery("SELECT * FROM user", null);
        if (mCursor.getCount() != 0) {
            childList.add(getResources().getString(R.string.select_child));
            mCursor.moveToFirst();
            stud = mCursor.getString(mCursor.getColumnIndex("Stu_Name"));
            if (stud != null && !stud.isEmpty()) {
                if (stud.contains("|")) {
                    // split takes a regex, so the pipe is escaped. Empty names between adjacent
                    // pipes are kept as items, while trailing empty ones are dropped.
                    childList.addAll(Arrays.asList(stud.split("\\|")));
                } else {
                    childList.add(stud);
                }
            }
        }
        mCursor.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, childList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChilds.setAdapter(adapter);
    }

    /**
     * Runs on the background thread of sendDataToServer and reads the date buttons, the reason,
     * selectedChild and the stored ac_id to build a form-encoded body. It only reports back
     * through the response field.
     */
    void sendData() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String inputString1 = btnStartDate.getText().toString();
            String inputString2 = btnEndDate.getText().toString();
            String days = null;
            try {
                Date date1 = format.parse(inputString1);
                Date date2 = format.parse(inputString2);
                long diff = date2.getTime() - date1.getTime();
                // Counts days inclusively: a start and end on the same day give a diff of 0, so 0
                // + 1 = 1, and an end two days later gives 3. convert truncates, so a 47-hour
                // difference counts as 1 day before the +1.
                days = String.valueOf((TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)) + 1);
                Log.e("Days: ", String.valueOf(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)));
            } catch (ParseException e) {
                e.printStackTrace();
            }


            String url = "Attendance_api/addLeaveRequest";
            // The dates and the reason are URL-encoded as UTF-8, while student_id and no_of_days
            // are inserted as they are. user_type is fixed at 0, and ac_id comes from PrefManager.
            String reply = cc.sendPostData(url, "student_id=" + selectedChild
                    + "&from_date=" + URLEncoder.encode(btnStartDate.getText().toString(), "UTF-8")
                    + "&to_date=" + URLEncoder.encode(btnEndDate.getText().toString(), "UTF-8")
                    + "&no_of_days=" + days
                    + "&reason=" + URLEncoder.encode(edtReason.getText().toString(), "UTF-8")
                    + "&user_type=0"
                    + "&ac_id=" + new PrefManager(getContext()).getAc_Id());
            Log.e("response", reply);
            // An empty reply, or JSON without responsecode, leaves response unchanged. Since
            // response is "" at that point, onPostExecute shows the failure alert.
            if (!reply.equals("")) {
                try {
                    JSONObject jsonObj = new JSONObject(reply);
                    response = jsonObj.getString("responsecode");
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
     * A date dialog whose result is routed by the static dateSelection flag into one of the outer
     * fragment's static date buttons. Because it is a static nested class with a default
     * constructor, the fragment manager can recreate it.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

            // Dates before today cannot be picked, and this limit applies to both the start and
            // the end date.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis());

            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so 1 is added before formatting.
            populateSetDate(year, month + 1, day);
        }

        public void populateSetDate(int year, int month, int day) {
            // Builds an unpadded string, so month 3 and day 7 end in "-3-7". After parsing with
            // yyyy-M-d, cc reformats it to the zero-padded yyyy-MM-dd form ("-03-07") that
            // sendData parses.
            String date = year + "-" + month + "-" + day;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
            Date newDate = null;
            try {
                newDate = sdf.parse(date);
                System.out.println(newDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String formatted = cc.formatDateToString(newDate, "yyyy-MM-dd", null);
            // Any value other than 1 writes to the end-date button.
            if (dateSelection == 1) {
                btnStartDate.setText(formatted);
                btnStartDate.setBackground(getResources().getDrawable(R.drawable.calender_selection));
                btnStartDate.setTextColor(getResources().getColor(R.color.main_background));
            } else {
                btnEndDate.setText(formatted);
                btnEndDate.setBackground(getResources().getDrawable(R.drawable.calender_selection));
                btnEndDate.setTextColor(getResources().getColor(R.color.main_background));
            }
        }
    }

    /**
     * An inner (non-static) class so that it can call sendData and read response, branch_id and
     * the views of this fragment instance.
     */
    public class sendDataToServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;


        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled, and it stays up until onPostExecute
            // dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs before sendData, using the branch_id from the last spinner lookup. Its
                // return value is not read here.
                cc.getAcademicYear(branch_id);
                sendData();
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work if the fragment was detached while the request ran, since
            // getResources would need an attached fragment.
            if (isAdded()) {
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();

                // On success the form goes back to its initial look, and response is cleared so a
                // later empty reply is not taken as success.
                if (response.equals("1")) {
                    response = "";
                    cc.showAlertWithTitle(LeaveRequestFragment.this.getResources().getString(R.string.alert), LeaveRequestFragment.this.getResources().getString(R.string.leave_request_raised));
                    btnStartDate.setBackground(getResources().getDrawable(R.drawable.calender_default));
                    btnStartDate.setText(getResources().getString(R.string.start_date));
                    btnStartDate.setTextColor(getResources().getColor(R.color.new_color_11));
                    btnEndDate.setBackground(getResources().getDrawable(R.drawable.calender_default));
                    btnEndDate.setTextColor(getResources().getColor(R.color.new_color_11));
                    btnEndDate.setText(getResources().getString(R.string.end_date));
                    // Clearing the text also fires the TextWatcher, which applies the same
                    // empty-reason styling and disables submit.
                    edtReason.setText("");
                    edtReason.setBackground(getResources().getDrawable(R.drawable.chat_border));
                    edtReason.setTextColor(getResources().getColor(R.color.new_color_11));
                    edtReason.setPaddingRelative(10, 10, 10, 10);
                    btnSubmit.setEnabled(false);
                    btnSubmit.setBackground(getResources().getDrawable(R.color.new_color_12));
                } else {


                    // Shown for every non-"1" outcome, including an empty reply, a parse error or
                    // a swallowed exception.
                    cc.showAlertWithTitle(LeaveRequestFragment.this.getResources().getString(R.string.alert), LeaveRequestFragment.this.getResources().getString(R.string.failed_try_again));
                }
            }
        }
    }
}
