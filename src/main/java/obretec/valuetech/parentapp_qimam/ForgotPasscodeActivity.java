/*
 * Handles the reset-button flow and its outcomes. A tap starts a background task only when a
 * connection exists. The task posts the parent id; the reply is split into the response and
 * message fields, which onPostExecute reads on the UI thread to choose between success, a
 * server-reported refusal and a generic failure.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;

/**
 * Asks the server to reset the logged-in parent's passcode. On success the local passcode goes
 * back to "0", so PasscodeFragment asks for a new one, and MainMenu opens again.
 */
public class ForgotPasscodeActivity extends AppCompatActivity {
    Button btnReset;
    CommonClass cc;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    String response = "", message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_passcode);
        dbh = new DatabaseAdapter(ForgotPasscodeActivity.this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(ForgotPasscodeActivity.this);
        btnReset = (Button) findViewById(R.id.btnResetInForgotPasscode);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cc.isOnline())
                    new resetPasscodeInServer().execute();
                else
                    cc.showAlertForInternet();
            }
        });
    }

    void resetPasscode() {
        // Both fields are cleared first, so a missing or unparsable reply leaves response empty
        // and ends in the generic failure toast.
        response = "";
        message = "";
        try {
            String responseStr = cc.sendPostData("Parent_Login_api/forgotPasscode", "parent_id=" + new PrefManager(ForgotPasscodeActivity.this).getParent_id());
            if (responseStr != null) {
                try {
                    JSONObject json = new JSONObject(responseStr);
                    // response is set before message is read, so a reply without a message still
                    // counts by its code, with message left empty.
                    response = json.getString("responsecode");
                    message = json.getString("message");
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

    private class resetPasscodeInServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ForgotPasscodeActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            resetPasscode();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (response.equals("1")) {
                ContentValues val = new ContentValues();
                val.put("app_passcode", "0");
                // With no where clause, every row of the user table gets the reset passcode.
                db.update("user", val, null, null);
                Config.previousPin = "0";
                Toast.makeText(ForgotPasscodeActivity.this, message, Toast.LENGTH_LONG).show();
                goToMainMenu();
            } else if (!response.equals("")) {
                cc.showAlertWithTitle(getResources().getString(R.string.alert), message);
            } else {
                Toast.makeText(ForgotPasscodeActivity.this, getResources().getString(R.string.failed_try_again), Toast.LENGTH_LONG).show();
            }
        }
    }

    void goToMainMenu() {
        Intent i = new Intent(ForgotPasscodeActivity.this, MainMenu.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, MainMenu is started, as after a successful reset.
        super.onBackPressed();
        goToMainMenu();
    }
}
