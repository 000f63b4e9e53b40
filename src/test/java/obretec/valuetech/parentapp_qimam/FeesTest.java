/*
 * Robolectric tests for the fees screen, driven through the app's own views against the stub
 * server. Each test logs in as the father and opens the fees tile. The tests then read rows from
 * the pending and paid tab fragments and walk the receipt upload screen. Server state goes in and
 * comes out through `server.rows(table)`. Those rows are the shared state, and the tests assert
 * against them and mutate them between steps. The static helpers must run in order: `tab` before
 * `rows`, and `rows` before `text`.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** Fees: the pending and paid tabs, and a bank receipt sent for a pending fee. */
public class FeesTest extends AppTestBase {

    /**
     * Waits until the fees screen is the one shown and one of its child fragments is of the
     * requested class, then returns that fragment. The one-element array carries the match out of
     * the lambda, because a lambda can only capture effectively final locals. The assignment
     * inside the condition keeps the fragment from the check that succeeded.
     */
    static <T extends Fragment> T tab(MainMenu main, Class<T> cls) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> shown(main) instanceof FeesFragment && (found[0] = shown(main).getChildFragmentManager()
                .getFragments().stream().filter(cls::isInstance).findFirst().orElse(null)) != null);
        return cls.cast(found[0]);
    }

    /** The list's row views as the app binds them, once it holds n rows. */
    static View[] rows(Fragment tab, int n) {
        ListView list = tab.getView().findViewById(R.id.lstPendingPaid);
        // The wait requires exactly n rows, so a test fails on a surplus row as well as a missing
        // one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        View[] out = new View[n];
        // Passing null as the convert view makes the adapter inflate and bind a fresh row for each
        // position, so no recycled state carries over between rows.
        for (int i = 0; i < n; i++)
            out[i] = list.getAdapter().getView(i, null, list);
        return out;
    }

    /**
     * Joins the title, amount and status labels with "|" so one assertEquals checks all three; on
     * the paid tab the third label holds the payment date.
     */
    static String text(View row) {
        return ((TextView) row.findViewById(R.id.lblTitleInPending)).getText() + "|"
                + ((TextView) row.findViewById(R.id.lblAmountInPending)).getText() + "|"
                + ((TextView) row.findViewById(R.id.lblStatusInPending)).getText();
    }

    /**
     * Every fees test starts here, so each one begins from a fresh father login on the fees
     * screen.
     */
    static MainMenu openFees() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.fees);
        return main;
    }

    @Test
    public void pendingAndPaidFeesOfTheChosenChild() {
        MainMenu main = openFees();
        PendingFeeFragment pending = tab(main, PendingFeeFragment.class);
        // The pending tab of the default child holds four fees, one in each state: paid, open,
        // rejected and suspended.
        View[] rows = rows(pending, 4);
        assertEquals("First term|1500|Paid", text(rows[0]));
        assertEquals("Second term|1500|Open", text(rows[1]));
        // Only the open fee (row 1) and the rejected one (row 2) show the action buttons; the
        // suspended one (row 3) hides them.
        assertEquals(View.VISIBLE, rows[1].findViewById(R.id.ButtonLayout).getVisibility());
        assertEquals("Third term|1500|Rejected", text(rows[2]));
        assertEquals("Amount does not match", ((TextView) rows[2].findViewById(R.id.lblRejectedReason)).getText().toString());
        assertEquals("Reapply", ((TextView) rows[2].findViewById(R.id.uploadBtn)).getText());
        ListView list = pending.getView().findViewById(R.id.lstPendingPaid);
        // Binding the open fee into the rejected fee's view checks that the adapter resets the
        // button label, instead of keeping "Reapply".
        View reused = list.getAdapter().getView(1, rows[2], list); // the refused fee's row scrolled off, reused for the open one
        assertEquals("Upload", ((TextView) reused.findViewById(R.id.uploadBtn)).getText());
        assertEquals("Fourth term|1500|Suspended", text(rows[3]));
        assertEquals(View.GONE, rows[3].findViewById(R.id.ButtonLayout).getVisibility());

        PaidFeeFragment paid = tab(main, PaidFeeFragment.class);
        rows = rows(paid, 2);
        // The paid tab formats amounts as decimals (1500.0), while the pending tab shows them as
        // plain integers (1500).
        assertEquals("First term|1500.0|2024-09-01", text(rows[0]));
        assertEquals("Registration|525.5|2024-08-20", text(rows[1]));

        ((Spinner) pending.getView().findViewById(R.id.spnChildsInPendingPaid)).setSelection(1);
        ((Spinner) paid.getView().findViewById(R.id.spnChildsInPendingPaid)).setSelection(1);
        // Each tab has its own child spinner, so both are set to position 1 before their lists are
        // reloaded for the second child.
        assertEquals("First term|1200|Pending", text(rows(pending, 1)[0]));
        assertEquals("Registration|400.0|2024-08-21", text(rows(paid, 1)[0]));
    }

    /**
     * Used both as the upload content and as the expected bytes on the server, so the comparison
     * is byte for byte.
     */
    static byte[] photo() {
        try {
            // The relative path resolves against the test's working directory.
            return Files.readAllBytes(Paths.get("stubs/server/uploads/student/1/student1001.png"));
        } catch (java.io.IOException e) {
            // Wrapped as unchecked so photo() can run inside the stream supplier lambda, which
            // cannot throw a checked exception.
            throw new RuntimeException(e);
        }
    }

    /** Picks an image file in the chooser the upload screen opens. */
    static void chooseReceipt(MainMenu main, int n) {
        // n keeps each call's content URI distinct, so one test can register several receipts.
        Uri image = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Areceipt" + n + ".jpg");
        // Registering the URI with the shadow content resolver lets the app open a stream on it,
        // as it would on a real document.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(photo()));
        click(main, R.id.btnChooseReceiptInUpload);
        // The app must have started a chooser for a result; its result is then delivered as if the
        // user had picked the image.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }

    /**
     * Covers both paths to a receipt: a first upload for the open fee, then a reapplication for
     * the rejected one.
     */
    @Test
    public void receiptUploadedForAnOpenFeeAndReappliedForARefusedOne() throws Exception {
        MainMenu main = openFees();
        rows(tab(main, PendingFeeFragment.class), 4)[1].findViewById(R.id.uploadBtn).performClick();
        waitFor(() -> shown(main) instanceof FeesReciptUploadFragment);
        chooseReceipt(main, 1);
        click(main, R.id.btnSubmitReceiptInUpload);
        waitFor(() -> shown(main) instanceof FeesFragment);
        assertEquals("Receipt uploaded", ShadowToast.getTextOfLatestToast());
        // Index 2 is the third receipt row, the one this upload adds after the two the fixture
        // holds.
        Map<String, Object> receipt = server.rows("fees_receipts").get(2);
        assertEquals("12", receipt.get("pending_id"));
        assertEquals("1001", receipt.get("student_id"));
        // Fetching the stored file through the server's uploads URL shows the bytes went through
        // unchanged.
        try (java.io.InputStream in = new java.net.URL(server.url() + "uploads/" + receipt.get("image")).openStream()) {
            assertTrue(java.util.Arrays.equals(photo(), in.readAllBytes()));
        }
        // After the upload the open fee turns Pending and loses its buttons.
        View[] rows = rows(tab(main, PendingFeeFragment.class), 4);
        assertEquals("Second term|1500|Pending", text(rows[1]));
        assertEquals(View.GONE, rows[1].findViewById(R.id.ButtonLayout).getVisibility());

        // Reuses a row view bound before the list reloaded; its click handler still targets the
        // rejected fee.
        rows[2].findViewById(R.id.uploadBtn).performClick();
        waitFor(() -> shown(main) instanceof FeesReciptUploadFragment);
        chooseReceipt(main, 2);
        click(main, R.id.btnSubmitReceiptInUpload);
        waitFor(() -> shown(main) instanceof FeesFragment);
        assertEquals("Third term|1500|Pending", text(rows(tab(main, PendingFeeFragment.class), 4)[2]));
        // Status "4" is the value the server holds for a fee whose receipt has been sent, as the
        // next test also uses it.
        assertEquals("4", server.rows("fees_pending").get(2).get("action_status"));
    }

    /**
     * Checks three refusals in turn: no file chosen, no network, and a fee that is no longer open.
     */
    @Test
    public void receiptNeedsAFileANetworkAndAFeeStillOpen() throws Exception {
        MainMenu main = openFees();
        rows(tab(main, PendingFeeFragment.class), 4)[1].findViewById(R.id.uploadBtn).performClick();
        waitFor(() -> shown(main) instanceof FeesReciptUploadFragment);
        // Submitting before any image is chosen stops at a toast without contacting the server.
        click(main, R.id.btnSubmitReceiptInUpload);
        assertEquals("Select receipt", ShadowToast.getTextOfLatestToast());

        chooseReceipt(main, 3);
        // With the network off, the app shows its internet alert instead of sending.
        offline(true);
        click(main, R.id.btnSubmitReceiptInUpload);
        assertEquals(main.getString(R.string.internet_alert), alertMessage());
        offline(false);

        server.rows("fees_pending").get(1).put("action_status", "4"); // sent meanwhile from another phone
        click(main, R.id.btnSubmitReceiptInUpload);
        // The refusal shows as a toast, the upload screen stays, and the receipt count stays at
        // the fixture's two.
        waitFor(() -> "Failed try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(main) instanceof FeesReciptUploadFragment);
        assertEquals(2, server.rows("fees_receipts").size());
    }
}
