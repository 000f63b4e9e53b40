// Stand-in for Play Core in-app updates: answers from the device (no update unless a test offered
// one); an update flow is an Intent started for result that no activity answers here.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {

    private static final String ACTION_UPDATE_FLOW = "com.google.android.play.core.appupdate.UPDATE_FLOW";

    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(AppUpdateManagerFactory.updateOffered));
    }

    /** Starts the flow if the info offers an update of that type; tells whether it started. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
            Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType))
            return false;
        activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW), requestCode);
        return true;
    }
}
