/*
 * Splash screen that asks Google Play for an immediate in-app update and, after a two-second
 * pause, opens MainMenu when the local user table has a row or LoginActivity when it is empty. The
 * update check runs asynchronously while an IntentLauncher thread starts at the same time. The two
 * share mayNavigate: the update callback clears it just before starting the update flow, so a
 * launcher that finds it false resets it and stays put. When the flow returns anything but
 * RESULT_OK, onActivityResult starts a new launcher. The incoming FROM extra is passed on to
 * whichever screen opens next.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;

import io.fabric.sdk.android.Fabric;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;

public class SplashActivity extends Activity {
    CommonClass cc;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Stays empty without extras; when extras exist but lack FROM, getString gives null and that
     * null is passed on.
     */
    String From = "";
    /**
     * Set by the update callback on the main thread and read by the launcher thread; true lets a
     * launcher leave the splash.
     */
    Boolean mayNavigate = true;

    private static String TAG = SplashActivity.class.getName();

    /**
     * Tags the update flow so onActivityResult can pick out its result.
     */
    private static int MY_REQUEST_CODE = 101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        dbh = new DatabaseAdapter(this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(SplashActivity.this);

        try {
            if(getIntent().getExtras()!=null){
                From = getIntent().getExtras().getString("FROM");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Only success is handled; if the check fails, mayNavigate stays true and the launcher
        // moves on as usual.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Both conditions must hold, so an available update that allows only the flexible
                // type does not stop navigation.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                {
                    try {
                        // Cleared before the flow starts; a failed start sets it back so the
                        // launcher goes ahead.
                        mayNavigate = false;
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, SplashActivity.this, MY_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        mayNavigate = true;
                    }
                }
            }
        });
        // Started at once, without waiting for the update check, so the two-second sleep is the
        // only thing that orders them.
        IntentLauncher launcher = new IntentLauncher();
        launcher.start();
    }

    /**
     * Splits a colon-separated hex string, turns each part into one byte and logs the Base64 of
     * those bytes; for example "0A:FF" gives bytes 10 and -1, logged as "Cv8=".
     */
    public void hashFromSHA1(String sha1) {
        String[] arr = sha1.split(":");
        byte[] byteArr = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Integer.decode reads the "0x" prefix as hex, and byteValue keeps the low 8 bits, so
            // FF, which decodes to 255, becomes -1.
            byteArr[i] = Integer.decode("0x" + arr[i]).byteValue();
        }
        String hash = Base64.encodeToString(byteArr, Base64.NO_WRAP);

        Log.e("hash : ", hash);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_REQUEST_CODE) {
            // Only a result other than RESULT_OK restarts navigation; this method leaves the
            // splash open after RESULT_OK.
            if (resultCode != RESULT_OK) {
                Log.e("Update", "Update flow failed! Result code: " + resultCode);
                // The new launcher sleeps another two seconds and then checks mayNavigate again.
                new IntentLauncher().start();
            }
        }
    }

    private class IntentLauncher extends Thread {
        @Override
        public void run() {
            try {
                // This is the splash delay, and it also gives the update check time to change
                // mayNavigate.
                Thread.sleep(2000);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                if(mayNavigate) {
                    // Any row in user counts as a stored login and leads to the main menu.
                    Cursor c = db.rawQuery("SELECT * FROM user", null);
                    if (c.getCount() != 0) {
                        Intent i = new Intent(SplashActivity.this, MainMenu.class);
                        i.putExtra("FROM", From);
                        startActivity(i);
                        // Finishing takes the splash off the back stack, so Back does not return
                        // to it.
                        finish();
                    } else {
                        Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                        i.putExtra("FROM", From);
                        startActivity(i);
                        finish();
                        Toast.makeText(SplashActivity.this, "InValid Child Code", Toast.LENGTH_LONG).show();
                    }
                    // Closed after the activity starts, on both branches.
                    c.close();
                }else {
                    // The flag is reset so a later launcher run navigates (onActivityResult starts
                    // one when the update is cancelled or fails); this run ends with the splash still
                    // on screen.
                    mayNavigate = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
