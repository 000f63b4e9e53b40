/*
 * Lets a parent set an alert radius from 0 to 50 for one trip type, then saves it on the server
 * and in the local SQLite database. onCreate reads the first child's Stu_Id into Stud_Id and wires
 * the widgets. Choosing a real trip in the spinner calls updateMarker, which centres the map on
 * the child's stored coordinates for pickup, or on the user's school_location otherwise, and
 * restores any saved radius through populatePreviousValues. Typing and the plus and minus images
 * all change edtRadius, and its text watcher keeps the value inside the range. Submit runs
 * sendDataToServer, whose background step sendData sends the trip label, radius and Parent_Id; a
 * response code of "1" then writes the radius into pickup_radius or drop_radius. mMap is only set
 * in onMapReady, so updateMarker needs the map to be ready first.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * Every handler below reads the spinner's displayed text and compares it with string resources, so
 * the select_trip and pickup labels act as the trip codes and any other label counts as the drop
 * trip.
 */
public class AlertMapActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady hands the map over; updateMarker and drawMarkerWithCircle call it
     * directly.
     */
    private GoogleMap mMap;
    /**
     * Rebuilt each time a marker is placed, then passed straight to addMarker.
     */
    MarkerOptions marker=null;
    Button btnSubmit;
    ImageView imgPlus,imgMinus;
    TextView lblTitle;
    EditText edtRadius;
    /**
     * Set only by drawMarkerWithCircle, to the circle it added.
     */
    private Circle mCircle;
    CommonClass cc;
    Spinner spnTripType;
    /**
     * Stays empty unless onCreate finds a row in childs; the pickup queries match on this id.
     */
    String Stud_Id ="";
    /**
     * Opened writable in onCreate and used both on the UI thread and, through sendData, on the
     * background thread.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_map);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.AlertZoneMap);
        // onMapReady runs later, so mMap is still null for the rest of onCreate.
        mapFragment.getMapAsync(this);
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);
        spnTripType =findViewById(R.id.spnTripInAlertZone);
        lblTitle = findViewById(R.id.lblTitleHeaderInAlertZone);
        edtRadius = findViewById(R.id.edtRadiusInAlertZone);
        imgPlus =findViewById(R.id.imgPlusbtnInAlertZone);
        imgMinus =findViewById(R.id.imgMinusbtnInAlertZone);
        btnSubmit= findViewById(R.id.btnSubmitInAlertZone);
        final Typeface tfRobo = Typeface.createFromAsset(getAssets(),"fonts/ROBOTO-LIGHT.TTF");
        lblTitle.setTypeface(tfRobo);
        lblTitle.setTextSize(20);
        edtRadius.setTypeface(tfRobo);
        edtRadius.setTextSize(18);
        edtRadius.setGravity(Gravity.CENTER);
        // Only the first row's Stu_Id is kept, however many children are stored; the query has no
        // ORDER BY, so this is whichever row SQLite returns first.
        Cursor cursor2 = db.rawQuery("SELECT * FROM childs",null);
        if(cursor2.getCount()!=0)
        {
            cursor2.moveToFirst();
            Stud_Id= (cursor2.getString(cursor2.getColumnIndex("Stu_Id")));
        }
        spnTripType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTypeface(tfRobo,Typeface.BOLD);
                ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColor));
                // The placeholder select_trip item leaves the map untouched; any other label moves
                // the marker.
                if(!spnTripType.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip)))
                {
                    updateMarker(spnTripType.getSelectedItem().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        /**
         * Radius Zone
         */

        edtRadius.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clamps typed text to 0..50: "75" shows Too long and becomes "50", and an empty
                // field becomes "0". setText re-enters this watcher, but the new text is in range,
                // so the nested call changes nothing more. Text that does not parse as an int
                // makes parseInt throw NumberFormatException.
                if(edtRadius.getText().toString().length()!=0&&edtRadius.getText().toString()!="") {
                    int iRadius = Integer.parseInt(edtRadius.getText().toString());
                    if(iRadius>50)
                    {
                        Toast.makeText(AlertMapActivity.this,"Too long",Toast.LENGTH_SHORT).show();
                        edtRadius.setText(String.valueOf(50));
                    }
                    else if(iRadius<0)
                    {
                        edtRadius.setText(String.valueOf(0));
                    }
                }
                else
                {
                    edtRadius.setText(String.valueOf(0));
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs the same clamp after the edit, so the text left in the field is within
                // 0..50 whichever callback caught the change.
                if(edtRadius.getText().toString().length()!=0&&edtRadius.getText().toString()!="") {
                    int iRadius = Integer.parseInt(edtRadius.getText().toString());
                    if(iRadius>50)
                    {
                        Toast.makeText(AlertMapActivity.this,"Too long",Toast.LENGTH_SHORT).show();
                        edtRadius.setText(String.valueOf(50));
                    }
                    else if(iRadius<0)
                    {
                        edtRadius.setText(String.valueOf(0));
                    }
                }
                else
                {
                    edtRadius.setText(String.valueOf(0));
                }
            }
        });

        imgPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The step buttons do nothing until a real trip type is chosen.
                if(!spnTripType.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip))) {
                    int iRadius = Integer.parseInt(edtRadius.getText().toString());
                    // 50 passes this check and is set to 51; the text watcher then shows Too long
                    // and resets it to 50, so the upper bound still holds at 50.
                    if(iRadius<=50)
                    {
                        edtRadius.setText(String.valueOf(iRadius+1));
                        if(spnTripType.getSelectedItem().toString().equals(getResources().getString(R.string.pickup)))
                        {
                            // Reads the same stored location that updateMarker uses for the pickup
                            // trip.
                            Cursor cursor2 = db.rawQuery("SELECT * FROM childs WHERE Stu_Id=?", new String[]{String.valueOf(Stud_Id)});
                            if (cursor2.getCount() != 0) {
                                cursor2.moveToFirst();

                                String latitude = cursor2.getString(cursor2.getColumnIndex("latitude"));
                                String langitude = cursor2.getString(cursor2.getColumnIndex("langitude"));
                                LatLng mCurrentLatLong = new LatLng(Double.parseDouble(latitude), Double.parseDouble(langitude));
                            }
                        }
                        else
                        {
                            Cursor cursor2 = db.rawQuery("SELECT * FROM user",null);
                            if(cursor2.getCount()!=0)
                            {
                                cursor2.moveToFirst();
                                String ll = cursor2.getString(cursor2.getColumnIndex("school_location"));
                                Log.e("loc",ll);
                                // school_location is stored as "latitude,longitude" text, so
                                // "12.5,34.25" splits into latitude 12.5 and longitude 34.25.
                                LatLng mCurrentLatLong = new LatLng(Double.parseDouble(ll.split(",")[0]),Double.parseDouble(ll.split(",")[1]));
                            }

                        }
                    }
                    else
                    {
                        // Reached only when the field already holds more than 50; it is reset to
                        // 50.
                        Toast.makeText(AlertMapActivity.this,"Too long",Toast.LENGTH_SHORT).show();
                        edtRadius.setText(String.valueOf(50));
                    }

                }
            }
        });
        imgMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!spnTripType.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip))) {
                    int iRadius = Integer.parseInt(edtRadius.getText().toString());
                    // Decrements only above zero, so pressing minus at 0 leaves the field at 0.
                    if(iRadius>0)
                    {
                        edtRadius.setText(String.valueOf(iRadius-1));
                        if(spnTripType.getSelectedItem().toString().equals(getResources().getString(R.string.pickup)))
                        {
                            Cursor cursor2 = db.rawQuery("SELECT * FROM childs WHERE Stu_Id=?", new String[]{String.valueOf(Stud_Id)});
                            if (cursor2.getCount() != 0) {
                                cursor2.moveToFirst();

                                String latitude = cursor2.getString(cursor2.getColumnIndex("latitude"));
                                String langitude = cursor2.getString(cursor2.getColumnIndex("langitude"));
                                LatLng mCurrentLatLong = new LatLng(Double.parseDouble(latitude), Double.parseDouble(langitude));
                            }

                        }
                        else
                        {
                            Cursor cursor2 = db.rawQuery("SELECT * FROM user",null);
                            if(cursor2.getCount()!=0)
                            {
                                cursor2.moveToFirst();
                                String ll = cursor2.getString(cursor2.getColumnIndex("school_location"));
                                Log.e("loc",ll);
                                LatLng mCurrentLatLong = new LatLng(Double.parseDouble(ll.split(",")[0]),Double.parseDouble(ll.split(",")[1]));
                            }
                        }
                    }
                }
            }
        });
        /*
            Radius Zone
         */
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a trip type, submitting only shows the select_trip text as a toast.
                if(!spnTripType.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip)))
                {
                    // The network call runs off the UI thread; the local save happens in
                    // onPostExecute once the server answers.
                    new sendDataToServer().execute(Stud_Id);
                }
                else
                {
                    Toast.makeText(AlertMapActivity.this,getResources().getString(R.string.select_trip),Toast.LENGTH_SHORT).show();

                }
            }

        });
    }
    /*
     ------------------- Sending The Json -------------------------
     */
    public class sendDataToServer extends AsyncTask<String, String, String> {
        ProgressDialog authProgressDialog;
        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancellable, so the user waits for onPostExecute to dismiss
            // it.
            authProgressDialog = ProgressDialog.show(AlertMapActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception becomes a null result for onPostExecute.
                return sendData();
            } catch (Exception e) { e.printStackTrace();return null;}
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismissed before the result is examined, so the dialog closes whatever came
                // back.
                authProgressDialog.dismiss();
                // Only the response code "1" counts as saved; any other code shows the failure
                // toast.
                if(result.equals("1")) {
                   ContentValues cv = new ContentValues();
                    // Pickup stores into pickup_radius; every other trip type stores into
                    // drop_radius.
                    if(spnTripType.getSelectedItem().toString().equals(getResources().getString(R.string.pickup)))
                    {
                        cv.put("pickup_radius",edtRadius.getText().toString());
                    }
                    else
                    {
                        cv.put("drop_radius",edtRadius.getText().toString());
                    }
                    // A null where clause updates every row in childs, not only the row for
                    // Stud_Id.
                    db.update("childs",cv,null,null);
                    // Resets the field after saving; the text watcher accepts "0" unchanged.
                    edtRadius.setText("0");
                    // The message is the trip label followed by the alert_saved text.
                    cc.showAlertWithTitle(getResources().getString(R.string.success),spnTripType.getSelectedItem().toString()+getResources().getString(R.string.alert_saved));
                }
                else
                {
                    Toast.makeText(AlertMapActivity.this, getResources().getString(R.string.failed_try_again), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {e.printStackTrace();}
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept for updateMarker and drawMarkerWithCircle.
        mMap = googleMap;
    }
    /**
     * Shows a radius already saved for the selected trip. The field gets the radius only if the
     * location lookup finds a row: the child's row matching Stud_Id for pickup, or a user row
     * otherwise. updateMarker calls it with the stored value, so a stored 7 puts "7" in the field.
     */
    void populatePreviousValues(long radius)
    {   Log.e("Previous",String.valueOf(radius));
        Log.e("trip",spnTripType.getSelectedItem().toString());
        if(spnTripType.getSelectedItem().toString().equals(getResources().getString(R.string.pickup)))
        {
            Cursor cursor2 = db.rawQuery("SELECT * FROM childs WHERE Stu_Id=?", new String[]{String.valueOf(Stud_Id)});
            if (cursor2.getCount() != 0) {
                cursor2.moveToFirst();

                String latitude = cursor2.getString(cursor2.getColumnIndex("latitude"));
                String langitude = cursor2.getString(cursor2.getColumnIndex("langitude"));
                LatLng mCurrentLatLong = new LatLng(Double.parseDouble(latitude), Double.parseDouble(langitude));
                edtRadius.setText(String.valueOf(radius));
            }
        }
        else
        {
            Cursor cursor2 = db.rawQuery("SELECT * FROM user",null);
            if(cursor2.getCount()!=0)
            {
                cursor2.moveToFirst();
                String ll = cursor2.getString(cursor2.getColumnIndex("school_location"));
                Log.e("loc",ll);
                edtRadius.setText(String.valueOf(radius));
                LatLng mCurrentLatLong = new LatLng(Double.parseDouble(ll.split(",")[0]),Double.parseDouble(ll.split(",")[1]));
            }
        }

    }
    /**
     * radius is in km; CircleOptions takes metres, so 5 becomes 5000. Nothing calls this method.
     */
    private void drawMarkerWithCircle(LatLng position, long radius){
        // Clears the map, then draws the zone circle (radius in km) and the marker
        mMap.clear();
        CircleOptions circleOptions = new CircleOptions()
                .center( position )
                .radius( radius*1000 )
                .fillColor(0x44ff0000)
                .strokeColor(Color.RED)
                .strokeWidth(3);
        mCircle = mMap.addCircle(circleOptions);
        marker = new MarkerOptions().position( position).title(getResources().getString(R.string.your_location)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker));
        mMap.addMarker(marker);

    }
    /**
     * Places the location marker for tripType. Pickup uses the latitude and langitude columns of
     * the child matching Stud_Id; any other trip uses the first user row's school_location. It
     * clears the map first, so earlier markers are removed, and then loads the stored radius for
     * that trip.
     */
    void updateMarker(String tripType)
    {
        if(tripType.equals(getResources().getString(R.string.pickup)))
        {
            Cursor cursor2 = db.rawQuery("SELECT * FROM childs WHERE Stu_Id=?", new String[]{String.valueOf(Stud_Id)});
            if (cursor2.getCount() != 0) {
                cursor2.moveToFirst();

                String latitude = cursor2.getString(cursor2.getColumnIndex("latitude"));
                String langitude = cursor2.getString(cursor2.getColumnIndex("langitude"));
                LatLng mCurrentLatLong = new LatLng(Double.parseDouble(latitude), Double.parseDouble(langitude));

                /*Picking current latlong marker*/
                mMap.clear();
                marker = new MarkerOptions().position(mCurrentLatLong).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker));
                mMap.addMarker(marker);
                // The camera jumps to zoom 14, and zoomIn then starts animating. The next
                // animateCamera call interrupts it and animates back to 14 over 2000 ms, so the
                // map ends at zoom 14.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLong, 14));
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
                mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
                String pickupRadius=cursor2.getString(cursor2.getColumnIndex("pickup_radius"));
                // "0" means no radius is saved yet, so the field is just reset; any other value,
                // such as "12", goes through populatePreviousValues as 12. Long.parseLong throws
                // on a value that is not a whole number.
                if(!pickupRadius.equals("0"))
                    populatePreviousValues(Long.parseLong(pickupRadius));
                else
                edtRadius.setText("0");
            }
        }
        else
        {
            Cursor cursor2 = db.rawQuery("SELECT * FROM user",null);
            if(cursor2.getCount()!=0)
            {
                cursor2.moveToFirst();
                String ll = cursor2.getString(cursor2.getColumnIndex("school_location"));
                Log.e("loc",ll);

                LatLng mCurrentLatLong = new LatLng(Double.parseDouble(ll.split(",")[0]),Double.parseDouble(ll.split(",")[1]));
                mMap.clear();
                marker = new MarkerOptions().position( mCurrentLatLong ).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker));
                mMap.addMarker(marker);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLong, 14));
                mMap.animateCamera(CameraUpdateFactory.zoomIn());
                mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
                // The drop radius comes from the first childs row, not from the row matching
                // Stud_Id.
                Cursor cursor3 = db.rawQuery("SELECT * FROM childs",null);
                if(cursor3.getCount()!=0)
                {
                    cursor3.moveToFirst();
                    String dropRadius =cursor3.getString(cursor3.getColumnIndex("drop_radius"));
                    if(!dropRadius.equals("0"))
                        populatePreviousValues(Long.parseLong(dropRadius));
                    else
                        edtRadius.setText("0");
                }
            }

        }
    }

    /**
     * Runs on the AsyncTask's background thread and returns the server's responsecode string. It
     * returns null when no user row exists, when the service returns nothing, when the JSON lacks
     * a readable responsecode, or when any exception occurs.
     */
    String sendData()
    {
        try
        {
            Cursor cursor = db.rawQuery("SELECT * FROM user",null);
            if(cursor.getCount()!=0)
            {
                cursor.moveToFirst();
                String parent_id = cursor.getString(cursor.getColumnIndex("Parent_Id"));
                Jsonfunctions sh = new Jsonfunctions();
                Log.e("sd",Config.ip+"Students_api/updateStudentRadius/trip_type/"+spnTripType.getSelectedItem().toString()+"/radius/"+edtRadius.getText().toString()+"/parent_id/"+parent_id);
                // The request URL carries the displayed trip label, the raw radius text and
                // Parent_Id as path segments, for example
                // trip_type/<label>/radius/5/parent_id/<id>.
                String jsonStr =sh.makeServiceCall(Config.ip+"Students_api/updateStudentRadius/trip_type/"+spnTripType.getSelectedItem().toString()+"/radius/"+edtRadius.getText().toString()+"/parent_id/"+parent_id, 1);
                if (jsonStr != null) {
                    try {
                        // A JSONException from parsing or from a missing responsecode is printed
                        // and falls through to the final return null.
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        return (jsonObj.getString("responsecode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
