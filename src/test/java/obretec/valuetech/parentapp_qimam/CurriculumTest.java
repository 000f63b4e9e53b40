/*
 * Robolectric tests for the parent app's curriculum screens: the timetable, syllabus, teach plan,
 * study material, assignments, marksheet and evaluation screens. Each test starts from the
 * MainMenu that loginAsFather returns, opens a tile and drives the screen's spinners and rows
 * against the stub server. It then checks the views, the local database tables and the files saved
 * under Config.BookPath. The static helpers share one rhythm: choose and until both advance the
 * paused main looper in 20 ms frames, so selections, layouts and background replies run in a
 * device-like order. Config.BookPath and Config.Uploadsip are static and shared across tests, so
 * each test resets or restores them.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;

/** Timetable, syllabus, teach plan, study material, assignments, marksheet and evaluation screens. */
public class CurriculumTest extends AppTestBase {
    /**
     * JUnit creates a fresh root folder for each test and deletes it afterwards, so files
     * downloaded by one test never satisfy another test's existence checks.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void bookFolder() {
        // Config.BookPath is static, so it is reset before every test. Paths.get later joins it
        // with the saved name, for example the root plus "/ParentApp/" plus "decimals.pdf".
        Config.BookPath = tmp.getRoot() + "/ParentApp/";
        // Grants the storage write permission on the shadow application so downloads run as if the
        // user had allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void timetableShowsTheChosenChildsDayInTimeOrder() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.class_routine);
        View v = shown(main).getView();
        View list = v.findViewById(R.id.llClassRoutine);
        choose(v, R.id.spnChildsInClassR, "Adam Nasser");
        // The day is chosen only after all 4 routine rows are stored, so the day filter works on
        // the fetched data rather than an empty table.
        until(() -> count("SELECT * FROM classRoutine") == 4);
        choose(v, R.id.spnDayInClassR, "Sunday");
        // Each period adds four texts: the time range, the subject, the teacher line and an empty
        // TextView. The three Sunday periods must appear in time order.
        assertEquals(List.of("08:00 AM-08:45 AM", "Mathematics", "Teacher : Mr. Hadi Fares", "",
                "09:00 AM-09:45 AM", "English", "Teacher : Ms. Rana Aziz", "",
                "10:15 AM-11:00 AM", "Science", "Teacher : Mr. Omar Khalil", ""), texts(list));

        // Another child with the day still chosen: that child's day replaces the list.
        choose(v, R.id.spnChildsInClassR, "Maya Nasser");
        // Waits on Maya's only subject, because the list is replaced after her rows arrive rather
        // than at the moment she is selected.
        until(() -> texts(list).contains("Arabic"));
        assertEquals(List.of("08:30 AM-09:15 AM", "Arabic", "Teacher : Ms. Huda Samir", ""), texts(list));
        choose(v, R.id.spnDayInClassR, "Monday");
        // Maya has no Monday periods, so the no-records panel shows and the details panel hides.
        assertEquals(View.VISIBLE, v.findViewById(R.id.llNoRecordsInClassRoutine).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.llDetailsInClassRoutine).getVisibility());
    }

    @Test
    public void syllabusTopicOpensAndDownloadsItsFile() throws Exception {
        MainMenu main = loginAsFather();
        View v = openSubject(main, R.string.syllabus, R.id.spnChildsInSylabus, R.id.spnSubInSylabus, "Mathematics");
        assertEquals(List.of("Fractions", "Adding and comparing fractions", "Decimals", "Place value and rounding"),
                texts(v.findViewById(R.id.llTopicsInSylabus)));
        ViewGroup books = v.findViewById(R.id.llBooksInSylabus);
        assertEquals(List.of("fractions.pdf", "decimals.pdf"), texts(books));

        // A plain click opens the viewer, while the long click below downloads the file.
        books.getChildAt(0).performClick();
        assertViews(main, "syllabus/fractions.pdf");
        books.getChildAt(1).performLongClick();
        // Syllabus files are saved directly under BookPath and compared byte for byte with the
        // stub's uploads/syllabus copy.
        assertDownloaded("Download complete", "syllabus/decimals.pdf", "decimals.pdf");
    }

    @Test
    public void syllabusFileMissingOnTheServerOrOfflineIsReported() {
        // Row 1 is the second book (decimals). Renaming it to a file the stub lacks makes the long
        // press on child 1 fail.
        server.rows("syllabus_topics").get(1).put("file_name", "lost.pdf");
        MainMenu main = loginAsFather();
        View v = openSubject(main, R.string.syllabus, R.id.spnChildsInSylabus, R.id.spnSubInSylabus, "Mathematics");
        ViewGroup books = v.findViewById(R.id.llBooksInSylabus);
        books.getChildAt(1).performLongClick();
        until(() -> "Download failed".equals(latestAlertTitle()));
        // A failed download must leave no partial file behind.
        assertFalse(Files.exists(Paths.get(Config.BookPath, "lost.pdf")));

        offline(true);
        books.getChildAt(0).performClick();
        // While offline, a tap shows the internet alert instead of starting the viewer, as the
        // following assertion confirms.
        assertEquals(main.getString(R.string.internet_alert), alertMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void syllabusLongPressOnlyDownloadsAndEachDownloadShowsItsProgress() throws Exception {
        MainMenu main = loginAsFather();
        View v = openSubject(main, R.string.syllabus, R.id.spnChildsInSylabus, R.id.spnSubInSylabus, "Mathematics");
        ViewGroup books = v.findViewById(R.id.llBooksInSylabus);
        // Sends real touch events instead of performLongClick, so the view's own long-press timing
        // decides the result.
        pressLong(books.getChildAt(1));
        assertNull(shadowOf(main).getNextStartedActivity()); // the press downloads, it does not open the viewer
        assertDownloaded("Download complete", "syllabus/decimals.pdf", "decimals.pdf");

        books.getChildAt(0).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be up while the download runs and must close itself when the
        // download ends.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        until(() -> !progress.isShowing());
        assertDownloaded("Download complete", "syllabus/fractions.pdf", "fractions.pdf");
    }

    @Test
    public void teachPlanShowsTheTappedDatesPlan() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.Teach_Plan);
        View v = shown(main).getView();
        ViewGroup dates = v.findViewById(R.id.llDatesInTP);
        ViewGroup cards = v.findViewById(R.id.llTpProgressHolder);
        // No child is chosen here, yet 3 dates arrive, because the first child's plan loads on its
        // own.
        until(() -> dates.getChildCount() == 3); // the first child, Adam, is chosen
        // A date tile yields the month, the day number and the weekday, followed by three empty
        // TextViews.
        assertEquals(List.of("Mar", "02", "Sun", "", "", ""), texts(dates.getChildAt(0)));

        dates.getChildAt(0).findViewById(R.id.llNormalTp).performClick();
        until(() -> cards.getChildCount() == 2);
        assertEquals(List.of("08:00 AM - 08:45 AM", "Mathematics", "Grade 5", "B", "Fractions\n\nAdding fractions"),
                texts(cards.getChildAt(0)));
        // The fifth text of the second card joins two topic blocks, each a heading and a detail
        // separated by blank lines.
        assertEquals("Grammar\n\nPast tense\n\nGrammar\n\nIrregular verbs", texts(cards.getChildAt(1)).get(4));
        // The tapped date is the one drawn as selected.
        assertEquals(View.VISIBLE, dates.getChildAt(0).findViewById(R.id.llSelectedTp).getVisibility());
        assertEquals(View.GONE, dates.getChildAt(1).findViewById(R.id.llSelectedTp).getVisibility());

        // Another child: the dates are that child's, and the cards of the first child go.
        ViewGroup children = v.findViewById(R.id.llChildsInTP);
        children.getChildAt(1).findViewById(R.id.btnChildInTP).performClick();
        // The cards are cleared as soon as the other child is tapped, before that child's dates
        // arrive.
        assertEquals(0, cards.getChildCount());
        until(() -> dates.getChildCount() == 2);
    }

    @Test
    public void studyMaterialOpensAndDownloadsItsDocument() throws Exception {
        MainMenu main = loginAsFather();
        // Passing null leaves the subject unpicked so the test can wait for the material table
        // first.
        View v = openSubject(main, R.string.Study_Material, R.id.spnChildsInStudyMaterial, R.id.spnSubjectInStudyMaterial, null);
        // The material is fetched after the subject list, with no wait dialog: a subject chosen before it lands shows none.
        until(() -> count("SELECT * FROM study_material") == 2);
        choose(v, R.id.spnSubjectInStudyMaterial, "Mathematics");
        ViewGroup list = v.findViewById(R.id.llStudyMaterial);
        until(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(List.of("Fractions worksheet", "Twenty practice questions", "fractions-worksheet.pdf"), texts(row));
        // Tapping the title expands the row's description.
        row.findViewById(R.id.ItemLblStudyMaterialTitle).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.ItemLLStudyMaterialDesc).getVisibility());

        row.findViewById(R.id.ItemLblStudyMaterialDoc).performClick();
        assertViews(main, "document/fractions-worksheet.pdf");
        row.findViewById(R.id.ItemLblStudyMaterialDoc).performLongClick();
        // Study material is saved in a StudyMaterial subfolder, unlike syllabus files, which go
        // directly into BookPath.
        assertDownloaded("Download complete", "document/fractions-worksheet.pdf", "StudyMaterial/fractions-worksheet.pdf");

        // A subject without material shows the no-records text, also after one with material.
        choose(v, R.id.spnSubjectInStudyMaterial, "Science");
        assertEquals(View.VISIBLE, v.findViewById(R.id.llNoRecordsInStudyMaterial).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.lblNoRecordsInSM).getVisibility());
    }

    @Test
    public void assignmentsOpenAndDownloadTheirDocument() throws Exception {
        // Row 1 is the English assignment. Its document name is one the stub server does not have.
        server.rows("assignments").get(1).put("assignment_doc_url", "lost-guide.pdf");
        MainMenu main = loginAsFather();
        View v = openSubject(main, R.string.Assignments, R.id.spnChildsInAssignment, R.id.spnSubjectInAssignment, "Mathematics");
        View row = assignmentRow(v);
        assertEquals(List.of("Fractions homework", "2025-03-10", "Exercises 1 to 10 on page 14", "fractions-homework.pdf"), texts(row));

        // The ItemLblHomeworkDate label is the one whose click opens the document.
        row.findViewById(R.id.ItemLblHomeworkDate).performClick();
        assertViews(main, "assignments_teacher/fractions-homework.pdf");
        row.findViewById(R.id.ItemLblHomeworkDate).performLongClick();
        // Assignment downloads go into an Assignments subfolder.
        assertDownloaded("Download complete", "assignments_teacher/fractions-homework.pdf", "Assignments/fractions-homework.pdf");

        // A document the server does not have: the download is reported as failed.
        choose(v, R.id.spnSubjectInAssignment, "English");
        assignmentRow(v).findViewById(R.id.ItemLblHomeworkDate).performLongClick();
        until(() -> "Download failed".equals(latestAlertTitle()));
        // The failed download leaves no file at its target path.
        assertFalse(Files.exists(Paths.get(Config.BookPath, "Assignments/lost-guide.pdf")));

        choose(v, R.id.spnSubjectInAssignment, "Science");
        assertEquals(View.VISIBLE, v.findViewById(R.id.llNoRecordsInAssignment).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.lblNoRecordsInAssignment).getVisibility());
    }

    @Test
    public void marksheetShowsMarksTotalPercentageAndGrades() {
        MainMenu main = loginAsFather();
        new PrefManager(main).setAc_Id("2"); // a stale year: choosing the child fetches the current one
        View v = openMarksheet(main);
        choose(v, R.id.spnSelectExam, "Midterm");
        click(main, R.id.btnSubmitInMarkSheet);
        ViewGroup report = v.findViewById(R.id.llStudentMarkList);
        until(() -> report.getChildCount() == 1);
        // Worked example: 85 + 72 + 45 = 202 of 300, which is 67.33 percent and is shown as "67
        // %". Each subject lists its grade before its mark.
        assertEquals(List.of("Roll No : 1001", "Subject", "Marks", "",
                "Mathematics", "B", "85", "English", "C", "72", "Science", "F", "45", "",
                "Total", "", "202/300", "Percentage", "Comment", "67 %", "Needs more practice in science"), texts(report));
        assertEquals(View.VISIBLE, v.findViewById(R.id.llDetailsInMarkList).getVisibility());
    }

    @Test
    public void marksheetShowsADecimalMarkWithItsGrade() {
        // Row 1 of exam_marks is English. A decimal mark must keep its decimals and still map to
        // grade C.
        server.rows("exam_marks").get(1).put("mark_obtained", "72.5");
        MainMenu main = loginAsFather();
        View v = openMarksheet(main);
        choose(v, R.id.spnSelectExam, "Midterm");
        click(main, R.id.btnSubmitInMarkSheet);
        ViewGroup report = v.findViewById(R.id.llStudentMarkList);
        until(() -> report.getChildCount() == 1);
        List<String> shown = texts(report);
        assertEquals(List.of("English", "C", "72.5"), shown.subList(shown.indexOf("English"), shown.indexOf("English") + 3));
    }

    @Test
    public void marksheetSubmitNeedsAnExamAndANetwork() {
        MainMenu main = loginAsFather();
        View v = openMarksheet(main);
        click(main, R.id.btnSubmitInMarkSheet);
        TextView exam = (TextView) ((Spinner) v.findViewById(R.id.spnSelectExam)).getSelectedView();
        assertEquals("Select exam", exam.getText().toString());
        // String.valueOf turns a null error into "null", so an empty string proves an error with
        // empty text was set on the prompt.
        assertEquals("", String.valueOf(exam.getError()));

        choose(v, R.id.spnSelectExam, "Midterm");
        offline(true);
        click(main, R.id.btnSubmitInMarkSheet);
        assertEquals(main.getString(R.string.internet_alert), alertMessage());
        // Frames give any stray request time to land before the table and panel are checked.
        frames(5);
        // Nothing was fetched offline, so the marks table stays empty and the details stay hidden.
        assertEquals(0, count("SELECT * FROM marksreporting"));
        assertEquals(View.GONE, v.findViewById(R.id.llDetailsInMarkList).getVisibility());
    }

    @Test
    public void evaluationTabsShowScholasticCoScholasticAndMonthlyRatings() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.evaluation);
        Fragment host = shown(main);
        ViewPager pager = host.getView().findViewById(R.id.vp_evaluation);
        // The adapter titles the page at index 1 "Co scholastic".
        assertEquals("Co scholastic", pager.getAdapter().getPageTitle(1));

        View sch = page(host, EvaluationScholastic.class).getView();
        choose(sch, R.id.spnChildInScholastic, "Adam Nasser");
        // The subject spinner is used only after its 4 entries have loaded. Choosing a subject
        // earlier would fail in choose.
        until(() -> ((Spinner) sch.findViewById(R.id.spnSubjectInScholastic)).getCount() == 4);
        choose(sch, R.id.spnSubjectInScholastic, "Mathematics");
        choose(sch, R.id.spnMonthInScholastic, "March");
        ViewGroup cards = sch.findViewById(R.id.llScholasticDetails);
        until(() -> cards.getChildCount() == 1);
        // The class line on scholastic cards joins grade and section with two spaces, while the
        // monthly label below uses one.
        assertEquals(List.of("Adam Nasser", "Grade 5  B", "Problem solving", "4.0", "Accuracy", "3.5"), texts(cards));

        View co = page(host, EvaluationCoScholastic.class).getView();
        Spinner coChild = co.findViewById(R.id.spnChildInCoScholastic);
        assertEquals(3, coChild.getCount()); // the prompt once, then the two children
        choose(co, R.id.spnChildInCoScholastic, "Adam Nasser");
        choose(co, R.id.spnMonthInCoScholastic, "April");
        ViewGroup coCards = co.findViewById(R.id.llCoScholasticDetails);
        until(() -> coCards.getChildCount() == 1);
        assertEquals(List.of("Adam Nasser", "Grade 5  B", "Teamwork", "3.0"), texts(coCards));

        // ViewPager keeps one page on each side by default, so the monthly page at index 2 exists
        // only after the pager moves there and frames run.
        pager.setCurrentItem(2);
        frames(5);
        View mon = page(host, EvaluationMonthly.class).getView();
        choose(mon, R.id.spnChildInMonthly, "Adam Nasser");
        until(() -> ((Spinner) mon.findViewById(R.id.spnSubjectInMonthly)).getCount() == 4);
        choose(mon, R.id.spnSubjectInMonthly, "Mathematics");
        // The monthly rows for the subject are stored before a month is chosen, so choosing the
        // month fills the labels directly.
        until(() -> count("SELECT * FROM MonthlyStudentEval") == 2);
        choose(mon, R.id.spnMonthInMonthly, "April");
        assertEquals("Excellent", ((TextView) mon.findViewById(R.id.lblEvaluationInMonthly)).getText().toString());
        assertEquals("Top of the class in fractions", ((TextView) mon.findViewById(R.id.lblCommentInMonthly)).getText().toString());
        assertEquals("Grade 5 B", ((TextView) mon.findViewById(R.id.lblClassInMonthly)).getText().toString());
    }

    /** The evaluation's scholastic tab with Adam chosen and his subjects loaded. */
    private static View adamsScholastic() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.evaluation);
        View sch = page(shown(main), EvaluationScholastic.class).getView();
        choose(sch, R.id.spnChildInScholastic, "Adam Nasser");
        until(() -> ((Spinner) sch.findViewById(R.id.spnSubjectInScholastic)).getCount() == 4);
        return sch;
    }

    @Test
    public void scholasticMonthWithoutASubjectAsksForTheSubject() {
        // The helper below returns with Adam chosen and his subjects loaded but no subject picked.
        View sch = adamsScholastic();
        choose(sch, R.id.spnMonthInScholastic, "March");
        TextView subject = (TextView) ((Spinner) sch.findViewById(R.id.spnSubjectInScholastic)).getSelectedView();
        assertEquals("Select subject", subject.getText().toString());
        // Choosing a month without a subject must send no request, so EvaluationStudent stays
        // empty.
        assertEquals(0, count("SELECT * FROM EvaluationStudent"));
        assertEquals(View.GONE, sch.findViewById(R.id.llDetailsInScholastic).getVisibility());
    }

    @Test
    public void scholasticCardsGoWhenTheNextRequestFails() {
        View sch = adamsScholastic();
        choose(sch, R.id.spnSubjectInScholastic, "Mathematics");
        choose(sch, R.id.spnMonthInScholastic, "March");
        ViewGroup cards = sch.findViewById(R.id.llScholasticDetails);
        until(() -> cards.getChildCount() == 1);

        // Inside unreachable, the April request fails. The block waits until the wait dialog is
        // gone or none was ever shown.
        unreachable(() -> {
            choose(sch, R.id.spnMonthInScholastic, "April");
            until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        });
        // After the failed request, the March card is removed rather than left on screen, and the
        // no-records panel shows.
        assertEquals(0, cards.getChildCount());
        assertEquals(View.VISIBLE, sch.findViewById(R.id.llNoRecordsInScholastic).getVisibility());
    }

    @Test
    public void leavingWhileAListOrDownloadLoadsClosesItsDialogWithoutACrash() throws Exception {
        MainMenu main = loginAsFather();
        openTile(main, R.string.evaluation);
        ((ViewPager) shown(main).getView().findViewById(R.id.vp_evaluation)).setCurrentItem(2);
        frames(5);
        View mon = page(shown(main), EvaluationMonthly.class).getView();
        Dialog wait;
        // While the test holds the server's monitor, the reply is held back. The wait dialog is
        // captured and the screen is left before any answer arrives.
        synchronized (server) { // the server answers once the screen is left
            choose(mon, R.id.spnChildInMonthly, "Adam Nasser");
            wait = ShadowDialog.getLatestDialog();
            backHome(main);
        }
        Dialog monthlyWait = wait;
        // The late reply reaches a screen that has been left. Its dialog must still close without
        // a crash.
        until(() -> !monthlyWait.isShowing());

        openTile(main, R.string.Study_Material);
        View v = shown(main).getView();
        synchronized (server) {
            choose(v, R.id.spnChildsInStudyMaterial, "Adam Nasser");
            wait = ShadowDialog.getLatestDialog();
            backHome(main);
        }
        Dialog materialWait = wait;
        until(() -> !materialWait.isShowing());

        View syl = openSubject(main, R.string.syllabus, R.id.spnChildsInSylabus, R.id.spnSubInSylabus, "Mathematics");
        // Saved here and restored in finally, so later tests download from the stub server again.
        String uploads = Config.Uploadsip;
        try (ServerSocket hold = new ServerSocket(0)) { // takes the download's request and never answers
            // Points downloads at the local socket, which accepts the connection but never
            // replies.
            Config.Uploadsip = "http://127.0.0.1:" + hold.getLocalPort() + "/";
            ((ViewGroup) syl.findViewById(R.id.llBooksInSylabus)).getChildAt(0).performLongClick();
            wait = ShadowDialog.getLatestDialog();
            backHome(main);
            // accept blocks until the download connects, and it runs only after the screen is
            // left. Closing the connection then ends the request with an error.
            hold.accept().close();
        } finally {
            Config.Uploadsip = uploads;
        }
        Dialog download = wait;
        until(() -> !download.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** A touch held past the long-press time, then lifted, as a finger does. */
    static void pressLong(View v) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Worked example: a 500 ms timeout gives 500 / 20 + 10 = 35 frames of 20 ms, which is 700
        // ms and well past the timeout.
        frames(ViewConfiguration.getLongPressTimeout() / 20 + 10);
        // The up event reuses the down time, so the view treats both events as one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        frames(5);
    }

    /** Opens the tile, picks Adam, waits for his subjects and picks the subject. */
    static View openSubject(MainMenu main, int tile, int childSpinner, int subjectSpinner, String subject) {
        openTile(main, tile);
        View v = shown(main).getView();
        choose(v, childSpinner, "Adam Nasser");
        // Waits for 4 subject entries. Choosing the subject before they load would throw in
        // choose.
        until(() -> ((Spinner) v.findViewById(subjectSpinner)).getCount() == 4);
        // ProgressDialog extends AlertDialog, so this also waits until the loading dialog has
        // closed.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        if (subject != null)
            choose(v, subjectSpinner, subject);
        return v;
    }

    static View openMarksheet(MainMenu main) {
        openTile(main, R.string.marksheet_report);
        View v = shown(main).getView();
        choose(v, R.id.spnSelectChild, "Adam Nasser");
        // Waits for 3 semester entries. The second term must be last.
        until(() -> ((Spinner) v.findViewById(R.id.spnSelectSemester)).getCount() == 3);
        assertEquals("Second term", ((Spinner) v.findViewById(R.id.spnSelectSemester)).getItemAtPosition(2));
        choose(v, R.id.spnSelectSemester, "First term");
        // After the first term is chosen, the exam spinner must hold 3 entries, including the
        // "Select exam" prompt that another test sees.
        assertEquals(3, ((Spinner) v.findViewById(R.id.spnSelectExam)).getCount());
        return v;
    }

    static View assignmentRow(View v) {
        ListView lst = v.findViewById(R.id.lstAssignment);
        // A ListView's children are only its laid-out rows, so this waits until exactly one row is
        // drawn.
        until(() -> lst.getChildCount() == 1);
        return lst.getChildAt(0);
    }

    static Fragment page(Fragment host, Class<? extends Fragment> type) {
        // Pager pages are child fragments of the host. A page not yet created is not found, and
        // the method throws an AssertionError.
        for (Fragment f : host.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** The app asked to view the file at this address under the server's uploads. */
    static void assertViews(MainMenu main, String upload) {
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Builds the address from Config.googleDocView, then the server URL, then "uploads/", then
        // the path, for example "syllabus/fractions.pdf".
        assertEquals(Config.googleDocView + server.url() + "uploads/" + upload, view.getDataString());
    }

    static void assertDownloaded(String title, String upload, String saved) throws Exception {
        // The alert title signals the end of the download. The file is checked only after the
        // title appears.
        until(() -> title.equals(latestAlertTitle()));
        Path got = Paths.get(Config.BookPath, saved);
        assertTrue(Files.exists(got));
        // The expected bytes are read from stubs/server/uploads relative to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/uploads", upload)), Files.readAllBytes(got));
    }

    static String latestAlertTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown, so the title comparisons in until simply keep
        // waiting.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    /** Picks the spinner entry with that text, as a tap on it does. */
    static void choose(View root, int spinner, String text) {
        Spinner sp = root.findViewById(spinner);
        for (int i = 0; i < sp.getCount(); i++)
            if (text.equals(String.valueOf(sp.getItemAtPosition(i)))) {
                // Passing false sets the selection without animation. The listener is still told
                // after the next layout.
                sp.setSelection(i, false);
                // The frames let the spinner lay out and notify its listener before the caller
                // checks anything.
                frames(5);
                return;
            }
        // An entry missing from the list, including one not yet loaded, fails at once instead of
        // being skipped.
        throw new AssertionError(text + " is not in the list");
    }

    /**
     * Like waitFor, but lets the clock run in frames, so that views are laid out between the app's
     * steps as on a device (a spinner tells its listener of a selection only after its layout).
     */
    static void until(BooleanSupplier condition) {
        // A 10-second wall-clock deadline, so a condition that never holds fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each pass runs one 20 ms frame on the main looper, then sleeps 20 ms of real time so
            // work on other threads, such as HTTP replies, can progress.
            frames(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Two extra frames let UI work posted alongside the condition's change finish before the
        // caller asserts.
        frames(2);
    }

    static void frames(int n) {
        // idleFor advances the paused main looper's clock by 20 ms per frame and runs every task
        // that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L * n));
    }

    /** The texts of the TextViews under a view, in order. */
    static List<String> texts(View v) {
        // Walks the tree depth first. Empty TextViews add "" entries, buttons count as TextViews,
        // and views of other kinds add nothing.
        List<String> out = new ArrayList<>();
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
