package obretec.valuetech.parentapp_qimam;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import stubs.server.SchoolServer;

/** Starts the school server stand-in once, resets its rows before each test, and helps drive the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one server and its copy of the uploads serve every test in the run; only the
     * first test starts it.
     */
    protected static SchoolServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            // The server writes uploads into a copy, so the tree's own files stay as they are.
            Path uploads = Files.createTempDirectory("uploads");
            Path from = Paths.get("stubs/server/uploads");
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator)
                    if (Files.isRegularFile(f)) {
                        // The path is rebuilt from its string form so it resolves under the
                        // temporary directory and keeps the same subfolders.
                        Path to = uploads.resolve(from.relativize(f).toString());
                        Files.createDirectories(to.getParent());
                        Files.copy(f, to);
                    }
            }
            server = SchoolServer.start(0, Paths.get("stubs/server/seed.json"), uploads);
            System.setProperty("school.server", server.url());
        }
        // Reset runs before every test, including the first, so each test begins from the seed
        // rows whatever an earlier test changed.
        server.reset();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // Picasso.get() takes its context from it
    }

    static SQLiteDatabase db() {
        return new DatabaseAdapter(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Arguments bind to the ? placeholders in order. The cursor is closed before the count is
     * returned.
     */
    static int count(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** First run: the language dialog, then the login screen that comes back. */
    static LoginActivity chooseEnglish() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The positive button accepts the language, after which another login screen is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return follow(nextStarted(first));
    }

    static void fill(LoginActivity login, int userType, String email, String password) {
        ((Spinner) login.findViewById(R.id.spnUserType)).setSelection(userType);
        ((EditText) login.findViewById(R.id.edtEmailInUsrLogin)).setText(email);
        ((EditText) login.findViewById(R.id.edtPasswordInUsrLogin)).setText(password);
    }

    /** Logs the seed's father in with email and password and returns the home screen. */
    static MainMenu loginAsFather() {
        return loginAs(1, "samir.nasser@example.com", "father123");
    }

    static MainMenu loginAs(int userType, String email, String password) {
        LoginActivity login = chooseEnglish();
        // userType is a position in the user-type spinner. The terms are opened and accepted
        // before submitting, in the order a user would.
        fill(login, userType, email, password);
        click(login, R.id.lblTermInUserLogin);
        click(login, R.id.btnAcceptTermInLogin);
        click(login, R.id.btnSubmitInUserLogin);
        return openHome(nextStarted(login));
    }

    static MainMenu openHome(Intent intent) {
        assertEquals(MainMenu.class.getName(), intent.getComponent().getClassName());
        MainMenu main = follow(intent);
        // Callers look for tiles right after this, so it waits until the home fragment exists and
        // is resumed.
        waitFor(() -> main.home != null && main.home.isResumed());
        return main;
    }

    static Fragment shown(MainMenu main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
    }

    /** Opens the home tile with this title, as a tap on it does. */
    static void openTile(MainMenu main, int title) {
        RecyclerView rv = main.findViewById(R.id.rvHome);
        // The position is the title's index in Config.listDataHeader. A title missing from that
        // list gives -1, and the wait below times out.
        int pos = Config.listDataHeader.indexOf(main.getString(title));
        // The holder is only found once its row is laid out, so the list scrolls there first.
        rv.scrollToPosition(pos);
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.rlCardHolder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the home tile and waits for its screen to be resumed. */
    static <T extends Fragment> T open(MainMenu main, int tile, Class<T> screen) {
        openTile(main, tile);
        waitFor(() -> screen.isInstance(shown(main)) && shown(main).isResumed());
        return screen.cast(shown(main));
    }

    /** The header's back button, back to the home tiles. */
    static void backHome(MainMenu main) {
        click(main, R.id.imgBackInMainMenu);
        waitFor(() -> shown(main) instanceof HomeFragment && shown(main).isResumed());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert, null when none was shown. */
    static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog without a message gives "null" here, not a null reference; null is returned
        // only when no dialog was shown at all.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected Wi-Fi network is
        // installed.
        if (off)
            shadowOf(cm).setActiveNetworkInfo(null);
        else
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Waits until the AsyncTasks started so far have run, their results included (Robolectric's spinner
     * reports a selection twice, so a second task may still be on its way).
     */
    static void settle() {
        boolean[] done = {false};
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were queued. This marker
        // therefore runs only after every task queued before it, and the wait then idles the main
        // looper so their results are delivered.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Runs the steps with the app's server address pointing where nothing answers, then points it back. */
    static void unreachable(Runnable steps) {
        String ip = Config.ip;
        Config.ip = "http://127.0.0.1:9/";
        try {
            steps.run();
        } finally {
            // The old address is put back in finally, so it is restored even when a step throws or
            // a wait times out.
            Config.ip = ip;
        }
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on worker threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, after which the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each round runs pending main-thread work, then sleeps 20 ms so worker threads can
            // make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more pass runs work posted in the same round that satisfied the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's list, so each call returns the
        // next start rather than the same one again.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the intent names, as the app would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Intent intent) {
        try {
            // The unchecked cast holds only if the caller's T matches the class the intent names.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        // Idling runs the work the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
