// Stand-in for Play Core in-app updates: makes the stand-in AppUpdateManager.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {

    static boolean updateOffered;

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }

    /** Test only: whether later update checks offer an update (false: none again). */
    public static void offerUpdateForTest(boolean offered) {
        updateOffered = offered;
    }
}
