// Stand-in for Google Sign-In: a client with nobody signed in; its sign-in Intent is answered by
// GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** Action of the Intent the app starts for result; no activity answers it on these machines. */
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Nobody is signed in on the device, so there is nothing to sign out. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
