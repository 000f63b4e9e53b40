/*
 * Shows the account held in the first row of the local user table, refreshing its name, email and
 * mobile from the server first. When online, onCreate runs getAccount on an AsyncTask worker
 * thread and then populateAccount on the UI thread. Offline, it shows the internet alert and
 * populates from the stored row at once. Both methods use the same db handle, one after the other.
 */
package obretec.valuetech.parentapp_qimam.hometime;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.MainMenu;
import obretec.valuetech.parentapp_qimam.R;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;

/**
 * Shows the logged-in parent's account: name, email, mobile, account type and children. The user
 * row is refreshed from the server first; if that fails, the stored row is shown.
 */
public class AccountActivity extends AppCompatActivity {
    CommonClass cc;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    TextView lblName, lblEmail, lblMobile, lblUserType, lblChildren;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        dbh = new DatabaseAdapter(getApplicationContext());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(this);
        lblName = (TextView) findViewById(R.id.lblNameInAccount);
        lblEmail = (TextView) findViewById(R.id.lblEmailInAccount);
        lblMobile = (TextView) findViewById(R.id.lblMobileInAccount);
        lblUserType = (TextView) findViewById(R.id.lblUserTypeInAccount);
        lblChildren = (TextView) findViewById(R.id.lblChildrenInAccount);
        // Offline, the row is shown without a refresh, so it holds whatever the last successful
        // fetch stored.
        if (cc.isOnline())
            new getAccountFromServer().execute();
        else {
            cc.showAlertForInternet();
            populateAccount();
        }
    }

    private class getAccountFromServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception is caught here so that onPostExecute still runs and the stored row is
            // shown.
            try {
                getAccount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            populateAccount();
        }
    }

    void getAccount() {
        // The first row's Parent_Id selects the account; an empty table skips the request
        // altogether.
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            String parent_id = c.getString(c.getColumnIndex("Parent_Id"));
            String json = cc.oKHttpGet("Parent_app_api/accountDetails/parent_id/" + parent_id);
            if (json != null) {
                try {
                    JSONObject res = new JSONObject(json);
                    // Only responsecode "1" with a non-empty result_arr changes the row; any other
                    // answer, a null body or a missing field leaves it as stored.
                    if (res.getString("responsecode").equals("1")) {
                        JSONArray result_arr = res.getJSONArray("result_arr");
                        if (result_arr.length() != 0) {
                            JSONObject data = result_arr.getJSONObject(0);
                            ContentValues cv = new ContentValues();
                            cv.put("name", data.getString("name"));
                            cv.put("email", data.getString("email"));
                            cv.put("mobile", data.getString("mobile"));
                            // Only name, email and mobile are replaced; user_type and Stu_Name
                            // keep the stored values that populateAccount also reads.
                            db.update("user", cv, "Parent_Id=?", new String[]{parent_id});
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

    void populateAccount() {
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            lblName.setText(c.getString(c.getColumnIndex("name")));
            lblEmail.setText(c.getString(c.getColumnIndex("email")));
            lblMobile.setText(c.getString(c.getColumnIndex("mobile")));
            String user_type = c.getString(c.getColumnIndex("user_type"));
            // User type codes map 1 to father, 2 to mother and 3 to guardian; any other value
            // leaves the label as the layout set it.
            if ("1".equals(user_type))
                lblUserType.setText(getResources().getString(R.string.father));
            else if ("2".equals(user_type))
                lblUserType.setText(getResources().getString(R.string.mother));
            else if ("3".equals(user_type))
                lblUserType.setText(getResources().getString(R.string.guardian));
            // Children are stored separated by "|", so "A|B" shows as "A, B"; a null column leaves
            // the label unchanged.
            String children = c.getString(c.getColumnIndex("Stu_Name"));
            if (children != null)
                lblChildren.setText(children.replace("|", ", "));
        }
        c.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the main menu is started explicitly and this activity
        // is finished, with the enter and exit animations applied to that switch.
        Intent i = new Intent(AccountActivity.this, MainMenu.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
