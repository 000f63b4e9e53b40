/*
 * Robolectric tests for the home-time screens: child status with its periodic poll, the encrypted
 * school QR code, the arrival announcement, the geo-fence alarm and its service, pickup
 * assignment, family details and the account. Tests log in as the father or the mother and open a
 * tile, then follow the started activity. Server state is read and changed through `server.rows`,
 * and the phone's stored tables are checked with `count` queries. Time-driven behaviour is
 * exercised by advancing the main looper. Location permissions are granted before each test, and
 * the QR key system properties are cleared after each one.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.hometime.AccountActivity;
import obretec.valuetech.parentapp_qimam.hometime.ChildInfoActivity;
import obretec.valuetech.parentapp_qimam.hometime.MainActivity;
import obretec.valuetech.parentapp_qimam.hometime.UsersActivity;
import obretec.valuetech.parentapp_qimam.service.CheckGeoService;

/** Home time: child status and its poll, the school QR, "I have arrived", the geo-fence, pickup assignment, family users, account. */
public class HometimeTest extends AppTestBase {

    /**
     * Granted before each test so the status screens and the geo service can read location without
     * a permission prompt.
     */
    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * System properties are shared by the whole JVM, so a key set by one test would otherwise stay
     * set for the tests after it.
     */
    @After
    public void clearKey() {
        System.clearProperty("school.qr.key");
        System.clearProperty("school.qr.iv");
    }

    /**
     * User id 2 is the mother; her login shows the screens as a parent who is not the father.
     */
    static MainMenu loginAsMother() {
        return loginAs(2, "lina.nasser@example.com", "mother123");
    }

    /**
     * T is inferred from the assignment target, so a wrong target type only fails at the cast
     * inside follow.
     */
    static <T extends android.app.Activity> T open(MainMenu main, int tile) {
        openTile(main, tile);
        return follow(nextStarted(main));
    }

    static Map<String, Object> pickup(String studentId) {
        // Returns the first pickup row of that student; Optional.get throws if the server has
        // none.
        return server.rows("pickups").stream().filter(r -> studentId.equals(r.get("student_id"))).findFirst().get();
    }

    /** Opens the child status screen and waits for its first cards and its schools. */
    static MainActivity openStatus(MainMenu main) {
        // The status screen is a separate activity started from its tile.
        MainActivity a = open(main, R.string.child_status);
        LinearLayout list = a.findViewById(R.id.llStudentListHolder);
        // The spinner must hold more than one entry so position 1, which the QR test reads,
        // exists.
        waitFor(() -> list.getChildCount() > 0 && ((Spinner) a.findViewById(R.id.spnSchoolInMain)).getCount() > 1);
        return a;
    }

    /**
     * Checks the card of the status-module child, the stored children, and the status change the
     * 10-second poll brings in.
     */
    @Test
    public void childStatusShowsTheStatusModuleChildrenAndPollsEvery10Seconds() {
        MainActivity a = openStatus(loginAsFather());
        LinearLayout list = a.findViewById(R.id.llStudentListHolder);
        // Only Adam belongs to the child-status module (belongs_to "2").
        assertEquals(1, list.getChildCount());
        View card = list.getChildAt(0);
        assertEquals("Adam Nasser", text(card, R.id.lblChildNameInItem));
        assertEquals(a.getString(R.string.gate_number) + " : 2", text(card, R.id.lblChildGateNumberInItem));
        assertEquals("Grade 5 B", text(card, R.id.lblChildClassSectionInItem));
        // Both children of school 1 are stored on the phone even though only one card is shown.
        assertEquals(2, count("SELECT * FROM child_list WHERE school_id='1'"));

        // Status "3" is the server value that the screen shows as gone with parent.
        pickup("1001").put("student_status", "3");
        // Advancing the main looper 10 seconds runs the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> text(list.getChildAt(0), R.id.lblChildStatusInItem).endsWith(a.getString(R.string.child_went_with_parent)));
        // The geo banner changes along with the child's status.
        assertEquals(a.getString(R.string.have_safe_trip), text(a.getWindow().getDecorView(), R.id.lblGeoTriggerStatus));
    }

