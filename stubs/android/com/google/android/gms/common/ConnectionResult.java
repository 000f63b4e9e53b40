// Stand-in for Google Play services base: the outcome of a failed client connection (the stand-in
// client never fails).
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
