/*
 * Robolectric tests for the account screens, run against a test server whose tables the tests read
 * and edit through server.rows(...), while count(...) checks rows in the app's local database.
 * Each test logs in by a social account, a child code or loginAsFather, drives the screens by
 * clicking views, then checks toasts, alert dialogs, the fragment shown, local rows and server
 * rows. The static helpers type, nextPinScreen, googleSignIn and pickPhoto bundle interactions
 * that several tests repeat. The @Before and @After methods reset process-wide state, the saved
 * PIN and the faked social sign-ins, so one test's login cannot carry into the next.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;

/** Account screens: the other ways to log in, forgot password, about, help videos, the PIN gate, profiles, request corner. */
public class AccountTest extends AppTestBase {

    /**
     * Runs before every test, so each one starts with the PIN value that
     * forgotPinClearsItSoANewOneIsAsked shows is stored after a reset.
     */
    @Before
    public void noPinYet() {
        Config.previousPin = "0"; // a static of the app, kept from an earlier test in this process
    }

    /**
     * Clears both faked social accounts after every test, so a Facebook or Google email set by one
     * test cannot sign in the next.
     */
    @After
    public void signedOut() {
        LoginManager.logInForTest(null);
        GoogleSignIn.signInForTest(null);
    }

    /** Taps the PIN pad's keys. */
    static void type(MainMenu main, String keys) {
        // The pad is looked up in whatever fragment is shown now, and each key is found by its
        // label, so only characters printed on the pad can be typed: digits, or the backspace sign
        // used in aStoredPinIsCheckedAndBelongsToItsAccountOnly.
        View pad = shown(main).getView().findViewById(R.id.pass_code_view);
        for (char k : keys.toCharArray()) {
            ArrayList<View> found = new ArrayList<>();
            pad.findViewsWithText(found, String.valueOf(k), View.FIND_VIEWS_WITH_TEXT);
            // Takes the first view carrying that label; a character with no matching key throws
            // IndexOutOfBoundsException instead of being skipped.
            found.get(0).performClick();
        }
        // Idling the main looper runs the work posted by the taps, so callers can assert on toasts
        // or screens straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment nextPinScreen(MainMenu main, Fragment before) {
        // The check is by identity, so a new instance of the same fragment class, such as the
        // re-enter screen that follows a first PIN, also counts as the next screen.
        waitFor(() -> shown(main) != before && shown(main).isResumed());
        return shown(main);
    }

