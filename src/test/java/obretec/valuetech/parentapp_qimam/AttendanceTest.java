/*
 * Drives the attendance, leave, mark-absent and bus-attendance screens end to end under
 * Robolectric, against the seeded school server that AppTestBase starts once and resets before
 * every test. Each test first edits server rows (moving seeded dates to today, moving children in
 * or out of modules), then logs in, opens a home tile and works its ViewPager pages, spinners,
 * pickers and PIN pad. It asserts on view texts, visibilities, drawable resource ids, alert and
 * toast messages, server rows and the app's local SQLite tables. The helpers at the bottom wrap
 * these repeated steps; most of them idle the main looper after a tap, and results from the app's
 * AsyncTasks are awaited with waitFor.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import obretec.valuetech.parentapp_qimam.PasscodeLib.PassCodeView;
import obretec.valuetech.parentapp_qimam.commonclass.Config;

/** Attendance, leave behind the PIN gate, marking absent and bus attendance, from the home tiles. */
public class AttendanceTest extends AppTestBase {
    /**
     * Computed once when the class loads, in ISO form such as 2024-03-05; toToday writes this form
     * into att_date, and the mark-absent tests find the app's own rows by comparing att_date with
     * it.
     */
    static final String TODAY = LocalDate.now().toString();

    /**
     * Config.previousPin is static and so outlives a single test; it is set back to "0" before
     * each test so a PIN typed in an earlier test does not carry into the gate.
     */
    @Before
    public void noPinYet() {
        Config.previousPin = "0";
    }

    // ------------------------------------------------------------ attendance

