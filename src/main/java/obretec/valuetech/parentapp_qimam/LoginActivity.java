/*
 * Runs the parent sign-in screen, where a parent signs in with email and password, with a Facebook
 * or Google account email, or with a child's student code. Each server call runs in an AsyncTask
 * whose background step fills the local SQLite user and childs tables and the shared respons code;
 * its onPostExecute reads these to pick the next task or screen. A successful email or social
 * login (responsecode "1") is followed by fetching the children of the stored Parent_Id, and
 * MainMenu opens once a user row exists. A language table picks the locale: when it is empty a
 * dialog asks for one, and onDestroy clears it again unless a login succeeded or a language was
 * just picked. A push token in DeviceID must be present before any login request goes out, and
 * password login also needs the terms box ticked.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class LoginActivity extends Activity {

    /**
     * Opened writable in onCreate and used both from the UI thread and from the background steps
     * of every task below.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    Button btnSubmit, btnCodeSubmit, btnAcceptTerm, btnCancelTerm, btnCrash;
    TextView btnForgotPassword;
    TextView lblHeader, lblTerm;
    Spinner spnUserType;
    EditText edtEmail, edtPassword, edtStCode;
    ImageView imgTerm;
    WebView wVTerm;
    LinearLayout llLoginView, llTermView, llLoginHolder, llStCodeHolder;
    /**
     * Static so that postData, running on a background thread, reads the values the submit click
     * stored just before it started sendDataToServer.
     */
    static String Email = "", Password = "";
    /**
     * Last responsecode parsed by postData or postFBData, which the login tasks' onPostExecute
     * compare to "1". Both methods write it only when a response parses, so a run that stops early
     * leaves the previous value for onPostExecute to read.
     */
    static String respons = "";
    /**
     * Push token sent as GCM_RegId, taken from the "ah_firebase" preferences or the Firebase
     * instance id. Null, "" and the text "null" are all treated as missing.
     */
    String DeviceID = "", response = "";
    CommonClass cc;
    /**
     * Value of the FROM extra, passed unchanged to MainMenu or to a restarted LoginActivity; stays
     * "" when the intent has no extras.
     */
    String From = "";
    CallbackManager callbackManager;
    //Google Sign IN
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Lets onActivityResult tell the Google sign-in result apart from results meant for Facebook's
     * callbackManager.
     */
    private static final int RC_SIGN_IN = 111;
    /**
     * Set once a login or child-code lookup succeeds; onDestroy then keeps the stored language.
     */
    boolean loginSuccess = false;
    Context context;
    /**
     * Set to 1 by change_language, so the instance that finishes right after a language pick keeps
     * the new language row.
     */
    int isLogin = 0;
    /**
     * Language code sent to the server: "1" (English) by default, "2" when the stored language val
     * is "ar".
     */
    String lang = "1";
    /**
     * isTermClick mirrors the terms checkbox and gates password login; inWebView marks that the
     * terms panel is showing, so back press closes the panel instead of asking to exit.
     */
    boolean isTermClick = false, inWebView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the layout, which holds the Facebook LoginButton, is
        // inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);

        dbh = new DatabaseAdapter(LoginActivity.this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(LoginActivity.this);
        // permitAll lifts every StrictMode thread check on the UI thread, so blocking disk or
        // network work there is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        context = getApplicationContext();
        try {
            if (getIntent().getExtras() != null)
                From = getIntent().getExtras().getString("FROM");
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnForgotPassword = findViewById(R.id.btnForgotPasswordInUserLogin);
        btnAcceptTerm = findViewById(R.id.btnAcceptTermInLogin);
        btnCancelTerm = findViewById(R.id.btnCancelTermInLogin);
        lblHeader = findViewById(R.id.lblLoginHeader);
        lblTerm = findViewById(R.id.lblTermInUserLogin);
        imgTerm = findViewById(R.id.imgTermInUserLogin);
        btnSubmit = findViewById(R.id.btnSubmitInUserLogin);
        spnUserType = findViewById(R.id.spnUserType);
        wVTerm = findViewById(R.id.wvTermInLogin);
        llLoginHolder = findViewById(R.id.llLoginHolder);
        llStCodeHolder = findViewById(R.id.llStCodeHolder);
        llLoginView = findViewById(R.id.llLoginViewInUserProfile);
        llTermView = findViewById(R.id.llTermViewInUserProfile);
        edtStCode = findViewById(R.id.edtStCodeInUsrLogin);
        btnCodeSubmit = findViewById(R.id.btnStCodeSubmitInUserLogin);
        edtPassword = findViewById(R.id.edtPasswordInUsrLogin);
        edtEmail = findViewById(R.id.edtEmailInUsrLogin);
        btnCrash = findViewById(R.id.btnCrash);

        Typeface.createFromAsset(getAssets(), "fonts/Product Sans Regular.ttf");
        // Final so the spinner listener below can apply it to the selected item.
        final Typeface tfRobo = Typeface.createFromAsset(getAssets(),
                "fonts/Product Sans Regular.ttf");

        //Google Login
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The client asks for the email scope; the email is the only account value later sent to
        // the server.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        //Facebook
        boolean isLoggedIn = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
        // Only reports whether an unexpired Facebook token is already cached; nothing below
        // depends on this check.
        if (isLoggedIn)
            Toast.makeText(getApplicationContext(), "LOGGED IN", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getApplicationContext(), "NOT LOGGED", Toast.LENGTH_LONG).show();
        LoginButton loginButton = findViewById(R.id.fb_login_button);
        final LinearLayout fbLogin = findViewById(R.id.btnFBLoginInUserLogin);
        final LinearLayout gLogin = findViewById(R.id.sign_in_button);
        // Receives the Facebook login results that onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();

        // A tap throws an unchecked exception on the UI thread.
        btnCrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                throw new RuntimeException("This is a crash");
            }
        });

        // Requests the push token early, so DeviceID is more likely filled by the time the user
        // submits.
        getFCM_Id();
        gLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signing out first clears the cached Google account, so the account choice is
                // offered again; the sign-in intent starts only after sign-out completes.
                mGoogleSignInClient.signOut()
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                                startActivityForResult(signInIntent, RC_SIGN_IN);
                            }
                        });
            }
        });
        // A Facebook success leads to a Graph "me" request for the email, which then takes the
        // same sendFBDataToServer path as a Google sign-in.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                System.out.println("onSuccess");

                Log.e("accessToken", "received");
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                Log.e("LoginActivity", response.toString());
                                try {
                                    // The Facebook session is logged out before the email is read,
                                    // and only the email is kept. A response without an email
                                    // field, or a null object, throws here and is caught, so no
                                    // server call is made.
                                    LoginManager.getInstance().logOut();
                                    String email = object.getString("email");
                                    new sendFBDataToServer().execute(email);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle bundle = new Bundle();
                // Several profile fields are requested, but only email is used.
                bundle.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(bundle);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                System.out.println("onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println("onError");
                Log.v("LoginActivity", String.valueOf(exception.getCause()));
            }
        });
        fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out first makes each tap start a fresh Facebook login that asks for the
                // listed read permissions.
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                        Arrays.asList("user_photos", "email",
                                "user_birthday", "public_profile"));
            }
        });

        // Child-code path, reached when a social login email is not registered and the code panel
        // is shown.
        btnCodeSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code only shows an inline error and sends nothing.
                if (edtStCode.getText().toString().length() < 1)
                    edtStCode.setError(getString(R.string.fields_empty));
                else {
                    new getChildNameAndIdByCodeFromServer().execute();
                }
            }
        });
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forgot-password screen and finishes this one, so coming back needs a
                // new LoginActivity.
                Intent i = new Intent(LoginActivity.this,
                        ForgotPasswordActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.slide_out_right,
                        R.anim.slide_in_left);
            }
        });

        // Restyles the spinner's first child view, the one showing the selection, each time a user
        // type is picked.
        spnUserType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                    ((TextView) adapterView.getChildAt(0))
                            .setTypeface(tfRobo);
                    ((TextView) adapterView.getChildAt(0))
                            .setTextColor(getResources().getColor(
                                    R.color.main_background));
                } catch (Exception e) {
                    // If the spinner has no child view yet, the cast result is null; the exception
                    // is only logged and the styling is skipped.
                    Log.e("Catch", e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Password login checks run in order: user type, empty fields, terms box, connectivity,
        // push token. Only when all pass is sendDataToServer started.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Email = edtEmail.getText().toString();
                    Password = edtPassword.getText().toString();
                        // Position 0 counts as no choice: the shown item's text becomes a red
                        // prompt and nothing is sent.
                        if (spnUserType.getSelectedItemPosition() == 0) {
                            TextView errorText = (TextView) spnUserType.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);// just to highlight that this is an error
                            errorText.setText(getResources().getString(R.string.select_user_type));
                        } else  if (Email.length() == 0 || Password.length() == 0) {
                            Toast.makeText(LoginActivity.this,
                                    "Fields should not be empty", Toast.LENGTH_LONG)
                            .show();
                        } else {
                            if (isTermClick) {
                                if (cc.isOnline()) {
                                    // Falls back to the token stored under "regId" in the
                                    // "ah_firebase" preferences.
                                    if (DeviceID == null || DeviceID.equals("") || DeviceID.equals("null")) {
                                        SharedPreferences pref = getApplicationContext()
                                                .getSharedPreferences("ah_firebase", MODE_PRIVATE);
                                        DeviceID = pref.getString("regId", null);
                                    }

                                    // With no token this click only requests one; the user has to
                                    // submit again once DeviceID is filled.
                                    if (DeviceID == null || DeviceID.equals("") || DeviceID.equals("null"))
                                        getFCM_Id();
                                    else
                                        new sendDataToServer().execute();
                                } else {
                                    cc.showAlertForInternet();
                                }
                            } else {
                                Toast.makeText(LoginActivity.this,
                                        getResources().getString(R.string.accept_terms_and_conditions),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Toggles the terms flag and the checkbox image together, so they always agree.
        imgTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTermClick) {
                    isTermClick = false;
                    imgTerm.setImageResource(R.mipmap.checkbox_normal);
                } else {
                    isTermClick = true;
                    imgTerm.setImageResource(R.mipmap.checkbox_selection);
                }
            }
        });
        //Agree Term Layout
        llLoginView.setVisibility(View.VISIBLE);
        // Starts on the login panel with the terms panel hidden.
        llTermView.setVisibility(View.GONE);
        wVTerm.requestFocus();
        // JavaScript is enabled for the embedded document viewer page.
        wVTerm.getSettings().setJavaScriptEnabled(true);
        String mPDFUrl = "";

            // The PDF address is built from Config.Uploadsip. WebView has no built-in PDF
            // renderer, so the file is shown through the Google Docs embedded viewer.
            mPDFUrl = Config.Uploadsip + "privacy_policy/Privacy_Policy.pdf";

        String url="https://docs.google.com/viewer?embedded=true&url="+mPDFUrl;
        Log.i("Answers", "Opening PDF:" + url);
        // Loading begins now, while the terms panel is still hidden.
        wVTerm.loadUrl(url);

        // Returning true after loadUrl keeps every followed link inside the terms WebView.
        wVTerm.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Shows the terms panel and installs a progress listener. A non-cancelable dialog stays up
        // while page progress is below 100 and is dismissed when it reaches 100.
        lblTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inWebView = true;
                llLoginView.setVisibility(View.GONE);
                llTermView.setVisibility(View.VISIBLE);
                final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
                progressDialog.setMessage("Loading Data...");
                progressDialog.setCancelable(false);
                wVTerm.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {


                        if (progress < 100) {
                            progressDialog.show();

                        }
                        if (progress == 100) {
                            progressDialog.dismiss();

                        }
                    }
                });
            }
        });
        btnCancelTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inWebView = false;
                llLoginView.setVisibility(View.VISIBLE);
                llTermView.setVisibility(View.GONE);
            }
        });
        // Accepting ticks the checkbox, sets the flag and returns to the login panel, which has
        // the same effect as tapping the checkbox image.
        btnAcceptTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTermClick = true;
                inWebView = false;
                imgTerm.setImageResource(R.mipmap.checkbox_selection);
                llLoginView.setVisibility(View.VISIBLE);
                llTermView.setVisibility(View.GONE);
            }
        });

        // Both dialog buttons clear the table before inserting. With no row the language dialog
        // appears; a row whose val is "ar" sets lang to "2", and any other value keeps "1".
        Cursor cr = db.rawQuery("SELECT * FROM language", null);
        if (cr.getCount() == 0) {
            showAlertForLanguage();
        } else if (cr.moveToFirst() && "ar".equals(cr.getString(cr.getColumnIndex("val")))) {
            lang = "2";
        }
        cr.close();
    }


    /**
     * Each choice needs connectivity. It replaces the language row, sets the locale and restarts
     * LoginActivity, so the layout reloads in the new language. When offline, the button press
     * still closes the dialog, so no language is stored until this screen is created again.
     */
    public void showAlertForLanguage() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("Which Language would you like to use?");
        builder.setPositiveButton("English", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cc.isOnline()) {
                    // Deleting before inserting leaves exactly one language row.
                    db.delete("language", null, null);
                    ContentValues values = new ContentValues();
                    values.put("selected_language", "english");
                    values.put("val", "en");
                    db.insert("language", null, values);

                    // Also sets isLogin, so this instance's onDestroy keeps the row just written.
                    change_language("en");

                    dialog.cancel();
                    lang = "1";
                    // A fresh instance reads the new row in onCreate and picks up the new locale's
                    // resources.
                    Intent i = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    cc.showAlertForInternet();
                }
            }
        });

        // The Arabic-labelled button stores val "ar", which later maps lang to "2".
        builder.setNegativeButton("العربية", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cc.isOnline()) {
                    db.delete("language", null, null);
                    ContentValues values = new ContentValues();
                    values.put("selected_language", "arabic");
                    values.put("val", "ar");
                    db.insert("language", null, values);

                    change_language("ar");

                    dialog.cancel();
                    lang = "2";
                    Intent i = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    cc.showAlertForInternet();
                }
            }
        });
        builder.show();

    }

    /**
     * Sets the process default locale and applies it to this activity's resources. Strings loaded
     * after this, such as those in the restarted activity, use the new language.
     */
    void change_language(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getResources().updateConfiguration(config, getResources()
                .getDisplayMetrics());
        isLogin = 1;
    }


    /**
     * Acts only when online and DeviceID is empty. The Firebase request is asynchronous: its
     * listener overwrites DeviceID with the token later, while the preferences read below runs at
     * once and may leave DeviceID null until then. On failure, DeviceID keeps the preference
     * value.
     */
    void getFCM_Id() {
        Log.e("fcm", "called");
        if (cc.isOnline()) {

            try {
                // Check if device token is empty
                if (TextUtils.isEmpty(DeviceID)) {

                    FirebaseInstanceId.getInstance().getInstanceId()
                            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(Task<InstanceIdResult> task) {
                                    if (!task.isSuccessful()) {
                                        Log.e("Answers", "getInstanceId failed", task.getException());
                                        return;
                                    }

                                    // Get new Instance ID token
                                    DeviceID = task.getResult().getToken();

                                }
                            });

                    SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
                    DeviceID = pref.getString("regId", null);
                    Log.e("RegisterActivity", "GCM RegId: " + DeviceID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on sendDataToServer's background thread. With no token it shows an alert on the UI
     * thread and leaves respons as it was. Otherwise it posts the credentials to
     * Parent_Login_api/Login/ and, on responsecode "1", replaces the user table with one row per
     * result_arr entry and stores the token and ANDROID_ID through PrefManager.
     */
    public void postData() {
        try {
            Log.e("GCMMMM", DeviceID);
            if (DeviceID == null || DeviceID.equals("") || DeviceID.equals("null")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.alert_device_token));
                    }
                });
            } else {

                // ANDROID_ID is sent with the push token so the server can tie the login to this
                // device.
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Only the email and password are URL-encoded. For example, a password "a&b=c" is
                // sent as "a%26b%3Dc", so it cannot split the form fields.
                String jsonStr = "Parent_Email=" + URLEncoder.encode(Email, "UTF-8") + "&Pass_Word=" + URLEncoder.encode(Password, "UTF-8") + "&GCM_RegId=" + DeviceID +
                        "&device_type=1&android_id=" + android_id + "&branch_id=" + Config.branchId;
                Log.e("jsonStr", Email + " " + DeviceID + " " + android_id);
                String responseStr = cc.sendPostData("Parent_Login_api/Login/", jsonStr);

                // A null reply stores nothing and leaves respons unchanged.
                if (responseStr != null) {

                    try {
                        JSONObject jsonobj = new JSONObject(responseStr);
                        respons = jsonobj.getString("responsecode");
                        Log.e("res", respons);
                        if (jsonobj.getString("responsecode").equals("1")) {
                            // Existing user rows are removed only after the server confirms
                            // success.
                            db.delete("user", null, null);
                            JSONArray jarry = jsonobj.getJSONArray("result_arr");

                            for (int i = 0; i < jarry.length(); i++) {
                                JSONObject jsoninerObj = jarry.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("Parent_Id", jsoninerObj.getString("parent_id"));
                                values.put("Parent_Name", jsoninerObj.getString("name"));
                                values.put("Parent_Mobile", jsoninerObj.getString("mobile"));
                                values.put("email", jsoninerObj.getString("email"));
                                values.put("name", jsoninerObj.getString("name"));
                                values.put("mobile", jsoninerObj.getString("mobile"));
                                values.put("photo", jsoninerObj.getString("photo"));
                                values.put("mother_name", jsoninerObj.getString("mother_name"));
                                values.put("guardian_name", jsoninerObj.getString("guardian_name"));
                                values.put("mother_photo", jsoninerObj.getString("mother_photo"));
                                values.put("guardian_photo", jsoninerObj.getString("guardian_photo"));
                                values.put("mother_mobile", jsoninerObj.getString("mother_mobile"));
                                values.put("guardian_mobile", jsoninerObj.getString("guardian_mobile"));
                                // The spinner text is matched against string resources: father 1,
                                // mother 2, guardian 3. Any other text leaves user_type unset in
                                // this method.
                                if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.father)))
                                    values.put("user_type", "1");
                                else if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.mother)))
                                    values.put("user_type", "2");
                                else if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.guardian)))
                                    values.put("user_type", "3");
                                values.put("sim_no", "");
                                values.put("app_passcode", jsoninerObj.getString("app_passcode"));
                                // Parent details are saved once per entry, so with several entries
                                // the last one stays in preferences.
                                PrefManager prefManager = new PrefManager(context);
                                prefManager.saveParentDetails(jsoninerObj.getString("parent_id"), jsoninerObj.getString("name"));
                                db.insert("user", null, values);
                            }
                            PrefManager prefManager = new PrefManager(LoginActivity.this);
                            // Token and device id are stored once, after all rows are inserted.
                            prefManager.saveFCMDetails(DeviceID, android_id);
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Social login sends only the email to Parent_Login_api/socialLogin, with the device id under
     * device_id. Unlike postData, it clears the user table before the token check, so a run that
     * stops at the token alert leaves no user rows.
     */
    public void postFBData(String email) {
        try {
            db.delete("user", null, null);

            if (DeviceID == null || DeviceID.equals("") || DeviceID.equals("null")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.alert_device_token));
                    }
                });
            } else {

                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // Only the email is URL-encoded; token and device id go in as they are.
                String jsonStr = "Parent_Email=" + URLEncoder.encode(email, "UTF-8") + "&GCM_RegId=" + DeviceID + "&device_type=1&device_id=" + android_id;
                String responseStr = cc.sendPostData("Parent_Login_api/socialLogin", jsonStr);
                Log.e("response", responseStr);
                if (responseStr != null) {

                    try {
                        JSONObject jsonobj = new JSONObject(responseStr);
                        respons = jsonobj.getString("responsecode");
                        Log.e("res", respons);
                        if (jsonobj.getString("responsecode").equals("1")) {
                            db.delete("user", null, null);
                            JSONArray jarry = jsonobj.getJSONArray("result_arr");

                            for (int i = 0; i < jarry.length(); i++) {
                                JSONObject jsoninerObj = jarry.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("Parent_Id", jsoninerObj.getString("parent_id"));
                                values.put("Parent_Name", jsoninerObj.getString("name"));
                                values.put("Parent_Mobile", jsoninerObj.getString("mobile"));
                                values.put("name", jsoninerObj.getString("name"));
                                values.put("mobile", jsoninerObj.getString("mobile"));
                                values.put("photo", jsoninerObj.getString("photo"));
                                values.put("mother_name", jsoninerObj.getString("mother_name"));
                                values.put("guardian_name", jsoninerObj.getString("guardian_name"));
                                values.put("mother_photo", jsoninerObj.getString("mother_photo"));
                                values.put("guardian_photo", jsoninerObj.getString("guardian_photo"));
                                values.put("mother_mobile", jsoninerObj.getString("mother_mobile"));
                                values.put("guardian_mobile", jsoninerObj.getString("guardian_mobile"));
                                // Same mapping as in postData, but any other selection defaults to
                                // user_type "1".
                                if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.father)))
                                    values.put("user_type", "1");
                                else if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.mother)))
                                    values.put("user_type", "2");
                                else if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.guardian)))
                                    values.put("user_type", "3");
                                else
                                    values.put("user_type", "1");
                                values.put("sim_no", "");
                                values.put("app_passcode", jsoninerObj.getString("app_passcode"));
                                PrefManager prefManager = new PrefManager(context);
                                prefManager.saveParentDetails(jsoninerObj.getString("parent_id"), jsoninerObj.getString("name"));
                                db.insert("user", null, values);
                            }
                            // Token and device id are stored only on a "1" response.
                            new PrefManager(LoginActivity.this).saveFCMDetails(DeviceID, android_id);
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful email or social login. It reads Parent_Id from the first user row
     * (empty string if there is none), requests that parent's children for Config.schoolId and
     * Config.branchId, rewrites childs, and writes the pipe-joined names and ids into the user
     * table.
     */
    public void getChildNameAndId() {
        try {
            Jsonfunctions jsf = new Jsonfunctions();
            String url = "";
            Cursor cr_child = db.rawQuery("SELECT * FROM user", null);
            String pid = "";
            if (cr_child.getCount() != 0) {
                cr_child.moveToFirst();
                pid = cr_child.getString(cr_child.getColumnIndex("Parent_Id"));
            }
            cr_child.close();
            url = Config.ip + "Parent_Login_api/childIDs/parent_id/" + pid + "/school_id/"
                    + Config.schoolId
                    + "/branch_id/" + Config.branchId;
            String responseStr = jsf.makeServiceCall(url, 1);

            if (responseStr != null) {

                try {
                    JSONObject jsonobj = new JSONObject(responseStr);
                    if (jsonobj.getString("responsecode").equals("1")) {
                        // Children are replaced only on responsecode "1"; otherwise the previous
                        // childs rows remain.
                        db.delete("childs", null, null);
                        JSONArray jarry = jsonobj.getJSONArray("result_arr");
                        StringBuilder sbStNames = new StringBuilder();
                        StringBuilder sbStIds = new StringBuilder();
                        for (int i = 0; i < jarry.length(); i++) {
                            JSONObject jsoninerObj = jarry.getJSONObject(i);

                            // Each id and each name is followed by "|" and paired by position in
                            // the two builders.
                            sbStIds.append(jsoninerObj.getString("student_id"));
                            sbStIds.append("|");
                            sbStNames.append(jsoninerObj.getString("name"));
                            sbStNames.append("|");
                            ContentValues childValues = new ContentValues();
                            childValues.put("Stu_Name", jsoninerObj.getString("name"));
                            childValues.put("Stu_Id", jsoninerObj.getString("student_id"));
                            childValues.put("class_id", jsoninerObj.getString("class_id"));
                            childValues.put("section_id", jsoninerObj.getString("section_id"));
                            childValues.put("latitude", jsoninerObj.getString("latitude"));
                            childValues.put("langitude", jsoninerObj.getString("longitude"));
                            childValues.put("pickup_radius", jsoninerObj.getString("pickup_radius"));
                            childValues.put("drop_radius", jsoninerObj.getString("drop_radius"));
                            childValues.put("branch_id", jsoninerObj.getString("branch_id"));
                            childValues.put("division_id", jsoninerObj.getString("division_id"));
                            childValues.put("school_id", jsoninerObj.getString("school_id"));
                            db.insert("childs", null, childValues);
                        }
                        // The trailing "|" is cut off: ids 12 and 15 give "12|15|", then "12|15".
                        // With an empty result_arr the string is "" and substring(0, -1) throws;
                        // the outer catch logs it after childs was already cleared, and no user
                        // row is updated.
                        String stNames = sbStNames.toString(), stIds = sbStIds.toString();
                        ContentValues values = new ContentValues();
                        values.put("Stu_Name", stNames.substring(0, stNames.length() - 1));
                        values.put("Stu_Id", stIds.substring(0, stIds.length() - 1));
                        // A null where clause updates every user row.
                        db.update("user", values, null, null);
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the student code typed in edtStCode, appended to the URL path as typed. On "1" it
     * rebuilds both user and childs from the same entries, each of which holds parent and student
     * fields, giving one user row and one child row per entry.
     */
    public void getChildNameByCode() {
        try {
            Jsonfunctions jsf = new Jsonfunctions();
            String url = "";
            url = Config.ip
                    + "Parent_Login_api/childIDByCode/student_code/"
                    + edtStCode.getText().toString();
            String responseStr = jsf.makeServiceCall(url, 1);
            Log.e("url", responseStr);

            if (responseStr != null) {

                try {
                    JSONObject jsonobj = new JSONObject(responseStr);
                    if (jsonobj.getString("responsecode").equals("1")) {
                        // Both tables are cleared only after the server confirms the code.
                        db.delete("user", null, null);
                        db.delete("childs", null, null);
                        JSONArray jarry = jsonobj.getJSONArray("result_arr");
                        StringBuilder sbStNames = new StringBuilder();
                        StringBuilder sbStIds = new StringBuilder();
                        for (int i = 0; i < jarry.length(); i++) {
                            JSONObject jsoninerObj = jarry.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            // In this response "parent_name" holds the parent and "name" the
                            // student, while in the login responses "name" is the parent.
                            values.put("Parent_Id",
                                    jsoninerObj.getString("parent_id"));
                            values.put("Parent_Name",
                                    jsoninerObj.getString("parent_name"));
                            values.put("Parent_Mobile",
                                    jsoninerObj.getString("mobile"));
                            values.put("name",
                                    jsoninerObj.getString("parent_name"));
                            values.put("mobile",
                                    jsoninerObj.getString("mobile"));
                            values.put("photo",
                                    jsoninerObj.getString("photo"));
                            values.put("mother_name",
                                    jsoninerObj.getString("mother_name"));
                            values.put("guardian_name",
                                    jsoninerObj.getString("guardian_name"));
                            values.put("mother_photo",
                                    jsoninerObj.getString("mother_photo"));
                            values.put("guardian_photo",
                                    jsoninerObj.getString("guardian_photo"));
                            values.put("mother_mobile",
                                    jsoninerObj.getString("mother_mobile"));
                            values.put("guardian_mobile",
                                    jsoninerObj.getString("guardian_mobile"));
                            if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.father)))
                                values.put("user_type", "1");
                            else if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.mother)))
                                values.put("user_type", "2");
                            else if (spnUserType.getSelectedItem().toString().equals(getResources().getString(R.string.guardian)))
                                values.put("user_type", "3");
                            else
                                values.put("user_type", "1");
                            values.put("sim_no", "");
                            values.put("app_passcode",
                                    jsoninerObj.getString("app_passcode"));
                            PrefManager prefManager = new PrefManager(context);
                            prefManager.saveParentDetails(jsoninerObj.getString("parent_id"), jsoninerObj.getString("parent_name"));
                            db.insert("user", null, values);
                            sbStIds.append(jsoninerObj.getString("student_id"));
                            sbStIds.append("|");
                            sbStNames.append(jsoninerObj.getString("name"));
                            sbStNames.append("|");
                            ContentValues childValues = new ContentValues();
                            childValues.put("Stu_Name", jsoninerObj.getString("name"));
                            childValues.put("Stu_Id", jsoninerObj.getString("student_id"));
                            childValues.put("class_id", jsoninerObj.getString("class_id"));
                            childValues.put("section_id", jsoninerObj.getString("section_id"));
                            childValues.put("latitude", jsoninerObj.getString("latitude"));
                            childValues.put("langitude", jsoninerObj.getString("longitude"));
                            childValues.put("pickup_radius", jsoninerObj.getString("pickup_radius"));
                            childValues.put("drop_radius", jsoninerObj.getString("drop_radius"));
                            childValues.put("branch_id", jsoninerObj.getString("branch_id"));
                            childValues.put("division_id", jsoninerObj.getString("division_id"));
                            childValues.put("school_id", jsoninerObj.getString("school_id"));
                            db.insert("childs", null, childValues);

                        }
                        // Same joining and trailing-separator trim as in getChildNameAndId, with
                        // the same behaviour on an empty result_arr.
                        String stNames = sbStNames.toString(), stIds = sbStIds.toString();
                        ContentValues values = new ContentValues();
                        values.put("Stu_Name", stNames.substring(0, stNames.length() - 1));
                        values.put("Stu_Id", stIds.substring(0, stIds.length() - 1));
                        db.update("user", values, null, null);
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Code 111 goes to the Google handler; every other request code is forwarded to Facebook's
     * callbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * getResult throws ApiException when sign-in fails or is cancelled; the status code is logged
     * and updateUI(null) does nothing.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            updateUI(account);
        } catch (ApiException e) {
            Log.e("GoogleSignIn", "signInResult:failed code=" + e.getStatusCode());
            updateUI(null);
        }

    }

    /**
     * Several profile values are read, but only the email is sent, through sendFBDataToServer, so
     * Google and Facebook share the socialLogin request.
     */
    void updateUI(GoogleSignInAccount account){
        if (account!=null){
            String personName = account.getDisplayName();
            String personGivenName = account.getGivenName();
            String personFamilyName = account.getFamilyName();
            String personEmail = account.getEmail();
            String personId = account.getId();
            String personPhoto = String.valueOf(account.getPhotoUrl());
            Log.e("GoogleSignIn", personEmail + ","+personPhoto);
            new sendFBDataToServer().execute(personEmail);
        }
    }
    /**
     * With the terms panel open, back returns to the login panel. Otherwise a non-cancelable
     * dialog asks to exit: "no" just closes it, "yes" finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (inWebView) {
            inWebView = false;
            llLoginView.setVisibility(View.VISIBLE);
            llTermView.setVisibility(View.GONE);
        } else {
            final androidx.appcompat.app.AlertDialog.Builder builder1 = new androidx.appcompat.app.AlertDialog.Builder(
                    this);
            builder1.setTitle(getResources().getString(R.string.Alert));
            builder1.setMessage(getResources().getString(R.string.exit));
            builder1.setCancelable(false);

            builder1.setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder1.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            finish();
                            overridePendingTransition(R.anim.slide_out_right,
                                    R.anim.slide_in_left);
                        }
                    });

            androidx.appcompat.app.AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }

    /**
     * Keeps the language row when a login succeeded or this instance picked a language, and
     * deletes it otherwise. Example: on a fresh start the user picks English, and the old instance
     * (isLogin 1) keeps the row. If the restarted instance (isLogin 0) is then left without
     * logging in, the row is deleted and the dialog appears on the next start.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!loginSuccess) {
            if (isLogin == 0) {
                db.delete("language", null, null);
                Log.e("langDelete", "yes");
            } else {
                Log.e("langDelete", "no");
            }
        } else
            Log.e("langDelete", "no");
    }


    /**
     * Sends the chosen language with postData(String) behind a non-cancelable dialog; the result
     * is only logged.
     */
    private class changeLanguage extends AsyncTask<String, String, String> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(LoginActivity.this, "",
                    getResources().getString(R.string.pls_wait), true, false);

        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // args[0] is the "1" or "2" code passed by sendDataToServer.
                postData(args[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            authProgressDialog.dismiss();
        }

    }

    /**
     * Posts the parent id that postData() saved through PrefManager, together with parent_lang, to
     * parentLanguageChange. The reply code goes into the instance field response, not the static
     * respons the login tasks read.
     */
    void postData(String lang) {
        try {
            PrefManager prefManager = new PrefManager(LoginActivity.this);
            String parentId = prefManager.getParent_id();
            String responseStr = "";
            String url = "Parent_app_api/parentLanguageChange/";
            String jsonStr = "parent_id=" + parentId + "&parent_lang=" + lang;
            responseStr = cc.sendPostData(url, jsonStr);
            if (responseStr != null) {
                JSONObject jsonobj = new JSONObject(responseStr);
                response = jsonobj.getString("responsecode");
                Log.e("lang", response);
            }
        } catch (Exception e) {
            Log.e("catch", e.getMessage());
        }
    }

    /**
     * Fetches the children, then opens MainMenu with FROM and finishes if any user row exists;
     * otherwise it shows the invalid-credentials toast. It does not set loginSuccess itself; the
     * task that starts it already has.
     */
    private class getChildNameAndIdFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(LoginActivity.this, "",
                    getResources().getString(R.string.pls_wait), true, false);

        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                getChildNameAndId();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                authProgressDialog.dismiss();
                Cursor cr = db.rawQuery("SELECT * FROM user", null);
                if (cr.getCount() != 0) {
                    Intent i = new Intent(LoginActivity.this,
                            MainMenu.class);
                    i.putExtra("FROM", From);
                    startActivity(i);
                    finish();
                } else
                    Toast.makeText(LoginActivity.this,
                            "InValid username or password", Toast.LENGTH_LONG)
                            .show();
                cr.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * A match sets loginSuccess and opens MainMenu. With no user rows, LoginActivity restarts with
     * the same FROM, which brings back the login panel rather than the code panel, and a toast
     * reports an invalid code.
     */
    private class getChildNameAndIdByCodeFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(LoginActivity.this, "",
                    getResources().getString(R.string.pls_wait), true, false);

        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                getChildNameByCode();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                authProgressDialog.dismiss();
                Cursor cr = db.rawQuery("SELECT * FROM user", null);
                if (cr.getCount() != 0) {
                    loginSuccess = true;
                    Intent i = new Intent(LoginActivity.this,
                            MainMenu.class);
                    i.putExtra("FROM", From);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(LoginActivity.this, LoginActivity.class);
                    i.putExtra("FROM", From);
                    startActivity(i);
                    finish();
                    Toast.makeText(LoginActivity.this, "InValid Child Code", Toast.LENGTH_LONG)
                            .show();
                }
                cr.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Shared by the Facebook and Google paths. A "1" marks success and fetches the children; any
     * other respons hides the login holder and shows the child-code holder.
     */
    private class sendFBDataToServer extends AsyncTask<String, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected Void doInBackground(String... args) {
            // There is no catch here; postFBData catches its own exceptions.
            postFBData(args[0]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(LoginActivity.this, "",
                    getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected void onPostExecute(Void result) {
            // respons is static and postFBData sets it only when a reply parses, so an early
            // return leaves the previous value to decide the branch below.
            authProgressDialog.dismiss();
            try {
                if (respons.equals("1")) {
                    loginSuccess = true;
                    new getChildNameAndIdFromServer().execute();
                } else {
                    llLoginHolder.setVisibility(View.GONE);
                    llStCodeHolder.setVisibility(View.VISIBLE);
                    Toast.makeText(LoginActivity.this,
                            "Email not registered pls enter your child's code", Toast.LENGTH_LONG)
                            .show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Password login task. On "1" it starts changeLanguage and then the children fetch; execute
     * runs AsyncTasks one after another by default, so the language update is sent before the
     * children are requested. Any other code clears loginSuccess and shows a toast.
     */
    private class sendDataToServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(LoginActivity.this, "",
                    getResources().getString(R.string.pls_wait), true, false);

        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                postData();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            authProgressDialog.dismiss();
            try {
                if (respons.equals("1")) {
                    loginSuccess = true;
                    new changeLanguage().execute(lang);
                    new getChildNameAndIdFromServer().execute();
                } else {
                    loginSuccess = false;
                    Toast.makeText(LoginActivity.this,
                            "InValid username or password", Toast.LENGTH_LONG)
                            .show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * WebViewClient that loads each followed URL in the same view and returns true, so links are
     * not handed to another app.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
