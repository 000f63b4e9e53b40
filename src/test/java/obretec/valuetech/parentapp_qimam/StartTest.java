/*
 * Drives the app's start-up screens under Robolectric and checks both what the screens show and
 * what ends up in the test server's rows, the local tables, PrefManager and the Config statics.
 * Each test builds its activities fresh and follows the intents each screen starts to reach the
 * next screen. It covers splash routing, the first-run language and terms, password login, one
 * home tile per module, a logout driven by the server, and the side menu's language change and log
 * out.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;

/** The app's start: launch, first run, terms, login, home and log out. */
public class StartTest extends AppTestBase {

    @Test
    public void launchOpensLoginWithoutUserAndHomeWithOne() {
        // With the user table empty, the splash routes to login. The target class is read from the
        // first intent the splash started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

        // A user row with only Parent_Id set is enough for a freshly built splash to route to
        // MainMenu instead of login.
        ContentValues cv = new ContentValues();
        cv.put("Parent_Id", "1");
        db().insert("user", null, cv);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainMenu.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void firstRunStoresLanguageAndTermsAreAccepted() {
        LoginActivity login = chooseEnglish();
        // The first-run choice leaves exactly one language row, holding 'en'.
        assertEquals(1, count("SELECT * FROM language WHERE val='en'"));

        // Tapping the terms label replaces the login form with the terms view, and accepting
        // brings the form back.
        click(login, R.id.lblTermInUserLogin);
        assertEquals(View.VISIBLE, login.findViewById(R.id.llTermViewInUserProfile).getVisibility());
        click(login, R.id.btnAcceptTermInLogin);
        assertEquals(View.VISIBLE, login.findViewById(R.id.llLoginViewInUserProfile).getVisibility());
        // getCreatedFromResId is Robolectric's record of the resource a drawable came from, so
        // this compares resource ids: the checkbox image must now be the selected mipmap.
        assertEquals(R.mipmap.checkbox_selection, shadowOf(((android.widget.ImageView) login.findViewById(R.id.imgTermInUserLogin)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void passwordLoginFillsTablesAndOpensHome() {
        MainMenu main = loginAsFather();
        // Logging in as user type 1 stores one user row, both children of the fixture, and the
        // parent and account ids in PrefManager.
        assertEquals(1, count("SELECT * FROM user WHERE Parent_Id='1' AND user_type='1'"));
        assertEquals(2, count("SELECT * FROM childs"));
        // belongs_to is matched as the whole comma list '1,2', so the row must keep the list
        // exactly as the server sent it.
        assertEquals(1, count("SELECT * FROM childs WHERE Stu_Id='1001' AND belongs_to='1,2'"));
        assertEquals("1", new PrefManager(main).getParent_id());
        assertEquals("3", new PrefManager(main).getAc_Id());
        // Config.chat_time is a static field, so it is the value from the server's settings row
        // that login copied there.
        assertEquals("08:00:00,20:00:00", Config.chat_time);
        // The device must be registered exactly once for parent 1, with the same FCM id that
        // PrefManager holds; a second registration would fail the count.
        assertEquals(1, server.rows("devices").stream().filter(d -> "1".equals(d.get("parent_id"))
                && new PrefManager(main).getFCMID().equals(d.get("fcm_id"))).count());
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void languageChosenAtFirstRunReachesTheServerOnLogin() {
        // With parent_lang blanked, a '2' on the server afterwards can only come from the login
        // sending the first-run choice.
        server.rows("parents").get(0).put("parent_lang", "");
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The negative button picks the language the server codes as '2'; the same button in the
        // side-menu dialog stores 'ar' locally.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The choice restarts login, so the new LoginActivity is reached by following the intent
        // it started.
        LoginActivity login = follow(nextStarted(first));
        fill(login, 1, "samir.nasser@example.com", "father123");
        click(login, R.id.lblTermInUserLogin);
        click(login, R.id.btnAcceptTermInLogin);
        click(login, R.id.btnSubmitInUserLogin);
        openHome(nextStarted(login));
        // The server row is read only after home has opened.
        assertEquals("2", server.rows("parents").get(0).get("parent_lang"));
    }

    @Test
    public void aPasswordWithFormCharactersLogsIn() {
        // &, =, + and % each carry meaning in a URL-encoded form body, so the login only succeeds
        // if the password reaches the server as this exact string.
        server.rows("parents").get(0).put("mother_password", "m&m=1+1%");
        loginAs(2, "lina.nasser@example.com", "m&m=1+1%");
        assertEquals(1, count("SELECT * FROM user WHERE Parent_Id='1' AND user_type='2'"));
    }

    @Test
    public void aCancelledUpdateStillLeavesTheSplash() {
        // The update offer is on only while this splash is built, so splashes built later see no
        // update.
        AppUpdateManagerFactory.offerUpdateForTest(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppUpdateManagerFactory.offerUpdateForTest(false);
        // Robolectric records startActivityForResult in both its queues, so the plain queue is
        // drained as well. That leaves nextStarted to return the intent started after the result.
        ShadowActivity.IntentForResult update = shadowOf(splash).getNextStartedActivityForResult();
        shadowOf(splash).getNextStartedActivity();
        // Cancelling the update must still lead on to login.
        shadowOf(splash).receiveResult(update.intent, Activity.RESULT_CANCELED, null);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() {
        LoginActivity login = chooseEnglish();
        click(login, R.id.lblTermInUserLogin);
        click(login, R.id.btnAcceptTermInLogin);
        fill(login, 1, "samir.nasser@example.com", "");
        click(login, R.id.btnSubmitInUserLogin);
        // The empty-field toast is asserted with no wait, so it must come from a check on the form
        // before any reply.
        assertEquals("Fields should not be empty", ShadowToast.getTextOfLatestToast());

        fill(login, 1, "samir.nasser@example.com", "wrong");
        click(login, R.id.btnSubmitInUserLogin);
        // The wrong-password toast follows the server's reply, so the test waits for it. No user
        // row and no started activity show that nothing of the failed login was kept.
        waitFor(() -> "InValid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("SELECT * FROM user"));
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void homeShowsATilePerModuleAndEachOpensItsScreen() {
        // Each pair maps a tile's title string to the screen the tile must open. Homework and
        // Assignments both lead to AssignmentFragment, and leave request and mark absent both lead
        // to PasscodeFragment.
        Object[][] screens = {
                {R.string.about_us, AboutFragment.class}, {R.string.child_profile, ChildProfileFragment.class},
                {R.string.attendance, AttendanceFragment.class}, {R.string.class_routine, ClassRoutineFragment.class},
                {R.string.syllabus, SyllabusFragment.class}, {R.string.Teach_Plan, TeachPlanProgressFragment.class},
                {R.string.Study_Material, StudyMaterialFragment.class}, {R.string.Homework, AssignmentFragment.class},
                {R.string.Assignments, AssignmentFragment.class}, {R.string.gallery, AlbumFragment.class},
                {R.string.livefeed, LiveFeed.class}, {R.string.my_profile, UserProfileFragment.class},
                {R.string.request_corner, ContactListActivity.class}, {R.string.Noticeboard, NoticeboardFragment.class},
                {R.string.daily_updates, DailyUpdatesFragment.class}, {R.string.marksheet_report, MarksReportFragment.class},
                {R.string.emergency_cont, EmergencyContactFragment.class}, {R.string.leave_request, PasscodeFragment.class},
                {R.string.events, CalenderEvent.class}, {R.string.evaluation, EvaluationFragment.class},
                {R.string.bus_attendance, BusAttendanceFragment.class}, {R.string.bus_on_map, BusOnMapsActivity.class},
                {R.string.rate_driver, DriverRatingFragment.class}, {R.string.transport_request, TransportRequest.class},
                {R.string.home_location, UpdateLocationActivity.class}, {R.string.driver_profile, DriverProfileFragment.class},
                {R.string.alerts, AlertFragment.class}, {R.string.mark_absent, PasscodeFragment.class},
                {R.string.help_videos, HelpVideosFragment.class}, {R.string.child_status, obretec.valuetech.parentapp_qimam.hometime.MainActivity.class},
                {R.string.child_list, obretec.valuetech.parentapp_qimam.hometime.ChildInfoActivity.class},
                {R.string.users, obretec.valuetech.parentapp_qimam.hometime.UsersActivity.class},
                {R.string.acc_details, obretec.valuetech.parentapp_qimam.hometime.AccountActivity.class},
                {R.string.Notice, ParentNoticeFragment.class}, {R.string.fees, FeesFragment.class}};
        server.rows("settings").get(0).put("chat_time", "00:00:00,23:59:59"); // the request corner is open
        MainMenu main = loginAsFather();
        RecyclerView rv = main.findViewById(R.id.rvHome);
        // The tile count must equal both the server's module rows and the length of this table, so
        // a module with no entry here fails the test.
        assertEquals(server.rows("modules").size(), rv.getAdapter().getItemCount());
        assertEquals(screens.length, rv.getAdapter().getItemCount());
        for (Object[] screen : screens) {
            Class<?> target = (Class<?>) screen[1];
            openTile(main, (Integer) screen[0]);
            // Activities are checked through the intent that was started, and fragments through
            // what MainMenu shows.
            if (android.app.Activity.class.isAssignableFrom(target)) {
                Intent started = nextStarted(main);
                while (started.getComponent() == null) // a permission request of an earlier screen
                    started = nextStarted(main);
                assertEquals(target.getName(), started.getComponent().getClassName());
                // The next tile is opened from a newly built MainMenu, so main is reassigned here.
                main = openHome(new Intent(main, MainMenu.class));
            } else {
                // The lambda needs an effectively final copy, because main is reassigned in the
                // activity branch.
                MainMenu m = main;
                waitFor(() -> target.isInstance(shown(m)));
                click(main, R.id.imgBackInMainMenu);
                // The next tile is clicked only once home is shown again and resumed.
                waitFor(() -> shown(m) instanceof HomeFragment && shown(m).isResumed());
            }
        }
    }

    @Test
    public void serverLogoutStatusLogsTheDeviceOut() {
        // A logged-in state for parent 2, with old FCM details, is seeded directly without any
        // login, so building MainMenu alone triggers the check.
        ContentValues cv = new ContentValues();
        cv.put("Parent_Id", "2");
        db().insert("user", null, cv);
        PrefManager pm = new PrefManager(RuntimeEnvironment.getApplication());
        pm.saveParentDetails("2", "Tariq Saleh");
        pm.saveFCMDetails("fcm-old-2", "android-old-2");
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        Intent next = nextStarted(main);
        // Building MainMenu is enough to end on login, with the user table emptied and no device
        // row left for parent 2 on the server.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, count("SELECT * FROM user"));
        assertTrue(server.rows("devices").stream().noneMatch(d -> "2".equals(d.get("parent_id"))));
    }

    @Test
    public void sideMenuChangesLanguageAndLogsOut() {
        MainMenu main = loginAsFather();
        click(main, R.id.imgMenuInMainMenu);
        android.widget.ListView menu = main.findViewById(R.id.lvMenuInMainMenu);
        // The menu entries are indexed from the end of Config.listDataHeader: size - 3 is the
        // language entry and size - 2 is log out.
        int size = Config.listDataHeader.size();
        menu.performItemClick(null, size - 3, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button picks Arabic: the local row becomes 'ar' and the server's
        // parent_lang becomes '2'. The change restarts MainMenu, which the test then follows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        main = openHome(nextStarted(main));
        assertEquals(1, count("SELECT * FROM language WHERE val='ar'"));
        assertEquals("2", server.rows("parents").get(0).get("parent_lang"));

        // Leaving home while the change is sent: the detached home starts nothing.
        click(main, R.id.imgMenuInMainMenu);
        ((android.widget.ListView) main.findViewById(R.id.lvMenuInMainMenu)).performItemClick(null, size - 3, 0);
        // The wait dialog is taken inside the synchronized block, so it is the one opened by this
        // change.
        Dialog wait;
        synchronized (server) { // the server answers once home is left
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle(); // the button's click starts the change and its wait dialog
            wait = ShadowDialog.getLatestDialog();
            click(main, R.id.imgBackInMainMenu);
        }
        // Once the delayed reply lands, the wait dialog must close even though its home was left,
        // and the server must record '1'.
        waitFor(() -> !wait.isShowing());
        assertEquals("1", server.rows("parents").get(0).get("parent_lang"));
        MainMenu m = main;
        waitFor(() -> shown(m) instanceof HomeFragment && shown(m).isResumed());

        click(main, R.id.imgMenuInMainMenu);
        menu = main.findViewById(R.id.lvMenuInMainMenu);
        // Log out empties the user table and goes to login, but the parent id in PrefManager stays
        // set.
        menu.performItemClick(null, size - 2, 0);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(0, count("SELECT * FROM user"));
        assertNotNull(new PrefManager(main).getParent_id());
    }
}
