// Stand-in for the Facebook SDK: nobody can log in (the callback gets onCancel), except an
// account a test names with logInForTest (the callback gets onSuccess with its token).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private static String testEmail;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The CallbackManager is ignored; the SDK delivers the outcome through its onActivityResult
     * instead.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Ends the session on the device; a test's account stays available to log in again. */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Reports the outcome to the registered callback on the main looper. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (target == null)
            return;
        final String email = testEmail;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (email == null) {
                    target.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(email);
                AccessToken.setCurrentAccessToken(token);
                target.onSuccess(new LoginResult(token));
            }
        });
    }

    /**
     * Test only: later logins succeed with an account of this email (null: none again). The
     * choice stays until changed, across the app's logOut().
     */
    public static void logInForTest(String email) {
        testEmail = email;
    }
}
