/*
 * Shows a school bus's live position on a Google map for a parent, with a strip beside it that
 * lists the stops on the chosen route. The user picks a trip, pickup "1" or drop "2", and a child
 * when the children ride different routes. These choices set Stud_Id and the route ids in shared
 * fields. While the activity is resumed, a Handler polls every 15 seconds, and a selection change
 * polls at once when both choices are set. Each poll runs an AsyncTask that fetches today's
 * attendance, the route's stop statuses and the bus's latest coordinates on a background thread,
 * storing the first two in local SQLite tables. The result string then drives onPostExecute, which
 * either shows a one-time alert or redraws the stop strip, moves the bus marker with an animated
 * slide and rotation, and fits the camera around the home and the bus.
 */
package obretec.valuetech.parentapp_qimam;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * mMap is set only in onMapReady; until then it is null, and map calls in onPostExecute throw and
 * are caught by that method's outer catch.
 */
public class BusOnMapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    CommonClass cc;
    SupportMapFragment mapFragment;
    Spinner spnChildList, spnTrip;
    ImageButton backBtn;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    /**
     * An empty Stud_Id means no child is chosen yet; both the poll timer and the trip listener
     * skip the request while it is empty.
     */
    String Stud_Id = "";
    TextView lblEstTime;
    Runnable timedTask, timedTask1;
    Handler handler, handler1;
    /**
     * A value of 1 means the matching alert may be shown; it drops to 0 after one showing, so
     * repeated identical poll results alert only once, and a later response that leaves that state
     * sets it back to 1.
     */
    int tripCompletedAlertFlag = 1, busNotStartAlertFlag = 1;
    /**
     * trip_type is "" until a trip is chosen, "1" for pickup and "2" for drop; it selects which
     * route id the requests use and which status column the strip reads.
     */
    String trip_type = "", pickup_route_id = "", drop_route_id = "";
    /**
     * Last drawn bus position; 0.0,0.0 means none yet, and onPostExecute then seeds it from the
     * first fix so the first draw is static rather than animated.
     */
    double prevLat = 0.0, prevLong = 0.0;
    /**
     * child_location holds "lat,lng" of the selected child's home and is split by updateMarker;
     * myLat/myLang come from the first childs row; busLat/busLng are written by getBusCoordinates
     * and read for the camera.
     */
    String last_updated_student_id = "0", child_location = null, myLat, myLang, busLat, busLng;
    private float animatedFraction;
    double lng, lat;
    /**
     * Raw coordinate strings of the previous poll, compared as text in onPostExecute to detect a
     * bus that has not moved.
     */
    String oldLat = "", oldLng = "";
    /**
     * Set when a poll returns the same coordinates as the one before; the next marker draw uses
     * the yellow icon and clears the flag.
     */
    Boolean isTimeOut = false;
    /**
     * Persists between calls because getBearing returns it unchanged when no quadrant applies, so
     * it reads -1 until the first real bearing.
     */
    float bearingDegrees = -1;
    /**
     * Grows with every bus and home position added by updateMarker; the camera in onPostExecute
     * builds its own bounds instead.
     */
    LatLngBounds.Builder builder;
    /**
     * Endpoints read by the running animator's listener; because they are fields, a later
     * bearingLocation call replaces the endpoints seen by any animator still running.
     */
    LatLng oldLocation, newLocation;
    LinearLayout llSideScroll, llSpinner; ScrollView svChildren;
    String response = "1";
    /**
     * True when the children do not all share one route for the current trip type, which makes the
     * child spinner visible.
     */
    boolean spnBool = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_on_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.busOnMap);
        // Without the fragment the map callback never fires and mMap stays null.
        if (mapFragment!=null)
            mapFragment.getMapAsync(this);

        dbh = new DatabaseAdapter(this);
        // One writable handle is used both on the UI thread and inside the AsyncTask's background
        // work.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);

        MainMenu.changeHeader(getResources().getString(R.string.bus_on_map));

        spnChildList= findViewById(R.id.spnChildNameInBusOnMap);
        spnTrip= findViewById(R.id.spnTripTypeInBusOnMap);
        llSideScroll= findViewById(R.id.llSideScroll);

        backBtn= findViewById(R.id.imgBackInBusOnMap);
        llSpinner= findViewById(R.id.linear11);

        Typeface tfRobo= Typeface.createFromAsset(getAssets(), "fonts/Product Sans Regular.ttf");

        // Only the first child row is read; its home coordinates anchor the camera bounds in
        // onPostExecute, whichever child is selected later.
        Cursor c=db.rawQuery("SELECT * FROM childs",null);
        if (c.getCount()!=0){
            c.moveToFirst();
            myLat= c.getString(c.getColumnIndex("latitude"));
            myLang= c.getString(c.getColumnIndex("langitude"));

        }
        c.close();

        builder = new LatLngBounds.Builder();

        // Called while trip_type is still "", so the pickup route ids decide the spinner's first
        // visibility and default child.
        populateChildList();



        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainMenu and finishes this activity rather than relying on the back
                // stack.
                Intent intent= new Intent(BusOnMapsActivity.this, MainMenu.class);
                startActivity(intent);
                finish();
            }
        });
        spnChildList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the placeholder added by populateChildList, so it is only
                    // styled and triggers no lookup.
                    if (spnChildList.getSelectedItemPosition() == 0){
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_default));
                        ((TextView)parent.getChildAt(0)).setTextSize(18);
                        ((TextView)parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    } else {
                        spnChildList.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView)parent.getChildAt(0)).setTextSize(18);
                        ((TextView)parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                        if (!spnChildList.getSelectedItem().toString().equals(getResources().getString(R.string.select_child))){
                            // The child is looked up by display name, and moveToFirst takes the
                            // first match, so two children with the same name resolve to the same
                            // row.
                            Cursor c = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChildList.getSelectedItem().toString()});
                            if (c.getCount() != 0) {
                                c.moveToFirst();
                                Stud_Id = c.getString(c.getColumnIndex("Stu_Id"));
                                // Built as "lat,lng" so updateMarker can split it at the comma.
                                child_location = c.getString(c.getColumnIndex("latitude")) + "," + c.getString(c.getColumnIndex("langitude"));
                                pickup_route_id = c.getString(c.getColumnIndex("pickup_route_id"));
                                drop_route_id = c.getString(c.getColumnIndex("drop_route_id"));
                                // A child selection alone does not poll; it needs a trip chosen
                                // first, otherwise the user is prompted.
                                if (!trip_type.equals("")) {
                                    if (cc.isOnline()) {
                                        new getBusCoordinatesFromServer().execute(Stud_Id);
                                    } else {
                                        cc.showAlertForInternet();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_trip), Toast.LENGTH_SHORT).show();
                                }
                            }
                            c.close();
                        }
                    }
                } catch (Exception e) {
                    Log.e("Catch", e.getMessage());
                }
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
                        ((TextView)parent.getChildAt(0)).setTextSize(18);
                        ((TextView)parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.new_color_3));
                    } else {
                        spnTrip.setBackground(getResources().getDrawable(R.drawable.spinner_selection));
                        ((TextView)parent.getChildAt(0)).setTextSize(18);
                        ((TextView)parent.getChildAt(0)).setTypeface(tfRobo);
                        ((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.main_background));

                        // trip_type is cleared and the not-started alert is re-armed before the
                        // new choice is read, so that alert can show again for the new trip.
                        trip_type = ""; busNotStartAlertFlag = 1;

                        if (!spnTrip.getSelectedItem().toString().equals(getResources().getString(R.string.select_trip))) {
                            // Any selection other than the pickup label, after the placeholder
                            // check, counts as a drop trip.
                            if (spnTrip.getSelectedItem().toString().equals(getResources().getString(R.string.pickup)))
                                trip_type = "1";
                            else
                                trip_type = "2";

                            // The list is rebuilt because the default child and the spinner's
                            // visibility depend on route ids for this trip type; Stud_Id is set
                            // when all children share a route and cleared when they differ.
                            populateChildList();

                            // Polls immediately only when a child is already known, either chosen
                            // or defaulted by populateChildList.
                            if (!Stud_Id.equals("")) {
                                if (cc.isOnline()) {
                                    new getBusCoordinatesFromServer().execute(Stud_Id);
                                } else
                                    cc.showAlertForInternet();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_child), Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_trip), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e("Catch", e.getMessage());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Fills the child spinner and finds a default child for the current trip type. For example,
     * with routes A, A, B the first row takes A and the second matches. The third differs, so
     * spnBool becomes true and the fields are cleared. With the id now empty and spnBool set,
     * every later row with a non-empty route id clears them again.
     */
    void populateChildList() {
        // Both route ids and spnBool are cleared so the loop below starts by taking the first
        // child's route; once children differ, no later child is taken as the default.
        drop_route_id=""; pickup_route_id=""; spnBool= false;
        List<String> list = new ArrayList<String>();

        // Finds which belongs_to value this screen's module has, matching on the localized title
        // string used as module_name.
        Cursor c=db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name='"+getString(R.string.bus_on_map)+"'",null);
        if (c.getCount()!=0){
            c.moveToFirst();
            String belongs_to=c.getString(c.getColumnIndex("belongs_to"));

            // instr keeps every child whose belongs_to text contains this module's value anywhere
            // within it.
            Cursor cc=db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to,'"+ belongs_to +"') > 0",null);
            if (cc.getCount()!=0){
                // The placeholder goes first so index 0 means nothing chosen, matching the checks
                // in the spinner listeners; it is only added when at least one child matches.
                list.add(getResources().getString(R.string.select_child));
                cc.moveToFirst();

                // The child spinner is only shown when the children ride on different routes
                do {
                    list.add(cc.getString(cc.getColumnIndex("Stu_Name")));
                    // A trip_type of "" or "1" falls into the pickup branch below.
                    if (trip_type.equals("2")){
                        if (drop_route_id.equals("") && !spnBool){
                            Stud_Id= cc.getString(cc.getColumnIndex("Stu_Id"));
                            drop_route_id= cc.getString(cc.getColumnIndex("drop_route_id"));
                            child_location= cc.getString(cc.getColumnIndex("latitude"))+","+ cc.getString(cc.getColumnIndex("langitude"));
                            spnBool= false;
                        } else if (!drop_route_id.equals(cc.getString(cc.getColumnIndex("drop_route_id")))){
                            spnBool= true;
                            Stud_Id= ""; drop_route_id=""; child_location= "";
                        }
                    } else {
                        if (pickup_route_id.equals("") && !spnBool){
                            Stud_Id= cc.getString(cc.getColumnIndex("Stu_Id"));
                            pickup_route_id= cc.getString(cc.getColumnIndex("pickup_route_id"));
                            child_location= cc.getString(cc.getColumnIndex("latitude"))+","+ cc.getString(cc.getColumnIndex("langitude"));
                            spnBool= false;
                        } else if (!pickup_route_id.equals(cc.getString(cc.getColumnIndex("pickup_route_id")))){
                            spnBool= true;
                            Stud_Id= ""; pickup_route_id=""; child_location= "";
                        }
                    }
                    Log.e("child", Stud_Id + " ," + pickup_route_id + " ," + drop_route_id + " , " + spnBool + " , " + trip_type);

                } while (cc.moveToNext());
            }
            cc.close();
        }
        c.close();

        // With no matching children the list is empty and spnBool stays false, so the spinner is
        // hidden.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spnChildList.setAdapter(dataAdapter);

        // With a single shared route the spinner is hidden, because the default child was already
        // taken from the first row.
        if (spnBool){
            spnChildList.setFocusable(true);
            spnChildList.setVisibility(View.VISIBLE);
        } else {
            spnChildList.setFocusable(false);
            spnChildList.setVisibility(View.GONE);
        }
    }

    // Returns "latitude,longitude,cur_speed,status,responsecode", or null on failure
     String getBusCoordinates(String Stud_Id) {
        String jsonStr= null;

         // Returns null without any network call while the trip spinner is on its placeholder.
         if (spnTrip.getSelectedItemPosition()!= 0) {
             // Making a request to url and getting response
             if (Stud_Id != null) {
                 try {
                     // yyyy-MM-dd with Locale.ENGLISH keeps ASCII digits in the URL whatever the
                     // device locale; the date comes from the device clock.
                     DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                     Date dateobj = new Date();
                     System.out.println(df.format(dateobj));

                     Jsonfunctions sh = new Jsonfunctions();
                     String routebus_id;
                     // Any trip_type other than "1" sends the drop route id.
                     if (trip_type.equals("1"))
                         routebus_id = pickup_route_id;
                     else
                         routebus_id = drop_route_id;
                     jsonStr = sh.makeServiceCall(Config.ip + "BusCoordinates_api/getCoordinates" + "/Date/" + df.format(dateobj) + "/routebus_ass_id/" + routebus_id, 1);
                     Log.e("Bus_coordinates", jsonStr);
                     if (jsonStr != null) {
                         try {
                             JSONObject jsonObj = new JSONObject(jsonStr);
                             String responsecode = jsonObj.getString("responsecode");
                             String longitude, latitude, status, cur_speed;
                             // Only the first element of result_arr is used as the bus's position.
                             if (responsecode.equals("1")) {
                                 JSONArray jsonArray = jsonObj.getJSONArray("result_arr");
                                 JSONObject c = jsonArray.getJSONObject(0);
                                 latitude = c.getString("latitude");
                                 longitude = c.getString("langitude");
                                 cur_speed = c.getString("cur_speed");
                                 status = c.getString("status");
                                 // Written on the background thread and read in onPostExecute on
                                 // the UI thread to build the camera bounds.
                                 busLat= latitude;
                                 busLng= longitude;

                                 Log.e("location", latitude + "," + longitude+","+cur_speed+","+status+","+jsonObj.getString("responsecode"));

                                 jsonStr= latitude + "," + longitude+","+cur_speed+","+status+","+jsonObj.getString("responsecode");

                             } else {
                                 Log.e("location", "null");

                                 // Gives ",,,," plus the code, that is four empty fields, so after
                                 // split the code sits at index 4 just as in the success string
                                 // and indexes 0 to 3 are "".
                                 jsonStr = ",," + "," + "," + jsonObj.getString("responsecode");
                             }
                         } catch (JSONException e) {
                             e.printStackTrace();
                             // A malformed body yields null, which makes onPostExecute throw at
                             // its first split and do nothing visible.
                             jsonStr = null;
                         }
                     } else {
                         jsonStr = null;
                         Log.e("ServiceHandler", "Couldn't get any data from the url");
                     }

                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }

         }
        return jsonStr;
    }

    /**
     * Draws the bus at its new position and then adds the child's home marker. An unchanged
     * position redraws a static icon. Any change goes to animateMarker, which clears the map
     * first. The home marker is added after that clear, so it stays visible. Finally the new fix
     * is stored as the previous one.
     */
    void updateMarker(double latitude, double longitude, double latitudeNew, double longitudeNew, String current_speed) {

        LatLng oldPosition = new LatLng(latitude, longitude);
        LatLng newPosition = new LatLng(latitudeNew, longitudeNew);

        // Only when both coordinates are unchanged does the bus count as "not moved": the marker
        // is redrawn in place with no animation.
        if (latitude == latitudeNew && longitude == longitudeNew) {
            Log.e("locationCheckElse", latitude + "," + latitudeNew);
                // Icon order: yellow when isTimeOut is set (clearing it), gray when the status is
                // "2", green otherwise; animateMarker uses the same order.
                if (isTimeOut) {
                    isTimeOut = false;
                    mMap.clear();

                    MarkerOptions markerOptions = new MarkerOptions().position(newPosition).title(getResources().getString(R.string.bus_is_here)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.yellow_bus));
                    mMap.addMarker(markerOptions);
                } else {
                    if (current_speed.equals("2")) {
                        mMap.clear();
                        MarkerOptions markerOptions = new MarkerOptions().position(newPosition).title(getResources().getString(R.string.bus_is_here)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.gray_bus));
                        mMap.addMarker(markerOptions);
                    } else {
                        mMap.clear();
                        MarkerOptions markerOptions = new MarkerOptions().position(newPosition).title(getResources().getString(R.string.bus_is_here)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.green_bus));
                        mMap.addMarker(markerOptions);
                    }
                }
        } else {
            Log.e("locationCheck", latitude + "," + latitudeNew);
                // mMap.clear inside animateMarker removes the old bus and home markers before the
                // new ones are added.
                animateMarker(oldPosition, newPosition, false, current_speed);
        }

        builder.include(newPosition);

        Log.e("sdf", "--"+ child_location);
        // child_location must hold "lat,lng"; the text before the comma is the latitude and the
        // text after it the longitude.
        double latitude2 = Double.parseDouble(child_location.split(",")[0]);
        double longitude2 = Double.parseDouble(child_location.split(",")[1]);
        LatLng parentPosition = new LatLng(latitude2, longitude2);

        MarkerOptions markerStudentOptions = new MarkerOptions().position(parentPosition).title(getResources().getString(R.string.bus_is_here)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.new_house));
        mMap.addMarker(markerStudentOptions);

        builder.include(parentPosition);

        // Stored after drawing so the next poll compares against this fix and animates from it.
        prevLat = latitudeNew;
        prevLong = longitudeNew;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Terrain view is set once, as soon as the map object is available.
        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    }

    /**
     * Replaces the BusTodayAttendance rows with today's attendance for the student. The table is
     * emptied as soon as the body parses as JSON. A response whose code is not "1" therefore
     * leaves it empty, while a null body or a parse failure leaves the old rows in place.
     */
    void getDailyBusReport(String Stud_Id) {
        try {
            Jsonfunctions sh=new Jsonfunctions();
            String jsonStr;

            Calendar cal = Calendar.getInstance();
            System.out.println("Current time => "+cal.getTime());

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String formattedDate = df.format(cal.getTime());
            // Making a request to url and getting response
            jsonStr = sh.makeServiceCall(Config.ip+"Attendance_api/driverDailyAttendance"+"/Stu_Id/"+URLEncoder.encode(Stud_Id,"UTF-8")+"/Date/"+formattedDate,1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String responsecode;

                    db.delete("BusTodayAttendance",null,null);

                    responsecode = jsonObj.getString("responsecode");

                    if (responsecode.equals("1")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);

                            ContentValues cv= new ContentValues();
                            cv.put("att_id",c.getString("att_id"));
                            cv.put("att_date",c.getString("att_date"));
                            cv.put("trip_type",c.getString("trip_type"));
                            cv.put("student_id",c.getString("student_id"));
                            // student_name is not in the response; it is the text selected in the
                            // child spinner at the moment this background call runs.
                            cv.put("student_name",spnChildList.getSelectedItem().toString());
                            cv.put("in_status",c.getString("in_status"));
                            cv.put("out_status",c.getString("out_status"));
                            db.insert("BusTodayAttendance",null,cv);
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
     * Clears the map, places a bus marker at the start point with the icon picked by isTimeOut and
     * then the status, and hands the marker to bearingLocation to slide it toward end.
     */
    public void animateMarker(final LatLng start, final LatLng end, boolean hideMarker, String current_speed) {
        Log.e("TRIP STATUS",current_speed);
        if (isTimeOut){
            isTimeOut= false;
            mMap.clear();


            Marker marker= mMap.addMarker(new
                    MarkerOptions().position(start)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.yellow_bus)));

            bearingLocation(start,end,marker);
        } else {
            if (current_speed.equals("2")) {
                mMap.clear();

                Marker marker= mMap.addMarker(new
                        MarkerOptions().position(start)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.gray_bus)));

                bearingLocation(start,end,marker);
            } else{
                mMap.clear();

                Marker marker= mMap.addMarker(new
                        MarkerOptions().position(start)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.green_bus)));

                bearingLocation(start,end,marker);
            }
        }
    }
    /**
     * Location.distanceBetween writes the distance in metres into results[0]. At 10 metres or less
     * nothing animates and the marker stays at start, while updateMarker still records end as the
     * previous fix, so the next poll draws from end.
     */
    void bearingLocation(LatLng start, LatLng end, Marker marker){
        float[] results = new float[1];
        Location.distanceBetween(start.latitude, start.longitude,
                end.latitude, end.longitude, results);
        float distance = results[0];

        Log.e("distance", String.valueOf(distance));

        // Only animate when the bus moved more than 10 metres
        if (distance > 10){
            oldLocation= start; newLocation= end;

            Log.e("LantLng", oldLocation+" "+newLocation);

            // Runs 0 to 1 linearly over 3000 ms; each frame blends the endpoints, e.g. fraction
            // 0.5 between (10,20) and (12,24) gives (11,22).
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(3000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedFraction = animation.getAnimatedFraction();
                    lng = animatedFraction * newLocation.longitude + (1 - animatedFraction) * oldLocation.longitude;
                    lat = animatedFraction * newLocation.latitude + (1 - animatedFraction) * oldLocation.latitude;

                    LatLng newPos = new LatLng(lat, lng);

                    marker.setPosition(newPos);
                    // Centring the anchor makes the rotation pivot around the icon's middle
                    // instead of its bottom edge.
                    marker.setAnchor(0.5f, 0.5f);
                    // Bearing is measured from the slide's start to the current point, so it stays
                    // constant along the straight path; at fraction 0 both points match and the
                    // previous bearing is kept.
                    marker.setRotation(getBearing(oldLocation, newPos));
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Treats latitude and longitude degrees as a flat plane. atan(dLng/dLat) gives the angle off
     * the north–south axis, and each quadrant maps it to 0–360 clockwise from north. Equal steps
     * give 45 going north-east, 135 south-east, 225 south-west and 315 north-west. A move along
     * exactly one axis matches no branch and returns the previous bearingDegrees.
     */
    private float getBearing(LatLng begin, LatLng end) {
        double  dLat = Math.abs(begin.latitude - end.latitude);
        double dLng = Math.abs(begin.longitude - end.longitude);
        Log.e("bearing",  dLat+","+dLng);


        if (dLat == 0 || dLng== 0) {
        }
        else if(begin.latitude < end.latitude && begin.longitude < end.longitude)
            bearingDegrees = (float)Math.toDegrees(Math.atan(dLng/dLat));
        else if(begin.latitude >= end.latitude && begin.longitude < end.longitude)
            bearingDegrees = (float)((90 - Math.toDegrees(Math.atan(dLng / dLat))) + 90);
        else if(begin.latitude >= end.latitude && begin.longitude >= end.longitude)
            bearingDegrees = (float)(Math.toDegrees(Math.atan(dLng/dLat)) + 180);
        else if(begin.latitude < end.latitude && begin.longitude >= end.longitude)
            bearingDegrees = (float)((90 - Math.toDegrees(Math.atan(dLng /dLat))) + 270);

        return bearingDegrees;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Handler and Runnable are made on every resume; run() is called at once, then each
        // run reposts itself 15000 ms later.
        handler= new Handler();
        timedTask= new Runnable() {
            @Override
            public void run() {
                // With trip or child missing, every tick shows the prompt toast instead of
                // polling.
                if (!trip_type.equals("") && !Stud_Id.equals("")) {
                    new BusOnMapsActivity.getBusCoordinatesFromServer().execute(Stud_Id);
                } else
                    Toast.makeText(getApplication(),getResources().getString(R.string.please_select_trip),Toast.LENGTH_SHORT).show();

                Log.e("handler", "running");
                handler.postDelayed(timedTask,15000);
            }
        };
        timedTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the repeating posts while paused; an AsyncTask already started still finishes and
        // updates the views.
        handler.removeCallbacks(timedTask);
    }
    /**
     * Refreshes the busStatus table for the student on the current trip's route. Each result
     * stores student_id as assigned_id and parent_id as assigned_type. The last row whose
     * in_status is "0" sets last_updated_student_id. Nothing runs while the trip spinner is on its
     * placeholder.
     */
    void getBusAttendanceStatus(String Stud_Id)
    {
        try {
            if (spnTrip.getSelectedItemPosition()!= 0) {


                Jsonfunctions sh = new Jsonfunctions();
                String jsonStr;
                String routebusID;
                if (trip_type.equals("1"))
                    routebusID=pickup_route_id;
                else
                    routebusID=drop_route_id;
                // Making a request to url and getting response
                jsonStr = sh.makeServiceCall(Config.ip + "GetRouteDetails_api/getRouteForParent" + "/student_id" + "/" + Stud_Id + "/" + "route_bus_ass_id" + "/" + routebusID, 1);

                Log.e("jsonStr", jsonStr);
                // busStatus is emptied before the body is examined, so a code other than "1" or
                // bad JSON leaves it empty, and populateSideScrollBar then draws only the top
                // school item.
                db.delete("busStatus", null, null);
                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        String responsecode;
                        responsecode = jsonObj.getString("responsecode");

                        if (responsecode.equals("1")) {
                            JSONArray jsonArray = jsonObj.getJSONArray("result_arr");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject c = jsonArray.getJSONObject(i);

                                ContentValues cv = new ContentValues();
                                cv.put("assigned_id", c.getString("student_id"));
                                cv.put("assigned_type", c.getString("parent_id"));
                                cv.put("in_status", c.getString("in_status"));
                                cv.put("out_status", c.getString("out_status"));
                                if (c.getString("in_status").equals("0"))
                                    last_updated_student_id = c.getString("student_id");

                                db.insert("busStatus", null, cv);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the stop strip: a school item at the top, then one numbered item per busStatus row
     * in query order, then a closing school item that is added only when rows exist. Pickup trips
     * read in_status and drop trips read out_status; with any other trip_type the items keep their
     * layout defaults.
     */
    void populateSideScrollBar() {
        Cursor c;
        final LayoutInflater layoutInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView lbl1, lbl2, lbl3; boolean afterBus=false, isCompleted= false;
        llSideScroll.removeAllViews();

        View v= layoutInflater.inflate(R.layout.bus_location_preview, null);
        lbl1= v.findViewById(R.id.tv_left);
        lbl2= v.findViewById(R.id.tv_middle);
        lbl3= v.findViewById(R.id.tv_right);

        lbl1.setVisibility(View.GONE);
        lbl2.setBackground(getResources().getDrawable(R.drawable.circle_school));

        lbl3.setVisibility(View.GONE);
        llSideScroll.addView(v);

        c= db.rawQuery("SELECT DISTINCT * FROM busStatus",null);
        if (c.getCount()!=0){
            c.moveToFirst();
            int countTotal= 0;
            do{
                String assigned_id= c.getString(c.getColumnIndex("assigned_id"));
                String in_status= c.getString(c.getColumnIndex("in_status"));
                String out_status= c.getString(c.getColumnIndex("out_status"));
                String assigned_type= c.getString(c.getColumnIndex("assigned_type"));

                Log.e("trip",in_status);

                final LayoutInflater layoutInflater1=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view= layoutInflater1.inflate(R.layout.bus_location_preview, null);
                lbl1= view.findViewById(R.id.tv_left);
                lbl2= view.findViewById(R.id.tv_middle);
                lbl3= view.findViewById(R.id.tv_right);

                countTotal++;
                if (trip_type.equals("1")) {
                if (in_status.equals("0")){
                    // Only the first row with status "0" gets the line with the bus, placing the
                    // bus just above the first stop not yet served; later "0" rows get a plain
                    // line.
                    if (afterBus == false) {
                        lbl1.setBackground(getResources().getDrawable(R.drawable.single_line_with_bus));
                        afterBus = true;
                    } else {
                        lbl1.setBackground(getResources().getDrawable(R.drawable.single_line_without_bus));
                    }
                } else {
                    lbl1.setBackground(getResources().getDrawable(R.drawable.single_line_without_bus));
                        Log.e("countTotal",countTotal+","+c.getCount());
                        // isCompleted ends true only when the last row's status is non-zero; e.g.
                        // statuses 1,1,0 leave it false, set by rows one and two and untouched by
                        // row three.
                        if(countTotal!=c.getCount()){
                            Log.e("isComplete", "false");
                            isCompleted= false;
                        }else{
                            Log.e("isComplete", "true");
                            isCompleted= true;
                        }
                }
                }
                else if (trip_type.equals("2"))
                {
                    if (out_status.equals("0")){
                        if (afterBus == false) {
                            lbl1.setBackground(getResources().getDrawable(R.drawable.single_line_with_bus));
                            afterBus = true;
                        } else {
                            lbl1.setBackground(getResources().getDrawable(R.drawable.single_line_without_bus));
                        }
                    } else {
                        lbl1.setBackground(getResources().getDrawable(R.drawable.single_line_without_bus));
                        Log.e("countTotal",countTotal+","+c.getCount());
                        if(countTotal!=c.getCount()){
                            Log.e("isComplete", "false");
                            isCompleted= false;
                        }else{
                            Log.e("isComplete", "true");
                            isCompleted= true;
                        }
                    }
                }
                Log.e("BusOnMap", last_updated_student_id + " " + countTotal);
                lbl2.setText(String.valueOf(countTotal));
                // Circle colour by status: "0" black, "2" circle_textview, any other value blue.
                if(trip_type.equals("1")){
                    if (in_status.equals("0")) {
                        lbl2.setBackground(getResources().getDrawable(R.drawable.circle_textview_black));
                    } else if(in_status.equals("2")){
                        lbl2.setBackground(getResources().getDrawable(R.drawable.circle_textview));
                    } else {
                        lbl2.setBackground(getResources().getDrawable(R.drawable.circle_textview_blue));
                    }
                } else if (trip_type.equals("2"))
                {
                    if (out_status.equals("0")) {
                        lbl2.setBackground(getResources().getDrawable(R.drawable.circle_textview_black));
                    } else if(out_status.equals("2")){
                        lbl2.setBackground(getResources().getDrawable(R.drawable.circle_textview));
                    } else {
                        lbl2.setBackground(getResources().getDrawable(R.drawable.circle_textview_blue));
                    }
                }
                PrefManager pref=new PrefManager(BusOnMapsActivity.this);
                // The row whose parent_id equals the logged-in parent shows the home circle and no
                // number, overriding the status colour.
                if (assigned_type.equals(pref.getParent_id())){
                    lbl2.setBackground(getResources().getDrawable(R.drawable.circle_home));
                    lbl2.setText("");
                }
                llSideScroll.addView(view);
            } while (c.moveToNext());

            View v1= layoutInflater.inflate(R.layout.bus_location_preview, null);
            TextView lbl4, lbl5, lbl6;
            lbl4= v1.findViewById(R.id.tv_left);
            lbl5= v1.findViewById(R.id.tv_middle);
            lbl6= v1.findViewById(R.id.tv_right);

            lbl4.setVisibility(View.VISIBLE);
            // The closing segment carries the bus when isCompleted is true, i.e. when the last
            // stop's status is non-zero.
            if (isCompleted == true) {
                Log.e("isCompletedBind","true");
                lbl4.setBackground(getResources().getDrawable(R.drawable.single_line_with_bus));
            } else {
                Log.e("isCompletedBind","false");
                lbl4.setBackground(getResources().getDrawable(R.drawable.single_line_without_bus));
            }


            lbl5.setBackground(getResources().getDrawable(R.drawable.circle_school));
            llSideScroll.addView(v1);
        }
        c.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // MainMenu is started after the default back handling has already begun finishing this
        // activity.
        Intent intent = new Intent(BusOnMapsActivity.this, MainMenu.class);
        startActivity(intent);
        finish();
    }

    /**
     * One poll cycle; params[0] is the student id, and the String result uses the comma format
     * returned by getBusCoordinates.
     */
    class getBusCoordinatesFromServer extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {



        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Order matters: the busStatus rows written by getBusAttendanceStatus are what
                // populateSideScrollBar reads in onPostExecute.
                getDailyBusReport(params[0]);
                getBusAttendanceStatus(params[0]);

                return getBusCoordinates(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception in the three calls yields null, which onPostExecute treats as a failed
            // poll.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A null result throws here and is caught by the outer catch, so the poll changes
                // nothing on screen.
                Log.e("result",s.split(",")[0]+","+s.split(",")[1]);

                // First fix, or the first after a no-data response has stored "" for both values:
                // just remember it. Otherwise equal strings set isTimeOut, which stays set until a
                // marker draw consumes it.
                if (oldLat.equals("") && oldLng.equals("")){
                    oldLat= s.split(",")[0];
                    oldLng= s.split(",")[1];
                    Log.e("latlng",oldLat+","+oldLng);
                } else {
                    // Same coordinates as the previous poll: the bus has not moved
                    if (oldLat.equals(s.split(",")[0]) && oldLng.equals(s.split(",")[1])){
                        isTimeOut= true;
                        Log.e("result",isTimeOut.toString());
                        Log.e("handler","running120");
                    }
                    oldLat= s.split(",")[0];
                    oldLng= s.split(",")[1];
                }

                // Index 4 is the response code; anything but "1" clears map and strip and shows
                // the not-started alert once until a "1" response arrives.
                if(!s.split(",")[4].equals("1")) {
                    mMap.clear();
                    llSideScroll.removeAllViews();
                    if (!trip_type.equals("") && !Stud_Id.equals("") && busNotStartAlertFlag == 1) {
                        cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.bus_not_start));
                        busNotStartAlertFlag = 0;
                    }
                } else {
                    busNotStartAlertFlag= 1;
                    // Index 3 is the trip status; anything but "1" clears the view and shows the
                    // completion alert once. On the path below the status is "1", so updateMarker
                    // receives "1".
                    if (!s.split(",")[3].equals("1")) {
                        mMap.clear();
                        llSideScroll.removeAllViews();
                        if (!trip_type.equals("") && !Stud_Id.equals("") && tripCompletedAlertFlag == 1) {
                            cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.trip_completed_succesfully));
                            tripCompletedAlertFlag = 0;
                        }
                        } else {
                        tripCompletedAlertFlag = 1;
                        populateSideScrollBar();
                        Log.e("postRes", s);
                        Log.e("LatRes", s.split(",")[0]);
                        Log.e("LongRes", s.split(",")[1]);
                        Log.e("JJJ", s.split(",")[3]);
                        // Seeding the previous fix from the first result makes updateMarker see an
                        // unchanged position and draw a static icon.
                        if (prevLat == 0.0 && prevLong == 0.0) {
                            prevLat = Double.parseDouble(s.split(",")[0]);
                            prevLong = Double.parseDouble(s.split(",")[1]);
                        }
                        // This comparison only logs; updateMarker repeats it to decide between
                        // static and animated drawing.
                        if (prevLat == Double.parseDouble(s.split(",")[0]) && prevLong == Double.parseDouble(s.split(",")[1])) {
                            Log.e("incheck", "offline");
                        } else {
                            Log.e("incheck", "online");
                        }

                        updateMarker(prevLat, prevLong, Double.parseDouble(s.split(",")[0]), Double.parseDouble(s.split(",")[1]), s.split(",")[3]);


                        LatLngBounds.Builder bld = new LatLngBounds.Builder();
                        // Bounds span the first child's home, read in onCreate, and the bus
                        // position from this poll.
                        bld.include(new LatLng(Double.parseDouble(myLat), Double.parseDouble(myLang)));
                        bld.include(new LatLng(Double.parseDouble(busLat), Double.parseDouble(busLng)));
                        LatLngBounds bounds = bld.build();

                        // Width excludes the side strip, e.g. 1080 px screen with a 120 px strip
                        // gives 940 px and a 94 px padding; the height value is also derived from
                        // the screen width minus the spinner row's height.
                        int left = getResources().getDisplayMetrics().widthPixels - llSideScroll.getWidth() - 20;

                        int top = getResources().getDisplayMetrics().widthPixels - llSpinner.getHeight();
                        int margin = (int) (left * 0.1);


                        try {
                            Log.e("points", left + "," + top + "," + margin);
                            // newLatLngBounds with an explicit width and height fits the camera to
                            // that box; its own try keeps a camera failure from reaching the outer
                            // catch.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, left, top, margin);

                            mMap.animateCamera(cu);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }  catch (Exception e) {
                e.printStackTrace();
            }
            }
        }
}
