/*
 * Keeps one static wake lock that turns the screen on and wakes the device. acquire releases any
 * lock it already holds before taking a new one, and release frees the lock and clears the field
 * so that calling it again does nothing.
 */
package obretec.valuetech.parentapp_qimam.libs;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    //Wake Lock
    private static PowerManager.WakeLock wakeLock;
    public static void acquire(Context context) {
        if (wakeLock != null) wakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(  PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release(); wakeLock = null;
    }
}
