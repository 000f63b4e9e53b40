/*
 * Shows a parent's children and a QR code for pickup, using a local SQLite cache that network
 * calls refresh. The first row of the user table supplies the parent, school, branch and user type
 * for every request. When online, the screen offers an arrived button whose POST, on a "1" reply,
 * leads to fetching QR auth codes; otherwise the codes are fetched at once. Fetch methods run on
 * AsyncTask threads and rewrite the child_list or qrAuth table, and the matching populate method
 * then rebuilds the views from that table on the UI thread. While the activity is resumed, a
 * handler refreshes the child list every ten seconds.
 */
package obretec.valuetech.parentapp_qimam.hometime;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.R;
import obretec.valuetech.parentapp_qimam.commonclass.ApiCrypter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;

public class ChildQRActivity extends AppCompatActivity {
    ImageView imgQR;
    LinearLayout llStudentListHolder;
    Button btnArrived;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;
    /**
     * Result code of the last arrived POST, written by sendArrived on a background thread and read
     * by sendArrivedToServer.onPostExecute after that work finishes.
     */
    String response = "";
    /**
     * Handler and Runnable for the ten-second child-list poll; both are recreated in each
     * onResume, and onPause unregisters this same pair.
     */
    Handler handler;
    Runnable timedTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_qr);
        dbh = new DatabaseAdapter(getApplicationContext());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(ChildQRActivity.this);

        imgQR = findViewById(R.id.imgQRCode);
        llStudentListHolder = findViewById(R.id.llStudentListHolder);
        btnArrived = findViewById(R.id.btnArrived);
        // Online, nothing is sent until the button is tapped; otherwise the QR fetch starts
        // immediately, and populateQR shows whatever qrAuth holds afterwards.
        if (cc.isOnline()) {
            imgQR.setVisibility(View.GONE);
            btnArrived.setVisibility(View.VISIBLE);
            btnArrived.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new sendArrivedToServer().execute();
                }
            });
        } else {
            imgQR.setVisibility(View.VISIBLE);
            btnArrived.setVisibility(View.GONE);
            new getQRAuthCodeFromServer().execute();
        }
    }

    /**
     * Rebuilds the child list from the cached child_list table, one inflated item per row, in the
     * table's row order. From the first user row it reads only school_id, which is used to build
     * each photo URL. It must run on the UI thread, so getChildListFromServer calls it from
     * onPostExecute.
     */
    void populateChildList() {
        Cursor c1 = db.rawQuery("SELECT * FROM user", null);
        if (c1.getColumnCount() != 0) {
            c1.moveToFirst();
            String school_id = c1.getString(c1.getColumnIndex("school_id"));
            Cursor c2 = db.rawQuery("SELECT * FROM child_list", null);
            // Old items are cleared first, so each poll replaces the list instead of appending to
            // it.
            llStudentListHolder.removeAllViews();
            if (c2.getCount() != 0) {
                llStudentListHolder.setVisibility(View.VISIBLE);
                c2.moveToFirst();
                do {
                    View view = getLayoutInflater().inflate(R.layout.child_list_item, null);
                    TextView lblChildName = view.findViewById(R.id.lblChildNameInItem);
                    TextView lblChildGate = view.findViewById(R.id.lblChildGateNumberInItem);
                    TextView lblChildStatus = view.findViewById(R.id.lblChildStatusInItem);
                    TextView lblChildClass = view.findViewById(R.id.lblChildClassSectionInItem);
                    ImageView imgChildPhoto = view.findViewById(R.id.imgChildPhotoInItem);

                    lblChildName.setText(c2.getString(c2.getColumnIndex("name")));
                    lblChildGate.setText(String.format("%s : %s", getResources().getString(R.string.gate_number), c2.getString(c2.getColumnIndex("gate_number"))));
                    lblChildClass.setText(String.format("%s : %s %s", getResources().getString(R.string._class), c2.getString(c2.getColumnIndex("class_name")), c2.getString(c2.getColumnIndex("section_name"))));
                    // Status codes map to labels; any value other than "1", "2" or "3" leaves the
                    // status text as the layout gives it.
                    switch (c2.getString(c2.getColumnIndex("student_status"))) {
                        case "1":
                            lblChildStatus.setText(getResources().getString(R.string.child_waiting));
                            break;
                        case "2":
                            lblChildStatus.setText(getResources().getString(R.string.child_on_way));
                            break;
                        case "3":
                            // For status "3", a pickup_by of "4" gives the driver label and every
                            // other pickup_by value gives the parent label.
                            if (c2.getString(c2.getColumnIndex("pickup_by")).equals("4"))
                                lblChildStatus.setText(getResources().getString(R.string.child_went_with_driver));
                            else
                                lblChildStatus.setText(getResources().getString(R.string.child_went_with_parent));
                            break;
                    }
                    // Photo URL example: school_id "5" and student_id "12" give
                    // Config.imgChildPath + "5/student12.png"; the launcher icon shows while
                    // Picasso loads it.
                    Picasso.get().load(Config.imgChildPath + school_id + "/student" + c2.getString(c2.getColumnIndex("student_id")) + ".png").placeholder(R.mipmap.ic_launcher).into(imgChildPhoto);
                    llStudentListHolder.addView(view);
                } while (c2.moveToNext());
            } else if (llStudentListHolder.getVisibility() == View.VISIBLE) {
                // With no cached children the list is hidden and an alert is shown once; a later
                // refresh with children shows the list again.
                llStudentListHolder.setVisibility(View.GONE);
                cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_child_found));
            }
            c2.close();
        }
        c1.close();
    }

    /**
     * Turns the first qrAuth row into a QR image. Because qrAuth is cleared only on a successful
     * fetch, a failed fetch still shows the previously stored code, and an empty table leaves the
     * views unchanged.
     */
    void populateQR() {
        Cursor c2 = db.rawQuery("SELECT * FROM qrAuth", null);
        if (c2.getCount() != 0) {
            imgQR.setVisibility(View.VISIBLE);
            btnArrived.setVisibility(View.GONE);
            c2.moveToFirst();
            String text = null;
            ApiCrypter crypter = new ApiCrypter();
            try {
                // The payload is auth_code, parent_id and user_type joined by hyphens, for example
                // "A1-7-4". It is then encrypted with ApiCrypter and hex-encoded, so the QR holds
                // only hex characters.
                text = ApiCrypter.bytesToHex(crypter.encrypt(c2.getString(c2.getColumnIndex("auth_code"))+"-"+c2.getString(c2.getColumnIndex("parent_id"))+"-"+c2.getString(c2.getColumnIndex("user_type"))));
                Log.e("QREncoded", text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            try {
                // Encoded at 1000 by 1500 pixels; BarcodeEncoder then turns the bit matrix into a
                // bitmap for the ImageView.
                BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE, 1000, 1500);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                imgQR.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        c2.close();
    }

    /**
     * Posts the parent, school and branch ids from the first user row to the announcement endpoint
     * and keeps only the responsecode in the response field. It runs on a background thread inside
     * sendArrivedToServer, and a JSON or IO error is printed while response stays empty.
     */
    void sendArrived() {
        response = "";
        try {
            Cursor c1 = db.rawQuery("SELECT * FROM user", null);
            if (c1.getColumnCount() != 0) {
                c1.moveToFirst();
                String parent_id = c1.getString(c1.getColumnIndex("Parent_Id"));
                String branch_id = c1.getString(c1.getColumnIndex("branch_id"));
                String school_id = c1.getString(c1.getColumnIndex("school_id"));

                JSONObject postData = new JSONObject();
                postData.put("parent_id", parent_id);
                postData.put("school_id", school_id);
                postData.put("branch_id", branch_id);

                // oKHttpPost may return null, which is handled below, or throw IOException, which
                // is caught at the end of the method.
                String jsonStr = cc.oKHttpPost("Parent_app_api/addAnnouncement", postData.toString());
                if (jsonStr != null) {
                    Log.e("res", jsonStr);

                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The field is reset before each call, so a failed request leaves it empty.
                    response = jsonObj.getString("responsecode");
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }
            c1.close();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the qrAuth table with the codes meant for this user's type, fetched by school and
     * branch on a background thread. The table is touched only when responsecode is "1", so any
     * other reply, a null body or a parse error before the delete keeps the old codes.
     */
    void getQRAuthCode() {
        Cursor c1 = db.rawQuery("SELECT * FROM user", null);
        if (c1.getColumnCount() != 0) {
            c1.moveToFirst();
            String parent_id = c1.getString(c1.getColumnIndex("Parent_Id"));
            String user_type = c1.getString(c1.getColumnIndex("user_type"));
            String branch_id = c1.getString(c1.getColumnIndex("branch_id"));
            String school_id = c1.getString(c1.getColumnIndex("school_id"));

            String jsonStr = cc.oKHttpGet("Gatekeeper_app_api/qrAuthCode/school_id/" + school_id + "/branch_id/" + branch_id);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // This local shadows the response field, so this call never changes the
                    // arrived result.
                    String response = jsonObj.getString("responsecode");
                    if (response.equals("1")) {

                        // The table is cleared before the loop, so a JSONException partway through
                        // leaves only the rows inserted before it.
                        db.delete("qrAuth", null, null);

                        JSONArray posts = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject c = posts.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            // User types "1" to "3" take codes with qr_for "1" and type "4" takes
                            // qr_for "2". Only the elements that match are stored.
                            if ( user_type.equals("1") || user_type.equals("2")
                                    || user_type.equals("3")) {
                                if (c.getString("qr_for").equals("1")) {
                                    values.put("auth_code", c.getString("auth_code"));
                                }
                            } else if (user_type.equals("4")) {
                                if (c.getString("qr_for").equals("2")) {
                                    values.put("auth_code", c.getString("auth_code"));
                                }
                            }
                            // For a user_type outside "1" to "4", no element adds auth_code, so
                            // nothing is inserted and qrAuth ends up empty.
                            values.put("user_type", user_type);
                            values.put("parent_id",parent_id);
                            // Example: user_type "4" with elements whose qr_for values are "1" and
                            // "2" stores one row, built from the second element.
                            if (values.containsKey("auth_code"))
                                db.insert("qrAuth", null, values);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        c1.close();
    }

    /**
     * Replaces the cached child_list with the server's list for this parent, school and branch. It
     * runs from getChildListFromServer on a background thread, and the table changes only on
     * responsecode "1".
     */
    void getChildList() {
        Cursor c1 = db.rawQuery("SELECT * FROM user", null);
        if (c1.getColumnCount() != 0) {
            c1.moveToFirst();
            String parent_id = c1.getString(c1.getColumnIndex("Parent_Id"));
            String branch_id = c1.getString(c1.getColumnIndex("branch_id"));
            String school_id = c1.getString(c1.getColumnIndex("school_id"));

            String jsonStr = cc.oKHttpGet("Parent_app_api/studentListParent/parent_id/" + parent_id + "/school_id/" + school_id + "/branch_id/" + branch_id);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String response = jsonObj.getString("responsecode");
                    if (response.equals("1")) {
                        // Every row is deleted before insertion, so an empty result_arr leaves the
                        // table empty; if the list is visible, populateChildList then hides it and
                        // shows the no-child alert.
                        db.delete("child_list", null, null);
                        JSONArray posts = jsonObj.getJSONArray("result_arr");
                        for (int i = 0; i < posts.length(); i++) {

                            JSONObject c = posts.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            // Each of the fourteen fields is read with getString, so a missing key
                            // throws JSONException, stops the loop and keeps the rows already
                            // inserted.
                            values.put("student_id", c.getString("student_id"));
                            values.put("name", c.getString("name"));
                            values.put("class_name", c.getString("class_name"));
                            values.put("class_id", c.getString("class_id"));
                            values.put("section_name", c.getString("section_name"));
                            values.put("section_id", c.getString("section_id"));
                            values.put("pickup_by", c.getString("pickup_by"));
                            values.put("driver_id", c.getString("driver_id"));
                            values.put("student_photo", c.getString("student_photo"));
                            values.put("gate_name", c.getString("gate_name"));
                            values.put("gate_number", c.getString("gate_number"));
                            values.put("student_status", c.getString("student_status"));
                            values.put("start_time", c.getString("start_time"));
                            values.put("end_time", c.getString("end_time"));
                            db.insert("child_list", null, values);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        c1.close();
    }

    /**
     * Sends the arrived notice behind a modal wait dialog and, on success, chains into the QR
     * fetch.
     */
    public class sendArrivedToServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user cannot interact until
            // onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(ChildQRActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception is printed and swallowed, so onPostExecute still runs and decides from
            // the response field alone.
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
            // On "1" the QR code is fetched and shown. Any other value, including the "" left by
            // a failed request, shows the failure toast.
            if (response.equals("1")) {
                new getQRAuthCodeFromServer().execute();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches QR codes in the background, then draws the code on the UI thread; it is started from
     * onCreate when offline or after a successful arrived call.
     */
    public class getQRAuthCodeFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(ChildQRActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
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
     * Background refresh driven by the poll in onResume; it shows no dialog, so the ten-second
     * refresh does not block the screen.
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
            // Redraws from the table even when the fetch failed, so the last cached list stays on
            // screen.
            populateChildList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is created on the main thread and bound to its looper, so the runnable and
        // its toasts run on the UI thread.
        handler = new Handler();
        timedTask = new Runnable() {
            @Override
            public void run() {
                if (cc.isOnline())
                    new getChildListFromServer().execute();
                else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.internet_alert), Toast.LENGTH_LONG).show();
                Log.e("handler", "running");
                // The runnable reposts itself, giving a poll every 10000 ms until onPause removes
                // it.
                handler.postDelayed(timedTask, 10000);
            }
        };
        // The first run happens immediately and synchronously instead of after a delay.
        timedTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes only pending posts of this runnable; an AsyncTask that has already started still
        // finishes and updates the views.
        handler.removeCallbacks(timedTask);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling, and the enter and exit animations
        // replace the default transition.
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
