/*
 * Robolectric tests that log in as a father and drive the noticeboard, parent notices and their
 * history, daily updates, alerts and the events calendar against the shared fake `server`, whose
 * tables they read and change. Each test opens a tile through the base-class helpers, waits with
 * `waitFor` for asynchronous loads, then checks views, toasts, dialogs and server rows. Seed rows
 * are edited before `loginAsFather` so that the app loads the changed data. The static helpers at
 * the end find the notice cards, send acknowledgements, switch tabs, pick dates and read markers.
 * `historyTab` takes the shown fragment as the notice host, so `currentNotices` must run before
 * it.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import obretec.valuetech.parentapp_qimam.CalendarLib.MFCalendarView;

/** Noticeboard, notices to parents and their history, daily updates, alerts and the events calendar. */
public class NoticeTest extends AppTestBase {

    @Test
    public void noticeboardListsBranchNoticesAndTogglesDetails() {
        MainMenu main = loginAsFather();
        Fragment f = open(main, R.string.Noticeboard, NoticeboardFragment.class);
        ListView list = f.getView().findViewById(R.id.lstNotices);
        // The list fills asynchronously, so the test waits for both seeded notices before reading
        // any rows; the details container is then expected to be visible.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.llDetailsInNotice).getVisibility());
        View row = list.getChildAt(0);
        assertEquals("Uniform check", text(row, R.id.ItemLblNoticeTitle));
        assertEquals("School reopens", text(list.getChildAt(1), R.id.ItemLblNoticeTitle));
        View details = row.findViewById(R.id.ItemLLNoticeDetails);
        assertEquals(View.GONE, details.getVisibility());
        // Tapping the gradient header expands the row's details, and a second tap collapses them
        // again.
        row.findViewById(R.id.ItemllGradientInNotice).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Winter uniform from next week.", text(row, R.id.ItemLblNoticeDesc));
        // While a row is expanded, its icon is the drawable built from the `new_minus` mipmap.
        assertEquals(R.mipmap.new_minus, shadowOf(((ImageView) row.findViewById(R.id.ItemImgInNotice)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.ItemllGradientInNotice).performClick();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void acknowledgedNoticeLeavesTheCurrentList() {
        MainMenu main = loginAsFather();
        LinearLayout cards = currentNotices(main);
        // The first card is N-2025-02, as `currentNotices` checks. Acknowledging it removes it
        // from the current list and leaves N-2025-03.
        acknowledge(cards.getChildAt(0), "Signed & returned");
        waitFor(() -> cards.getChildCount() == 1);
        assertEquals(main.getString(R.string.updateed_success), ShadowToast.getTextOfLatestToast());
        assertEquals("N-2025-03", text(cards.getChildAt(0), R.id.noticenumberTv));
        // The server's receiver row 12 gets the remark and seen_status "1", while row 21 for the
        // same notice stays at "0".
        assertEquals("Signed & returned", receiver("12").get("remarks"));
        assertEquals("1", receiver("12").get("seen_status"));
        assertEquals("0", receiver("21").get("seen_status")); // the same notice sent to another parent
    }

    @Test
    public void historyBetweenPickedDatesShowsTheAcknowledgedNotice() {
        MainMenu main = loginAsFather();
        acknowledge(currentNotices(main).getChildAt(0), "Signed");
        Fragment h = historyTab(main);
        // Months are passed 1-based, so this selects 1 February 2025, and the button then shows
        // "2025-02-01".
        pickDate(h, R.id.btnStartDateInNotHist, 2025, 2, 1);
        pickDate(h, R.id.btnEndDateInNotHist, 2025, 3, 31);
        assertEquals("2025-02-01", text(h.getView(), R.id.btnStartDateInNotHist));
        h.getView().findViewById(R.id.btnSubInNotHist).performClick();
        LinearLayout cards = h.getView().findViewById(R.id.histnotlayer);
        // The history lists both notices. The acknowledged one shows its remark, and the other
        // shows "--".
        waitFor(() -> cards.getChildCount() == 2);
        assertEquals(View.VISIBLE, h.getView().findViewById(R.id.llDetailsInNoticeHistory).getVisibility());
        assertEquals("N-2025-02", text(cards.getChildAt(0), R.id.noticenumberTv));
        assertEquals("20 Feb 2025,01:40 PM", text(cards.getChildAt(0), R.id.dateTv));
        assertEquals("Signed", text(cards.getChildAt(0), R.id.remarksTv));
        assertEquals("N-2025-03", text(cards.getChildAt(1), R.id.noticenumberTv));
        assertEquals("--", text(cards.getChildAt(1), R.id.remarksTv));
    }

    @Test
    public void historyShowsANoonNoticeAsPMAndAFailedSearchShowsNoOldRows() {
        // The seed row is changed before login so the app loads a noon time. 12:40 must be shown
        // on a 12-hour clock as 12:40 PM.
        server.rows("parent_notices").get(1).put("added_on", "2025-02-20 12:40:00");
        MainMenu main = loginAsFather();
        // Opening the current notices makes the notice host the shown fragment, which `historyTab`
        // depends on. The returned cards are not needed here.
        currentNotices(main);
        Fragment h = historyTab(main);
        pickDate(h, R.id.btnStartDateInNotHist, 2025, 2, 1);
        pickDate(h, R.id.btnEndDateInNotHist, 2025, 2, 28);
        h.getView().findViewById(R.id.btnSubInNotHist).performClick();
        LinearLayout cards = h.getView().findViewById(R.id.histnotlayer);
        waitFor(() -> cards.getChildCount() == 1);
        assertEquals("20 Feb 2025,12:40 PM", text(cards.getChildAt(0), R.id.dateTv));

        // The range is widened and searched again inside `unreachable`, which the test name treats
        // as a failed search.
        pickDate(h, R.id.btnEndDateInNotHist, 2025, 3, 31);
        unreachable(() -> {
            h.getView().findViewById(R.id.btnSubInNotHist).performClick();
            waitFor(() -> h.getView().findViewById(R.id.llNoRecordsInNoticeHistory).getVisibility() == View.VISIBLE);
        });
        // After the failure the details container is hidden, so the card from the first search is
        // no longer visible.
        assertEquals(View.GONE, h.getView().findViewById(R.id.llDetailsInNoticeHistory).getVisibility());
    }

    @Test
    public void historyRefusesMissingAndReversedDates() {
        MainMenu main = loginAsFather();
        currentNotices(main);
        Fragment h = historyTab(main);
        TextView start = h.getView().findViewById(R.id.btnStartDateInNotHist);
        TextView end = h.getView().findViewById(R.id.btnEndDateInNotHist);
        View submit = h.getView().findViewById(R.id.btnSubInNotHist);
        // With no dates picked, submitting turns the start label red. With only a start date
        // picked, the end label turns red instead.
        submit.performClick();
        assertEquals(Color.RED, start.getCurrentTextColor());
        pickDate(h, R.id.btnStartDateInNotHist, 2025, 3, 31);
        submit.performClick();
        assertEquals(Color.RED, end.getCurrentTextColor());
        // An end date before the start date raises an alert and resets the end label to its
        // placeholder text.
        pickDate(h, R.id.btnEndDateInNotHist, 2025, 2, 1);
        submit.performClick();
        assertEquals(main.getString(R.string.to_date_cannot_grater), alertMessage());
        assertEquals(main.getString(R.string.end_date), end.getText().toString());
        // The looper is idled so that any pending work runs. Neither the results nor the
        // no-records panel may appear, because no search was made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, h.getView().findViewById(R.id.llDetailsInNoticeHistory).getVisibility());
        assertEquals(View.GONE, h.getView().findViewById(R.id.llNoRecordsInNoticeHistory).getVisibility());
    }

    @Test
    public void dailyUpdatesFollowTheChosenChild() {
        MainMenu main = loginAsFather();
        Fragment f = open(main, R.string.daily_updates, DailyUpdatesFragment.class);
        Spinner children = f.getView().findViewById(R.id.spnChildsInUpdates);
        ListView list = f.getView().findViewById(R.id.lstUpdates);
        // The spinner holds three entries: the "select child" prompt at index 0 and then two
        // children.
        assertEquals(3, children.getAdapter().getCount());
        assertEquals(main.getString(R.string.select_child), children.getAdapter().getItem(0));
        children.setSelection(1); // Adam: class 2, section 2
        // Selecting a child loads that child's updates. The list is checked only once it is
        // visible and holds that child's two rows.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals("Maths: revise fractions", text(list.getChildAt(0), R.id.ItemLblNoticeTitle));
        assertEquals("Date : 2025-03-09", text(list.getChildAt(0), R.id.ItemLblNoticeDate));
        children.setSelection(2); // Maya: class 1, section 1
        // Changing the child replaces the list with Maya's single update, so the test waits on
        // both the row count and the row title.
        waitFor(() -> list.getChildCount() == 1 && "Art: bring crayons".equals(text(list.getChildAt(0), R.id.ItemLblNoticeTitle)));
    }

    @Test
    public void alertsMarkUnreadAndStayReadAfterLeaving() {
        MainMenu main = loginAsFather();
        ListView list = alerts(main);
        assertEquals("Maya was absent today", text(list.getChildAt(0), R.id.alerttv));
        assertEquals("10 Mar 2025 08:30", text(list.getChildAt(0), R.id.timetv));
        // Unread alerts are drawn bold through a StyleSpan. In the seed the first two are unread
        // and the third is read.
        assertTrue(bold(list.getChildAt(0)));
        assertTrue(bold(list.getChildAt(1)));
        assertFalse(bold(list.getChildAt(2)));

        // A back press is sent as a down and up pair, and the test then waits for the home
        // fragment to be resumed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> shown(main) instanceof HomeFragment && shown(main).isResumed());
        // Leaving the alerts screen updates the server. The test waits until exactly one
        // parent_alerts row has status "1" before it reopens the screen.
        waitFor(() -> server.rows("parent_alerts").stream().filter(a -> "1".equals(a.get("status"))).count() == 1);
        list = alerts(main);
        // After reopening, none of the three alerts may be bold.
        for (int i = 0; i < 3; i++)
            assertFalse(bold(list.getChildAt(i)));
    }

    @Test
    public void leavingAlertsWhileTheyLoadDoesNotCrash() {
        MainMenu main = loginAsFather();
        synchronized (server) { // the server holds its reply until the screen has been left
            openTile(main, R.string.alerts);
            backHome(main);
        }
        boolean[] loaded = {false}; // the alerts' task has run, and its result is handed over below
        // This no-op runs on the serial executor only after the alerts task queued before it, so
        // waiting on it lets the late reply be delivered after the screen has closed.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        // The app must still show home after the late result arrives.
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void eventsCalendarMarksDatesShowsTitlesAndPages() {
        MainMenu main = loginAsFather();
        Fragment f = open(main, R.string.events, CalenderEvent.class);
        MFCalendarView calendar = f.getView().findViewById(R.id.mFCalendarView);
        pageTo(calendar, 2025, 3);
        // Calendar cells are tagged with their yyyy-MM-dd date. The first marker to appear signals
        // that the events have loaded.
        waitFor(() -> mark(calendar, "2025-03-10") == R.mipmap.new_cell_selected);
        assertEquals(R.mipmap.new_exam, mark(calendar, "2025-03-16"));
        assertEquals(R.mipmap.new_exam, mark(calendar, "2025-03-18"));
        assertEquals(R.mipmap.new_vacation, mark(calendar, "2025-03-31"));
        assertEquals(0, mark(calendar, "2025-03-12")); // another section's event
        assertEquals(0, mark(calendar, "2025-03-05")); // another academic year's vacation
        // Tapping a marked day opens the popup with that day's title. Tapping another day replaces
        // the title.
        calendar.findViewWithTag("2025-03-17").performClick();
        View popup = f.getView().findViewById(R.id.llPopUp);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Mid-term exams", text(f.getView(), R.id.lblTitle));
        calendar.findViewWithTag("2025-03-10").performClick();
        assertEquals("Science fair", text(f.getView(), R.id.lblTitle));

        // Moving to the next month hides the popup and redraws the markers for April.
        next(calendar).performClick();
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(R.mipmap.new_vacation, mark(calendar, "2025-04-02"));
        assertEquals(R.mipmap.new_breaks, mark(calendar, "2025-04-10"));
        assertEquals(R.mipmap.new_exam, mark(calendar, "2025-04-22")); // an exam day with an event
        calendar.findViewWithTag("2025-04-10").performClick();
        assertEquals("Sports day break", text(f.getView(), R.id.lblTitle));
        // The popup background uses the same break marker as the cell.
        assertEquals(R.mipmap.new_breaks, shadowOf(f.getView().findViewById(R.id.lblBackground).getBackground()).getCreatedFromResId());
    }

    @Test
    public void offlineScreensWarnOrDrawWhatWasStored() {
        MainMenu main = loginAsFather();
        open(main, R.string.events, CalenderEvent.class);
        // The first online visit stores two exam dates in the local exam_dates table, which the
        // offline calendar later draws from.
        waitFor(() -> count("SELECT * FROM exam_dates") == 2);
        backHome(main);
        // When offline, the calendar still shows the stored exam marker. The Notice and alerts
        // tiles show the internet alert instead, and that alert is dismissed before the next tile
        // is opened.
        offline(true);

        MFCalendarView calendar = open(main, R.string.events, CalenderEvent.class).getView().findViewById(R.id.mFCalendarView);
        pageTo(calendar, 2025, 3);
        assertEquals(R.mipmap.new_exam, mark(calendar, "2025-03-17"));
        backHome(main);
        for (int tile : new int[]{R.string.Notice, R.string.alerts}) {
            openTile(main, tile);
            assertEquals(main.getString(R.string.internet_alert), alertMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            backHome(main);
        }
    }

    @Test
    public void emptyRepliesAndAFailedAcknowledgementAreShown() {
        // Both tables are cleared before login, so the noticeboard and the alerts show their
        // no-records panels.
        server.rows("noticeboard").clear();
        server.rows("parent_alerts").clear();
        MainMenu main = loginAsFather();
        Fragment board = open(main, R.string.Noticeboard, NoticeboardFragment.class);
        waitFor(() -> board.getView().findViewById(R.id.llNoRecordsInNotice).getVisibility() == View.VISIBLE);
        backHome(main);
        Fragment alerts = open(main, R.string.alerts, AlertFragment.class);
        waitFor(() -> alerts.getView().findViewById(R.id.llNoRecordsInAlert).getVisibility() == View.VISIBLE);
        backHome(main);

        LinearLayout cards = currentNotices(main);
        // Receiver row 12 is deleted on the server, so the acknowledgement fails with the "try
        // again" toast and both cards stay.
        server.rows("parent_notice_receivers").removeIf(r -> "12".equals(r.get("id")));
        acknowledge(cards.getChildAt(0), "late");
        waitFor(() -> main.getString(R.string.failed_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, cards.getChildCount());
        // With every receiver row cleared, a history search across all of 2025 finds nothing and
        // shows the no-records panel.
        server.rows("parent_notice_receivers").clear();
        Fragment h = historyTab(main);
        pickDate(h, R.id.btnStartDateInNotHist, 2025, 1, 1);
        pickDate(h, R.id.btnEndDateInNotHist, 2025, 12, 31);
        h.getView().findViewById(R.id.btnSubInNotHist).performClick();
        waitFor(() -> h.getView().findViewById(R.id.llNoRecordsInNoticeHistory).getVisibility() == View.VISIBLE);
    }

    // ---------------------------------------------------------------- helpers

    /** The current-notice cards of the Notice tile's first tab, once both of the seed's are shown. */
    static LinearLayout currentNotices(MainMenu main) {
        Fragment host = open(main, R.string.Notice, ParentNoticeFragment.class);
        // The host holds two child fragments, one per tab. The first holds the current-notice
        // cards.
        waitFor(() -> host.getChildFragmentManager().getFragments().size() == 2);
        LinearLayout cards = host.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.valuesLL);
        waitFor(() -> cards.getChildCount() == 2);
        // The check on the first card guards the order that callers rely on when they acknowledge
        // child 0.
        assertEquals("N-2025-02", text(cards.getChildAt(0), R.id.noticenumberTv));
        return cards;
    }

    static void acknowledge(View card, String remark) {
        ((EditText) card.findViewById(R.id.remarksEdit)).setText(remark);
        // The click must queue the send task before the marker below is queued, because the serial
        // executor runs tasks in submission order.
        card.findViewById(R.id.btnSubmitInNotice).performClick();
        boolean[] sent = {false}; // an earlier toast does not tell that the send has ended: its task has run, with its reply
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> sent[0] = true);
        waitFor(() -> sent[0]);
    }

    static Map<String, Object> receiver(String id) {
        // `get()` throws if no row has this id, so callers only ask for ids that are present.
        return server.rows("parent_notice_receivers").stream().filter(r -> id.equals(r.get("id"))).findFirst().get();
    }

    /** Taps the history tab and returns its fragment. */
    static Fragment historyTab(MainMenu main) {
        Fragment host = shown(main);
        // The tab strip is the first child of the sliding-tabs view. Its child 1 is the second,
        // history, tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) host.getView().findViewById(R.id.notice_sliding_tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();
        // The looper is idled so the tab switch and the fragment creation finish before the search
        // for the history fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getChildFragmentManager().getFragments().stream()
                .filter(x -> x instanceof NoticeToParentHistoryFragment).findFirst().get();
    }

    static void pickDate(Fragment f, int button, int year, int month, int day) {
        f.getView().findViewById(button).performClick();
        // Idling lets the dialog open so that it can be fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes 0-based months, so (2025, 2, 1) becomes updateDate(2025, 1, 1),
        // which is 1 February.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled again so the confirm listener updates the button label before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView alerts(MainMenu main) {
        ListView list = open(main, R.string.alerts, AlertFragment.class).getView().findViewById(R.id.alertlist);
        // The helper waits for all three seeded alerts to be drawn before it returns the list.
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    static boolean bold(View row) {
        CharSequence t = ((TextView) row.findViewById(R.id.alerttv)).getText();
        // Plain String text is not Spanned and so counts as not bold. Spanned text counts as bold
        // only if it has at least one StyleSpan.
        return t instanceof Spanned && ((Spanned) t).getSpans(0, t.length(), StyleSpan.class).length > 0;
    }

    static View next(MFCalendarView calendar) {
        // The calendar's first child is its header row. Child 2 of that row is the next-month
        // button, and child 0 is the previous-month button.
        return ((ViewGroup) calendar.getChildAt(0)).getChildAt(2);
    }

    /** Pages with the < and > buttons from the month shown to the given one. */
    static void pageTo(MFCalendarView calendar, int year, int month) {
        Calendar now = Calendar.getInstance();
        // The shown month is taken to be the current one. Month indexes are compared as year times
        // 12 plus a 0-based month; for example, June 2025 to March 2025 gives (24300+5) minus
        // (24300+2), which is 3 steps back.
        int steps = (now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH)) - (year * 12 + month - 1);
        // A positive step count pages backward with the previous button. When the step count is
        // zero, `next` is chosen but never clicked.
        View button = steps > 0 ? ((ViewGroup) calendar.getChildAt(0)).getChildAt(0) : next(calendar);
        for (int i = 0; i < Math.abs(steps); i++)
            button.performClick();
    }

    /** The marker drawn on the day's cell, 0 for none. */
    static int mark(MFCalendarView calendar, String day) {
        View cell = calendar.findViewWithTag(day);
        // Robolectric reports a negative resource id for a background not built from a resource,
        // and this clamps it to 0. A missing tag leaves `cell` null and throws.
        return Math.max(0, shadowOf(cell.getBackground()).getCreatedFromResId());
    }
}
