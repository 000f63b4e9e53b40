/*
 * Shows the bus, driver and transport-admin details for one child picked from a spinner. The
 * spinner is filled from local SQLite tables: a moduleList row for this screen gives a belongs_to
 * value, and each childs row whose belongs_to contains it adds a name. Picking a name resolves its
 * Stu_Id, and an AsyncTask fetches the details on a worker thread into plain fields. onPostExecute
 * then copies those fields into the views on the UI thread. The back key replaces this fragment
 * with HomeFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class DriverProfileFragment extends Fragment {

    private TextView lblBusName;
    private TextView lblBusNumber;
    private TextView lblDriverName;
    private TextView lblMobile;
    private TextView lblAdminName;
    private TextView lblAdminNumber;
    private LinearLayout llDriverDetails;
    private LinearLayout llNoRecords;
    private ImageView imgDriver;
    private LinearLayout llInDriverProfile;
    /**
     * Written by getDriverDetails on the worker thread and read by onPostExecute on the UI thread;
     * they keep their values from one request to the next.
     */
    private String busNumber;
    private String busName;
    private String driverName;
    private String driverNumber;
    private String driverImage;
    private String adminName;
    private String adminNumber;
    Spinner spnChildList;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;
    /**
     * Set by the spinner listener just before each request; the request URL ends with this value.
     */
    private String Stu_Id;
    /**
     * Response code of the latest request; getDriverDetails resets it to empty at the start of
     * every call.
     */
    private String respons="";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.driver_profile, container, false);

        // One writable handle serves both the spinner population and the per-selection lookup by
        // name.
        dbh=new DatabaseAdapter(getActivity());
        db=dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        spnChildList=rootView.findViewById(R.id.spnChildNameInDriverProfile);
        lblBusName=rootView.findViewById(R.id.lblBusNameInDriverProfile);
        lblBusNumber=rootView.findViewById(R.id.lblBusNumberInDriverProfile);
        lblDriverName=rootView.findViewById(R.id.lblDriverNameInDriverProfile);
        lblMobile=rootView.findViewById(R.id.lblDriverMobileInDriverProfile);
        lblAdminName=rootView.findViewById(R.id.lblTransportNameInDriverProfile);
        lblAdminNumber=rootView.findViewById(R.id.lblTransportMobileInDriverProfile);
        TextView lblDriverDetails=rootView.findViewById(R.id.lblDriverDetailsInDriver);
        TextView lblTransportDetails=rootView.findViewById(R.id.lblTransportDetailsInDriver);
        TextView lblNoRecord=rootView.findViewById(R.id.lblNoRecordInDriverProfile);
        llDriverDetails=rootView.findViewById(R.id.llDriverDetailsInDriverProfile);
        llNoRecords=rootView.findViewById(R.id.llNoRecordsInDriverProfile);
        imgDriver=rootView.findViewById(R.id.imgDriverImageInDriverProfile);
        llInDriverProfile=rootView.findViewById(R.id.llInDriverProfile);

        // MainMenu's header views are static, so these calls change the shared activity header:
        // title set and centered, back button shown, menu button hidden.
        MainMenu.changeHeader(getResources().getString(R.string.driver_profile));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        // The whole details container stays hidden until the first successful response; no later
        // code hides it again.
        llInDriverProfile.setVisibility(View.GONE);

        Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
        // Captured by the listener below to style the text shown in the closed spinner.
        Typeface tfRobo = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");

        // Fills the spinner before the selection listener is attached below.
        populateChildList();

        spnChildList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the select-child prompt, which exists whenever the list is
                    // non-empty, so choosing it hides both panels instead of sending a request.
                    if(spnChildList.getSelectedItemPosition()==0){
                        // parent.getChildAt(0) is the view showing the current choice in the
                        // closed spinner; its background and text colour mark prompt versus real
                        // selection.
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));

                        llNoRecords.setVisibility(View.GONE);
                        llDriverDetails.setVisibility(View.GONE);
                    }else{
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0)).setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                        // The child is found by display name, so if two rows share a name the
                        // first row's Stu_Id is used; with no matching row no request is sent and
                        // the panels keep their current state.
                        Cursor cursor=db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?",new String[]{spnChildList.getSelectedItem().toString()});
                        if(cursor.getCount()!=0){
                            cursor.moveToFirst();
                            Stu_Id=cursor.getString(cursor.getColumnIndex("Stu_Id"));
                            new getDriverDetailsFromServer().execute();
                        }
                        cursor.close();
                    }
                }catch(Exception e){
                    Log.e("catch",e.getMessage());
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    /**
     * The prompt is added only when at least one child matches, so the list is either empty or the
     * prompt followed by names; with no moduleList row for this screen the spinner gets an empty
     * adapter.
     */
    void populateChildList(){
        List<String> list=new ArrayList<String>();
        String deptId="";
        Cursor cur1=db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?",new String[]{getString(R.string.driver_profile)});
        if(cur1.getCount()!=0){
            cur1.moveToFirst();
            deptId=cur1.getString(cur1.getColumnIndex("belongs_to"));
            // instr does a substring match, so a child is listed when the id appears anywhere in
            // its belongs_to text, e.g. id 3 matches a belongs_to of 1,3,5.
            Cursor cur2=db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0",new String[]{deptId});
            if(cur2.getCount()!=0){
                list.add(getResources().getString(R.string.select_child));
                cur2.moveToFirst();
                do{
                    list.add(cur2.getString(cur2.getColumnIndex("Stu_Name")));

                }while(cur2.moveToNext());
            }
            cur2.close();
        }
        cur1.close();
        ArrayAdapter<String> dataAdapter= new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChildList.setAdapter(dataAdapter);
    }

    /**
     * Runs on the AsyncTask worker thread, so it only sets fields and never touches views.
     */
    void getDriverDetails(){
        respons = "";
        try{
            Jsonfunctions sjf = new Jsonfunctions();
            Log.e("sd",Config.ip+"DriverList_api/DriverDetailsByStudent/stu_id/"+Stu_Id);
            // The URL is Config.ip, then the student path, then Stu_Id; a null reply is only
            // logged, which leaves respons empty.
            String jsonStr = sjf.makeServiceCall(Config.ip+"DriverList_api/DriverDetailsByStudent/stu_id/"+Stu_Id, 1);
            if (jsonStr != null) {
                try{

                    JSONObject jobj = new JSONObject(jsonStr);
                    // The code is stored in a field so onPostExecute, on the UI thread, can pick
                    // the panel to show; a missing key throws before this and leaves it empty.
                    respons=jobj.getString("responsecode");

                    // Only code "1" counts as success; any other code leaves the detail fields
                    // untouched.
                    if(jobj.getString("responsecode").equals("1")){

                        JSONArray ja = jobj.getJSONArray("result_arr");
                        // Each item overwrites the same fields, so with several items the last one
                        // is shown; an empty array leaves the values from the previous request in
                        // place.
                        for(int i=0;i<ja.length();i++){

                            JSONObject item = ja.getJSONObject(i);

                            busNumber=item.getString("plate_number");
                            busName=item.getString("bus_name");
                            driverName=item.getString("name");
                            driverNumber=item.getString("mobile");
                            driverImage=item.getString("photo");
                            adminName=item.getString("transport_admin");
                            adminNumber=item.getString("transport_mobile");
                        }
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }else{
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view must be focusable and focused to receive the hardware back key; the
        // listener is set again on each resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is handled; the matching key-down and every other key
                // return false, so they are not consumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Animations run as this screen slides out and HomeFragment takes its
                        // place.
                        fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        fragmentTransaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        fragmentTransaction.commit();

                        // Returning true consumes the event, so the activity's own back handling
                        // does not also run.
                        return true;
                    } else
                        return false;
                }
                return false;
            }
        });
    }

    public class getDriverDetailsFromServer extends AsyncTask<Void, Void,Void> {

        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request is
            // running.
            authProgressDialog = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... arg0){
            try {
                // getDriverDetails catches its own exceptions; this outer catch covers anything
                // that still escapes, and returning null leaves respons to carry the result.
                getDriverDetails();

            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            try{
                // If the fragment was detached while the request ran, its resources and views can
                // no longer be used, so the method returns before touching them.
                if (!isAdded())
                    return;
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                // If the call failed or returned no JSON, the code is empty and the no-record
                // panel is shown.
                if(respons.equals("1")){
                    // The outer container is shown here on the first success; later failures hide
                    // only llDriverDetails.
                    llInDriverProfile.setVisibility(View.VISIBLE);
                    lblAdminName.setText(adminName);
                    lblAdminNumber.setText(adminNumber);
                    lblBusName.setText(busName);
                    lblBusNumber.setText(busNumber);
                    lblDriverName.setText(driverName);
                    lblMobile.setText(driverNumber);

                    Log.e("image",Config.DriverUploads+driverImage);
                    // The image URL is Config.DriverUploads followed by the photo value from the
                    // server; the placeholder stays in imgDriver while the image loads.
                    Picasso.get()
                            .load(Config.DriverUploads+driverImage)
                            .placeholder(R.mipmap.new_taxi_driver)
                            .into(imgDriver);

                    llDriverDetails.setVisibility(View.VISIBLE);
                    llNoRecords.setVisibility(View.GONE);

                }else {
                    // Any code other than "1", including the empty value left by a failed call,
                    // shows the no-record panel.
                    llDriverDetails.setVisibility(View.GONE);
                    llNoRecords.setVisibility(View.VISIBLE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
