package obretec.valuetech.parentapp_qimam.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;

/**
 * Started by hometime.MainActivity one hour before school ends. Every 30 seconds it compares the
 * device's last known position with each branch fence in branchLocations. The first time the
 * device is inside a fence it posts the arrival for that branch, as the "I have arrived" button
 * does, and stops. It also stops when every branch's end_time has passed or no branch is left.
 */
public class CheckGeoService extends Service {
    private static final String TAG = "geoService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The static flag makes a second start while a loop is already running return without
        // starting another polling thread.
        if (!Config.isServiceStarted) {
            Config.isServiceStarted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // check() returns false while some branch is still inside its time window.
                        // The loop ends on true or on any exception, including an interrupted
                        // sleep.
                        while (!check()) {
                            Thread.sleep(30000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The flag is cleared on every exit, including after an exception, so a later
                    // start can begin a new loop.
                    Config.isServiceStarted = false;
                    stopSelf();
                }
            }).start();
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when the service is done: an arrival was accepted, or there is nothing left
     * to watch.
     */
    private boolean check() {
        SQLiteDatabase db = new DatabaseAdapter(getApplicationContext()).getWritableDatabase();
        // Zero-padded 24-hour text sorts like the time it names, for example "14:05:00" >
        // "13:59:59". That ordering holds only if end_time uses the same form.
        String now = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        Location location = getLastLocation();
        boolean watching = false;
        // GROUP BY branch_id yields one row per branch, so each fence is tested once per round.
        Cursor c = db.rawQuery("SELECT * FROM branchLocations GROUP BY branch_id", null);
        try {
            while (c.moveToNext()) {
                String endTime = c.getString(c.getColumnIndex("end_time"));
                // A null or empty end_time never expires. A passed one drops the branch without
                // counting it as watched.
                if (endTime != null && !endTime.equals("") && now.compareTo(endTime) > 0) {
                    continue;
                }
                watching = true;
                // With no fix yet, the branch still counts as watched, so polling goes on until a
                // fix appears or the window closes.
                if (location == null) {
                    continue;
                }
                float[] results = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        Double.parseDouble(c.getString(c.getColumnIndex("latitude"))),
                        Double.parseDouble(c.getString(c.getColumnIndex("longitude"))), results);
                Log.i(TAG, "distance " + results[0]);
                // distanceBetween gives metres, so fence_radius is read as metres.
                if (results[0] <= Double.parseDouble(c.getString(c.getColumnIndex("fence_radius")))) {
                    String branchId = c.getString(c.getColumnIndex("branch_id"));
                    // The row is deleted and the service ends only when the server accepts. On
                    // failure, later branches are still tried and this one is retried next round.
                    if (sendArrived(db, branchId)) {
                        db.delete("branchLocations", "branch_id=?", new String[]{branchId});
                        return true;
                    }
                }
            }
        } finally {
            c.close();
        }
        // True when no branch was inside its window, which includes an empty table.
        return !watching;
    }

    private Location getLastLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (lm == null) {
            return null;
        }
        try {
            // Only enabled providers are asked. The newest fix wins, whatever its accuracy.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            // Without the location permission the fence cannot be checked.
            Log.e(TAG, "No location permission");
        }
        return best;
    }

    /**
     * Posts the arrival for the branch in the same form as MainActivity.sendArrived and returns
     * whether the server answered responsecode "1".
     */
    private boolean sendArrived(SQLiteDatabase db, String branchId) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM user", null);
            try {
                // Only the first user row is sent. With no user row nothing is posted and the
                // result is false.
                if (c.moveToFirst()) {
                    JSONObject obj = new JSONObject();
                    obj.put("parent_id", c.getString(c.getColumnIndex("Parent_Id")));
                    obj.put("pickup_by", c.getString(c.getColumnIndex("user_type")));
                    obj.put("branch_id", branchId);
                    String jsonStr = new CommonClass(getApplicationContext()).oKHttpPost("Parent_app_api/addAnnouncement", obj.toString());
                    if (jsonStr != null) {
                        // A null reply, non-JSON, a missing key or any other code gives false.
                        return new JSONObject(jsonStr).getString("responsecode").equals("1");
                    }
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
