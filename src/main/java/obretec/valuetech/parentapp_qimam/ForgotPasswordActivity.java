/*
 * Validates an email the parent enters, posts it on a background task to the forgot-password
 * endpoint, logs each parsed reply in the local ForgotPassword table and acts on the reply code.
 * The click handler checks the input in order (empty, format, connectivity) before starting
 * sendEmailToServer. Its doInBackground calls postData, which leaves the outcome in the shared
 * fields response and message. onPostExecute reads those fields on the UI thread to choose a toast
 * and return to LoginActivity, an alert, or a failure toast.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;

/**
 * Sends the parent's email to the server, which handles the password reset, and shows the
 * server's message. Back returns to LoginActivity, which finished when this screen opened.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    EditText edtEmail;
    Button btnSubmit;
    CommonClass cc;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    /**
     * postData writes these on the background thread and onPostExecute reads them; an empty
     * response means no usable reply, since postData clears both before each request.
     */
    String response = "", message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        dbh = new DatabaseAdapter(ForgotPasswordActivity.this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(ForgotPasswordActivity.this);
        edtEmail = (EditText) findViewById(R.id.edtEmailInForgotPassword);
        btnSubmit = (Button) findViewById(R.id.btnSubmitInForgotPassword);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = edtEmail.getText().toString().trim();
                // The first failing check sets its error and stops: "abc" passes the empty check
                // but fails the EMAIL_ADDRESS pattern, so only the valid_email error shows and no
                // request is made.
                if (email.length() == 0) {
                    edtEmail.setError(getResources().getString(R.string.enter_email));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    edtEmail.setError(getResources().getString(R.string.valid_email));
                } else if (!cc.isOnline()) {
                    cc.showAlertForInternet();
                } else {
                    new sendEmailToServer().execute(email);
                }
            }
        });
    }

    void postData(String email) {
        // Cleared first so a failed or unparsable request leaves response empty rather than
        // holding the previous attempt's code, which onPostExecute reports as failed_try_again.
        response = "";
        message = "";
        try {
            // The email is URL-encoded as a form value, so characters such as '+' or '&' arrive
            // intact instead of breaking up the body.
            String responseStr = cc.sendPostData("Parent_Login_api/forgotPassword", "Parent_Email=" + URLEncoder.encode(email, "UTF-8"));
            if (responseStr != null) {
                try {
                    JSONObject json = new JSONObject(responseStr);
                    // getString throws JSONException when a key is missing; if only message is
                    // missing, response already holds the code, message stays empty and no row is
                    // inserted.
                    response = json.getString("responsecode");
                    message = json.getString("message");
                    ContentValues cv = new ContentValues();
                    cv.put("Email", email);
                    cv.put("Status", response);
                    // One row is inserted per parsed reply, whatever its code, storing the raw
                    // responsecode as Status.
                    db.insert("ForgotPassword", null, cv);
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

    private class sendEmailToServer extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ForgotPasswordActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(String... params) {
            postData(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Only code "1" counts as success: the server's message is toasted and the screen
            // returns to login. Any other non-empty code shows the server's message in an alert
            // and keeps the screen open. An empty code means the request or parse failed.
            if (response.equals("1")) {
                Toast.makeText(ForgotPasswordActivity.this, message, Toast.LENGTH_LONG).show();
                goToLogin();
            } else if (!response.equals("")) {
                cc.showAlertWithTitle(getResources().getString(R.string.alert), message);
            } else {
                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.failed_try_again), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts LoginActivity and finishes this screen so it does not remain on the back stack; the
     * transition override after finish gives the slide animation.
     */
    void goToLogin() {
        Intent i = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goToLogin();
    }
}