    @Test
    public void todayTabShowsTheDaysStatusThenPeriodsThenNoRecords() {
        // The Today tab is given these three rows by moving their dates to today; later in this
        // test the second child's rows are removed to reach the no-records case.
        toToday("attendance", "attendance_id", "3", "5", "6");
        MainMenu main = loginAsFather();
        openTile(main, R.string.attendance);
        Fragment att = shown(main);
        // lblMainHeader is a static field of MainMenu, so the header is read without going through
        // the activity instance.
        assertEquals("Attendance", MainMenu.lblMainHeader.getText().toString());
        ViewPager pager = att.getView().findViewById(R.id.Vpager);
        // The three page titles are joined with spaces so that a single assertion checks both the
        // names and the order of the tabs.
        assertEquals("Today Monthly Absentees", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        // The ViewPager builds its pages after the tile opens, so page() polls the hub's child
        // fragments until a DailyAttFragment with a view exists.
        View daily = page(att, DailyAttFragment.class).getView();
        Spinner child = daily.findViewById(R.id.spnChildNameInDailyAttend);
        // Position 0 is used in this test only to move the selection off a child, so that choosing
        // the same child again starts a fresh fetch.
        assertEquals(3, child.getCount());

        select(child, 1); // Adam: a whole-day row
        View day = daily.findViewById(R.id.rlDailyAttendanceContentInDA);
        // The status fetch runs on an AsyncTask, and the whole-day block becomes visible only once
        // that task delivers its result.
        waitFor(() -> day.getVisibility() == View.VISIBLE);
        assertEquals("Child arrived @ 07:50 AM", text(daily, R.id.lblStatusInDA));
        // The shadow's getCreatedFromResId gives the resource the ImageView's drawable was loaded
        // from, so the icon is compared by resource id and not by pixels.
        assertEquals(R.mipmap.ic_present_half, shadowOf(((ImageView) daily.findViewById(R.id.imgStatusInDA)).getDrawable()).getCreatedFromResId());

        select(child, 2); // Maya: period rows
        LinearLayout periods = daily.findViewById(R.id.llClassAttendanceHolderInDA);
        // Both the row count and the holder's visibility are awaited, since the rows may be added
        // before the holder is shown.
        waitFor(() -> periods.getChildCount() == 2 && periods.getVisibility() == View.VISIBLE);
        // Switching to the second child must hide the whole-day block, so a view left over from
        // the first child cannot make the test pass.
        assertEquals(View.GONE, day.getVisibility());
        assertEquals("Mathematics Present 08:00 AM", row(periods.getChildAt(0), R.id.lblSubjectInDAItem, R.id.lblStatusInDAItem, R.id.lblTimetInDAItem));
        // The Science row has an empty time, so row() joins "Science", "Absent" and "" into a
        // string that ends in a space.
        assertEquals("Science Absent ", row(periods.getChildAt(1), R.id.lblSubjectInDAItem, R.id.lblStatusInDAItem, R.id.lblTimetInDAItem));
        assertEquals(main.getColor(R.color.red_color), ((TextView) periods.getChildAt(1).findViewById(R.id.lblStatusInDAItem)).getCurrentTextColor());

        // The list returned by server.rows is edited in place, so the next fetch no longer sees
        // the second child's attendance and the server does not need a restart.
        server.rows("attendance").removeIf(r -> "1002".equals(r.get("student_id")));
        // setSelection on the position already selected starts no new selection, so the spinner
        // goes to 0 first to force a fresh fetch for position 2.
        select(child, 0);
        select(child, 2);
        waitFor(() -> daily.findViewById(R.id.llNoRecordsInDA).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, daily.findViewById(R.id.llAttendanceDetailsInDA).getVisibility());

        // back() sends a Back key to the screen's view and then waits until the home fragment is
        // shown again.
        back(main, att);
    }

    @Test
    public void monthlyTabListsTheChosenMonthsDays() {
        // attendancePage opens the attendance tile only if it is not already shown, then switches
        // the pager to tab 1, the monthly report.
        Fragment host = attendancePage(loginAsFather(), 1, MonthlyAttFragment.class);
        View monthly = host.getView();
        select(monthly.findViewById(R.id.spnChildNameInMonthlyAttend), 1);
        // The month is zero-based in pickMonth, so 2 means March; the label then reads "03/24"
        // followed by a space.
        pickMonth(host, 2, 2024);
        assertEquals("03/24 ", text(monthly, R.id.lblMonthsInMonthlyAttend));
        // The click is not followed by idle(); the waitFor below runs the looper until the
        // report's three rows and its details block are present.
        monthly.findViewById(R.id.btnSubmitInMonthlyAttend).performClick();
        LinearLayout days = monthly.findViewById(R.id.llAttendanceMonthlyReport);
        waitFor(() -> days.getChildCount() == 3 && monthly.findViewById(R.id.llDetailsInAttendanceMonthlyReport).getVisibility() == View.VISIBLE);
        // Each string is the date label and the time label joined by row(); the time label itself
        // holds the in time, "|" and the out time, with "-" where no time was recorded.
        String[] expected = {"04 Mar 07:45 AM | 01:30 PM", "05 Mar - | -", "06 Mar 07:50 AM | -"};
        // Pairs of in and out icons per day: a check for a recorded time, a close icon on the day
        // with neither time, and ic_att_not_taken for the out status of the day that has only an
        // in time.
        int[][] icons = {{R.mipmap.new_check_circle_outline, R.mipmap.new_check_circle_outline},
                {R.mipmap.new_close_circle_outline, R.mipmap.new_close_circle_outline},
                {R.mipmap.new_check_circle_outline, R.mipmap.ic_att_not_taken}};
        for (int i = 0; i < 3; i++) {
            View d = days.getChildAt(i);
            assertEquals(expected[i], row(d, R.id.lblDateInAttendance, R.id.lblTImeInAttendance));
            assertEquals(icons[i][0], shadowOf(((ImageView) d.findViewById(R.id.imgInStatusInAttendance)).getDrawable()).getCreatedFromResId());
            assertEquals(icons[i][1], shadowOf(((ImageView) d.findViewById(R.id.imgOutStatusInAttendance)).getDrawable()).getCreatedFromResId());
            // Only the last day row hides its separator line, so the row at i == 2 expects GONE
            // and the others VISIBLE.
            assertEquals(i == 2 ? View.GONE : View.VISIBLE, d.findViewById(R.id.lblLineInAttendance).getVisibility());
        }
    }

    @Test
    public void monthlyTabNeedsAMonthAndANetworkAndMayFindNoDays() {
        Fragment host = attendancePage(loginAsFather(), 1, MonthlyAttFragment.class);
        View monthly = host.getView();
        select(monthly.findViewById(R.id.spnChildNameInMonthlyAttend), 2); // Maya has period rows only
        // Submitting before a month is chosen is refused; the refusal appears as an error set on
        // the month label and no fetch is made.
        click(monthly, R.id.btnSubmitInMonthlyAttend);
        assertEquals("Select month", ((TextView) monthly.findViewById(R.id.lblMonthsInMonthlyAttend)).getError().toString());

        pickMonth(host, 2, 2024);
        // offline(true) clears the active network, so the app's connectivity check fails before
        // any request and it shows the internet_alert dialog.
        offline(true);
        click(monthly, R.id.btnSubmitInMonthlyAttend);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.internet_alert), alertMessage());
        offline(false);
        // Once the network is back, the same month is fetched and no day rows come back for this
        // child, so the no-records block is shown.
        click(monthly, R.id.btnSubmitInMonthlyAttend);
        waitFor(() -> monthly.findViewById(R.id.llNoRecordsInAttendanceMonthlyReport).getVisibility() == View.VISIBLE);
    }

    @Test
    public void reportsFetchTheChosenChildWhenTheModuleLeavesAnEarlierChildOut() {
        row("students", "student_id", "1001").put("belongs_to", "3"); // Adam is in neither module
        row("students", "student_id", "1002").put("belongs_to", "1,2"); // Maya is in both
        row("attendance", "attendance_id", "7").put("class_routine_id", ""); // Maya's whole day of 5 March
        row("bus_attendance", "att_id", "3").put("student_id", "1002"); // and her pickup that day
        MainMenu main = loginAsFather();
        Fragment host = attendancePage(main, 1, MonthlyAttFragment.class);
        View monthly = host.getView();
        // The first child is left out of both modules, so the only child in the spinner sits at
        // position 1; the report must be fetched for that listed child and not for whoever holds
        // that index in the full family list.
        select(monthly.findViewById(R.id.spnChildNameInMonthlyAttend), 1); // Maya, the only child listed
        pickMonth(host, 2, 2024);
        click(monthly, R.id.btnSubmitInMonthlyAttend);
        LinearLayout days = monthly.findViewById(R.id.llAttendanceMonthlyReport);
        waitFor(() -> monthly.findViewById(R.id.llDetailsInAttendanceMonthlyReport).getVisibility() == View.VISIBLE);
        // Only the row whose class_routine_id was cleared is listed; the period rows of the same
        // child do not appear in the monthly report.
        assertEquals(1, days.getChildCount());
        assertEquals("05 Mar - | -", row(days.getChildAt(0), R.id.lblDateInAttendance, R.id.lblTImeInAttendance));

        // The test returns to the home tiles before opening the bus tile, because busReport opens
        // that tile from home.
        back(main, shown(main));
        Fragment screen = busReport(main);
        View report = screen.getView();
        select(report.findViewById(R.id.spnChildNameInBusMonthlyAttend), 1); // Maya again
        pickBusDates(screen, "2024-03-01", "2024-03-31");
        click(report, R.id.btnSubmitInBusMonthlyAttend);
        LinearLayout trips = report.findViewById(R.id.llAttendanceHolderInBusMonthlyAttend);
        waitFor(() -> report.findViewById(R.id.llAttendanceDetailsInBusMonthlyAttend).getVisibility() == View.VISIBLE);
        assertEquals(1, trips.getChildCount());
        // The bus row moved to this child is the only trip in March, which shows that the bus
        // report also fetched for the chosen child.
        assertEquals("05 March 2024 Pickup", row(trips.getChildAt(0), R.id.lblDateInPreviewAttendance, R.id.lblTripTypeInPreviewAttendance));
    }

    @Test
    public void monthlyTabWithNoChildInTheModuleSendsNothing() {
        row("modules", "name", "attendance").put("belongs_to", "3"); // no child has it
        Fragment host = attendancePage(loginAsFather(), 1, MonthlyAttFragment.class);
        View monthly = host.getView();
        // With the module given to no child of this parent, the child spinner is empty.
        assertEquals(0, ((Spinner) monthly.findViewById(R.id.spnChildNameInMonthlyAttend)).getCount());
        pickMonth(host, 2, 2024);
        click(monthly, R.id.btnSubmitInMonthlyAttend);
        // A submit with no child sends no request, so neither the report nor the no-records block
        // is made visible.
        assertEquals(View.GONE, monthly.findViewById(R.id.llNoRecordsInAttendanceMonthlyReport).getVisibility());
    }

    @Test
    public void aFailedFetchShowsNoRecordsInsteadOfTheEarlierReport() {
        // Moving rows 5 and 6 to today gives the second child period rows on the Today tab, which
        // gives the failure a filled report to replace.
        toToday("attendance", "attendance_id", "5", "6");
        MainMenu main = loginAsFather();
        View daily = attendancePage(main, 0, DailyAttFragment.class).getView();
        select(daily.findViewById(R.id.spnChildNameInDailyAttend), 2); // Maya's periods
        waitFor(() -> daily.findViewById(R.id.llAttendanceDetailsInDA).getVisibility() == View.VISIBLE);
        // The attendance screen is still shown, so attendancePage only switches tabs and the daily
        // page kept in the pager stays alive for the later selection.
        Fragment host = attendancePage(main, 1, MonthlyAttFragment.class);
        View monthly = host.getView();
        select(monthly.findViewById(R.id.spnChildNameInMonthlyAttend), 1);
        pickMonth(host, 2, 2024);
        click(monthly, R.id.btnSubmitInMonthlyAttend);
        waitFor(() -> monthly.findViewById(R.id.llDetailsInAttendanceMonthlyReport).getVisibility() == View.VISIBLE);
        // unreachable points Config.ip at a port where nothing answers; each fetch inside it must
        // fail and swap the earlier report for no-records, not leave the old rows showing.
        unreachable(() -> {
            click(monthly, R.id.btnSubmitInMonthlyAttend);
            waitFor(() -> monthly.findViewById(R.id.llNoRecordsInAttendanceMonthlyReport).getVisibility() == View.VISIBLE);
            select(daily.findViewById(R.id.spnChildNameInDailyAttend), 1); // Adam
            waitFor(() -> daily.findViewById(R.id.llNoRecordsInDA).getVisibility() == View.VISIBLE);
        });

        // The test leaves the attendance screen through Back so the bus tile can be opened from
        // the home tiles.
        back(main, shown(main));
        Fragment screen = busReport(main);
        View report = screen.getView();
        select(report.findViewById(R.id.spnChildNameInBusMonthlyAttend), 1);
        pickBusDates(screen, "2024-03-01", "2024-03-31");
        click(report, R.id.btnSubmitInBusMonthlyAttend);
        waitFor(() -> report.findViewById(R.id.llAttendanceDetailsInBusMonthlyAttend).getVisibility() == View.VISIBLE);
        // A new date range is picked while the server cannot be reached, so the failed fetch must
        // replace the March trips with the no-record block.
        unreachable(() -> {
            pickBusDates(screen, "2024-04-01", "2024-04-30");
            click(report, R.id.btnSubmitInBusMonthlyAttend);
            waitFor(() -> report.findViewById(R.id.llNoRecordFoundInBusMonthlyAttend).getVisibility() == View.VISIBLE);
        });
    }

    @Test
    public void absenteesAreListedAndRepliesKeptInlineOrInTheDialog() {
        toToday("attendance", "attendance_id", "2", "7", "8"); // Adam, Maya and another parent's child
        View tab = attendancePage(loginAsFather(), 2, DailyAttendanceAbsentFragment.class).getView();
        LinearLayout list = tab.findViewById(R.id.llAbsenteesList);
        // Exactly two rows appear: the third row moved to today belongs to another parent's child
        // and is not listed.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Adam Nasser B Absent ack", row(list.getChildAt(0), R.id.lblStudentNameInItemAbsent, R.id.lblClassSectionInItemAbsent, R.id.lblStatusInItemAbsent));
        assertEquals("Maya Nasser A Absent ack", row(list.getChildAt(1), R.id.lblStudentNameInItemAbsent, R.id.lblClassSectionInItemAbsent, R.id.lblStatusInItemAbsent));

        View adam = list.getChildAt(0);
        // The inline submit button stays disabled until the comment box holds text; setting the
        // text enables it.
        assertTrue(!adam.findViewById(R.id.btnSubmitInAck).isEnabled());
        ((EditText) adam.findViewById(R.id.edtCommentBoxInAck)).setText("Fever & cough, 38=high");
        assertTrue(adam.findViewById(R.id.btnSubmitInAck).isEnabled());
        adam.findViewById(R.id.btnSubmitInAck).performClick();
        // After a reply the list is rebuilt, so the wait looks for a new view at index 0 (not the
        // old one) whose status shows the comment plus a trailing space.
        waitFor(() -> list.getChildAt(0) != adam && text(list.getChildAt(0), R.id.lblStatusInItemAbsent).equals("Fever & cough, 38=high "));
        assertEquals("Fever & cough, 38=high", row("attendance", "attendance_id", "2").get("comment_by_parent"));

        // The acknowledge button opens a dialog that reuses the same comment-box and submit ids as
        // the inline reply.
        list.getChildAt(1).findViewById(R.id.btnAcknowledgeInItemAbsent).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtCommentBoxInAck)).setText("At the dentist");
        dialog.findViewById(R.id.btnSubmitInAck).performClick();
        waitFor(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.lblStatusInItemAbsent).equals("At the dentist "));
        assertEquals("At the dentist", row("attendance", "attendance_id", "7").get("comment_by_parent"));
        // The other parent's row is not touched by either reply and keeps its empty comment.
        assertEquals("", row("attendance", "attendance_id", "8").get("comment_by_parent"));
    }

    @Test
    public void absenteesShowNoRecordsAndRepliesNeedTextNetworkAndAnAbsence() {
        MainMenu main = loginAsFather();
        View tab = attendancePage(main, 2, DailyAttendanceAbsentFragment.class).getView();
        // No absence is dated today at first, so the tab shows its no-records block.
        waitFor(() -> tab.findViewById(R.id.llNoRecordsInAbsentees).getVisibility() == View.VISIBLE);

        // The absence is moved to today only after the first fetch, so the page has to be rebuilt
        // before it sees the new row.
        toToday("attendance", "attendance_id", "2");
        ViewPager pager = shown(main).getView().findViewById(R.id.Vpager);
        pager.setCurrentItem(0); // the absentees page is dropped and made again
        // Idling lets the pager carry out the page change and drop the absentees page before the
        // test goes back to tab 2.
        idle();
        View again = attendancePage(main, 2, DailyAttendanceAbsentFragment.class).getView();
        LinearLayout list = again.findViewById(R.id.llAbsenteesList);
        waitFor(() -> list.getChildCount() == 1 && again.findViewById(R.id.llDetailsInAbsentees).getVisibility() == View.VISIBLE);

        list.getChildAt(0).findViewById(R.id.btnAcknowledgeInItemAbsent).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Submitting the dialog with an empty box sets "Fields empty" as the box's error and sends
        // nothing.
        dialog.findViewById(R.id.btnSubmitInAck).performClick();
        assertEquals("Fields empty", ((EditText) dialog.findViewById(R.id.edtCommentBoxInAck)).getError().toString());
        // The dialog is dismissed so the later steps work on the inline reply of the list row.
        dialog.dismiss();

        View adam = list.getChildAt(0);
        ((EditText) adam.findViewById(R.id.edtCommentBoxInAck)).setText("Sick");
        offline(true);
        adam.findViewById(R.id.btnSubmitInAck).performClick();
        // The inline reply checks the network before sending, as the dialog does, and shows the
        // internet_alert dialog when offline.
        assertEquals(main.getString(R.string.internet_alert), alertMessage());
        offline(false);

        row("attendance", "attendance_id", "2").put("in_status", "1"); // the school took the absence back
        // With the row no longer absent on the server, the reply is refused; the list is hidden,
        // the no-records label appears, and no comment is stored.
        adam.findViewById(R.id.btnSubmitInAck).performClick();
        waitFor(() -> again.findViewById(R.id.lblNoRecordsInDailyAbsentees).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("", row("attendance", "attendance_id", "2").get("comment_by_parent"));
    }

    // ------------------------------------------------------------ leave

    @Test
    public void leaveRequestBehindANewPinIsSentAndListedAsPending() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.leave_request);
        pin(main, "1357"); // first entry
        pin(main, "1357"); // the same again sets it
        // The gate gives way to the leave screen only after the second, matching entry of the PIN.
        waitFor(() -> shown(main) instanceof LeaveFragment);
        // The new PIN is written both to the first parents row on the server and to the local user
        // table.
        assertEquals("1357", server.rows("parents").get(0).get("app_passcode"));
        assertEquals(1, count("SELECT * FROM user WHERE app_passcode='1357'"));
        assertEquals("Leave request", MainMenu.lblMainHeader.getText().toString());

        Fragment request = page(shown(main), LeaveRequestFragment.class);
        View form = request.getView();
        select(form.findViewById(R.id.spnChildNameInLeaveRequest), 1);
        // The leave starts two days ahead and ends two days after that, so it spans three days
        // counted inclusively.
        LocalDate from = LocalDate.now().plusDays(2), to = from.plusDays(2);
        pickDate(request, R.id.btnStartDateInLeaveRequest, from);
        pickDate(request, R.id.btnEndDateInLeaveRequest, to);
        ((EditText) form.findViewById(R.id.edtReasonInLeaveRequest)).setText("Family wedding & travel");
        click(form, R.id.btnSubmitInLeaveRequest);
        waitFor(() -> "Leave request raised".equals(alertMessage()));
        // The newest row in leave_requests is the one this submit sent.
        Map<String, Object> sent = server.rows("leave_requests").get(server.rows("leave_requests").size() - 1);
        // All sent fields are joined into one string; no_of_days is 3 for the inclusive span from
        // the start date to the end date.
        assertEquals("1001 " + from + " " + to + " 3 Family wedding & travel 3 1", sent.get("student_id") + " " + sent.get("from_date") + " "
                + sent.get("to_date") + " " + sent.get("no_of_days") + " " + sent.get("reason") + " " + sent.get("ac_id") + " " + sent.get("status"));
        // After a successful send the form is reset: the date button shows its label again, the
        // reason is empty and submit is disabled.
        assertEquals("Start date", text(form, R.id.btnStartDateInLeaveRequest));
        assertEquals("", text(form, R.id.edtReasonInLeaveRequest));
        assertTrue(!form.findViewById(R.id.btnSubmitInLeaveRequest).isEnabled());

        // leaveStatusOf moves the leave pager to its status page, selects child 1 and waits for
        // the details block.
        View status = leaveStatusOf(main, 1);
        LinearLayout items = status.findViewById(R.id.llStatusInLeaveStatus);
        // The new request is listed first, as Pending, with dates in dotted() form such as
        // 05.03.2024.
        assertEquals("Pending " + dotted(from) + " " + dotted(to) + " 3", row(items.getChildAt(0),
                R.id.lblStatusInLeaveItem, R.id.lblFromDateInLeaveItem, R.id.lblToDateInLeaveItem, R.id.lblNumOfDaysInLeaveItem));
    }

    @Test
    public void leaveStatusListsTheChildsRequestsOfTheYearNewestFirst() {
        // leaveScreen stores PIN 2468 before logging in, so one entry at the gate is enough.
        MainMenu main = leaveScreen();
        View status = leaveStatusOf(main, 1);
        LinearLayout items = status.findViewById(R.id.llStatusInLeaveStatus);
        assertEquals(2, items.getChildCount()); // the request of the year before is left out
        View rejected = items.getChildAt(0), approved = items.getChildAt(1);
        // The request dated 10.11.2024 comes before the one for 14.10.2024, so the list is ordered
        // by request date; only the rejected item shows its reason.
        assertEquals("10.11.2024 Rejected 20.11.2024 1 Exams that day", row(rejected, R.id.lblDateInLeaveItem,
                R.id.lblStatusInLeaveItem, R.id.lblFromDateInLeaveItem, R.id.lblNumOfDaysInLeaveItem, R.id.lblRejectedReasonInLeaveItem));
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.lblRejectedReasonInLeaveItem).getVisibility());
        assertEquals("Approved 14.10.2024 15.10.2024 2", row(approved, R.id.lblStatusInLeaveItem,
                R.id.lblFromDateInLeaveItem, R.id.lblToDateInLeaveItem, R.id.lblNumOfDaysInLeaveItem));
        assertEquals(View.GONE, approved.findViewById(R.id.lblRejectedReasonInLeaveItem).getVisibility());

        Spinner child = status.findViewById(R.id.spnChildNameInLeaveStatus);
        select(child, 2); // Maya has none
        waitFor(() -> status.findViewById(R.id.llNoRecordsInLeaveStatus).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leaveStatusOfAnotherChildThatFailsToLoadShowsNoRecords() {
        MainMenu main = leaveScreen();
        View status = leaveStatusOf(main, 1); // Adam's two leaves
        unreachable(() -> {
            // The fetch for the second child fails while the server is unreachable, and the
            // no-records block must replace the first child's two leaves.
            select(status.findViewById(R.id.spnChildNameInLeaveStatus), 2);
            waitFor(() -> status.findViewById(R.id.llNoRecordsInLeaveStatus).getVisibility() == View.VISIBLE);
        });
        // The details block that held the first child's leaves is hidden, not left standing next
        // to no-records.
        assertEquals(View.GONE, status.findViewById(R.id.llDetailsInLeaveStatus).getVisibility());
    }

    @Test
    public void leaveRequestRefusesMissingChildDatesReasonWrongOrderAndNoNetwork() {
        MainMenu main = leaveScreen();
        Fragment request = page(shown(main), LeaveRequestFragment.class);
        View form = request.getView();
        EditText reason = form.findViewById(R.id.edtReasonInLeaveRequest);
        // The reason is filled first so that the earlier checks (child, then date) are the ones
        // that fail.
        reason.setText("Trip");
        click(form, R.id.btnSubmitInLeaveRequest);
        assertEquals("Select child", ShadowToast.getTextOfLatestToast());

        select(form.findViewById(R.id.spnChildNameInLeaveRequest), 1);
        click(form, R.id.btnSubmitInLeaveRequest);
        assertEquals("Select date", ShadowToast.getTextOfLatestToast());

        pickDate(request, R.id.btnStartDateInLeaveRequest, LocalDate.now().plusDays(4));
        // The end date is two days before the start date, so the order check rejects the request
        // with an alert.
        pickDate(request, R.id.btnEndDateInLeaveRequest, LocalDate.now().plusDays(2));
        click(form, R.id.btnSubmitInLeaveRequest);
        assertEquals("To date cannot be before from date", alertMessage());

        pickDate(request, R.id.btnEndDateInLeaveRequest, LocalDate.now().plusDays(5));
        reason.setText("");
        click(form, R.id.btnSubmitInLeaveRequest); // the code checks the reason too
        // An empty reason is shown by turning the hint red; no toast or alert is checked for it.
        assertEquals(Color.RED, reason.getCurrentHintTextColor());

        reason.setText("Trip");
        offline(true);
        click(form, R.id.btnSubmitInLeaveRequest);
        assertEquals(main.getString(R.string.internet_alert), alertMessage());
        offline(false);
        // leave_requests still has only the four rows it had after reset, so none of the refused
        // submits reached the server.
        assertEquals(4, server.rows("leave_requests").size());
    }

    // ------------------------------------------------------------ mark absent

    @Test
    public void markAbsentBehindThePinMarksEachChosenChildForToday() {
        // loginWithPin stores the PIN on the server before login, and markAbsentScreen then enters
        // it once at the gate.
        MainMenu main = loginWithPin("2468");
        View screen = markAbsentScreen(main);
        assertEquals("Mark absent", MainMenu.lblMainHeader.getText().toString());
        // markAndConfirm selects the child, submits, checks that the confirm prompt ends with the
        // name and taps the positive button.
        markAndConfirm(screen, 1, "Adam Nasser");
        // The success toast is awaited before the second child is marked, so the two sends do not
        // overlap.
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        markAndConfirm(screen, 2, "Maya Nasser");
        LinearLayout marked = screen.findViewById(R.id.llChildListInMarkAbsent);
        waitFor(() -> marked.getChildCount() == 2);
        assertEquals("Adam Nasser Maya Nasser", row(marked.getChildAt(0), R.id.ItemlblChildInMarkAbsentList)
                + " " + row(marked.getChildAt(1), R.id.ItemlblChildInMarkAbsentList));
        // Each child must end up with two rows dated today whose in_status is "2".
        for (String id : new String[]{"1001", "1002"})
            assertEquals(2, server.rows("bus_attendance").stream().filter(r -> id.equals(r.get("student_id"))
                    && TODAY.equals(r.get("att_date")) && "2".equals(r.get("in_status"))).count());
        // Each successful mark also saves one row in the local markAbsent table, giving two rows
        // here.
        assertEquals(2, count("SELECT * FROM markAbsent"));
    }

    @Test
    public void markAbsentNeedsAChildAndReportsAChildMarkedAlreadyOrAFailure() {
        MainMenu main = loginWithPin("2468");
        View screen = markAbsentScreen(main);
        // Submitting with no child selected shows a toast and does not open the confirm dialog.
        click(screen, R.id.btnSubmitInMarkAbsent);
        assertEquals("Select child", ShadowToast.getTextOfLatestToast());

        toToday("bus_attendance", "att_id", "1"); // the driver has Adam's trip of today
        markAndConfirm(screen, 1, "Adam Nasser");
        // Once a trip for the first child is recorded today, the mark is refused with this label
        // text and nothing is saved locally.
        waitFor(() -> "Some child marked already".equals(text(screen, R.id.lblSelectedChildsInMarkAbsent)));
        assertEquals(0, count("SELECT * FROM markAbsent"));

        markAndConfirm(screen, 2, "Maya Nasser");
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        unreachable(() -> {
            // The earlier "Success" toast is cleared so the wait below can only match the failure
            // toast from this attempt.
            ShadowToast.reset();
            markAndConfirm(screen, 1, "Adam Nasser");
            waitFor(() -> "Failed try again".equals(ShadowToast.getTextOfLatestToast()));
        });
        // Only the second child's mark, made while the server answered, was saved locally.
        assertEquals(1, count("SELECT * FROM markAbsent"));
    }

    @Test
    public void markAbsentMarksTheChosenChildWhoseNameIsPartOfAnothers() {
        row("students", "student_id", "1002").put("name", "Adam"); // within "Adam Nasser", listed after him
        View screen = markAbsentScreen(loginWithPin("2468"));
        // Position 2 now holds the name "Adam", so the prompt must end with a newline and exactly
        // that name.
        markAndConfirm(screen, 2, "Adam");
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        // Both rows dated today carry 1002; if the app matched the name as a substring, 1001 would
        // appear as well.
        assertEquals("[1002, 1002]", server.rows("bus_attendance").stream().filter(r -> TODAY.equals(r.get("att_date")))
                .map(r -> r.get("student_id")).collect(java.util.stream.Collectors.toList()).toString());
    }

    // ------------------------------------------------------------ bus attendance

    @Test
    public void busTodayShowsTheChosenTripOfTheBusChild() {
        // Two bus rows are moved to today; after a child is chosen, the one-row wait below shows a
        // single trip row for the first child.
        toToday("bus_attendance", "att_id", "1", "2");
        MainMenu main = loginAsFather();
        openTile(main, R.string.bus_attendance);
        Fragment bus = shown(main);
        assertEquals("Bus attendance", MainMenu.lblMainHeader.getText().toString());
        View daily = page(bus, BusDailyAttFragment.class).getView();
        Spinner child = daily.findViewById(R.id.spnChildNameInDailyAttend);
        assertEquals(2, child.getCount()); // Maya is not on the bus
        select(child, 1);
        LinearLayout trips = daily.findViewById(R.id.llClassAttendanceHolderInDA);
        waitFor(() -> trips.getChildCount() == 1);

        // The trip spinner picks which trip of the day is shown; position 1 gives the pickup row.
        select(daily.findViewById(R.id.spnTripInDailyAttend), 1);
        View trip = trips.getChildAt(0);
        // The expected date uses the pattern dd MMMM yyyy in English, for example 05 March 2024.
        String date = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd MMMM yyyy", java.util.Locale.ENGLISH));
        assertEquals(date + " Pickup", row(trip, R.id.lblDateInPreviewAttendance, R.id.lblTripTypeInPreviewAttendance));
        assertEquals(R.mipmap.new_check_circle_outline, shadowOf(((ImageView) trip.findViewById(R.id.imgOutStatusInPreviewAttendance)).getDrawable()).getCreatedFromResId());
        back(main, bus);
    }

    @Test
    public void busReportListsTheTripsBetweenTheDates() {
        Fragment screen = busReport(loginAsFather());
        View report = screen.getView();
        select(report.findViewById(R.id.spnChildNameInBusMonthlyAttend), 1);
        pickBusDates(screen, "2024-03-01", "2024-03-31");
        click(report, R.id.btnSubmitInBusMonthlyAttend);
        LinearLayout trips = report.findViewById(R.id.llAttendanceHolderInBusMonthlyAttend);
        // The first child has four trips between 1 and 31 March 2024, pickups and drops on the 4th
        // and 5th.
        waitFor(() -> trips.getChildCount() == 4);
        assertEquals("04 March 2024 Pickup", row(trips.getChildAt(0), R.id.lblDateInPreviewAttendance, R.id.lblTripTypeInPreviewAttendance));
        assertEquals("05 March 2024 Drop", row(trips.getChildAt(3), R.id.lblDateInPreviewAttendance, R.id.lblTripTypeInPreviewAttendance));
        // The last row, the drop of 5 March, shows the close icon for its in status.
        assertEquals(R.mipmap.new_close_circle_outline, shadowOf(((ImageView) trips.getChildAt(3).findViewById(R.id.imgInStatusInPreviewAttendance)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void busReportRefusesDatesInWrongOrderOrUnchosenAndNoNetwork() {
        MainMenu main = loginAsFather();
        Fragment screen = busReport(main);
        View report = screen.getView();
        Spinner child = report.findViewById(R.id.spnChildNameInBusMonthlyAttend);
        select(child, 1);
        // The start date is after the end date, which the order check refuses with the alert
        // below.
        pickBusDates(screen, "2024-03-31", "2024-03-01");
        click(report, R.id.btnSubmitInBusMonthlyAttend);
        // This message spells "From" with a capital F, unlike the leave form's message.
        assertEquals("To date cannot be before From date", alertMessage());

        offline(true);
        click(report, R.id.btnSubmitInBusMonthlyAttend);
        assertEquals(main.getString(R.string.internet_alert), alertMessage());
        offline(false);

        select(child, 0); // puts the date buttons back
        select(child, 1);
        // After the child is chosen again the date buttons are blank, so submit stops at "Select
        // date" and no report is shown.
        click(report, R.id.btnSubmitInBusMonthlyAttend);
        assertEquals("Select date", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, report.findViewById(R.id.llAttendanceDetailsInBusMonthlyAttend).getVisibility());
    }

    // ------------------------------------------------------------ helpers

    /** Moves the seed rows with these ids to today. */
    static void toToday(String table, String idColumn, String... ids) {
        // row() ends in Optional.get(), so an id missing from the table fails the test with
        // NoSuchElementException.
        for (String id : ids)
            row(table, idColumn, id).put("att_date", TODAY);
    }

    static Map<String, Object> row(String table, String idColumn, String id) {
        // The id is compared with String.equals, so a match needs the seed to hold that column as
        // the same string.
        return server.rows(table).stream().filter(r -> id.equals(r.get(idColumn))).findFirst().get();
    }

    /** The texts of these views of an item, joined by spaces. */
    static String row(View item, int... ids) {
        // For example "Science", "Absent" and "" join to "Science Absent "; if the first text is
        // empty, the next one gets no leading space.
        StringBuilder sb = new StringBuilder();
        for (int id : ids)
            sb.append(sb.length() == 0 ? "" : " ").append(text(item, id));
        return sb.toString();
    }

    static void idle() {
        // Runs every task due on the main looper; work on AsyncTask threads still needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Overload of AppTestBase.click for a view root instead of an activity, so views inside
     * fragments and dialogs can be tapped.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void select(Spinner spinner, int position) {
        // Idling lets the spinner's selection listener run; any fetch it starts finishes later on
        // a worker thread.
        spinner.setSelection(position);
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(Fragment hub, Class<T> type) {
        // A one-element array holds the result because the lambda can only capture effectively
        // final locals; the generic array is made as Fragment[] and cast.
        T[] found = (T[]) new Fragment[1];
        waitFor(() -> {
            // Every child fragment is scanned, so if more than one matches, the last one with a
            // view is returned.
            for (Fragment f : hub.getChildFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null)
                    found[0] = (T) f;
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Fragment> T attendancePage(MainMenu main, int tab, Class<T> type) {
        // The tile is opened only when needed, so tests can switch tabs on an attendance screen
        // that is already open without rebuilding it.
        if (!(shown(main) instanceof AttendanceFragment))
            openTile(main, R.string.attendance);
        ((ViewPager) shown(main).getView().findViewById(R.id.Vpager)).setCurrentItem(tab);
        idle();
        return page(shown(main), type);
    }

    static View leaveStatusOf(MainMenu main, int child) {
        ((ViewPager) shown(main).getView().findViewById(R.id.leave_Vpager)).setCurrentItem(1);
        idle();
        View status = page(shown(main), LeaveStatusFragment.class).getView();
        select(status.findViewById(R.id.spnChildNameInLeaveStatus), child);
        // Returns only once the chosen child's details are visible, so callers may read the items
        // right away.
        waitFor(() -> status.findViewById(R.id.llDetailsInLeaveStatus).getVisibility() == View.VISIBLE);
        return status;
    }

    static Fragment busReport(MainMenu main) {
        // The bus pager's page 1 is the monthly report; page 0 is the daily view used by the
        // bus-today test.
        openTile(main, R.string.bus_attendance);
        ((ViewPager) shown(main).getView().findViewById(R.id.BusVpager)).setCurrentItem(1);
        idle();
        return page(shown(main), BusMonthlyAttFragment.class);
    }

    static void back(MainMenu main, Fragment screen) {
        // Only an ACTION_UP event is sent; the wait confirms the screen handled it by returning to
        // the home fragment.
        screen.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> shown(main) instanceof HomeFragment);
    }

    /** Logs the father in with a PIN already stored for him. */
    static MainMenu loginWithPin(String pin) {
        // Sets the PIN on the first parents row, the same row the new-PIN leave test reads back
        // after the gate.
        server.rows("parents").get(0).put("app_passcode", pin);
        return loginAsFather();
    }

    /** Taps the digits on the PIN pad of the gate shown. */
    static void pin(MainMenu main, String digits) {
        // The gate fragment and its view are awaited because the tile opens it through a fragment
        // transaction.
        waitFor(() -> shown(main) instanceof PasscodeFragment && shown(main).getView() != null);
        PassCodeView pad = shown(main).getView().findViewById(R.id.pass_code_view);
        // Each digit becomes a one-character key that tapKey looks for on the pad.
        for (char d : digits.toCharArray())
            tapKey(pad, String.valueOf(d));
        idle();
    }

    static void tapKey(ViewGroup group, String key) {
        // Depth-first over the pad's views; every Button whose text equals the key is clicked, not
        // only the first one found.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // contentEquals is used because getText returns a CharSequence that need not be a
            // String.
            if (v instanceof Button && key.contentEquals(((Button) v).getText()))
                v.performClick();
            else if (v instanceof ViewGroup)
                tapKey((ViewGroup) v, key);
        }
    }

    /** Logs in as the parent whose PIN is stored and opens the leave screen behind it (a stored PIN is only checked). */
    static MainMenu leaveScreen() {
        MainMenu main = loginWithPin("2468");
        openTile(main, R.string.leave_request);
        // The same PIN as the stored one, so the gate only checks it and opens the leave screen.
        pin(main, "2468");
        waitFor(() -> shown(main) instanceof LeaveFragment);
        return main;
    }

    static View markAbsentScreen(MainMenu main) {
        openTile(main, R.string.mark_absent);
        pin(main, "2468");
        // Waits for the gate to be replaced by the mark-absent screen before returning its view.
        waitFor(() -> shown(main) instanceof MarkAbsentFragment);
        return shown(main).getView();
    }

    static void markAndConfirm(View screen, int child, String name) {
        select(screen.findViewById(R.id.mspnChildInMarkAbsent), child);
        click(screen, R.id.btnSubmitInMarkAbsent);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog's prompt is found through its window's decor view; its text must end
        // with a newline followed by the name.
        assertTrue(text(confirm.getWindow().getDecorView(), R.id.ItemlblPromptInMarkAbsent).endsWith("\n" + name));
        // Confirming sends the request; the caller waits for the toast or label that reports the
        // result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a month in the month and year picker that the month label opens. */
    static void pickMonth(Fragment host, int month0, int year) {
        click(host.getView(), R.id.lblMonthsInMonthlyAttend);
        MonthYearPickerDialogFragment picker = null;
        // The picker dialog fragment is found among the host's child fragments; if none exists,
        // picker stays null and the getDialog call below throws.
        for (Fragment f : host.getChildFragmentManager().getFragments())
            if (f instanceof MonthYearPickerDialogFragment)
                picker = (MonthYearPickerDialogFragment) f;
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // The month and year NumberPickers are siblings, so the parent of the first one found
        // holds month at index 0 and year at index 1.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) findPicker(dialog.getWindow().getDecorView())).getParent();
        ((NumberPicker) pickers.getChildAt(0)).setValue(month0);
        ((NumberPicker) pickers.getChildAt(1)).setValue(year);
        // The positive button applies the chosen month and year, which fills the month label.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static View findPicker(View v) {
        // Depth-first, returning the first NumberPicker met, which pickMonth takes as the month
        // picker.
        if (v instanceof NumberPicker)
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findPicker(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the date button and sets the date in the picker it opens. */
    static void pickDate(Fragment screen, int button, LocalDate date) {
        click(screen.getView(), button);
        // The picker dialog fragment is looked up by the tag "DatePicker" in the screen's own
        // fragment manager.
        FragmentManager fm = screen.getFragmentManager();
        DialogFragment df = (DialogFragment) fm.findFragmentByTag("DatePicker");
        DatePickerDialog dialog = (DatePickerDialog) df.getDialog();
        // DatePickerDialog takes a zero-based month, so getMonthValue() - 1 turns March (3) into
        // 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickBusDates(Fragment screen, String from, String to) {
        // Both dates are ISO strings such as 2024-03-01, parsed with LocalDate.parse.
        pickDate(screen, R.id.btnStartDateInBusMonthlyAttend, LocalDate.parse(from));
        pickDate(screen, R.id.btnEndDateInBusMonthlyAttend, LocalDate.parse(to));
    }

    static String dotted(LocalDate d) {
        // Day and month are padded to two digits and the year is not; 10 November 2024 gives
        // 10.11.2024.
        return String.format("%02d.%02d.%d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }
}
