// Stand-in for Google Sign-In: nobody can sign in, except an account a test names with
// signInForTest; the sign-in result is then that account, otherwise a failed task (ApiException).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static String testEmail;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Ignores data; the real call reads the result from the Intent.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (testEmail == null)
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        return Tasks.forResult(new GoogleSignInAccount(testEmail));
    }

    /**
     * Test only: later sign-in results answer with an account of this email (null: none again).
     * The choice stays until changed, across the app's signOut().
     */
    public static void signInForTest(String email) {
        testEmail = email;
    }
}