    static void googleSignIn(LoginActivity login, int result) {
        click(login, R.id.sign_in_button);
        // The sign-in request is started for a result and answered with the given code and an
        // empty Intent.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Consumes the next plain started intent, if there is one, so a later nextStarted(login)
        // sees only what the result leads to.
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn.intent, result, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Covers both social routes for emails the server knows: the seed's first parent through
     * Facebook, stored with user_type '1' and two children, then a second parent through Google.
     */
    @Test
    public void facebookAndGoogleLoginOpenHomeForARegisteredEmail() {
        LoginManager.logInForTest("samir.nasser@example.com");
        LoginActivity login = chooseEnglish();
        click(login, R.id.btnFBLoginInUserLogin);
        MainMenu main = openHome(nextStarted(login));
        assertEquals(1, count("SELECT * FROM user WHERE Parent_Id='1' AND user_type='1'"));
        assertEquals(2, count("SELECT * FROM childs"));
        // The device is known to the server under the saved token, and the chosen language outlives the login screen.
        assertTrue(server.rows("devices").stream().anyMatch(d -> "1".equals(d.get("parent_id"))
                && new PrefManager(main).getFCMID().equals(d.get("fcm_id"))));
        login.onDestroy();
        assertEquals(1, count("SELECT * FROM language WHERE val='en'"));

        GoogleSignIn.signInForTest("tariq.saleh@example.com");
        // Built directly rather than through chooseEnglish; the language row kept above is still
        // in the local database.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        googleSignIn(login, Activity.RESULT_OK);
        openHome(nextStarted(login));
        assertEquals(1, count("SELECT * FROM user WHERE Parent_Id='2'"));
        assertEquals(1, count("SELECT * FROM childs WHERE Stu_Id='2001'"));
    }

    @Test
    public void unknownSocialEmailAsksForTheChildCodeWhichLogsIn() {
        LoginActivity login = chooseEnglish();
        googleSignIn(login, Activity.RESULT_CANCELED); // nobody signed in: nothing happens
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        LoginManager.logInForTest("stranger@example.com");
        click(login, R.id.btnFBLoginInUserLogin);
        // A copy that never changes, because the lambda below cannot capture login, which is
        // reassigned further down.
        LoginActivity l = login;
        waitFor(() -> l.findViewById(R.id.llStCodeHolder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.llLoginHolder).getVisibility());
        assertEquals("Email not registered pls enter your child's code", ShadowToast.getTextOfLatestToast());

        EditText code = login.findViewById(R.id.edtStCodeInUsrLogin);
        click(login, R.id.btnStCodeSubmitInUserLogin);
        // An empty code is refused with a field error on the input before anything else happens.
        assertEquals(login.getString(R.string.fields_empty), String.valueOf(code.getError()));
        code.setText("STU9999");
        click(login, R.id.btnStCodeSubmitInUserLogin);
        // An unknown code restarts LoginActivity with a toast, and the assertion below confirms no
        // user row was saved.
        Intent again = nextStarted(login);
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("InValid Child Code", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT * FROM user"));

        // The restarted screen starts over, so the same unknown Facebook email must bring up the
        // child-code form again.
        login = follow(again);
        click(login, R.id.btnFBLoginInUserLogin);
        ((EditText) login.findViewById(R.id.edtStCodeInUsrLogin)).setText("STU2001");
        click(login, R.id.btnStCodeSubmitInUserLogin);
        openHome(nextStarted(login));
        assertEquals(1, count("SELECT * FROM user WHERE Parent_Id='2' AND Parent_Name='Tariq Saleh' AND user_type='1'"));
        assertEquals(1, count("SELECT * FROM childs WHERE Stu_Id='2001' AND Stu_Name='Yusuf Saleh'"));
        // The saved parent id is that of the parent whose child's code was entered, not anything
        // taken from the social email.
        assertEquals("2", new PrefManager(login).getParent_id());
    }

    @Test
    public void forgotPasswordSendsTheEmailAndShowsTheAnswer() {
        LoginActivity login = chooseEnglish();
        click(login, R.id.btnForgotPasswordInUserLogin);
        ForgotPasswordActivity forgot = follow(nextStarted(login));
        EditText email = forgot.findViewById(R.id.edtEmailInForgotPassword);
        click(forgot, R.id.btnSubmitInForgotPassword);
        assertEquals(forgot.getString(R.string.enter_email), String.valueOf(email.getError()));
        email.setText("lina.nasser@");
        click(forgot, R.id.btnSubmitInForgotPassword);
        assertEquals(forgot.getString(R.string.valid_email), String.valueOf(email.getError()));
        email.setText("nobody@example.com");
        click(forgot, R.id.btnSubmitInForgotPassword);
        waitFor(() -> alertMessage().equals("Email not registered"));

        email.setText("lina.nasser@example.com");
        click(forgot, R.id.btnSubmitInForgotPassword);
        assertEquals(LoginActivity.class.getName(), nextStarted(forgot).getComponent().getClassName());
        assertEquals("Password reset details have been sent to lina.nasser@example.com", ShadowToast.getTextOfLatestToast());
        // The first reset row belongs to parent "1", the account of the registered email.
        assertEquals("1", server.rows("password_resets").get(0).get("parent_id"));

        forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // Offline, the same valid email only brings the internet alert, and the row count staying
        // at 1 shows no second reset reached the server.
        offline(true);
        ((EditText) forgot.findViewById(R.id.edtEmailInForgotPassword)).setText("lina.nasser@example.com");
        click(forgot, R.id.btnSubmitInForgotPassword);
        assertEquals(forgot.getString(R.string.internet_alert), alertMessage());
        assertEquals(1, server.rows("password_resets").size());
    }

    @Test
    public void aboutSectionsOpenAndCloseAndEmergencyContactsShow() {
        MainMenu main = loginAsFather();
        View about = open(main, R.string.about_us, AboutFragment.class).getView();
        // Each pair is a header view id and its body view id; every body starts hidden, and each
        // header click toggles it shown and then hidden again.
        int[][] sections = {{R.id.llVisionHeader, R.id.lblVision}, {R.id.llMissionHeader, R.id.lblMision},
                {R.id.llValuesHeader, R.id.lblValues}, {R.id.llContactHeader, R.id.relativeLayout}};
        for (int[] s : sections) {
            View body = about.findViewById(s[1]);
            assertEquals(View.GONE, body.getVisibility());
            about.findViewById(s[0]).performClick();
            assertEquals(View.VISIBLE, body.getVisibility());
            about.findViewById(s[0]).performClick();
            assertEquals(View.GONE, body.getVisibility());
        }
        backHome(main);
        open(main, R.string.emergency_cont, EmergencyContactFragment.class);
        // lblMainHeader is a static field of MainMenu, and it must show the emergency screen's
        // title once that screen opens.
        assertEquals(main.getString(R.string.emergency_cont), MainMenu.lblMainHeader.getText().toString());
    }

    @Test
    public void helpVideosListTheChosenLanguageAndPlayTheTappedOne() {
        MainMenu main = loginAsFather();
        LinearLayout list = open(main, R.string.help_videos, HelpVideosFragment.class).getView().findViewById(R.id.llHelpVideosHolder);
        waitFor(() -> list.getChildCount() > 0);
        // The English list holds two videos; the second one is tapped and must play a file named
        // for English.
        assertEquals(2, list.getChildCount());
        assertEquals("Logging in", text(list.getChildAt(0), R.id.lblCaptionInVideoItem));
        list.getChildAt(1).findViewById(R.id.imgInItemVideos).performClick();
        FullVideoViewFragment player = follow(nextStarted(main));
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoViewInFullVideo));
        // The video address is the server's base URL followed by the uploads path.
        assertEquals(server.url() + "uploads/help_videos/leave_en.mp4", video.getVideoURIString());
        // The shadow never loads media, so the test fires the prepared callback itself and then
        // checks that the screen's listener started playback.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        backHome(main);
        // The language is switched in the database directly, and the reopened list holds only the
        // one Arabic video.
        db().execSQL("UPDATE language SET val='ar'");
        LinearLayout arabic = open(main, R.string.help_videos, HelpVideosFragment.class).getView().findViewById(R.id.llHelpVideosHolder);
        waitFor(() -> arabic.getChildCount() > 0);
        assertEquals(1, arabic.getChildCount());
        assertEquals("تسجيل الدخول", text(arabic.getChildAt(0), R.id.lblCaptionInVideoItem));
    }

