package obretec.valuetech.parentapp_qimam.hometime;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.LoginActivity;
import obretec.valuetech.parentapp_qimam.MainMenu;
import obretec.valuetech.parentapp_qimam.R;
import obretec.valuetech.parentapp_qimam.commonclass.ApiCrypter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.service.CheckGeoService;

public class MainActivity extends AppCompatActivity {
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    /**
     * Created fresh in each onResume and cleared in onPause; timedTask reposts itself on this
     * handler to form the polling loop.
     */
    Handler handler;
    Runnable timedTask;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches;
     * PERMISSIONS[0] (coarse location) is the entry whose result it checks.
     */
    private static String[] PERMISSIONS = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    ImageView imgQR, imgBtnGeoFence;
    Spinner spnSchool;
    TextView lblArrivedStatus, lblGeoFence;
    RelativeLayout rlIHaveArrived, rlGeoFence;
    LinearLayout llStudentListHolder;

    /**
     * response is written by sendArrived on a background thread and read in
     * sendArrivedToServer.onPostExecute. school_id is set by the spinner listener before
     * getQRAuthCodeFromServer starts, and branch_id by the branch dialog before
     * sendArrivedToServer starts.
     */
    String response = "", school_id = "", branch_id = "";

    /**
     * Cancels any pending CheckGeoService alarm, then arms a daily alarm from the end_time of each
     * child row tied to the child-status module. Every child reuses the same PendingIntent, and
     * AlarmManager replaces an alarm set with an equal PendingIntent. So the last child row with a
     * usable end_time sets the trigger that remains.
     */
    public static void scheduleGeoLocationService(final Context mContext) {

        AlarmManager alarmMgr=((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE));
        Intent alarmIntent = new Intent(mContext, CheckGeoService.class);
        // Request code 0 and an intent for the same service make this PendingIntent equal to the
        // one from earlier calls, which is what lets cancel below remove the previous alarm.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, alarmIntent, 0);
        if (alarmMgr!=null) {
            alarmMgr.cancel(pendingIntent);
        }

        DatabaseAdapter dbh = new DatabaseAdapter(mContext);
        SQLiteDatabase db = dbh.getWritableDatabase();

        // The module is found by the text of the child_status string resource in the current
        // locale, so moduleList must store that same text.
        Cursor c = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{mContext.getString(R.string.child_status)});
        if (c.getCount() != 0) {
            c.moveToFirst();
            // instr is a substring test: a child is included when its belongs_to text contains the
            // module's belongs_to value, for example module value 2 against child value 1,2.
            Cursor cc = db.rawQuery("SELECT * FROM child_list WHERE instr(belongs_to, ?) > 0", new String[]{c.getString(c.getColumnIndex("belongs_to"))});
            if (cc.getCount() != 0) {
                cc.moveToFirst();
                do {
                    String time = cc.getString(cc.getColumnIndex("end_time"));
                    // Empty and 00:00:00 end times mean no end time, so such children get no
                    // alarm.
                    if (!time.equals("") && !time.equals("00:00:00")) {
                        String hour = time.split(":")[0].trim();
                        String mins = time.split(":")[1].trim();

                        Calendar calendar = Calendar.getInstance();
                        // schedule the alarm one hour before the end time.
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        // Worked example: end_time 15:30:00 gives today at 14:30:00. For 00:10:00
                        // the hour becomes -1, and the lenient Calendar rolls that back to 23:10
                        // the previous day. That time is in the past, so the check below moves it
                        // to 23:10 today.
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour)-1);
                        calendar.set(Calendar.MINUTE, Integer.parseInt(mins));
                        calendar.set(Calendar.SECOND, 0);

                        // If the trigger time has already passed today, it moves to tomorrow and
                        // the service is started immediately, so today's window is not missed.
                        if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                            // set geo fence tomorrow.
                            calendar.add(Calendar.DAY_OF_YEAR,1);
                            // The Config flag keeps a second startService call from being made
                            // while it reports the service as started.
                            if (!Config.isServiceStarted)
                                mContext.startService(alarmIntent);
                        }
                        if (alarmMgr!=null) {
                            // RTC_WAKEUP uses wall-clock time and wakes the device. The inexact
                            // daily repeat lets the system shift delivery to batch it with other
                            // alarms.
                            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pendingIntent);
                        }
                    }
                } while (cc.moveToNext());
            }
            cc.close();
        }
        c.close();
    }

    /**
     * Applies the saved language before setContentView so the layout inflates with that locale's
     * strings. It then asks for location permission, either sends a user without a stored session
     * to login or loads schools, wires the arrive button, and arms the geo alarm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbh = new DatabaseAdapter(getApplicationContext());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(MainActivity.this);
        //-------setting language into activity-------
        Cursor c = db.rawQuery("SELECT * FROM language", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            change_language(c.getString(c.getColumnIndex("val")));
        }
        c.close();

        setContentView(R.layout.activity_main);
        // Runtime permission requests exist only from API 23; older versions grant them at
        // install.
        if (Build.VERSION.SDK_INT >= 23) {
            // The request is made only when both coarse and fine location are denied; if either
            // one is granted, no dialog is shown.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            }
        }

        imgQR = findViewById(R.id.imgQRCode);
        spnSchool = findViewById(R.id.spnSchoolInMain);
        lblArrivedStatus = findViewById(R.id.lblArrivedStatus);
        llStudentListHolder = findViewById(R.id.llStudentListHolder);

        spnSchool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 holds the select-school placeholder added by populateSchools.
                // Choosing it redraws the QR for whatever school_id was last set, with no server
                // call.
                if (!spnSchool.getSelectedItem().toString().equals(getResources().getString(R.string.select_school))) {
                    // With an ArrayAdapter the id equals the position, so this repeats the
                    // placeholder check by index.
                    if (id != 0) {
                        // The school is looked up by its displayed name; if two schools share a
                        // name, the first row's id is used.
                        Cursor c = db.rawQuery("SELECT * FROM schools where school_name=?", new String[]{spnSchool.getSelectedItem().toString()});
                        if (c.getCount() != 0) {
                            c.moveToFirst();
                            school_id = c.getString(c.getColumnIndex("school_id"));
                            // school_id has to be assigned before this task starts, because
                            // getQRAuthCode builds its URL from the field.
                            new getQRAuthCodeFromServer().execute();
                        }
                        c.close();
                    }
                } else
                    populateQR();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // An empty user table means no one is logged in. The activity hands over to LoginActivity
        // and finishes, and then skips the school fetch.
        c = db.rawQuery("SELECT * FROM user", null);
        if(c.getCount() == 0) {
            startActivity(new Intent(this, LoginActivity.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);
            finish();
        } else {
            // Fetches schools and branch locations, then fills the spinner. Filling the spinner
            // fires the listener above for the placeholder.
            new getSchoolsFromServer().execute();
        }
        c.close();
        // These lookups and the click listener run on both branches above, including after
        // finish() has been called.
        rlIHaveArrived = findViewById(R.id.rlIHaveArrived);
        rlGeoFence = findViewById(R.id.rlGeoTriggerStatus);
        lblGeoFence = findViewById(R.id.lblGeoTriggerStatus);
        imgBtnGeoFence = findViewById(R.id.imgBtnGeoTrigger);

        rlIHaveArrived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the tap does nothing and shows no message.
                if (cc.isOnline()){
                    // sendArrivedToServer deletes a branch's rows after a successful announcement.
                    // An empty table therefore leads to the already-sent alert instead of the
                    // picker.
                    Cursor c = db.rawQuery("SELECT * FROM branchLocations GROUP BY branch_id", null);
                    if (c.getCount()!=0) {
                        showAlertDialogForBranchSelection();
                    } else {
                        cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.alert_alrady_sent_to_teacher));
                    }
                    c.close();
                }
            }
        });

        // Runs on every onCreate; the cancel at the start of the method keeps alarms from stacking
        // up.
        scheduleGeoLocationService(this);
    }

    /**
     * Builds a single-choice list of branches, each entry written as branch_id-branch_name.
     * Picking one parses the id and name back out, shows the name, and starts the arrival post.
     */
    void showAlertDialogForBranchSelection() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getResources().getString(R.string.branch_arrived));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this,android.R.layout.select_dialog_singlechoice);
        // branchLocations has one row per student per branch, so grouping by branch_id lists each
        // branch once.
        Cursor cc = db.rawQuery("SELECT * FROM branchLocations GROUP BY branch_id", null);
        if (cc.getCount() != 0) {
            cc.moveToFirst();
            do {
                // Example entry: branch 7 named North Campus becomes 7-North Campus, and the click
                // handler splits on the hyphen to get 7 and North Campus.
                arrayAdapter.add(cc.getString(cc.getColumnIndex("branch_id"))+"-"+cc.getString(cc.getColumnIndex("branch_name")));
            } while (cc.moveToNext());
        }
        cc.close();

        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                if (strName != null) {
                    // The id is stored in the field before the task starts, because sendArrived
                    // reads branch_id when it builds the request.
                    branch_id = strName.split("-")[0];
                    lblArrivedStatus.setVisibility(View.VISIBLE);
                    lblArrivedStatus.setText(String.format("%s %s", getString(R.string.arrived_at), strName.split("-")[1]));
                    // send arrived update to server.
                    new sendArrivedToServer().execute();
                } else
                    lblArrivedStatus.setVisibility(View.GONE);
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the child cards from child_list rows tied to the child-status module, setting each
     * card's status text and color from student_status. Statuses 1 and 3 also restyle the shared
     * geo banner, so after the loop the banner reflects the last such child in row order. A status
     * outside 1 to 3 leaves the card's status label as the layout defines it.
     */
    void populateChildList() {
        Cursor c = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.child_status)});
        if (c.getCount() != 0) {
            c.moveToFirst();
            Cursor cc = db.rawQuery("SELECT * FROM child_list WHERE instr(belongs_to, ?) > 0", new String[]{c.getString(c.getColumnIndex("belongs_to"))});
            // Clearing first makes each ten-second poll replace the cards instead of appending
            // duplicates.
            llStudentListHolder.removeAllViews();
            if (cc.getCount() != 0) {
                llStudentListHolder.setVisibility(View.VISIBLE);
                cc.moveToFirst();
                do {
                    // The card is inflated with no parent and attached to the holder by addView at
                    // the end of the loop.
                    View v = getLayoutInflater().inflate(R.layout.child_list_item, null);
                    TextView lblStudentName = v.findViewById(R.id.lblChildNameInItem);
                    TextView lblStudentGate = v.findViewById(R.id.lblChildGateNumberInItem);
                    TextView lblStudentClass = v.findViewById(R.id.lblChildClassSectionInItem);
                    TextView lblStudentStatus = v.findViewById(R.id.lblChildStatusInItem);
                    ImageView imgStudent = v.findViewById(R.id.imgChildPhotoInItem);

                    lblStudentName.setText(cc.getString(cc.getColumnIndex("name")));
                    lblStudentGate.setText(String.format("%s : %s",getResources().getString(R.string.gate_number),cc.getString(cc.getColumnIndex("gate_number"))));
                    String child_school_id = cc.getString(cc.getColumnIndex("school_id"));
                    lblStudentClass.setText(String.format("%s %s",cc.getString(cc.getColumnIndex("class_name")),cc.getString(cc.getColumnIndex("section_name"))));
                    switch (cc.getString(cc.getColumnIndex("student_status"))) {
                        case "1":
                            lblGeoFence.setText(getResources().getString(R.string.alert_sent_to_teacher));
                            rlGeoFence.setBackground(getResources().getDrawable(R.drawable.theme_border));
                            imgBtnGeoFence.setImageResource(R.mipmap.geo_fence);
                            lblStudentStatus.setText(String.format("%s : %s",getResources().getString(R.string.status),getResources().getString(R.string.child_waiting)));
                            lblStudentStatus.setBackgroundColor(getResources().getColor(R.color.in_class_color));
                            break;
                        case "2":
                            lblStudentStatus.setText(String.format("%s : %s",getResources().getString(R.string.status),getResources().getString(R.string.child_on_way)));
                            lblStudentStatus.setBackgroundColor(getResources().getColor(R.color.left_class_color));
                            break;
                        case "3":
                            lblGeoFence.setText(getResources().getString(R.string.have_safe_trip));
                            rlGeoFence.setBackground(getResources().getDrawable(R.drawable.yellow_border));
                            imgBtnGeoFence.setImageResource(R.mipmap.smiley);
                            // Pickup_by 4 is the same value that selects the driver endpoints in
                            // this class, and it shows the went-with-driver text. Any other value
                            // shows went-with-parent. Both cases use the same color.
                            if (cc.getString(cc.getColumnIndex("pickup_by")).equals("4")) {
                                lblStudentStatus.setText(String.format("%s : %s",getResources().getString(R.string.status),getResources().getString(R.string.child_went_with_driver)));
                                lblStudentStatus.setBackgroundColor(getResources().getColor(R.color.left_home_color));
                            } else {
                                lblStudentStatus.setText(String.format("%s : %s",getResources().getString(R.string.status),getResources().getString(R.string.child_went_with_parent)));
                                lblStudentStatus.setBackgroundColor(getResources().getColor(R.color.left_home_color));
                            }
                            break;
                    }
                    // get student photo from url.
                    String path = Config.imgChildPath + child_school_id + "/"+ "student" + cc.getString(cc.getColumnIndex("student_id")) + ".png";
                    // Picasso loads the image asynchronously and shows the launcher icon until it
                    // arrives. For example, school 12 and student 345 load imgChildPath plus
                    // 12/student345.png.
                    Picasso.get().load(path).placeholder(R.mipmap.ic_launcher).into(imgStudent);

                    // add the child item to the list holder.
                    llStudentListHolder.addView(v);
                } while (cc.moveToNext());
            } else if (llStudentListHolder.getVisibility() == View.VISIBLE) {
                // Alerts once, when the list empties, not on every poll.
                llStudentListHolder.setVisibility(View.GONE);
                // MainActivity.this.cc is required here because the local cursor named cc shadows
                // the field.
                MainActivity.this.cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_child_found));
            }
            cc.close();
        }
        c.close();
    }

    /**
     * Takes the first qrAuth row for the current school_id and joins auth_code, parent_id and
     * user_type with hyphens. It encrypts that text with ApiCrypter, hex-encodes it, and draws it
     * as a QR bitmap. With no matching row, the image keeps whatever it showed before.
     */
    void populateQR() {
        Cursor c = db.rawQuery("SELECT * FROM qrAuth WHERE school_id=?", new String[]{school_id});
        String value = null;
        if (c.getCount() != 0) {
            c.moveToFirst();
            ApiCrypter apiCrypter = new ApiCrypter();
            try {
                byte[] encrypted = apiCrypter.encrypt(c.getString(c.getColumnIndex("auth_code")) + "-" + c.getString(c.getColumnIndex("parent_id")) + "-" + c.getString(c.getColumnIndex("user_type")));
                value = ApiCrypter.bytesToHex(encrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            try {
                // The matrix is requested at 500 by 500 pixels, and BarcodeEncoder turns it into
                // the bitmap set on imgQR.
                BitMatrix bitMatrix = multiFormatWriter.encode(value, BarcodeFormat.QR_CODE, 500, 500);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                imgQR.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        c.close();
    }

    /**
     * Runs on a background thread. It fetches the QR codes for school_id and, when responsecode is
     * 1, replaces the whole qrAuth table with the entries meant for this user. Users whose type is
     * not 4 keep entries with qr_for 1, and users of type 4 keep qr_for 2. Each kept entry is
     * saved with the user's parent_id, user_type and the current school_id.
     */
    void getQRAuthCode() {
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getColumnCount() != 0) {
            c.moveToFirst();
            String parent_id = c.getString(c.getColumnIndex("Parent_Id"));
            String user_type = c.getString(c.getColumnIndex("user_type"));
            final String url = "Gatekeeper_app_api/qrAuthCode/school_id/" + school_id;
            // A null reply is logged below and leaves qrAuth unchanged.
            String jsonStr = cc.oKHttpGet(url);
            if (jsonStr != null) {
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    if (obj.getString("responsecode").equals("1")) {
                        // The delete runs only after a successful response, so a failed or
                        // rejected request leaves the previous codes in place. It clears the codes
                        // for every school, not just this one.
                        db.delete("qrAuth", null,null);
                        JSONArray results = obj.getJSONArray("result_arr");
                        for (int z=0; z<results.length();z++) {
                            JSONObject c1 = results.getJSONObject(z);
                            ContentValues cv = new ContentValues();
                            if (!user_type.equals("4")) {
                                // parent QR create.
                                if (c1.getString("qr_for").equals("1")) {
                                    cv.put("auth_code", c1.getString("auth_code"));
                                    cv.put("user_type", user_type);
                                    cv.put("parent_id", parent_id);
                                    cv.put("school_id", school_id);
                                    db.insert("qrAuth", null, cv);
                                }
                            } else {
                                // driver QR code.
                                if (c1.getString("qr_for").equals("2")) {
                                    cv.put("auth_code", c1.getString("auth_code"));
                                    cv.put("user_type", user_type);
                                    cv.put("parent_id", parent_id);
                                    cv.put("school_id", school_id);
                                    db.insert("qrAuth", null, cv);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        c.close();
    }

    /**
     * Runs on a background thread. It picks the driver or parent school-list endpoint by
     * user_type, and on responsecode 1 replaces the schools table with the returned id/name pairs.
     */
    void getSchoolList() {
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getColumnCount() != 0) {
            c.moveToFirst();
            String parent_id = c.getString(c.getColumnIndex("Parent_Id"));
            String user_type = c.getString(c.getColumnIndex("user_type"));
            final String url;
            if (user_type.equals("4"))
                url = "Parent_app_api/schoolListDriver/driver_id/" +parent_id;
            else
                url = "Parent_app_api/schoolListParent/parent_id/"+parent_id;
            String jsonStr = cc.oKHttpGet(url);
            if (jsonStr != null) {
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    if (obj.getString("responsecode").equals("1")) {
                        db.delete("schools", null,null);
                        JSONArray results = obj.getJSONArray("result_arr");
                        for (int z=0; z<results.length();z++) {
                            JSONObject c1 = results.getJSONObject(z);

                            ContentValues cv = new ContentValues();
                            cv.put("school_id", c1.getString("school_id"));
                            cv.put("school_name", c1.getString("school_name"));
                            db.insert("schools", null, cv);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        c.close();
    }

    /**
     * Runs on a background thread. It fetches the children for this parent or driver and, on
     * responsecode 1, replaces child_list. populateChildList and scheduleGeoLocationService then
     * read that table.
     */
    void getChildList() {
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getColumnCount() != 0) {
            c.moveToFirst();
            String parent_id = c.getString(c.getColumnIndex("Parent_Id"));
            String user_type = c.getString(c.getColumnIndex("user_type"));
            final String url;
            if (user_type.equals("4"))
                url = "Parent_app_api/studentListDriver/driver_id/" +parent_id;
            else
                url = "Parent_app_api/studentListParent/parent_id/"+parent_id;
            String jsonStr = cc.oKHttpGet(url);
            if (jsonStr != null) {
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    if (obj.getString("responsecode").equals("1")) {
                        db.delete("child_list", null,null);
                        JSONArray results = obj.getJSONArray("result_arr");
                        for (int z=0; z<results.length();z++) {
                            JSONObject c1 = results.getJSONObject(z);
                            ContentValues cv = new ContentValues();
                            cv.put("student_id", c1.getString("student_id"));
                            cv.put("name", c1.getString("name"));
                            cv.put("class_name", c1.getString("class_name"));
                            cv.put("class_id", c1.getString("class_id"));
                            cv.put("section_name", c1.getString("section_name"));
                            cv.put("section_id", c1.getString("section_id"));
                            cv.put("pickup_by", c1.getString("pickup_by"));
                            cv.put("driver_id", c1.getString("driver_id"));
                            // The school id is not taken from the reply. It is looked up in the
                            // local childs table by student id.
                            Cursor c2 = db.rawQuery("SELECT school_id FROM childs WHERE Stu_Id=?", new String[]{c1.getString("student_id")});
                            c2.moveToFirst();
                            // The getCount check guards the read, since moveToFirst on an empty
                            // cursor leaves no row to read. A child missing from childs is stored
                            // with an empty school_id.
                            cv.put("school_id",c2.getCount() != 0 ? c2.getString(c2.getColumnIndex("school_id")) : "");
                            c2.close();
                            cv.put("branch_id", c1.getString("branch_id"));
                            cv.put("gate_name", c1.getString("gate_name"));
                            cv.put("gate_number", c1.getString("gate_number"));
                            cv.put("student_status", c1.getString("student_status"));
                            cv.put("start_time", c1.getString("start_time"));
                            cv.put("end_time", c1.getString("end_time"));
                            cv.put("belongs_to", c1.getString("belongs_to"));
                            db.insert("child_list", null, cv);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        c.close();
    }

    /**
     * Posts the arrival for branch_id. It leaves the server's responsecode in the response field,
     * which onPostExecute then reads. On a null reply, response stays empty.
     */
    void sendArrived() {
        // Clearing first stops a 1 from an earlier post from being read as success when this
        // request gets no reply.
        response = "";
        try {
            Cursor c = db.rawQuery("SELECT * FROM user", null);
            if (c.getColumnCount() != 0) {
                c.moveToFirst();
                String parent_id = c.getString(c.getColumnIndex("Parent_Id"));
                String user_type = c.getString(c.getColumnIndex("user_type"));
                // The request body carries user_type under pickup_by, for example parent 55, type
                // 1, branch 7 gives {"parent_id":"55","pickup_by":"1","branch_id":"7"}.
                JSONObject obj = new JSONObject();
                obj.put("parent_id", parent_id);
                obj.put("pickup_by", user_type);
                obj.put("branch_id", branch_id);

                final String url = "Parent_app_api/addAnnouncement";
                String jsonStr = cc.oKHttpPost(url, obj.toString());
                if (jsonStr != null) {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    response = jsonObj.getString("responsecode");
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }
            c.close();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread. It picks the driver or parent branch-location endpoint by
     * user_type, and on responsecode 1 replaces branchLocations. Each row holds a student, the
     * branch, the fence centre and radius, and start and end times.
     */
    void getBranchList() {
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getColumnCount() != 0) {
            c.moveToFirst();
            String parent_id = c.getString(c.getColumnIndex("Parent_Id"));
            String user_type = c.getString(c.getColumnIndex("user_type"));
            final String url;
            if (user_type.equals("4"))
                url = "Parent_app_api/studentBranchLocationsDriver/driver_id/" +parent_id;
            else
                url = "Parent_app_api/studentBranchLocationsParent/parent_id/"+parent_id;
            String jsonStr = cc.oKHttpGet(url);
            if (jsonStr != null) {
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    if (obj.getString("responsecode").equals("1")) {
                        // Replaced only on a successful reply, so branches deleted after an
                        // announcement stay deleted until the next successful fetch.
                        db.delete("branchLocations", null,null);
                        JSONArray results = obj.getJSONArray("result_arr");
                        for (int z=0; z<results.length();z++) {
                            JSONObject c1 = results.getJSONObject(z);
                            ContentValues cv = new ContentValues();
                            cv.put("student_id", c1.getString("student_id"));
                            cv.put("name", c1.getString("name"));
                            cv.put("branch_id", c1.getString("branch_id"));
                            cv.put("branch_name", c1.getString("branch_name"));
                            cv.put("fence_radius", c1.getString("fence_radius"));
                            cv.put("latitude", c1.getString("latitude"));
                            cv.put("longitude", c1.getString("longitude"));
                            cv.put("start_time", c1.getString("start_time"));
                            cv.put("end_time", c1.getString("end_time"));
                            db.insert("branchLocations", null, cv);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        c.close();
    }

    /**
     * Shows a modal progress dialog, fetches schools and then branch locations one after the other
     * off the UI thread, and fills the spinner when both are done.
     */
    public class getSchoolsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the user waits until
            // onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getSchoolList();
            getBranchList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            // setAdapter in populateSchools selects the placeholder, which runs populateQR through
            // the spinner listener.
            populateSchools();
        }
    }
    /**
     * Refreshes qrAuth for the current school_id behind a progress dialog, then redraws the QR
     * code.
     */
    public class getQRAuthCodeFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Exceptions are caught here so that onPostExecute still runs, dismisses the dialog
            // and redraws from whatever qrAuth holds.
            try {
                getQRAuthCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            populateQR();
        }
    }

    /**
     * Posts the arrival for branch_id behind a progress dialog and updates the screen from the
     * response code that sendArrived leaves in response.
     */
    public class sendArrivedToServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                sendArrived();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            // Only a responsecode of 1 counts as success. Any other code, and the empty value left
            // after a failed request, shows the no-child-assigned alert.
            if (response.equals("1")) {
                // set child status with alert sent to teacher.
                lblGeoFence.setText(getResources().getString(R.string.alert_sent_to_teacher));
                rlGeoFence.setBackground(getResources().getDrawable(R.drawable.theme_border));
                imgBtnGeoFence.setImageResource(R.mipmap.geo_fence);
                // Removing the announced branch keeps it out of the next branch picker; once all
                // are removed, the arrive button shows the already-sent alert.
                db.delete("branchLocations", "branch_id=?", new String[]{branch_id});
                // QR codes are fetched again after a successful announcement, for the school_id
                // that is currently set.
                new getQRAuthCodeFromServer().execute();
            } else {
                // inform user that no child is assigned.
                cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_child_assigned));
            }
        }
    }

    /**
     * Started on each polling tick and shows no dialog, so the ten-second refresh does not block
     * the screen.
     */
    public class getChildListFromServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getChildList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs even when getChildList threw or got no reply, so the cards are redrawn from
            // whatever child_list holds.
            populateChildList();
        }
    }

    /**
     * Leaving this screen by back always opens MainMenu, with a slide transition, instead of
     * returning to whatever was below it.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity, and the finish() call below does the
        // same again.
        super.onBackPressed();
        Intent i = new Intent(this, MainMenu.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start repeating task
        handler = new Handler();
        // Each tick starts a child-list refresh when online, or shows a toast when offline, then
        // reposts itself ten seconds later. execute() runs AsyncTasks one at a time on a shared
        // background thread, so slow refreshes queue up.
        timedTask = new Runnable() {
            @Override
            public void run() {
                if(cc.isOnline()) {
                    new getChildListFromServer().execute();
                } else {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.internet_alert),Toast.LENGTH_LONG).show();
                }
                // The repost happens whether or not the device was online, so polling continues
                // until onPause removes it.
                handler.postDelayed(timedTask, 10000);
            }
        };
        // Running the task directly makes the first refresh happen as soon as the screen resumes,
        // not ten seconds later.
        timedTask.run();
    }

    @Override
    public void onPause() {
        // Removing the callback stops future ticks, but a refresh task that has already started
        // still finishes and redraws the list.
        super.onPause();
        // Stop repeating task
        handler.removeCallbacks(timedTask);
    }

    /**
     * Fills the spinner with the placeholder at position 0 followed by every school name in table
     * order. The spinner listener relies on position 0 being the placeholder.
     */
    void populateSchools() {
        List<String> lstSchools = new ArrayList<>();
        lstSchools.add(getResources().getString(R.string.select_school));
        Cursor c = db.rawQuery("SELECT * FROM schools", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                lstSchools.add(c.getString(c.getColumnIndex("school_name")));
            } while (c.moveToNext());
        }
        c.close();
        ArrayAdapter<String> aa = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,lstSchools);
        //Set spinner adapter to the above filled array
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSchool.setAdapter(aa);
    }

    /**
     * Sets both the JVM default locale and the resources' configuration, so strings loaded after
     * this call, including those inflated by setContentView, come from the chosen language.
     */
    void change_language(String lang) {
        Locale myLocale;
        myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale= myLocale;
        // The new Configuration carries only the locale, and updateConfiguration applies it to
        // this activity's resources.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    // Handles the result of the location permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the code used in onCreate. A grant shows a toast; a denial, or an empty result
        // array, shows the alert that geo features will not work.
        switch (requestCode) {
            case 1:
                // grantResults[0] corresponds to PERMISSIONS[0], coarse location.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission Granted.", Toast.LENGTH_SHORT).show();
                } else {

                    cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.geo_fence_will_not_work));
                }
                break;
        }
    }
}
