/*
 * Fragment where a parent picks a child and raises a transport request for them, which is then
 * posted to the server. onAttach stores the context; onCreateView opens the local database, fills
 * the child spinner from the user table and wires one listener per spinner. Picking a child looks
 * up its id and branch and starts getAreasFromServer, which reloads the areaList table in the
 * background and then refills the area spinner. The listeners write the string fields strRequest,
 * strChildId, strArea, strJourney and strTrip. Submitting runs validateInputs and then
 * sendDataToServer, whose background postData reads those fields and stores the server's
 * responsecode in response for onPostExecute to branch on.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class TransportRequest extends Fragment {
    private Spinner spnRequest, spnChild, spnArea, spnJourney, spnTrip;
    private TextView edtCoordinates;
    private TextView lblCoordinatesHeader;
    private Button btnGetLocation;
    /**
     * Request code passed to startActivityForResult; onActivityResult does not compare against it.
     */
    private int REQUEST_PLACE_PICKER = 100;
    /**
     * Set in onAttach and used for the database helper, CommonClass, the font asset and the submit
     * progress dialog, so onAttach has to run before onCreateView.
     */
    Context con;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    /**
     * Codes sent by postData, filled in by the spinner listeners; response holds the last
     * responsecode parsed by postData and starts as an empty string.
     */
    private String strChildId = null, strRequest = null, strArea = null, strJourney = null, strTrip = null, response = "";
    /**
     * Read from the childs row of the selected child and placed in the path of the area-list URL.
     */
    private String branch_id;

    public TransportRequest() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.transport_request, container, false);
        spnRequest = rootView.findViewById(R.id.spnSelectRequestInTransportRequest);
        spnChild = rootView.findViewById(R.id.spnChildInTransportRequest);
        spnArea = rootView.findViewById(R.id.spnAreaInTransportRequest);
        spnJourney = rootView.findViewById(R.id.spnJourneyInTransportRequest);
        spnTrip = rootView.findViewById(R.id.spnTripInTransportRequest);
        lblCoordinatesHeader = rootView.findViewById(R.id.lblCoordinatesHeaderInTrasportRequest);
        final Button btnSubmit = rootView.findViewById(R.id.btnSubmitInTransportRequest);
        btnGetLocation = rootView.findViewById(R.id.btnGetLocationTransportRequest);
        edtCoordinates= rootView.findViewById(R.id.edtCoordinatesInTransportRequest);
        MainMenu.changeHeader(getResources().getString(R.string.transport_request));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        // The helper needs con from onAttach; the database is opened writable because getAreaList
        // deletes and inserts areaList rows through the same db.
        dbh = new DatabaseAdapter(con);
        db = dbh.getWritableDatabase();
        cc= new CommonClass(con);
        // Loaded once here and applied by every listener to the spinner's shown item, so all five
        // spinners share one look.
        final Typeface tf = Typeface.createFromAsset(con.getAssets(),"fonts/Product Sans Regular.ttf");
        // Must come after db is opened, since populateChildList queries it straight away.
        populateChildList();

        spnRequest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the prompt entry. It gets the default background and the muted
                    // text colour, while any real choice gets the selection background;
                    // parent.getChildAt(0) is the view showing the current item.
                    if (spnRequest.getSelectedItemPosition() == 0) {
                        spnRequest.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    } else {
                        spnRequest.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        // The request kind is found by matching the shown text against
                        // transport_req entries 1 and 2. Entry 1 sets "1" and shows the area and
                        // coordinate inputs, entry 2 sets "2" and hides them. validateInputs and
                        // postData both rely on this code.
                        if (spnRequest.getSelectedItem().toString().equals(getResources().getStringArray(R.array.transport_req)[1])) {
                            strRequest = "1";
                            spnArea.setVisibility(View.VISIBLE);
                            edtCoordinates.setVisibility(View.VISIBLE);
                            btnGetLocation.setVisibility(View.VISIBLE);
                            lblCoordinatesHeader.setVisibility(View.VISIBLE);
                        }
                        else if (spnRequest.getSelectedItem().toString().equals(getResources().getStringArray(R.array.transport_req)[2])) {
                            strRequest = "2";
                            spnArea.setVisibility(View.GONE);
                            edtCoordinates.setVisibility(View.GONE);
                            btnGetLocation.setVisibility(View.GONE);
                            lblCoordinatesHeader.setVisibility(View.GONE);
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spnChild.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (spnChild.getSelectedItemPosition() == 0) {
                        spnChild.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    } else {
                        spnChild.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        // The child is matched by display name; with duplicate names the first row
                        // wins. If no row matches, strChildId and branch_id keep their earlier
                        // values and no area fetch starts.
                        Cursor cursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChild.getSelectedItem().toString()});
                        if(cursor.getCount()!=0) {
                            cursor.moveToFirst();
                            strChildId = cursor.getString(cursor.getColumnIndex("Stu_Id"));
                            branch_id = cursor.getString(cursor.getColumnIndex("branch_id"));
                            // Each new child selection starts a fresh fetch of that child's branch
                            // areas, which replaces the area spinner contents when it finishes.
                            new getAreasFromServer().execute();
                        }
                        cursor.close();
                    }
                }catch (Exception e){e.printStackTrace();}

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spnArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (spnArea.getSelectedItemPosition() == 0) {
                        spnArea.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    } else {
                        spnArea.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        // Maps the shown area name back to its id through the table getAreaList
                        // filled; a name with no row leaves strArea unchanged.
                        Cursor cursor = db.rawQuery("SELECT * FROM areaList WHERE area_name=?", new String[]{spnArea.getSelectedItem().toString()});
                        if(cursor.getCount()!=0) {
                            cursor.moveToFirst();
                            strArea = cursor.getString(cursor.getColumnIndex("area_id"));
                        }
                        cursor.close();
                    }
                }catch (Exception e){e.printStackTrace();}

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btnGetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picked location does not come back in the result intent; onActivityResult
                // reads it from PrefManager instead.
                Intent action = new Intent(getActivity(),PlacePickerActivity.class);
                action.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(action,REQUEST_PLACE_PICKER);
            }
        });
        spnJourney.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (spnJourney.getSelectedItemPosition() == 0) {
                        spnJourney.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                        // The submit button is enabled only while a real journey is selected, so a
                        // journey choice is the one gate on submitting at all.
                        btnSubmit.setBackground(getResources().getDrawable(R.color.textColor));
                        btnSubmit.setEnabled(false);
                    } else {
                        spnJourney.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        if (spnJourney.getSelectedItem().toString().equals(getResources().getStringArray(R.array.journey_type)[1])) {
                            strJourney = "1";
                            // For the first journey type, strTrip is seeded from the trip
                            // spinner's position, and the trip listener overwrites it later. The
                            // two agree: with trip entry 2 selected, the position is 2, giving
                            // "2", the same value the trip listener sets.
                            strTrip = String.valueOf(spnTrip.getSelectedItemPosition());
                            spnTrip.setVisibility(View.VISIBLE);
                        }
                        else if (spnJourney.getSelectedItem().toString().equals(getResources().getStringArray(R.array.journey_type)[2])) {
                            strJourney = "2";
                            // The second journey type fixes trip_type at "3" and hides the trip
                            // spinner, so validateInputs then skips the trip check.
                            strTrip = "3";
                            spnTrip.setVisibility(View.GONE);
                        }
                        btnSubmit.setEnabled(true);
                        btnSubmit.setBackground(getResources().getDrawable(R.drawable.button_border));
                    }
                }catch (Exception e){e.printStackTrace();}

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnTrip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if (spnTrip.getSelectedItemPosition() == 0) {
                        spnTrip.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));

                    } else {
                        spnTrip.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18.0f);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));
                        if (spnTrip.getSelectedItem().toString().equals(getResources().getStringArray(R.array.trip_type)[1])) {
                            strTrip = "1";
                        }
                        else if (spnTrip.getSelectedItem().toString().equals(getResources().getStringArray(R.array.trip_type)[2])) {
                            strTrip = "2";
                        }
                    }
                }catch (Exception e){e.printStackTrace();}

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request prompt is checked here, before validateInputs, because
                // validateInputs branches on strRequest, which is only set once a real request
                // kind is chosen.
                if (spnRequest.getSelectedItem().toString().equals(getResources().getStringArray(R.array.transport_req)[0])) {
                    TextView textView = (TextView) spnRequest.getSelectedView();
                    // An empty error on the selected item's TextView shows the error icon with no
                    // message; red text marks the prompt that still needs a choice.
                    textView.setError("");
                    textView.setTextColor(Color.RED);
                    textView.setText(getResources().getStringArray(R.array.transport_req)[0]);
                } else if (validateInputs()) {
                    new sendDataToServer().execute();
                }
            }
        });
        return rootView;
    }
    /**
     * Checks the fields in a fixed order, flags the first unfilled one in red and returns false at
     * that point, so only one problem is shown per tap. The request kind decides which fields
     * count.
     */
    private boolean validateInputs() {
        if (strRequest.equals("1")) {
            // Unfilled spinners are spotted by comparing the shown text with the prompt string
            // that heads their adapter.
            if (spnArea.getSelectedItem().toString().equals(getString(R.string.select_area))) {
                TextView textView = (TextView) spnArea.getSelectedView();
                textView.setError("");
                textView.setTextColor(Color.RED);
                textView.setText(getString(R.string.select_area));
                return false;
            }
            else if (edtCoordinates.getText().toString().isEmpty()) {
                edtCoordinates.setError(getString(R.string.fields_empty));
                return false;
            }
            else if (spnChild.getSelectedItem().toString().equals(getString(R.string.select_child))) {
                TextView textView = (TextView) spnChild.getSelectedView();
                textView.setError("");
                textView.setTextColor(Color.RED);
                textView.setText(getString(R.string.select_child));
                return false;
            }
            else if (spnJourney.getSelectedItem().toString().equals(getResources().getStringArray(R.array.journey_type)[0])) {
                TextView textView = (TextView) spnJourney.getSelectedView();
                textView.setError("");
                textView.setTextColor(Color.RED);
                textView.setText(getResources().getStringArray(R.array.journey_type)[0]);
                return false;
            }
            else if (spnTrip.getVisibility()==View.VISIBLE && spnTrip.getSelectedItem().toString().equals(getResources().getStringArray(R.array.trip_type)[0])) {
                TextView textView = (TextView) spnTrip.getSelectedView();
                textView.setError("");
                textView.setTextColor(Color.RED);
                textView.setText(getResources().getStringArray(R.array.trip_type)[0]);
                return false;
            }else
                return true;
        }
        else {
            if (spnChild.getSelectedItem().toString().equals(getString(R.string.select_child))) {
                TextView textView = (TextView) spnChild.getSelectedView();
                textView.setError("");
                textView.setTextColor(Color.RED);
                textView.setText(getString(R.string.select_child));
                return false;
            }
            else if (spnJourney.getSelectedItem().toString().equals(getResources().getStringArray(R.array.journey_type)[0])) {
                TextView textView = (TextView) spnJourney.getSelectedView();
                textView.setError("");
                textView.setTextColor(Color.RED);
                textView.setText(getResources().getStringArray(R.array.journey_type)[0]);
                return false;
            }
            else if (spnTrip.getVisibility()==View.VISIBLE && spnTrip.getSelectedItem().toString().equals(getResources().getStringArray(R.array.trip_type)[0])) {
                TextView textView = (TextView) spnTrip.getSelectedView();
                textView.setError("");
                textView.setTextColor(Color.RED);
                textView.setText(getResources().getStringArray(R.array.trip_type)[0]);
                return false;
            }else
                return true;
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fragment lifecycle calls this before onCreateView, which is why con can be used there.
        con=context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Getting","getting");
        // Copies whatever location PrefManager holds into the field; requestCode and resultCode
        // are not checked, so a closed picker still copies the stored value.
        edtCoordinates.setText(new PrefManager(getContext()).getCurrentLocation());
        edtCoordinates.setBackground(getResources().getDrawable(R.drawable.theme_border));
        edtCoordinates.setTextColor(getResources().getColor(R.color.main_background));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a view or activity, there is nothing to attach a key listener to.
        if(getView() == null || getActivity() == null){
            return;
        }
        // The root view needs focus in touch mode to receive key events at all.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // On back-key release, the screen is replaced with HomeFragment, and returning
                // true consumes the key. Any other key or the key-down is passed on.
                if( getActivity()!=null && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right,R.anim.slide_in_left);
                    ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    ft.commit();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs on the AsyncTask worker thread. It reads the coordinate field and the selection fields,
     * posts them, and leaves the parsed responsecode in response for onPostExecute.
     */
    public void postData() {
        try {
            // Coordinates are shown as "latitude,longitude"
            String latitude=null,longitude=null;
            // Without a comma both values stay null, and string concatenation writes them as
            // "null" into the parameters. For "24.7,46.6", latitude is "24.7" and longitude is
            // "46.6".
            if(edtCoordinates.getText().toString().contains(",")){
                latitude=edtCoordinates.getText().toString().split(",")[0];
                longitude=edtCoordinates.getText().toString().split(",")[1];
            }
            // Only journey_type, trip_type and request_for go through URLEncoder; the other values
            // are inserted as they are. If a child picks the first request kind, first journey and
            // trip entry 2, the body includes
            // journey_type=1&trip_type=2&user_type=student&request_for=1.
            String urlParams = "user_id=" + strChildId + "&area_id=" + strArea+ "&journey_type=" + URLEncoder.encode(strJourney,"UTF-8")+ "&trip_type=" + URLEncoder.encode(strTrip,"UTF-8")+ "&user_type="+"student"+"&request_for=" + URLEncoder.encode(strRequest, "UTF-8")+"&latitude="+latitude+"&longitude="+longitude;
            Log.e("params",urlParams);
            // The same POST endpoint serves both request kinds; request_for tells them apart.
            String response1 = cc.sendPostData("GetRouteDetails_api/transportRequest", urlParams);
            Log.e("response",response1);
            if (response1 != null) {
                JSONObject jObj;
                try {
                    jObj = new JSONObject(response1);
                    // If the JSON lacks responsecode, the exception is caught and response keeps
                    // its earlier value.
                    response = jObj.getString("responsecode");
                    Log.e("res",response);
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
     * All child names come from the Stu_Name column of the first user row, separated by pipes. For
     * example, "Sara|Omar" gives the entries prompt, Sara, Omar. A single name without a pipe is
     * added as one entry, and a null or empty name leaves only the prompt.
     */
    void populateChildList() {
        List<String> categories = new ArrayList<>();
        categories.add(getResources().getString(R.string.select_child));
        Cursor cursor = db.rawQuery("SELECT * FROM user", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String childName = cursor.getString(cursor.getColumnIndex("Stu_Name"));
            if(childName!=null && !childName.equals("")) {
                if (childName.contains("|")) {
                    categories.addAll(Arrays.asList(childName.split("\\|")));
                } else
                    categories.add(childName);
            }
        } else {
            // With an empty user table, the prompt entry is added a second time, so the spinner
            // shows it twice.
            categories.add(getResources().getString(R.string.select_child));
        }
        // The adapter needs an activity context; when detached, the spinner is left without a new
        // adapter.
        if (getActivity() != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnChild.setAdapter(dataAdapter);
        }
        cursor.close();
    }
    /**
     * Refills the area spinner from the local areaList table, with the select_area prompt first.
     * When the table is empty, the spinner holds only the prompt.
     */
    private void populateAreaList() {
        List<String> categories = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM areaList", null);
        categories.add(getResources().getString(R.string.select_area));
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                categories.add(cursor.getString(cursor.getColumnIndex("area_name")));
            } while (cursor.moveToNext());
        }
        // Uses the context from onAttach. Replacing the adapter resets the selection to the prompt
        // at position 0.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(con, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnArea.setAdapter(dataAdapter);

        cursor.close();
    }
    /**
     * Runs on the worker thread from getAreasFromServer. It replaces the areaList table with the
     * areas of the branch in branch_id, and the area listener and populateAreaList then read that
     * table.
     */
    private void getAreaList() {
        try {

            Jsonfunctions jFunc = new Jsonfunctions();
            // The branch id goes into the URL path, so it has to be set by the child listener
            // before this runs.
            String response = jFunc.makeServiceCall(Config.ip + "GetRouteDetails_api/listArea/branch_id/"+branch_id,1);
            if (response != null) {
                try {
                    JSONObject jObj;
                    jObj = new JSONObject(response);
                    // The table is cleared as soon as the response parses, before the status is
                    // checked. A responsecode other than "1" therefore leaves no areas, and
                    // populateAreaList then shows only the prompt.
                    db.delete("areaList", null, null);
                    String aStatus = jObj.getString("responsecode");
                    if (aStatus.equals("1")) {
                        JSONArray userData = jObj.getJSONArray("result_arr");
                        // Each entry of result_arr becomes one row; a missing area_id or area_name
                        // throws a JSONException, and rows inserted before that point stay.
                        for (int i = 0; i < userData.length(); i++) {
                            JSONObject c = userData.getJSONObject(i);
                            ContentValues row = new ContentValues();
                            row.put("area_id", c.getString("area_id"));
                            row.put("area_name", c.getString("area_name"));
                            db.insert("areaList", null, row);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Log.e("ServiceHandler", "Couldn't get any data from the url");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Shows a progress dialog that cannot be cancelled, reloads the area table off the main thread,
    * then rebuilds the area spinner on the main thread.
    */
   public  class getAreasFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;
        protected void onPreExecute() {
            // The last two arguments make the dialog indeterminate and not cancellable, so the
            // user cannot change selections mid-fetch.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                getAreaList();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            // Runs even when the fetch failed. A failed request leaves the old rows in place,
            // while a parsed but unsuccessful reply leaves an empty table and only the prompt.
            populateAreaList();
        }
    }
    /**
     * Posts the request off the main thread through postData and then reacts to the stored
     * responsecode on the main thread.
     */
    private class sendDataToServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;
        protected void onPreExecute() {
            // Built with con rather than getActivity(), unlike the area fetch dialog.
            authProgressDialog = ProgressDialog.show(con, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... strings) {
            try {
                postData();
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            // A responsecode of "1" means the request was raised, and "3" means one was already
            // raised; both show a toast and return to HomeFragment. The activity check avoids
            // using the fragment manager after detachment.
            if(response.equals("1") && getActivity()!=null) {
                Toast.makeText(con, getString(R.string.request_raised), Toast.LENGTH_LONG).show();
                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                ft.commit();
            }
            else if(response.equals("3") && getActivity()!=null) {
                Toast.makeText(con, getString(R.string.already_request_raised), Toast.LENGTH_LONG).show();
                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                ft.commit();
            }
            else
                cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.failed_try_again));
        }
    }
}
