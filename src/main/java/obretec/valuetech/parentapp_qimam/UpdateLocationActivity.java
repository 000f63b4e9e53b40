/*
 * Lets the parent pick a child from the local childs table, choose a point on a map and send it as
 * that child's home location. Selecting a child sets the shared Stu_Id and shows any stored
 * coordinates in lblCoordinates, which also receives the picked point when PlacePickerActivity
 * returns; Submit reads only that label. Submit checks child, location and connectivity in turn,
 * then sendLocationToServer runs postData off the UI thread. postData posts the form, keeps the
 * reply code in response and updates the childs row only on code "1", and onPostExecute uses
 * response to return to MainMenu or show a failure alert.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;

/**
 * Sets a child's home location. The point is picked with PlacePickerActivity, which leaves
 * "lat,lng" in PrefManager; Submit sends it to the server and, once the server keeps it, stores it
 * in the child's childs row.
 */
public class UpdateLocationActivity extends AppCompatActivity {
    Spinner spnChild;
    TextView lblCoordinates;
    Button btnGetLocation, btnSubmit;
    CommonClass cc;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    /**
     * Stu_Id stays empty until a spinner selection finds a row; postData writes response on the
     * background thread and onPostExecute reads it.
     */
    String Stu_Id = "", response = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_location);
        dbh = new DatabaseAdapter(UpdateLocationActivity.this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(UpdateLocationActivity.this);
        spnChild = (Spinner) findViewById(R.id.spnChildInUpdateLocation);
        lblCoordinates = (TextView) findViewById(R.id.lblCoordinatesInUpdateLocation);
        btnGetLocation = (Button) findViewById(R.id.btnGetLocationInUpdateLocation);
        btnSubmit = (Button) findViewById(R.id.btnSubmitInUpdateLocation);

        List<String> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM childs", null);
        while (c.moveToNext()) {
            // Children are listed by name only, so the selection handler maps a name back to its
            // row.
            list.add(c.getString(c.getColumnIndex("Stu_Name")));
        }
        c.close();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(UpdateLocationActivity.this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChild.setAdapter(dataAdapter);
        spnChild.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rows are found by Stu_Name; when names repeat, the first matching row supplies
                // Stu_Id and coordinates.
                Cursor cursor = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?", new String[]{spnChild.getSelectedItem().toString()});
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    Stu_Id = cursor.getString(cursor.getColumnIndex("Stu_Id"));
                    String lat = cursor.getString(cursor.getColumnIndex("latitude"));
                    // The longitude column is named langitude, and postData writes that same
                    // column.
                    String lng = cursor.getString(cursor.getColumnIndex("langitude"));
                    // Missing coordinates may be stored as the text "null", which counts as empty;
                    // the label is then cleared and Submit will ask for a location.
                    if (lat != null && lng != null && !lat.equals("") && !lng.equals("") && !lat.equals("null") && !lng.equals("null"))
                        lblCoordinates.setText(lat + "," + lng);
                    else
                        lblCoordinates.setText("");
                }
                cursor.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnGetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker finishes without a result code, so the stored location is cleared
                // first; an empty value afterwards means nothing was picked.
                new PrefManager(UpdateLocationActivity.this).saveCurrentLocation("");
                // onActivityResult checks for request code 100.
                startActivityForResult(new Intent(UpdateLocationActivity.this, PlacePickerActivity.class), 100);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String location = lblCoordinates.getText().toString();
                // A child is required first, then text containing a comma such as "24.7,46.6"; an
                // empty label fails the comma check.
                if (Stu_Id.equals("")) {
                    Toast.makeText(UpdateLocationActivity.this, getResources().getString(R.string.select_child), Toast.LENGTH_LONG).show();
                } else if (!location.contains(",")) {
                    Toast.makeText(UpdateLocationActivity.this, getResources().getString(R.string.select_location), Toast.LENGTH_LONG).show();
                } else if (!cc.isOnline()) {
                    cc.showAlertForInternet();
                } else {
                    // Splitting "24.7, 46.6" gives "24.7" and " 46.6", trimmed into latitude and
                    // longitude; any parts after a second comma are dropped.
                    String[] latLng = location.split(",");
                    new sendLocationToServer().execute(Stu_Id, latLng[0].trim(), latLng[1].trim());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // The result code and data are ignored and the point is read from PrefManager; an
            // empty value leaves the label as it was.
            String location = new PrefManager(UpdateLocationActivity.this).getCurrentLocation();
            if (location != null && !location.equals(""))
                lblCoordinates.setText(location);
        }
    }

    void postData(String stuId, String lat, String lng) {
        // Cleared so a failed request leaves it empty, which onPostExecute treats as failure.
        response = "";
        try {
            // All four form values are URL-encoded; parent_id is read from PrefManager.
            String postData = "student_id=" + URLEncoder.encode(stuId, "UTF-8")
                    + "&latitude=" + URLEncoder.encode(lat, "UTF-8")
                    + "&longitude=" + URLEncoder.encode(lng, "UTF-8")
                    + "&parent_id=" + URLEncoder.encode(new PrefManager(UpdateLocationActivity.this).getParent_id(), "UTF-8");
            String responseStr = cc.sendPostData("Students_api/updateHomeLocation", postData);
            if (responseStr != null) {
                try {
                    JSONObject json = new JSONObject(responseStr);
                    response = json.getString("responsecode");
                    // The local row changes only after the server accepts the location, so the
                    // stored and sent values agree.
                    if (response.equals("1")) {
                        ContentValues cv = new ContentValues();
                        cv.put("latitude", lat);
                        cv.put("langitude", lng);
                        db.update("childs", cv, "Stu_Id=?", new String[]{stuId});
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

    private class sendLocationToServer extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(UpdateLocationActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(String... params) {
            postData(params[0], params[1], params[2]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Any code other than "1", including an empty one after a failed request, gets the
            // same generic failure alert; the server's message is not read.
            if (response.equals("1")) {
                Toast.makeText(UpdateLocationActivity.this, getResources().getString(R.string.updateed_success), Toast.LENGTH_LONG).show();
                goToMainMenu();
            } else {
                cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.failed_try_again));
            }
        }
    }

    /**
     * Starts a new MainMenu and finishes this screen so it is not left on the back stack.
     */
    void goToMainMenu() {
        Intent i = new Intent(UpdateLocationActivity.this, MainMenu.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goToMainMenu();
    }
}
