/*
 * Walks the app from its launcher activity to MainMenu, taking a numbered screenshot of each
 * activity it reaches. An open alert is confirmed before any login form is filled, and the walk
 * ends at MainMenu once its home fragment is resumed.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the app in Robolectric against the server stand-in. It launches
 * the manifest's launcher activity, follows each activity the app starts (choosing English and
 * logging in as the seed's father where the app asks), and writes a PNG of each screen to
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    /**
     * Counts screenshots so file names sort in the order the screens appeared.
     */
    int shot;

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = follow(launch);
        snap(activity);
        while (true) {
            Intent next = nextStarted(activity);
            activity = follow(next);
            waitFor(() -> true);
            snap(activity);
            if (activity instanceof MainMenu)
                break;
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (activity instanceof LoginActivity) {
                LoginActivity login = (LoginActivity) activity;
                fill(login, 1, "samir.nasser@example.com", "father123");
                click(login, R.id.lblTermInUserLogin);
                click(login, R.id.btnAcceptTermInLogin);
                click(login, R.id.btnSubmitInUserLogin);
            }
        }
        MainMenu main = (MainMenu) activity;
        // The last shot is taken only after MainMenu's home fragment has resumed, so it shows the
        // home screen.
        waitFor(() -> main.home != null && main.home.isResumed());
        snap(main);
    }

    void snap(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero size, for
        // example when the window has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // "%02d" pads the counter, so the third screen, if it is LoginActivity, is saved as
        // "03-LoginActivity.png".
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName())))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