    /**
     * Reads the QR bitmap back, decodes it, and decrypts its text with the same key and IV.
     */
    @Test
    public void schoolQrHoldsTheEncryptedParentCode() throws Exception {
        // Each value is 16 ASCII characters, so the key is 128-bit AES and the IV fills the 16
        // bytes CBC needs.
        System.setProperty("school.qr.key", "hometime-test-k1");
        System.setProperty("school.qr.iv", "hometime-test-iv");
        MainActivity a = openStatus(loginAsFather());
        Spinner schools = a.findViewById(R.id.spnSchoolInMain);
        assertEquals("Cedar Hill School", schools.getItemAtPosition(1));
        ImageView qr = a.findViewById(R.id.imgQRCode);
        schools.setSelection(1);
        // The QR is drawn only once a school is chosen, so the test waits for a bitmap drawable.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        // Only the parents' code (qr_for "1") is kept.
        assertEquals(1, count("SELECT * FROM qrAuth WHERE auth_code='CH-PARENT-7F3A' AND school_id='1'"));
        // The table holds no other codes.
        assertEquals(1, count("SELECT * FROM qrAuth"));

        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The pixels feed zxing directly; the decoded text is the hex of the ciphertext.
        String hex = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // Two hex digits per byte, so the byte array is half the text's length.
        byte[] data = new byte[hex.length() / 2];
        // Each pair is parsed as base 16 and narrowed to a byte, e.g. "ff" gives 255, which is
        // stored as -1.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // PKCS5 padding must match the encryption side for doFinal to strip the padding instead of
        // throwing.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("hometime-test-k1".getBytes("UTF-8"), "AES"),
                new IvParameterSpec("hometime-test-iv".getBytes("UTF-8")));
        // The plaintext is the parents' auth code followed by two more fields joined with "-".
        assertEquals("CH-PARENT-7F3A-1-1", new String(cipher.doFinal(data), "UTF-8"));
    }

    /**
     * Covers the branch choice, the announcement to the teacher, the status the next poll shows,
     * and a repeated tap.
     */
    @Test
    public void arrivalIsRecordedAndTheChildWaits() {
        MainActivity a = openStatus(loginAsFather());
        click(a, R.id.rlIHaveArrived);
        AlertDialog branches = ShadowAlertDialog.getLatestAlertDialog();
        // Branch list entries are formatted as "id-name".
        assertEquals("1-Cedar Hill Main Branch", branches.getListView().getAdapter().getItem(0));
        shadowOf(branches).clickOnItem(0);
        TextView banner = a.findViewById(R.id.lblGeoTriggerStatus);
        waitFor(() -> a.getString(R.string.alert_sent_to_teacher).equals(banner.getText().toString()));
        assertEquals(a.getString(R.string.arrived_at) + " Cedar Hill Main Branch", ((TextView) a.findViewById(R.id.lblArrivedStatus)).getText().toString());
        // Both children of the branch are picked up by the father; both now wait.
        assertEquals(2, server.rows("announcements").size());
        // The second child, also picked up by the father, is set to waiting on the server.
        assertEquals("1", pickup("1002").get("student_status"));
        assertEquals(0, count("SELECT * FROM branchLocations"));

        LinearLayout list = a.findViewById(R.id.llStudentListHolder);
        // The next poll brings the new waiting status into the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> text(list.getChildAt(0), R.id.lblChildStatusInItem).endsWith(a.getString(R.string.child_waiting)));

        // The branch was announced; a second tap says so.
        click(a, R.id.rlIHaveArrived);
        // The second tap is refused with an alert instead of a new announcement.
        assertEquals(a.getString(R.string.alert_alrady_sent_to_teacher), alertMessage());
    }

    /**
     * Sets up two branches so that one arrival succeeds and a later one goes unanswered.
     */
    @Test
    public void arrivalThatGetsNoReplyAfterOneThatWasSentIsNotTakenAsSent() {
        // A mutable HashMap is needed because later code may write to the row, and Map.of rows are
        // immutable.
        server.rows("branches").add(new HashMap<>(Map.of("branch_id", "2", "school_id", "1", "name", "Cedar Hill Girls Branch")));
        MainMenu main = loginAsFather();
        // The move happens after login, so the phone's stored data still has the child in the main
        // branch.
        server.rows("students").get(1).put("branch_id", "2"); // Maya moves to the second branch
        MainActivity a = openStatus(main);
        click(a, R.id.rlIHaveArrived);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the main branch
        // The main branch's stored locations are removed once its announcement goes through.
        waitFor(() -> count("SELECT * FROM branchLocations WHERE branch_id='1'") == 0);
        // Lets the first request finish fully before the server becomes unreachable.
        settle();

        // Only the unannounced branch is offered; with no reply, the app shows the no-child alert
        // and keeps the branch.
        unreachable(() -> {
            click(a, R.id.rlIHaveArrived);
            AlertDialog branches = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("2-Cedar Hill Girls Branch", branches.getListView().getAdapter().getItem(0));
            shadowOf(branches).clickOnItem(0);
            waitFor(() -> a.getString(R.string.no_child_assigned).equals(alertMessage()));
        });
        // The unanswered branch keeps its stored location row, so it is not treated as announced.
        assertEquals(1, count("SELECT * FROM branchLocations WHERE branch_id='2'"));
    }

    /**
     * Checks that the no-child alert is shown once, not again on each poll.
     */
    @Test
    public void noChildOfTheModuleIsToldOnceAndNotOnEveryPoll() {
        MainMenu main = loginAsFather();
        // Status "1" moves the only status-module child out of that module.
        server.rows("students").get(0).put("belongs_to", "1"); // Adam leaves the child-status module
        MainActivity a = open(main, R.string.child_status);
        waitFor(() -> a.getString(R.string.no_child_found).equals(alertMessage()));
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        // A full poll period passes, then settle lets any follow-up work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        // Identity comparison shows no new alert dialog was created by the poll.
        assertTrue(told == ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Checks that a child enrolled on the server after login, and so not stored on the phone, does
     * not break either list.
     */
    @Test
    public void aChildNotStoredOnThePhoneLeavesTheOthersListed() {
        MainMenu main = loginAsFather();
        // Copied into a LinkedHashMap so the changes leave the original row untouched.
        Map<String, Object> sami = new LinkedHashMap<>(server.rows("students").get(0));
        sami.put("student_id", "1003");
        sami.put("student_code", "STU1003");
        sami.put("name", "Sami Nasser");
        sami.put("belongs_to", "1");
        server.rows("students").add(0, sami); // enrolled after this login
        // The child list shows only the one stored child.
        ChildInfoActivity c = open(main, R.string.child_list);
        LinearLayout list = c.findViewById(R.id.llStudentListHolder);
        // Waiting for exactly one card shows the unstored child added no card.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Adam Nasser", text(list.getChildAt(0), R.id.lblChildNameInChildInfo));

        c.onBackPressed();
        // openHome returns to the main menu through the intent the back press started.
        MainActivity a = openStatus(openHome(nextStarted(c)));
        assertEquals("Adam Nasser", text(((LinearLayout) a.findViewById(R.id.llStudentListHolder)).getChildAt(0), R.id.lblChildNameInItem));
    }

    /**
     * Checks that the mother, who picks up no child, is refused on arrival and that an offline tap
     * does nothing.
     */
    @Test
    public void arrivalOfSomeoneWhoPicksUpNoChildIsRefusedAndOfflineTapDoesNothing() {
        MainActivity a = openStatus(loginAsMother());
        click(a, R.id.rlIHaveArrived);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> a.getString(R.string.no_child_assigned).equals(alertMessage()));
        assertTrue(server.rows("announcements").isEmpty());
        // The child's status stays at "0" and no announcement is made.
        assertEquals("0", pickup("1001").get("student_status"));
        assertEquals(2, count("SELECT * FROM branchLocations WHERE branch_id='1'"));

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        offline(true);
        click(a, R.id.rlIHaveArrived);
        // Offline, the tap opens no new dialog.
        assertTrue(last == ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Checks the daily alarm the stored pickups schedule and the geo service it starts, run from
     * inside the fence.
     */
    @Test
    public void geoFenceAlarmRunsTheServiceWhichAnnouncesTheArrivalInsideTheFence() {
        // A late end time keeps every pickup open whenever the test runs.
        for (Map<String, Object> p : server.rows("pickups"))
            p.put("end_time", "23:59:59");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.7747); // about 50 m from the branch, inside its 150 m fence
        here.setLongitude(46.7389);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        MainActivity a = openStatus(loginAsFather());
        // The alarm is set from the children already stored, so on the screen's next opening.
        a.onBackPressed();
        openStatus(openHome(nextStarted(a)));
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires at 22:59, an hour before the 23:59:59 end time, and repeats daily.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The saved intent of the alarm's PendingIntent must start CheckGeoService.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CheckGeoService.class.getName(), fired.getComponent().getClassName());

        // The service is built with the alarm's own intent and given one start command.
        Robolectric.buildService(CheckGeoService.class, fired).create().startCommand(0, 1);
        // Both children are announced and the service clears its started flag when done.
        waitFor(() -> server.rows("announcements").size() == 2 && !Config.isServiceStarted);
        assertEquals("1", pickup("1001").get("student_status"));
        assertEquals(0, count("SELECT * FROM branchLocations"));
    }

    /**
     * Walks one assignment to the mother and its revocation back to the father.
     */
    @Test
    public void fatherAssignsAndRevokesThePickupPerson() {
        ChildInfoActivity a = open(loginAsFather(), R.string.child_list);
        LinearLayout list = a.findViewById(R.id.llStudentListHolder);
        waitFor(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        assertEquals("Adam Nasser", text(card, R.id.lblChildNameInChildInfo));
        // The card shows the current pickup person and the pickup end time.
        assertEquals(a.getString(R.string.assigned_to) + " : " + a.getString(R.string.father), text(card, R.id.lblAssignedToInChildInfo));
        assertEquals(a.getString(R.string.end_time) + " : 13:30:00", text(card, R.id.lblEndTimeInChildInfo));

        // Tapping assign reveals the pickup person spinner.
        card.findViewById(R.id.llAssignRevokeInChildInfo).performClick();
        Spinner who = card.findViewById(R.id.spnUserTypeInChildInfo);
        assertEquals(View.VISIBLE, who.getVisibility());
        who.setSelection(2, false); // reported once, after the layout, as on a device (Robolectric's setSelection(2) reports it twice)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 2 stores pickup_by "2"; the list rebuilds, so the card at index 0 is a new
        // view.
        waitFor(() -> "2".equals(pickup("1001").get("pickup_by")) && list.getChildAt(0) != card);
        View mother = list.getChildAt(0);
        assertEquals(a.getString(R.string.assigned_to) + " : " + a.getString(R.string.mother), text(mother, R.id.lblAssignedToInChildInfo));
        assertEquals(a.getString(R.string.revoke), text(mother, R.id.lblAssignRevoke));

        // On an assigned card the same control revokes, which sets pickup_by back to "1".
        mother.findViewById(R.id.llAssignRevokeInChildInfo).performClick();
        waitFor(() -> "1".equals(pickup("1001").get("pickup_by")) && list.getChildAt(0) != mother);
        assertEquals(a.getString(R.string.assign), text(list.getChildAt(0), R.id.lblAssignRevoke));
    }

    /**
     * Checks that a pickup change fails when the server has no pickup row for the child.
     */
    @Test
    public void pickupChangeOfAChildTheServerLacksFails() {
        ChildInfoActivity a = open(loginAsFather(), R.string.child_list);
        LinearLayout list = a.findViewById(R.id.llStudentListHolder);
        waitFor(() -> list.getChildCount() == 1);
        // Removing the pickup row makes the change that follows fail.
        server.rows("pickups").remove(pickup("1001"));
        list.getChildAt(0).findViewById(R.id.llAssignRevokeInChildInfo).performClick();
        ((Spinner) list.getChildAt(0).findViewById(R.id.spnUserTypeInChildInfo)).setSelection(3);
        // The failure is shown as a toast.
        waitFor(() -> a.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Edits the mother's name and mobile as the father and checks both stores.
     */
    @Test
    public void fatherEditsTheMothersDetails() {
        UsersActivity a = open(loginAsFather(), R.string.users);
        EditText name = a.findViewById(R.id.edtParent1Name);
        waitFor(() -> "Lina Nasser".equals(name.getText().toString()));
        assertEquals("Karim Nasser", ((EditText) a.findViewById(R.id.edtParent2Name)).getText().toString());
        // The stored user row also carries the driver's name and mobile.
        assertEquals(1, count("SELECT * FROM user WHERE driver_name='Omar Haddad' AND driver_mobile='0500000701'"));

        name.setText("Lina Haddad");
        ((EditText) a.findViewById(R.id.edtParent1Mobile)).setText("0500000999");
        click(a, R.id.btnParent1SubmitInUsers);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && a.getString(R.string.details_updated).equals(alertMessage()));
        // Index 0 is the family's parents row, where both edited fields land.
        Map<String, Object> parent = server.rows("parents").get(0);
        assertEquals("Lina Haddad", parent.get("mother_name"));
        assertEquals("0500000999", parent.get("mother_mobile"));
        // The photo field is kept unchanged when no new photo is chosen.
        assertEquals("parentmother1.png", parent.get("mother_photo"));
        waitFor(() -> count("SELECT * FROM user WHERE mother_name='Lina Haddad'") == 1);
    }

    /**
     * Checks that a pickup revoke and a details send fail when the server does not reply, even
     * after earlier sends succeeded.
     */
    @Test
    public void sendsThatGetNoReplyAfterOnesThatWentThroughFail() {
        MainMenu main = loginAsFather();
        ChildInfoActivity c = open(main, R.string.child_list);
        LinearLayout list = c.findViewById(R.id.llStudentListHolder);
        waitFor(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        card.findViewById(R.id.llAssignRevokeInChildInfo).performClick();
        ((Spinner) card.findViewById(R.id.spnUserTypeInChildInfo)).setSelection(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> "2".equals(pickup("1001").get("pickup_by")) && list.getChildAt(0) != card);
        // Inside unreachable, the revoke gets no reply and shows the failed toast.
        unreachable(() -> {
            list.getChildAt(0).findViewById(R.id.llAssignRevokeInChildInfo).performClick(); // revoke
            waitFor(() -> c.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
        });

        c.onBackPressed();
        UsersActivity a = open(openHome(nextStarted(c)), R.string.users);
        waitFor(() -> "Lina Nasser".equals(((EditText) a.findViewById(R.id.edtParent1Name)).getText().toString()));
        click(a, R.id.btnParent1SubmitInUsers);
        waitFor(() -> a.getString(R.string.details_updated).equals(alertMessage()));
        // Lets the successful update finish before the unreplied send.
        settle();
        // Clears the failed toast from the revoke, so the later check can only match a new one.
        ShadowToast.reset();
        unreachable(() -> {
            click(a, R.id.btnParent2SubmitInUsers);
            waitFor(() -> a.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    /**
     * Checks that an empty name or mobile is refused on the field, with no alert and no server
     * change.
     */
    @Test
    public void emptyNameOrMobileIsRefused() {
        UsersActivity a = open(loginAsFather(), R.string.users);
        EditText name = a.findViewById(R.id.edtParent1Name);
        EditText mobile2 = a.findViewById(R.id.edtParent2Mobile);
        waitFor(() -> name.getText().length() > 0);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        name.setText("");
        click(a, R.id.btnParent1SubmitInUsers);
        // The field error is set locally, before any request is made.
        assertEquals(a.getString(R.string.fields_empty), name.getError().toString());
        mobile2.setText("");
        click(a, R.id.btnParent2SubmitInUsers);
        assertEquals(a.getString(R.string.fields_empty), mobile2.getError().toString());
        // No dialog was shown and both server fields keep their values.
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Lina Nasser", server.rows("parents").get(0).get("mother_name"));
        assertEquals("0500000103", server.rows("parents").get(0).get("guardian_mobile"));

    }

    /**
     * Checks that the mother sees pickups and family details read-only.
     */
    @Test
    public void theMotherOnlyReadsPickupsAndFamily() {
        ChildInfoActivity c = open(loginAsMother(), R.string.child_list);
        LinearLayout list = c.findViewById(R.id.llStudentListHolder);
        waitFor(() -> list.getChildCount() == 1);
        // The mother gets no assign or revoke control.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.llAssignRevokeInChildInfo).getVisibility());

        c.onBackPressed();
        UsersActivity m = open(openHome(nextStarted(c)), R.string.users);
        EditText father = m.findViewById(R.id.edtParent1Name);
        waitFor(() -> "Samir Nasser".equals(father.getText().toString()));
        // The father's fields are disabled and their submit button is hidden for her.
        assertFalse(father.isEnabled());
        assertEquals(View.GONE, m.findViewById(R.id.btnParent1SubmitInUsers).getVisibility());
        assertEquals("Karim Nasser", ((EditText) m.findViewById(R.id.edtParent2Name)).getText().toString());
    }

    /**
     * Checks the account screen against the server when online, and its stored copy when offline.
     */
    @Test
    public void accountShowsTheServersDetailsOrTheStoredOnesOffline() {
        server.rows("parents").get(0).put("mobile", "0500000555");
        MainMenu main = loginAsFather();
        AccountActivity a = open(main, R.string.acc_details);
        TextView mobile = a.findViewById(R.id.lblMobileInAccount);
        waitFor(() -> "0500000555".equals(mobile.getText().toString()));
        assertEquals("samir.nasser@example.com", ((TextView) a.findViewById(R.id.lblEmailInAccount)).getText().toString());
        assertEquals(a.getString(R.string.father), ((TextView) a.findViewById(R.id.lblUserTypeInAccount)).getText().toString());
        assertEquals("Adam Nasser, Maya Nasser", ((TextView) a.findViewById(R.id.lblChildrenInAccount)).getText().toString());
        // The details from the server are also written to the stored user row.
        assertEquals(1, count("SELECT * FROM user WHERE mobile='0500000555'"));

        // This later server change must not show while offline.
        server.rows("parents").get(0).put("mobile", "0500000666");
        offline(true);
        a.onBackPressed();
        AccountActivity off = open(openHome(nextStarted(a)), R.string.acc_details);
        // Offline, the screen shows the internet alert and the last stored mobile.
        assertEquals(a.getString(R.string.internet_alert), alertMessage());
        assertEquals("0500000555", ((TextView) off.findViewById(R.id.lblMobileInAccount)).getText().toString());
    }
}
