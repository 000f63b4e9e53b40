// Stand-in for the Facebook SDK: the token of a login; there is none unless a test's account
// logged in (see LoginManager.logInForTest).
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    final String email;

    /** Made by LoginManager for the account a test logged in. */
    public AccessToken(String email) {
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    /**
     * Always false; SDK tokens do expire.
     */
    public boolean isExpired() {
        return false;
    }
}