    @Test
    public void helpVideosSayNoDataOrNoNetwork() {
        // Drops the video rows whose language is "1", so this login's list request comes back
        // empty and the fragment shows the NO DATA toast.
        server.rows("help_videos").removeIf(v -> "1".equals(v.get("language")));
        MainMenu main = loginAsFather();
        open(main, R.string.help_videos, HelpVideosFragment.class);
        waitFor(() -> "NO DATA".equals(ShadowToast.getTextOfLatestToast()));
        backHome(main);
        // Offline, opening the screen shows the internet alert as a dialog, unlike the toast used
        // for no data.
        offline(true);
        open(main, R.string.help_videos, HelpVideosFragment.class);
        assertEquals(main.getString(R.string.internet_alert), alertMessage());
    }

    @Test
    public void aPinIsSetAndReenteredBeforeLeave() {
        MainMenu main = loginAsFather();
        Fragment pin = open(main, R.string.leave_request, PasscodeFragment.class);
        type(main, "5678");
        nextPinScreen(main, pin);
        backHome(main); // the first PIN left unconfirmed is dropped
        pin = open(main, R.string.leave_request, PasscodeFragment.class);
        type(main, "1234");
        pin = nextPinScreen(main, pin);
        assertEquals(main.getString(R.string.reenter_passcode), text(pin.getView(), R.id.lblPasscodeHeader));
        type(main, "1243");
        assertEquals(main.getString(R.string.incorrect_passcode), ShadowToast.getTextOfLatestToast());
        // After a mismatch the confirm screen stays shown, so typing again is the retry.
        type(main, "1234");
        waitFor(() -> shown(main) instanceof LeaveFragment);
        assertEquals(1, count("SELECT * FROM user WHERE app_passcode='1234'"));
        assertEquals("1234", server.rows("parents").get(0).get("app_passcode"));
    }

