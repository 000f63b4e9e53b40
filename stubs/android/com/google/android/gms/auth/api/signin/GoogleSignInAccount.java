// Stand-in for Google Sign-In: the account a test signed in; only the email is known.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Always null, whatever scopes were requested.
     */
    public String getDisplayName() {
        return null;
    }

    public String getGivenName() {
        return null;
    }

    public String getFamilyName() {
        return null;
    }

    public String getId() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
