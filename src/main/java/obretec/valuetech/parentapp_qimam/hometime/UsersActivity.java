/*
 * Shows the two contact people linked to the stored parent account and, for one account type, lets
 * the user edit and save them. onCreate opens the local SQLite "user" table, hides both submit
 * buttons and starts getUserListFromServer. Its background step pulls the server's user list into
 * the local table, and its UI step calls populateUsers to fill the form from that table. A save
 * goes through sendDataToServer, which calls postData on a worker thread; postData leaves the
 * server's answer in the shared response field for onPostExecute to read, and on success the
 * fetch-and-populate cycle runs again.
 */
package obretec.valuetech.parentapp_qimam.hometime;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.MainMenu;
import obretec.valuetech.parentapp_qimam.R;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;

public class UsersActivity extends AppCompatActivity {
    CommonClass cc;
    SQLiteDatabase db;
    DatabaseAdapter dbh;

    ImageView imgParent1Photo, imgParent2Photo;
    EditText edtParentName1, edtParentMobile1, edtParentName2, edtParentMobile2;
    Button btnSubmit1, btnSubmit2;
    LinearLayout llParent1Layout, llParent2Layout;
    TextView lblParent1Header, lblParent2Header;

    /**
     * Written by postData on the worker thread and read by sendDataToServer.onPostExecute on the
     * UI thread. It is reset to "" at the start of each post, so any failed call reads as a
     * failure because "" never equals "1".
     */
    String response = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        // The writable database is opened once here and kept for the activity's lifetime;
        // getUserList and populateUsers both query it.
        dbh = new DatabaseAdapter(getApplicationContext());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);

        llParent1Layout = findViewById(R.id.llParent1Layout);
        llParent2Layout = findViewById(R.id.llParent2Layout);
        lblParent1Header = findViewById(R.id.lblParent1);
        lblParent2Header = findViewById(R.id.lblParent2);
        imgParent1Photo = findViewById(R.id.imgParent1Photo);
        imgParent2Photo = findViewById(R.id.imgParent2Photo);
        edtParentName1 = findViewById(R.id.edtParent1Name);
        edtParentMobile1 = findViewById(R.id.edtParent1Mobile);
        edtParentName2 = findViewById(R.id.edtParent2Name);
        edtParentMobile2 = findViewById(R.id.edtParent2Mobile);
        btnSubmit1 = findViewById(R.id.btnParent1SubmitInUsers);
        btnSubmit2 = findViewById(R.id.btnParent2SubmitInUsers);
        // Both buttons stay hidden until populateUsers knows the account's user_type; only case
        // "1" makes them visible.
        btnSubmit1.setVisibility(View.GONE);
        btnSubmit2.setVisibility(View.GONE);

        // The fetch runs in an AsyncTask because Android forbids network calls on the main thread.
        new UsersActivity.getUserListFromServer().execute();
    }

    /**
     * Because doInBackground catches every exception, onPostExecute still runs populateUsers after
     * a failed fetch, so the form shows whatever the local table already held.
     */
    public class getUserListFromServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getUserList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            populateUsers();
        }
    }

    /**
     * Sends one contact's name, mobile and photo file name as a JSON body to the relative endpoint
     * through cc.oKHttpPost. The only result is the response field: a null body, unparsable JSON,
     * a missing "responsecode" key or any exception leaves it as "".
     */
    void postData(String parent_id, String name, String mobile, String photo, String user_type) {
        response = "";
        try {
            String url = "Parent_app_api/addEditUsers";
            JSONObject params = new JSONObject();
            params.put("parent_id", parent_id);
            params.put("name", name);
            params.put("mobile", mobile);
            params.put("photo", photo);
            params.put("user_type", user_type);
            Log.e("URL", params.toString());

            String json = cc.oKHttpPost(url, params.toString());
            if (json != null) {
                Log.e("res", json);

                try {
                    JSONObject res = new JSONObject(json);
                    // getString throws JSONException when the key is absent; the catch below then
                    // leaves response at "".
                    response = res.getString("responsecode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries one contact's edit from a click listener to postData, holding the values in fields
     * because doInBackground takes no arguments.
     */
    private class sendDataToServer extends AsyncTask<Void, Void, Void>{
        String parent_id, name, mobile, photo, user_type;
        ProgressDialog authProgressDialog;

        sendDataToServer(String parent_id, String name, String mobile, String photo, String user_type){
            this.parent_id = parent_id;
            this.name = name;
            this.mobile = mobile;
            this.photo = photo;
            this.user_type = user_type;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user cannot start a second
            // submit while this request is running.
            authProgressDialog = ProgressDialog.show(UsersActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            postData(parent_id, name, mobile, photo, user_type);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            try {
                // Only the code "1" counts as success. In that case the list is fetched again so
                // the local table and the form show the saved values. Anything else, including "",
                // shows the failure toast.
                if(response.equals("1")){
                    new UsersActivity.getUserListFromServer().execute();
                    cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.details_updated));
                }
                else {
                    Toast.makeText(UsersActivity.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the worker thread. It takes Parent_Id from the first local user row, GETs that
     * parent's list, and copies each result entry's contact fields onto the local rows with that
     * Parent_Id. If result_arr has several entries, each update overwrites the previous one, so
     * the values of the last entry remain.
     */
    void getUserList() {
        String parent_id;
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getColumnCount() != 0) {
            c.moveToFirst();
            parent_id = c.getString(c.getColumnIndex("Parent_Id"));

            // The parent id is appended as the last path segment, for example Parent_Id 42 gives
            // "Parent_app_api/usersList/parent_id/42".
            String url = "Parent_app_api/usersList/parent_id/" + parent_id;
            String json = cc.oKHttpGet(url);
            if (json != null) {
                try {
                    JSONObject res = new JSONObject(json);
                    // Only a responsecode of "1" leads to updates; any other code leaves the local
                    // table unchanged.
                    if (res.getString("responsecode").equals("1")) {
                        JSONArray result_arr = res.getJSONArray("result_arr");
                        for (int i = 0; i < result_arr.length(); i++) {
                            JSONObject data = result_arr.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            // Each getString throws if its key is missing. The catch below then
                            // skips this entry and all later ones, while updates already made stay
                            // in place.
                            cv.put("name", data.getString("name"));
                            cv.put("mobile", data.getString("mobile"));
                            cv.put("mother_name", data.getString("mother_name"));
                            cv.put("guardian_name", data.getString("guardian_name"));
                            cv.put("mother_mobile", data.getString("mother_mobile"));
                            cv.put("guardian_mobile", data.getString("guardian_mobile"));
                            cv.put("driver_id", data.getString("driver_id"));
                            cv.put("driver_name", data.getString("driver_name"));
                            cv.put("driver_mobile", data.getString("driver_mobile"));

                            // The WHERE clause matches every local row whose Parent_Id equals the
                            // id read above.
                            db.update("user", cv, "Parent_Id=" + parent_id, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        c.close();
    }

    /**
     * Fills the form from the first local user row and must run on the UI thread because it
     * touches views; onPostExecute calls it after each fetch.
     */
    void populateUsers(){
        final String parent_id, parent_photo, user_type;
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getColumnCount() != 0) {
            c.moveToFirst();
            parent_id = c.getString(c.getColumnIndex("Parent_Id"));
            user_type = c.getString(c.getColumnIndex("user_type"));
            // The photo file names are built from the parent id, for example Parent_Id 42 gives
            // parentguardian42.png, parentmother42.png and parent42.png. Each is appended to
            // Config.imgParentPath for Picasso.
            final String guardian_photo = "parentguardian"+parent_id+".png";
            final String mother_photo = "parentmother" +parent_id+".png";
            parent_photo = "parent" +parent_id+".png";

            // The account's user_type decides which two people appear and whether they can be
            // edited. "1" shows mother and guardian, both editable; "2" shows father and guardian
            // and "3" shows father and mother, all read-only. Any other value leaves the form
            // unfilled and both buttons hidden.
            switch (user_type){
                case "1": //Mother+Guardian
                    btnSubmit1.setVisibility(View.VISIBLE);
                    btnSubmit2.setVisibility(View.VISIBLE);

                    lblParent1Header.setText(getResources().getString(R.string.mother));
                    edtParentName1.setText(c.getString(c.getColumnIndex("mother_name")));
                    edtParentMobile1.setText(c.getString(c.getColumnIndex("mother_mobile")));

                    // Picasso shows the launcher icon as a placeholder while the image loads or if
                    // the load fails.
                    Picasso.get().load(Config.imgParentPath+mother_photo).placeholder(R.mipmap.ic_launcher).into(imgParent1Photo);

                    // The name is checked before the mobile, so at most one field error is set per
                    // click. The request sends "2" as user_type, the code for the person being
                    // edited (the mother slot), which is separate from the account type read
                    // above.
                    btnSubmit1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(edtParentName1.getText().toString().length()==0){
                                edtParentName1.setError( getResources().getString(R.string.fields_empty) );
                            }
                            else if(edtParentMobile1.getText().toString().length()==0){
                                edtParentMobile1.setError( getResources().getString(R.string.fields_empty) );
                            }
                            else {
                                // parent_id and mother_photo are final locals captured by the
                                // listener, so they keep the values from this populateUsers run.
                                new sendDataToServer(parent_id, edtParentName1.getText().toString(), edtParentMobile1.getText().toString(), mother_photo, "2").execute();
                            }
                        }
                    });

                    lblParent2Header.setText(getResources().getString(R.string.guardian));
                    edtParentName2.setText(c.getString(c.getColumnIndex("guardian_name")));
                    edtParentMobile2.setText(c.getString(c.getColumnIndex("guardian_mobile")));

                    Picasso.get().load(Config.imgParentPath+guardian_photo).placeholder(R.mipmap.ic_launcher).into(imgParent2Photo);

                    btnSubmit2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(edtParentName2.getText().toString().length()==0){
                                edtParentName2.setError( getResources().getString(R.string.fields_empty) );
                            }
                            else if(edtParentMobile2.getText().toString().length()==0){
                                edtParentMobile2.setError( getResources().getString(R.string.fields_empty) );
                            }
                            else {
                                // The guardian slot is sent with user_type "3".
                                new sendDataToServer(parent_id, edtParentName2.getText().toString(), edtParentMobile2.getText().toString(), guardian_photo, "3").execute();
                            }
                        }
                    });
                    break;
                case "2": //Father+Guardian
                    btnSubmit1.setVisibility(View.GONE);
                    btnSubmit2.setVisibility(View.GONE);
                    // Disabling the fields makes the read-only account types display-only; no
                    // branch here enables them again.
                    edtParentName1.setEnabled(false);
                    edtParentName2.setEnabled(false);
                    edtParentMobile1.setEnabled(false);
                    edtParentMobile2.setEnabled(false);

                    lblParent1Header.setText(getResources().getString(R.string.father));
                    // The father's details come from the name and mobile columns, which
                    // getUserList fills from the server's name and mobile fields.
                    edtParentName1.setText(c.getString(c.getColumnIndex("name")));
                    edtParentMobile1.setText(c.getString(c.getColumnIndex("mobile")));

                    Picasso.get().load(Config.imgParentPath+parent_photo).placeholder(R.mipmap.ic_launcher).into(imgParent1Photo);

                    lblParent2Header.setText(getResources().getString(R.string.guardian));
                    edtParentName2.setText(c.getString(c.getColumnIndex("guardian_name")));
                    edtParentMobile2.setText(c.getString(c.getColumnIndex("guardian_mobile")));

                    Picasso.get().load(Config.imgParentPath+guardian_photo).placeholder(R.mipmap.ic_launcher).into(imgParent2Photo);
                    break;
                case "3": //Father+Mother
                    btnSubmit1.setVisibility(View.GONE);
                    btnSubmit2.setVisibility(View.GONE);
                    edtParentName1.setEnabled(false);
                    edtParentName2.setEnabled(false);
                    edtParentMobile1.setEnabled(false);
                    edtParentMobile2.setEnabled(false);

                    lblParent1Header.setText(getResources().getString(R.string.father));
                    edtParentName1.setText(c.getString(c.getColumnIndex("name")));
                    edtParentMobile1.setText(c.getString(c.getColumnIndex("mobile")));

                    Picasso.get().load(Config.imgParentPath+parent_photo).placeholder(R.mipmap.ic_launcher).into(imgParent1Photo);

                    lblParent2Header.setText(getResources().getString(R.string.mother));
                    edtParentName2.setText(c.getString(c.getColumnIndex("mother_name")));
                    edtParentMobile2.setText(c.getString(c.getColumnIndex("mother_mobile")));

                    Picasso.get().load(Config.imgParentPath+mother_photo).placeholder(R.mipmap.ic_launcher).into(imgParent2Photo);
                    break;
            }

        }
        // The cursor is closed whether or not the branch above ran.
        c.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(UsersActivity.this, MainMenu.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
