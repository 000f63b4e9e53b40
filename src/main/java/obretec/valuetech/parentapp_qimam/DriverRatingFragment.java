/*
 * Lets a parent pick a bus from a spinner, shows that bus's driver with the speed, time and
 * rash-driving ratings fetched from the server, and posts the parent's own three ratings back. The
 * steps run in order: getBusDetailsByParent fills three parallel lists of driver ids, bus ids and
 * bus names. Selecting a spinner entry maps the chosen name back to a driver id and starts
 * getDriverDetailsFromServer. Submit then runs sendDriverMeritToServer with the rating strings the
 * bars last reported. Background methods and their onPostExecute handlers pass data through
 * fields, with respons carrying the server's responsecode to the UI thread.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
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

public class DriverRatingFragment extends Fragment {

    private LinearLayout llLayout,llDriverRating,llNoRecords;
    Spinner spnChildList;
    private TextView lblBus,lblDriverName,lblMobile;
    private TextView lblNoRecords;
    private ImageView imgDriver;
    /**
     * Shared between the background and UI-thread steps: respons holds the responsecode read by
     * whichever request ran last, and the Driver* fields hold the last loaded driver. The three
     * *RateVal strings hold either the server's ratings or the bar values, whichever was written
     * last.
     */
    private String respons = "",Stu_Id = "", DriverName = "", BusNumber = "", DriverMobile = "", DriverImage = "",DriverId = "",SpeedRateVal="",TimeRateVal="",SafeRateVal="";
    RatingBar rbSpeed,rbTime,rbSafe;
    Button btnSubmit,btnFeedback;
    CommonClass cc;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Parallel lists: index i of driver, busId and busName describe the same bus, and index 0 of
     * each is a prompt string, so a list index equals the spinner position.
     */
    ArrayList<String> driver,busId,busName;
    /**
     * Driver id picked through the spinner; getDriverDetails reads it to build its request URL.
     */
    String driver_id = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.driver_rating, container, false);

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        spnChildList = v.findViewById(R.id.spnChildNameInDriverRating);
        lblBus = v.findViewById(R.id.lblBusNumberInRating);
        lblDriverName = v.findViewById(R.id.lblDriverNameInRating);
        lblMobile = v.findViewById(R.id.lblDriverMobileInRating);
        lblNoRecords = v.findViewById(R.id.lblNoRecordsInDR);
        rbSpeed = v.findViewById(R.id.rbSpeepInRating);
        rbTime = v.findViewById(R.id.rbTimeInRating);
        rbSafe = v.findViewById(R.id.rbRashDrivingInRating);
        imgDriver = v.findViewById(R.id.imgDriverImageInRating);
        llLayout = v.findViewById(R.id.llInDirverRating);
        llDriverRating = v.findViewById(R.id.llRatingDetailsInDriverRating);
        llNoRecords = v.findViewById(R.id.llNoRecordsInDriverRating);
        btnSubmit = v.findViewById(R.id.btnSubmitInRating);
        btnFeedback = v.findViewById(R.id.btnFeedbackInRating);

        driver = new ArrayList<>();
        busId = new ArrayList<>();
        busName = new ArrayList<>();

        MainMenu.changeHeader(getResources().getString(R.string.rate_driver));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        // Final so the anonymous spinner listener below can apply it to the selected item's text.
        final Typeface tfRobo = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Product Sans Regular.ttf");

        // The bus list is fetched only when online; otherwise no adapter is set, so no driver can
        // be chosen.
        if (cc.isOnline()) {
            new getBusDetailsByParent().execute();
        } else {
            cc.showAlertForInternet();
        }

        // The driver block stays hidden until getDriverDetailsFromServer receives responsecode 1.
        llLayout.setVisibility(View.GONE);

        // Each bar stores its value as a string, e.g. 3.5f becomes "3.5", and these strings are
        // what sendDriverMerits sends. The setRating calls made after driver details load also
        // fire these listeners, so the strings keep matching the bars.
        rbSafe.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                SafeRateVal = String.valueOf(v);
            }
        });
        rbSpeed.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                SpeedRateVal = String.valueOf(v);
            }
        });
        rbTime.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                TimeRateVal = String.valueOf(v);
            }
        });
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(), Feedback.class);
                // With CLEAR_TOP, if a Feedback activity is already in the task, the activities
                // above it are closed rather than a new copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever DriverId and rating strings the fields hold at click time; before
                // any driver is loaded these are still empty strings.
                new sendDriverMeritToServer().execute();
            }
        });

        spnChildList.setFocusable(true);
        spnChildList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the prompt entry that getBusDetails adds first, so no driver
                    // request is made and both result panels are hidden.
                    if ((spnChildList.getSelectedItemPosition()) == 0) {
                        // getChildAt(0) is the view showing the current selection; the cast holds
                        // because simple_spinner_item is a TextView.
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(
                                R.color.new_color_3));
                        llNoRecords.setVisibility(View.GONE);
                        llDriverRating.setVisibility(View.GONE);
                    } else {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(
                                R.color.themeColor));

                        // Maps the shown name back through busName to the same index in driver.
                        // indexOf returns the first match, so two buses with the same name both
                        // resolve to the first one's driver.
                        int index = busName.indexOf(spnChildList.getSelectedItem().toString());
                        driver_id = driver.get(index);

                        if (cc.isOnline()) {
                            new getDriverDetailsFromServer().execute();
                        } else {
                            cc.showAlertForInternet();
                        }
                    }
                } catch (Exception e) {
                    Log.e("catch", e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return v;
    }

    //Populate spinner with child list
    void populateChildList(){
        List<String> list = new ArrayList<String>();
        Cursor mcursor = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?",
                new String[]{getString(R.string.rate_driver)});

        if (mcursor.getCount() != 0) {
            mcursor.moveToFirst();

            String belongs_to = mcursor.getString(mcursor.getColumnIndex("belongs_to"));

            Cursor c = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0",
                    new String[]{belongs_to});

            if (c.getCount() != 0) {
                list.add(getResources().getString(R.string.select_child));

                c.moveToFirst();
                do {
                    list.add(c.getString(c.getColumnIndex("Stu_Name")));
                } while (c.moveToNext());
            }
            c.close();
        }
        mcursor.close();

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spnChildList.setAdapter(dataAdapter);
    }

    /**
     * Runs on the background thread. The prompts are added before the request, so index 0 lines up
     * with spinner position 0 even when the request fails. Each result_arr entry is then appended
     * to all three lists together, keeping them parallel. Any exception is swallowed, leaving
     * whatever had been added by then.
     */
    void getBusDetails(){
        try {
            driver.add(getString(R.string.select_driver));
            busId.add(getString(R.string.select_bus));
            busName.add(getString(R.string.select_bus));

            PrefManager pref = new PrefManager(getActivity());
            String parent_id = pref.getParent_id();
            Jsonfunctions jsonfunctions = new Jsonfunctions();
            // parent_id from PrefManager is appended as a raw path segment.
            String url1 = Config.ip + "DriverList_api/BusDetailsByParent/parent_id/" + parent_id;
            String jsonStr1 = jsonfunctions.makeServiceCall(url1, 1);

            if (jsonStr1 != null) {
                JSONObject object = new JSONObject(jsonStr1);
                respons = object.getString("responsecode");

                if (object.getString("responsecode").equals("1")) {
                    JSONArray results = object.getJSONArray("result_arr");

                    for (int i = 0; i < results.length(); i++) {
                        JSONObject entry = results.getJSONObject(i);

                        String driverId = entry.getString("driver_id");
                        String bus = entry.getString("bus_id");
                        String busName = entry.getString("bus_name");
                        driver.add(driverId);
                        busId.add(bus);
                        // this. is needed because the local busName string shadows the list field.
                        this.busName.add(busName);
                    }
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Clearing the lists in onPreExecute, on the UI thread, keeps a repeated run from stacking a
     * second set of prompts and buses onto the old ones.
     */
    public class getBusDetailsByParent extends AsyncTask<String, String, String> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate, non-cancelable dialog that stays up until onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
            driver.clear();
            busId.clear();
            busName.clear();
        }

        @Override
        protected String doInBackground(String... arg0) {
            getBusDetails();
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The adapter wraps the busName list itself, so spinner positions refer to the same
            // list that the selection listener searches.
            authProgressDialog.dismiss();
            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, busName);

            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spnChildList.setAdapter(dataAdapter);
        }
    }

    /**
     * Clears respons first so a failed or unreadable reply cannot leave an earlier "1" behind,
     * which would show stale driver data. If result_arr holds several entries, each one overwrites
     * the fields, so the last entry is the one shown.
     */
    void getDriverDetails() {
        respons = "";
        try {
            Jsonfunctions jsonfunctions = new Jsonfunctions();
            Log.e("sd",Config.ip + "DriverList_api/DriverDetailsByStudent/stu_id/" + Stu_Id);
            // Request uses the driver_id chosen in the spinner listener.
            String url1 = Config.ip + "DriverList_api/DriverDetailsByDriver/driver_id/" + driver_id;
            String jsonStr1 = jsonfunctions.makeServiceCall(url1, 1);
            if (jsonStr1 != null) {
                try {
                    JSONObject object = new JSONObject(jsonStr1);
                    respons = object.getString("responsecode");

                    if (object.getString("responsecode").equals("1")) {
                        JSONArray results = object.getJSONArray("result_arr");

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject entry = results.getJSONObject(i);

                            BusNumber = entry.getString("plate_number");
                            DriverName = entry.getString("name");
                            DriverMobile = entry.getString("mobile");
                            DriverImage = entry.getString("photo");
                            DriverId = entry.getString("driver_id");
                            // Server ratings overwrite the *RateVal strings; onPostExecute later
                            // parses them as floats.
                            SpeedRateVal = entry.getString("speed_limit");
                            TimeRateVal = entry.getString("time_maitanance");
                            SafeRateVal = entry.getString("rash_driving");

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

    public class getDriverDetailsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getDriverDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Skips all UI work if the fragment is no longer attached to an activity when the
                // request finishes.
                if(isAdded()){
                    if (authProgressDialog != null)
                        authProgressDialog.dismiss();

                    if (respons.equals("1")) {
                        llLayout.setVisibility(View.VISIBLE);
                        lblNoRecords.setVisibility(View.GONE);

                        lblDriverName.setText(DriverName);
                        lblBus.setText(BusNumber);
                        lblMobile.setText(DriverMobile);
                        // The image URL is Config.DriverUploads followed by the photo value; the
                        // placeholder shows until the image loads.
                        Picasso.get()
                                .load(Config.DriverUploads+DriverImage)
                                .placeholder(R.mipmap.new_driver_rating)
                                .into(imgDriver);

                        // Float.parseFloat throws on an empty or non-numeric rating. The catch
                        // then skips the lines after it, leaving llDriverRating hidden.
                        rbSpeed.setRating(Float.parseFloat(SpeedRateVal));
                        rbSafe.setRating(Float.parseFloat(SafeRateVal));
                        rbTime.setRating(Float.parseFloat(TimeRateVal));

                        llDriverRating.setVisibility(View.VISIBLE);
                        llNoRecords.setVisibility(View.GONE);
                    }else {
                        llDriverRating.setVisibility(View.GONE);
                        llNoRecords.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one URL carrying every value as a path segment, e.g.
     * Driver_Id/7/speed/4.0/rash_driving/3.5/time_maintain/5.0/parent_id/12. URL encoding leaves
     * values like "4.0" unchanged. respons is cleared first so only a reply read here can count as
     * success.
     */
    void sendDriverMerits() {
        respons = "";
        try {
            PrefManager pref = new PrefManager(getActivity());
            String parent_id = pref.getParent_id();
            Jsonfunctions jsonfunctions = new Jsonfunctions();
            String url1 = Config.ip + "DriverList_api/addDriverMeritReview/Driver_Id/" + DriverId + "/"
                    + "speed/" + URLEncoder.encode(SpeedRateVal) + "/" + "rash_driving/" +
                    URLEncoder.encode(SafeRateVal) + "/" + "time_maintain/" +
                    URLEncoder.encode(TimeRateVal) + "/" + "parent_id/" + parent_id;
            String jsonStr1 = jsonfunctions.makeServiceCall(url1, 1);
            Log.e("jsonStr",String.valueOf(jsonStr1));
            if (jsonStr1 != null) {
                try {
                    JSONObject object = new JSONObject(jsonStr1);
                    respons = object.getString("responsecode");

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

    public class sendDriverMeritToServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                sendDriverMerits();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if(isAdded()){
                    if (authProgressDialog != null)
                        authProgressDialog.dismiss();

                    // The test is endsWith("1"), so any responsecode ending in 1 counts as success
                    // and returns the screen to HomeFragment. Otherwise only the dialog closes and
                    // the user stays on this screen.
                    if (respons.endsWith("1")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        transaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        transaction.commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Key events reach only the focused view, so the root view is made focusable and given
        // focus before the back-key listener is attached.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Back key returns to the home screen
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one back press replace the fragment once rather
                // than on both down and up. Returning true consumes the event so it goes no
                // further.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        transaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        transaction.commit();
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