    @Test
    public void aStoredPinIsCheckedAndBelongsToItsAccountOnly() {
        // The server's first parent gets a PIN before login, so the pad asks for it to be entered
        // instead of set.
        server.rows("parents").get(0).put("app_passcode", "4321");
        MainMenu main = loginAsFather();
        Fragment pin = open(main, R.string.mark_absent, PasscodeFragment.class);
        assertEquals("Enter passcode", text(pin.getView(), R.id.lblPasscodeHeader));
        type(main, "1111");
        assertEquals(main.getString(R.string.incorrect_passcode), ShadowToast.getTextOfLatestToast());
        Map<String, Object> father = server.rows("parents").remove(0); // the server refuses the PIN
        type(main, "4321");
        // The PIN matches locally, but with the parent's row gone the server refuses it, so a
        // failure toast appears and the screen does not move on.
        waitFor(() -> main.getString(R.string.failed_try_again).equals(ShadowToast.getTextOfLatestToast()));
        // Putting the row back at index 0 keeps get(0) pointing at this parent for the rest of the
        // test.
        server.rows("parents").add(0, father);
        type(main, "\u232B1");
        waitFor(() -> shown(main) instanceof MarkAbsentFragment);

        // After logging out, another parent without a PIN is asked to set one.
        backHome(main);
        click(main, R.id.imgMenuInMainMenu);
        ((ListView) main.findViewById(R.id.lvMenuInMainMenu)).performItemClick(null, Config.listDataHeader.size() - 2, 0);
        LoginActivity login = follow(nextStarted(main));
        // Confirms the alert shown on the new login screen, which starts LoginActivity again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        login = follow(nextStarted(login));
        fill(login, 1, "tariq.saleh@example.com", "parent2pass");
        // The terms are opened and accepted before submitting, as the login form requires.
        click(login, R.id.lblTermInUserLogin);
        click(login, R.id.btnAcceptTermInLogin);
        click(login, R.id.btnSubmitInUserLogin);
        MainMenu other = openHome(nextStarted(login));
        pin = open(other, R.string.leave_request, PasscodeFragment.class);
        assertEquals("Enter passcode", text(pin.getView(), R.id.lblPasscodeHeader));
    }

    @Test
    public void forgotPinClearsItSoANewOneIsAsked() {
        server.rows("parents").get(0).put("app_passcode", "4321");
        MainMenu main = loginAsFather();
        Fragment pin = open(main, R.string.leave_request, PasscodeFragment.class);
        // The forgot link leaves MainMenu for ForgotPasscodeActivity, and the reset returns to a
        // new MainMenu.
        pin.getView().findViewById(R.id.lblForgotPasscode).performClick();
        ForgotPasscodeActivity forgot = follow(nextStarted(main));
        click(forgot, R.id.btnResetInForgotPasscode);
        main = openHome(nextStarted(forgot));
        assertEquals("Your passcode has been reset", ShadowToast.getTextOfLatestToast());
        // After the reset the PIN is "0" on the server and locally, and the next leave request
        // asks for a new PIN and its confirmation.
        assertEquals("0", server.rows("parents").get(0).get("app_passcode"));
        assertEquals(1, count("SELECT * FROM user WHERE app_passcode='0'"));
        pin = open(main, R.string.leave_request, PasscodeFragment.class);
        type(main, "2468");
        pin = nextPinScreen(main, pin);
        assertEquals(main.getString(R.string.reenter_passcode), text(pin.getView(), R.id.lblPasscodeHeader));
    }

