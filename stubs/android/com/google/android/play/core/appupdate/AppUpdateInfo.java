// Stand-in for Play Core in-app updates: no update, unless a test offered one (then every flow
// type is allowed).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {

    private final boolean offered;

    AppUpdateInfo(boolean offered) {
        this.offered = offered;
    }

    public int updateAvailability() {
        return offered ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return offered;
    }
}
