/*
 * Polls a server every 30 seconds for the bus position of the child in the first row of the local
 * childs table, and shows a pickup or drop notification when the bus is estimated to be close
 * enough in minutes. onStartCommand opens the database and starts a Handler loop: scheduleNext
 * posts check, and check schedules the next round itself. check passes the student id to an
 * AsyncTask whose background step calls getBusCoordinates and whose result step chooses the pickup
 * or drop check. Those checks skip alerts already recorded as shown today in alertCheck, record
 * new ones and stop the service; onDestroy then ends the loop and closes the database.
 */
package obretec.valuetech.parentapp_qimam.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.MainMenu;
import obretec.valuetech.parentapp_qimam.R;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.NotificationUtils;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class CheckBusLocService extends Service {
    private static final String TAG = "bgService";
    /**
     * Opened in onStartCommand and closed in onDestroy. db is its writable database and is shared
     * by check, the AsyncTask result step and both proximity checks, all of which run on the main
     * thread.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Starts at 1 and is set to 0 whenever a pickup or drop alert is shown.
     */
    int alertPending = 1;
    Context context;
    /**
     * Created in onStartCommand on the main thread, so check runs there too. A non-null value
     * marks the polling loop as already started.
     */
    Handler mHandler;

    @Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start leaves the running loop and its database as they are.
        if (mHandler != null)
            return Service.START_STICKY;

        //init database
        dbh = new DatabaseAdapter(getApplicationContext());
        db = dbh.getWritableDatabase();
        mHandler = new Handler();
        context = getApplicationContext();

        Log.i(TAG, "Service onStartCommand");
        // The first check runs 30 seconds from now, not immediately.
        scheduleNext();

        // START_STICKY asks the system to recreate the service if it kills it. The intent is never
        // read, so a restart with a null intent takes the same path.
        return Service.START_STICKY;
    }

    private void check() {
        try {
            Log.i(TAG, "Service Checking");
            // Only the first row is used, so with several stored children only the first child's
            // bus is tracked.
            Cursor cursor = db.rawQuery("SELECT * FROM childs", null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                CommonClass ch = new CommonClass(getApplicationContext());
                // When offline, no request is made this round, but the next round is still
                // scheduled below.
                if (ch.isOnline()) {
                    //get bus coordinates from server
                    new getBusCoordinatesFromServer().execute(cursor.getString(cursor.getColumnIndex("Stu_Id")));
                }

            }
            cursor.close();


        } catch (Exception ex) {
            Log.e("Error", "In onStartCommand");
            ex.printStackTrace();
        }
        // This reschedules even after an exception. Polling continues until stopService, whose
        // onDestroy removes the queued callbacks.
        scheduleNext();
    }

    private void scheduleNext() {
        // Posts a single run of check 30000 ms later. Because check calls this method again at its
        // end, the chain of posts forms the loop.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                check();
            }
        }, 30000);
    }

    // class to get bus live coordinates from server
    public class getBusCoordinatesFromServer extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception in the request becomes null, which onPostExecute logs as no
                // result.
                return getBusCoordinates(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            {
                try {
                    // The result reads latitude,longitude,trip_type,cur_speed as built by
                    // getBusCoordinates. A reply with fewer than four fields, or a radius that is
                    // not an integer, throws and is caught below without an alert.
                    if (result != null) {
                        Cursor cursor = db.rawQuery("SELECT * FROM childs", null);
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                            String longitude = cursor.getString(cursor.getColumnIndex("langitude"));
                            String pickupRadius = cursor.getString(cursor.getColumnIndex("pickup_radius"));
                            String dropRadius = cursor.getString(cursor.getColumnIndex("drop_radius"));
                            Log.e("resultsss", result);
                            Log.e("myPickupRadius", pickupRadius);
                            Log.e("resultsss", result);
                            // Trip type 1 runs the pickup check with pickup_radius, and 2 runs the
                            // drop check with drop_radius. Any other type, or an empty or null
                            // radius, shows nothing.
                            if (result.split(",")[2].equals("1")) {  //near for Pickup
                                if (pickupRadius != null && !pickupRadius.equals("")) {
                                    checkItsNearOrNotForPickup(Double.parseDouble(latitude), Double.parseDouble(longitude), Double.parseDouble(result.split(",")[0]), Double.parseDouble(result.split(",")[1]), Integer.parseInt(pickupRadius),result.split(",")[3]);
                                }
                            } else if (result.split(",")[2].equals("2")) {  //near for drop
                                if (dropRadius != null && !dropRadius.equals("")) {
                                    checkItsNearOrNotForDrop(Double.parseDouble(latitude), Double.parseDouble(longitude), Double.parseDouble(result.split(",")[0]), Double.parseDouble(result.split(",")[1]), Integer.parseInt(dropRadius),result.split(",")[3]);
                                }
                            }
                        }
                        cursor.close();
                    } else {
                        Log.e("Serv", "No Result found");

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

    }
// function to get bus live coordinate from server
    String getBusCoordinates(String Stu_Id) {
        // Fetches the bus position for the student and returns it as one comma-joined string, or
        // null on any failure.
        try {
            String response = null;
            // A null id returns null without making a request.
            if (Stu_Id != null) {
                // Locale.ENGLISH keeps the yyyy-MM-dd digits in Western form on any device locale,
                // so the URL path segment has the same format everywhere.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date date = new Date();
                System.out.println(format.format(date));
                Jsonfunctions sh = new Jsonfunctions();
                Log.e("sd", Config.ip + "BusCoordinates_api/getCoordinates/Stu_Id/" + Stu_Id + "/Date/" + format.format(date));
                // The URL path ends with the student id and today's date.
                String jsonStr = sh.makeServiceCall(Config.ip + "BusCoordinates_api/getCoordinates/Stu_Id/" + Stu_Id + "/Date/" + format.format(date), 1);

                if (jsonStr != null) {
                    try {
                        Log.e("jsonStr", jsonStr);
                        JSONObject jObj = new JSONObject(jsonStr);
                        String Responsecode = jObj.getString("responsecode");
                        // A value is returned only for responsecode 1 with a non-empty result_arr,
                        // and it is taken from the first element. Code 0, any other code, an empty
                        // array or a JSON error all end in null.
                        if (Responsecode.equals("1")) {
                            JSONArray result_array = jObj.getJSONArray("result_arr");
                            if (result_array.length() != 0) {
                                JSONObject jsonOBJ = result_array.getJSONObject(0);
                                String latitude = jsonOBJ.getString("latitude");
                                String langitude = jsonOBJ.getString("langitude");
                                String trip_type = jsonOBJ.getString("trip_type");
                                String cur_speed= jsonOBJ.getString("cur_speed");
                                Log.e("latlang", latitude + "," + langitude);
                                // The order must match the indexes onPostExecute splits on: 0
                                // latitude, 1 langitude, 2 trip_type, 3 cur_speed.
                                return latitude + "," + langitude + "," + trip_type+","+cur_speed;
                            }
                        } else if (Responsecode.equals("0")) {
                            return null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    //function to check bus near to stop to pick up
    void checkItsNearOrNotForPickup(double currlatitude, double currlangitude, double myLatitude, double myLangitude, long myRadius,String cur_speed) {
        // Estimates the minutes the bus needs to reach the stop from straight-line distance and
        // speed. If that is within myRadius, it shows the pickup notification once per day,
        // records it in alertCheck and stops the service.
        try {
            Log.i(TAG, "Service NearOr Not");
            float[] results = new float[1];
            // distanceBetween writes the distance in meters into results[0].
            Location.distanceBetween(currlatitude, currlangitude, myLatitude, myLangitude, results);
            float distanceInM = results[0];
            Log.i(TAG, String.valueOf(distanceInM));
            double speed=0;
            // Only the exact string 0.00 triggers the fallback. Any other text is parsed as the
            // speed, and a non-numeric value throws and is caught below without an alert.
            if(cur_speed.equals("0.00")) {  //fall back to the configured speed limit
                if(Config.speedlimit!=null)
                {
                    speed= Double.parseDouble(Config.speedlimit);
                }
                else {
                    speed = 50;  //If no speed value get then consider 50kms/h default value
                }
            }
            else {
                speed= Double.parseDouble(cur_speed);
            }
            // Example: 2500 m at speed 30 gives 30*1000/60 = 500 m per minute, so 5 minutes. With
            // a stored radius of 5 the alert fires; at 6 minutes it does not. The radius is thus
            // compared as a number of minutes.
            double timeInMinutes = distanceInM / (speed*1000/60);  //distance in meters divide by  speed*1000/60 =  meters/minute (process to find time to reach in minute)
            try {
                Log.e(TAG, String.valueOf(timeInMinutes));
                if (timeInMinutes <= myRadius) {
                    Log.i(TAG, String.valueOf(myRadius));
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date date = new Date();
                    System.out.println(format.format(date));
                    // A pickup row marked shown for today means the alert was already given today,
                    // so nothing happens.
                    Cursor cursor=db.rawQuery("SELECT * FROM alertCheck WHERE date='"+format.format(date)+"' AND type='pickup' AND status='shown'",null);

                    if (cursor.getCount()==0) {  //if notification already shown on same day then it not occurs
                        Log.e(TAG, "Notify");
                        this.alertPending = 0;
                        Intent resultIntent = new Intent(this,MainMenu.class);
                        NotificationUtils notificationUtils=new NotificationUtils(getApplicationContext());
                        notificationUtils.showNotificationMessage(getResources().getString(R.string.alert),getResources().getString(R.string.bus_pickup_alert),resultIntent,"normal");
                        // Rows from other days are deleted before today's row is inserted, so
                        // alertCheck keeps only today's entries.
                        db.delete("alertCheck","date!='"+format.format(date)+"'",null);
                        ContentValues values=new ContentValues();
                        values.put("type","pickup");
                        values.put("date",format.format(date));
                        values.put("status","shown");
                        db.insert("alertCheck",null,values);
                        // Stopping the service ends polling, because onDestroy removes the queued
                        // check and closes the database. A later start runs on a new instance with
                        // a null mHandler, so the loop begins again.
                        Intent timerIntent=new Intent(getApplicationContext(), CheckBusLocService.class);
                        getApplicationContext().stopService(timerIntent);
                    }
                    cursor.close();
                } else {
                    Log.i(TAG, "Not Near");

                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    //function to check bus near to stop to drop
    void checkItsNearOrNotForDrop(double currlatitude, double currlangitude, double myLatitude, double myLangitude, long myRadius,String cur_speed) {
        // Follows the same steps as the pickup check but uses the drop message and type drop in
        // alertCheck, so pickup and drop alerts each get their own once-per-day limit.
        try {
            Log.i(TAG, "Service NearOr Not");
            float[] results = new float[1];
            Location.distanceBetween(currlatitude, currlangitude, myLatitude, myLangitude, results);
            float distanceInM = results[0];
            Log.i(TAG, String.valueOf(distanceInM));
            double speed=0;
            // A 0.00 speed falls back to Config.speedlimit, or to 50 when that is null, as in the
            // pickup check.
            if(cur_speed.equals("0.00")) {  //fall back to the configured speed limit
                if(Config.speedlimit!=null)
                {
                    speed= Double.parseDouble(Config.speedlimit);
                }
                else {
                    speed = 50;
                }
            }
            else {
                speed= Double.parseDouble(cur_speed);
            }
            double timeInMinutes = distanceInM / (speed*1000/60);  //distance in meters divide by  speed*1000/60 =  meters/minute (process to find time to reach in minute)
            try {
                Log.i(TAG, String.valueOf(timeInMinutes));
                if (timeInMinutes <= myRadius) {
                    Log.i(TAG, String.valueOf(myRadius));
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date date = new Date();
                    System.out.println(format.format(date));
                    // A drop row marked shown for today suppresses the alert. Pickup rows do not
                    // affect this query.
                    Cursor cursor=db.rawQuery("SELECT * FROM alertCheck WHERE date='"+format.format(date)+"' AND type='drop' AND status='shown'",null);

                    if (cursor.getCount()==0) {  //if notification already shown on same day then it not occurs
                        Log.i(TAG, "Notify");
                        this.alertPending = 0;
                         Intent resultIntent = new Intent(this,MainMenu.class);
                        NotificationUtils notificationUtils=new NotificationUtils(getApplicationContext());
                        notificationUtils.showNotificationMessage(getResources().getString(R.string.alert),getResources().getString(R.string.bus_approching_alert),resultIntent,"normal");
                        db.delete("alertCheck","date!='"+format.format(date)+"'",null);
                        ContentValues values=new ContentValues();
                        values.put("type","drop");
                        values.put("date",format.format(date));
                        values.put("status","shown");
                        db.insert("alertCheck",null,values);
                        Intent timerIntent=new Intent(getApplicationContext(), CheckBusLocService.class);
                        // The service stops after a drop alert as well, ending the polling loop
                        // until it is started again.
                        getApplicationContext().stopService(timerIntent);
                    }
                    cursor.close();
                } else {
                    Log.i(TAG, "Not Near");

                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        Log.i(TAG, "Service onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        // Clearing every queued callback stops the polling loop before the database is closed.
        mHandler.removeCallbacksAndMessages(null);
        dbh.close();
    }

}
