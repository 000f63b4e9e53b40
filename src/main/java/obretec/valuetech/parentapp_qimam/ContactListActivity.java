/*
 * Shows the parent's chat contacts as one list: admin names first, then teacher names, each tagged
 * with a localized role label. When online, a background task downloads the contacts and rewrites
 * the AdminContacts and AllContacts tables, and the list is then drawn from those tables. When
 * offline, the list is drawn from whatever the tables already hold.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Lists the parent's chat contacts: the school admins and the children's teachers. The server's
 * list replaces the AdminContacts and AllContacts tables, and the list is drawn from them.
 */
public class ContactListActivity extends AppCompatActivity {
    ListView lstContacts;
    CommonClass cc;
    SQLiteDatabase db;
    DatabaseAdapter dbh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        dbh = new DatabaseAdapter(ContactListActivity.this);
        // This one writable handle serves both the worker-thread download and the UI-thread reads
        // in populateContacts.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(ContactListActivity.this);
        lstContacts = (ListView) findViewById(R.id.lstContactsInContactList);
        if (cc.isOnline()) {
            new getContactsFromServer().execute();
        } else {
            cc.showAlertForInternet();
            populateContacts();
        }
    }

    /**
     * Runs on the worker thread of getContactsFromServer. Failures are only printed or logged and
     * never reach the user.
     */
    void getContacts() {
        try {
            String jsonStr = new Jsonfunctions().makeServiceCall(Config.ip + "Chat_api/contactList/parent_id/"
                    + new PrefManager(ContactListActivity.this).getParent_id(), 1);
            if (jsonStr != null) {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    // Both arrays are fetched before anything is deleted, so a reply lacking
                    // either one keeps the stored contacts. A missing id or name field partway
                    // through leaves only the rows inserted before it.
                    if (json.getString("responsecode").equals("1")) {
                        JSONArray admins = json.getJSONArray("admins");
                        JSONArray teachers = json.getJSONArray("teachers");
                        db.delete("AdminContacts", null, null);
                        db.delete("AllContacts", null, null);
                        for (int i = 0; i < admins.length(); i++) {
                            JSONObject admin = admins.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("Admin_Id", admin.getString("admin_id"));
                            cv.put("Admin_Name", admin.getString("admin_name"));
                            db.insert("AdminContacts", null, cv);
                        }
                        for (int i = 0; i < teachers.length(); i++) {
                            JSONObject teacher = teachers.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("Teacher_Id", teacher.getString("teacher_id"));
                            cv.put("Teacher_Name", teacher.getString("teacher_name"));
                            db.insert("AllContacts", null, cv);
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
     * Runs on the UI thread after the download, or directly when offline.
     */
    void populateContacts() {
        List<String> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM AdminContacts", null);
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndex("Admin_Name")) + " (" + getResources().getString(R.string.admin) + ")");
        }
        c.close();
        c = db.rawQuery("SELECT * FROM AllContacts", null);
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndex("Teacher_Name")) + " (" + getResources().getString(R.string.teacher) + ")");
        }
        c.close();
        // An empty result still falls through to set an empty adapter, replacing any earlier list.
        if (list.size() == 0)
            Toast.makeText(ContactListActivity.this, getResources().getString(R.string.no_records), Toast.LENGTH_LONG).show();
        lstContacts.setAdapter(new ArrayAdapter<String>(ContactListActivity.this, android.R.layout.simple_list_item_1, list));
    }

    private class getContactsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The last argument makes the dialog not cancelable, so the screen stays blocked until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(ContactListActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getContacts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Runs whether or not the download succeeded, showing whatever the tables hold at that
            // point.
            populateContacts();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainMenu is started and this activity finished.
        super.onBackPressed();
        Intent i = new Intent(ContactListActivity.this, MainMenu.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