    @Test
    public void myProfileShowsTheParentAndChildrenAndSavesEdits() {
        MainMenu main = loginAsFather();
        View v = open(main, R.string.my_profile, UserProfileFragment.class).getView();
        // Profile labels carry two leading spaces; waiting on the name also waits for the profile
        // request to finish.
        waitFor(() -> text(v, R.id.lblParentNameInUserProfile).equals("  Samir Nasser"));
        assertEquals("  0500000101", text(v, R.id.lblMobileInUserProfile));
        assertEquals("  samir.nasser@example.com", text(v, R.id.lblMailInUserProfile));
        LinearLayout kids = v.findViewById(R.id.llKidInUserProfile);
        assertEquals(2, kids.getChildCount());
        assertEquals("Adam Nasser", text(kids.getChildAt(0), R.id.ItemLblNameInUserProfile));
        assertEquals("Grade 5 - B", text(kids.getChildAt(0), R.id.ItemLblDetailsInUserProfile));

        click(main, R.id.llEditActionInUserProfile);
        assertEquals(View.VISIBLE, v.findViewById(R.id.llEditInUserProfile).getVisibility());
        EditText name = v.findViewById(R.id.etNameInUserProfile), mail = v.findViewById(R.id.etMailInUserProfile);
        // An empty name is refused with a toast before the email is even checked.
        name.setText("");
        click(main, R.id.btnInUserProfile);
        assertEquals(main.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        name.setText("Samir Haddad/Nasser");
        // An email with no top-level domain is refused, while the slash in the name is kept as
        // typed, as the check below shows.
        mail.setText("samir.haddad@example");
        click(main, R.id.btnInUserProfile);
        assertEquals(main.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());
        mail.setText("samir.haddad@example.com");
        ((EditText) v.findViewById(R.id.etMobileInUserProfile)).setText("0511111111");
        click(main, R.id.btnInUserProfile);
        waitFor(() -> text(v, R.id.lblParentNameInUserProfile).equals("  Samir Haddad/Nasser"));
        assertEquals("  samir.haddad@example.com", text(v, R.id.lblMailInUserProfile));
        assertEquals("  0511111111", text(v, R.id.lblMobileInUserProfile));
        // After a successful save the details view is visible again.
        assertEquals(View.VISIBLE, v.findViewById(R.id.llDetailsInUserProfile).getVisibility());
    }

    /** Picks the gallery for the child's photo and answers the picker with this result. */
    static void pickPhoto(MainMenu main, View kid, int result, Intent data) {
        // The upload control on a child's row opens a sheet; its gallery choice starts a picker
        // for a result, which is answered with the given code and data.
        kid.findViewById(R.id.ItemLlUploadInUserProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.ItemLLGallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChildPhotoIsUploadedAndShown() throws Exception {
        MainMenu main = loginAsFather();
        UserProfileFragment profile = open(main, R.string.my_profile, UserProfileFragment.class);
        LinearLayout kids = profile.getView().findViewById(R.id.llKidInUserProfile);
        waitFor(() -> kids.getChildCount() == 2);
        // A canceled pick with no data ends with the internet_alert toast.
        pickPhoto(main, kids.getChildAt(1), Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.internet_alert), ShadowToast.getTextOfLatestToast());

        File photo = new File(main.getCacheDir(), "maya.png");
        // Copies a PNG from the server's fixtures into the cache, so the picker can return a real
        // file URI.
        Files.copy(Paths.get("stubs/server/uploads/student/1/student1002.png"), photo.toPath());
        pickPhoto(main, kids.getChildAt(1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> main.getString(R.string.profile_updated_success).equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the upload against the second student under a .jpg name, even though a
        // PNG was picked.
        assertEquals("1/maya.jpg", server.rows("students").get(1).get("photo"));
        waitFor(() -> profile.getArrayPhoto().contains("1/maya.jpg"));
        // Fetching the stored path under Config.Image over HTTP and getting 200 shows the server
        // serves the uploaded file.
        HttpURLConnection served = (HttpURLConnection) new URL(Config.Image + profile.getArrayPhoto().get(1)).openConnection();
        assertEquals(200, served.getResponseCode());
    }

    @Test
    public void aPickedPhotoThatCannotBeReadOrSentIsRefused() throws Exception {
        MainMenu main = loginAsFather();
        LinearLayout kids = open(main, R.string.my_profile, UserProfileFragment.class).getView().findViewById(R.id.llKidInUserProfile);
        waitFor(() -> kids.getChildCount() == 2);
        // A content URI that no provider answers cannot be read, so the upload is refused with the
        // failed toast.
        pickPhoto(main, kids.getChildAt(0), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.example/1")));
        assertEquals(main.getString(R.string.failed), ShadowToast.getTextOfLatestToast());

        // Clearing toasts keeps the wait below from being met by the earlier failed toast.
        ShadowToast.reset();
        File photo = new File(main.getCacheDir(), "adam.png");
        Files.copy(Paths.get("stubs/server/uploads/student/1/student1002.png"), photo.toPath());
        unreachable(() -> {
            pickPhoto(main, kids.getChildAt(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            Dialog wait = ShadowDialog.getLatestDialog();
            waitFor(() -> main.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
            // After the failed upload the wait dialog must no longer be showing.
            assertEquals(false, wait.isShowing());
        });
    }

    @Test
    public void leavingMyProfileBeforeItLoads() {
        MainMenu main = loginAsFather();
        // Declared outside the block so the wait below can read the dialog after the lock is
        // released.
        Dialog wait;
        synchronized (server) { // the server answers once the screen is left
            openTile(main, R.string.my_profile);
            wait = ShadowDialog.getLatestDialog();
            // The back click happens while the profile request is still unanswered; afterwards the
            // dialog must close and home must resume.
            click(main, R.id.imgBackInMainMenu);
        }
        waitFor(() -> !wait.isShowing());
        waitFor(() -> shown(main) instanceof HomeFragment && shown(main).isResumed());
    }

    @Test
    public void childProfileShowsThePickedChildOrNoRecords() {
        MainMenu main = loginAsFather();
        View v = open(main, R.string.child_profile, ChildProfileFragment.class).getView();
        Spinner children = v.findViewById(R.id.spnSelectChild);
        // The spinner has three entries; indexes 1 and 2 pick the two children used below.
        assertEquals(3, children.getCount());
        children.setSelection(1);
        waitFor(() -> v.findViewById(R.id.llProfileDetailsInChildProfile).getVisibility() == View.VISIBLE);
        assertEquals("Adam Nasser", text(v, R.id.nametv));
        assertEquals("Grade 5 B", text(v, R.id.classtv));
        assertEquals("12", text(v, R.id.rolltv));
        assertEquals("Lina Nasser", text(v, R.id.mothernametv));
        assertEquals("O+", text(v, R.id.bloddgrouptv));
        // The address is shown as separate lines joined by newlines.
        assertEquals("14\nOlaya Street\nAl Olaya\nLandmark - Cedar Hill Mall\n12211", text(v, R.id.addresstv));
        assertEquals("0500000111", text(v, R.id.fathers_secondary_tv));

        // The server cannot be reached: the first child's profile is not shown as the second's.
        unreachable(() -> {
            children.setSelection(2);
            waitFor(() -> v.findViewById(R.id.llNoRecordsInChildProfile).getVisibility() == View.VISIBLE
                    && !ShadowDialog.getLatestDialog().isShowing());
        });
        assertEquals(View.GONE, v.findViewById(R.id.llProfileDetailsInChildProfile).getVisibility());

        // The first child is reselected so its details show again, making the next hide
        // meaningful.
        children.setSelection(1);
        waitFor(() -> v.findViewById(R.id.llProfileDetailsInChildProfile).getVisibility() == View.VISIBLE);
        // With the second student removed from the server, picking that child must show no records
        // instead of the details.
        server.rows("students").removeIf(s -> "1002".equals(s.get("student_id")));
        children.setSelection(2);
        waitFor(() -> v.findViewById(R.id.llNoRecordsInChildProfile).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v.findViewById(R.id.llProfileDetailsInChildProfile).getVisibility());
    }

    @Test
    public void requestCornerListsContactsOnlyInsideChatTime() {
        // A one-second window at midnight, so the tile is almost always outside chat time and
        // shows an alert naming the window while home stays shown.
        server.rows("settings").get(0).put("chat_time", "00:00:00,00:00:01");
        MainMenu main = loginAsFather();
        openTile(main, R.string.request_corner);
        assertEquals("CHAT TIME IS BETWEEN 00:00:00 AND 00:00:01", alertMessage());
        assertTrue(shown(main) instanceof HomeFragment);

        server.rows("settings").get(0).put("chat_time", "00:00:00,23:59:59");
        // A new MainMenu is opened after widening the window to the whole day, so the tile checks
        // the changed chat time.
        main = openHome(new Intent(main, MainMenu.class));
        openTile(main, R.string.request_corner);
        ContactListActivity contacts = follow(nextStarted(main));
        ListView list = contacts.findViewById(R.id.lstContactsInContactList);
        waitFor(() -> list.getAdapter() != null);
        // Four contacts, each shown as a name followed by a role in parentheses.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Noura Haddad (Admin)", list.getAdapter().getItem(0));
        assertEquals("Rania Aziz (Teacher)", list.getAdapter().getItem(3));
    }
}
