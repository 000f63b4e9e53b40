/*
 * Application class with multidex support that initializes Firebase when the app process starts,
 * before its activities or services run.
 */
package obretec.valuetech.parentapp_qimam.service;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

public class AppApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

}
