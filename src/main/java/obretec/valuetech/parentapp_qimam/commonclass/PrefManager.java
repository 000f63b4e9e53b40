/*
 * Keeps the parent's login id and name, push token with device id, academic year id and last
 * location in the private preferences file "parent_app". Setters share one editor and write with
 * apply, so a save returns before it reaches disk. Every getter returns "" for a key never saved
 * or since removed.
 */
package obretec.valuetech.parentapp_qimam.commonclass;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private static final String PREF_NAME = "parent_app";

    private static final String KEY_PARENT_ID = "parent_id";
    private static final String KEY_PARENT_NAME = "parent_name";
    private static final String KEY_FCM_ID = "fcm_id";
    private static final String KEY_ANDROID_ID = "android_id";
    private static final String KEY_AC_ID = "ac_id";
    private static final String KEY_CURRENT_LOCATION = "current_location";

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // One editor serves every setter, and each setter ends with apply, so no edits are left
        // pending between calls.
        editor = pref.edit();
    }

    public void saveParentDetails(String parentId, String parentName) {
        editor.putString(KEY_PARENT_ID, parentId);
        editor.putString(KEY_PARENT_NAME, parentName);
        editor.apply();
    }

    /**
     * Only the login id and name are removed; the push token, device id, academic year and
     * location stay saved.
     */
    public void removeParentDetails() {
        editor.remove(KEY_PARENT_ID);
        editor.remove(KEY_PARENT_NAME);
        editor.apply();
    }

    public String getParent_id() {
        return pref.getString(KEY_PARENT_ID, "");
    }

    public void saveFCMDetails(String fcmId, String androidId) {
        editor.putString(KEY_FCM_ID, fcmId);
        editor.putString(KEY_ANDROID_ID, androidId);
        editor.apply();
    }

    public String getFCMID() {
        return pref.getString(KEY_FCM_ID, "");
    }

    public String getAndroidID() {
        return pref.getString(KEY_ANDROID_ID, "");
    }

    /**
     * Written by CommonClass.getAcademicYear after a successful fetch.
     */
    public void setAc_Id(String acId) {
        editor.putString(KEY_AC_ID, acId);
        editor.apply();
    }

    public String getAc_Id() {
        return pref.getString(KEY_AC_ID, "");
    }

    // Stored as "lat,lng".
    public void saveCurrentLocation(String location) {
        editor.putString(KEY_CURRENT_LOCATION, location);
        editor.apply();
    }

    public String getCurrentLocation() {
        return pref.getString(KEY_CURRENT_LOCATION, "");
    }
}
