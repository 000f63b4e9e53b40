/*
 * Robolectric tests for the gallery albums, the live feed and its single-post screen, and the
 * driver feedback forms. Each test logs in as the father and opens a tile. Some tests then follow
 * intents into the next activity, and all of them compare the bound views with rows held by the
 * stub server. Several tests mutate those server rows mid-test to force the next request to fail.
 * The private helpers share their waiting rules: `row` scrolls before it reads a holder,
 * `openPost` drains queued AsyncTasks, and `untilLoadsEnd` waits out progress dialogs.
 */
package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Map;


/** Gallery, live feed and feedback. */
public class GalleryTest extends AppTestBase {

    /**
     * A RecyclerView only binds holders for visible positions, so the scroll has to come first;
     * the wait gives the layout pass time to create the holder.
     */
    private static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Checks the albums, the hidden image slots of a short album, and the photo grid that opens a
     * full-screen viewer.
     */
    @Test
    public void albumsOfTheChildrensBranchOpenTheirPhotosFullScreen() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.gallery);
        RecyclerView albums = main.findViewById(R.id.grdGallery);
        waitFor(() -> albums.getAdapter() != null);
        assertEquals(2, albums.getAdapter().getItemCount()); // the other branch's album is not shown
        View first = row(albums, 0);
        assertEquals("Sports Day", text(first, R.id.lblAlbumTitle));
        // The first album fills its third image slot, while the second album has too few photos
        // and hides even its second slot.
        assertEquals(View.VISIBLE, first.findViewById(R.id.img3InAlbumItems).getVisibility());
        assertEquals(View.GONE, row(albums, 1).findViewById(R.id.img2InAlbumItems).getVisibility());

        // Tapping an album's first image opens that album's photo grid inside the main activity.
        first.findViewById(R.id.img1InAlbumItems).performClick();
        waitFor(() -> shown(main) instanceof GalleryFragment);
        RecyclerView photos = main.findViewById(R.id.grdImagesInGallery);
        assertEquals(3, photos.getAdapter().getItemCount());
        row(photos, 1).findViewById(R.id.imgInGalleryItem).performClick();
        Intent full = nextStarted(main);
        assertEquals(server.url() + "uploads/gallery/12.png", full.getStringExtra("img"));
        FullScreenImage image = follow(full);
        // The counter is the 1-based position over the total: tapping position 1 of 3 photos gives
        // "2/3".
        assertEquals("2/3", text(image.getWindow().getDecorView(), R.id.lblCountInFullScreenImage));
    }

    /**
     * Covers the feed's binding, a first and a repeated star on one post, and a star the server
     * refuses.
     */
    @Test
    public void liveFeedListsPostsAndStarsOnePostOnce() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.livefeed);
        ListView list = main.findViewById(R.id.liveFeedList);
        waitFor(() -> list.getAdapter() != null);
        // Posts come newest first, so position 3 is the oldest of the four.
        assertEquals(4, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Open Day", text(newest, R.id.lblCaptionInLiveFeed));
        View sports = list.getAdapter().getView(3, null, list);
        assertEquals("Sports Day", text(sports, R.id.lblCaptionInLiveFeed));
        assertEquals("1", text(sports, R.id.CommentCountInLiveFeed));
        assertEquals("1", text(sports, R.id.LikeCountInLiveFeed));
        assertEquals("Hana Youssef", text(sports, R.id.lblPostByInLiveFeed));
        // The date text keeps the two spaces on each side of "at" exactly as the app formats it.
        assertEquals("01 Oct  at  09:30 AM", text(sports, R.id.lblPostDateInLiveFeed));

        sports.findViewById(R.id.LikeStarimgInLiveFeed).performClick();
        waitFor(() -> "Liked".equals(ShadowToast.getTextOfLatestToast()));
        // The count is read from a freshly bound row, because the earlier view is not rebound.
        waitFor(() -> "2".equals(text(list.getAdapter().getView(3, null, list), R.id.LikeCountInLiveFeed)));
        View again = list.getAdapter().getView(3, null, list);
        // The star's drawable must come from the starred resource id once the like is stored.
        assertEquals(R.mipmap.ic_star_starred, shadowOf(((ImageView) again.findViewById(R.id.LikeStarimgInLiveFeed)).getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.LikeStarimgInLiveFeed).performClick();
        assertEquals("You Already Gave Star", ShadowToast.getTextOfLatestToast());
        // The second tap adds no like row, so post 1 keeps its two likes.
        assertEquals(2, server.rows("likes").stream().filter(l -> "1".equals(l.get("Post_Id"))).count());

        // Deleting the post row on the server makes the star request for it fail.
        server.rows("posts").removeIf(p -> "2".equals(p.get("Post_Id"))); // the server now refuses a star on post 2
        list.getAdapter().getView(2, null, list).findViewById(R.id.LikeStarimgInLiveFeed).performClick();
        waitFor(() -> "Failed! Try later.".equals(ShadowToast.getTextOfLatestToast()));
        // No like row is added for the failed star.
        assertEquals(2, server.rows("likes").size());
    }

    /** Opens the live feed and taps the media of the post at that place in the list (newest first). */
    private static SingleFeed openPost(MainMenu main, int position, int mediaView) {
        // The write permission is granted before the post screen opens, so no permission request
        // interrupts the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openTile(main, R.string.livefeed);
        ListView list = main.findViewById(R.id.liveFeedList);
        waitFor(() -> list.getAdapter() != null);
        list.getAdapter().getView(position, null, list).findViewById(mediaView).performClick();
        waitFor(() -> shown(main) instanceof SingleFeed);
        SingleFeed post = (SingleFeed) shown(main);
        // The comment list starts hidden and the post loads its comments in AsyncTasks: wait until those have run.
        boolean[] loaded = {false};
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this marker runs only
        // after every AsyncTask queued before it has finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        return post;
    }

    /**
     * Checks the post's text, its image pager and the full-screen viewer, the existing comments, a
     * new comment, and an empty one that is refused.
     */
    @Test
    public void postShowsItsImagesAndCommentsAndTakesANewComment() {
        MainMenu main = loginAsFather();
        SingleFeed post = openPost(main, 3, R.id.feedImage1);
        View v = post.getView();
        assertEquals("Sports Day", text(v, R.id.lblCaptionInSingleLiveFeed));
        assertEquals("Photos from this year's sports day", text(v, R.id.lblTitleInSingleLiveFeed));
        assertEquals("1", text(v, R.id.LikeCountInSingleLiveFeed));
        assertEquals(2, post.VPimgFeed.getAdapter().getCount());
        ((View) post.VPimgFeed.getAdapter().instantiateItem(post.VPimgFeed, 1)).performClick();
        // instantiateItem builds the pager's second page, and clicking it starts the full-screen
        // viewer with that image and the total count.
        Intent full = nextStarted(main);
        assertEquals(server.url() + "uploads/Image/sports2.png", full.getStringExtra("img"));
        // TotalCount matches the pager's two images.
        assertEquals("2", full.getStringExtra("TotalCount"));
        assertEquals(1, post.lstCommentOutter.getAdapter().getCount());
        assertEquals("Great day for the kids!", text(post.lstCommentOutter.getAdapter().getView(0, null, post.lstCommentOutter), R.id.itemCommentTitle));

        // The slash, ampersand and percent sign check that the text reaches the server unaltered
        // by form encoding.
        post.edtCommentBoxOutter.setText("Well done, team / coaches & 100% effort");
        click(main, R.id.imgBtnSendInOuter);
        waitFor(() -> "Comment Posted Successfully".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> post.lstCommentOutter.getAdapter().getCount() == 2);
        assertEquals("2", text(v, R.id.CommentCountInSingleLiveFeed));
        assertEquals("Samir Nasser", text(post.lstCommentOutter.getAdapter().getView(1, null, post.lstCommentOutter), R.id.itemCommentByName));
        // Index 1 is the row after the fixture's single comment.
        assertEquals("Well done, team / coaches & 100% effort", server.rows("comments").get(1).get("Comment_Content"));

        click(main, R.id.imgBtnSendInOuter); // the box is empty now
        waitFor(() -> "Failed! Try Again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", text(v, R.id.CommentCountInSingleLiveFeed));
        // The refused empty comment leaves both the count label and the server rows unchanged.
        assertEquals(2, server.rows("comments").size());
    }

    /**
     * Covers playback of an audio post and the view intent that a video post starts.
     */
    @Test
    public void audioPostPlaysPausesAndStopsAndVideoPostOpensItsVideo() {
        MainMenu main = loginAsFather();
        String audio = server.url() + "uploads/Audio/anthem.mp3";
        // Registers a 60000 ms duration with no preparation delay for the audio URL, so the shadow
        // player can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SingleFeed post = openPost(main, 2, R.id.imgForAudioOrVideo);
        assertEquals(View.VISIBLE, post.LLPlay.getVisibility());
        click(main, R.id.imgBtnPlayInSingleFeed);
        // Playback starts asynchronously after preparation, hence the wait.
        waitFor(() -> post.mPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(audio), shadowOf(post.mPlayer).getDataSource());
        click(main, R.id.imgBtnPauseInSingleFeed);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(post.mPlayer).getState());
        click(main, R.id.imgBtnStopInSingleFeed);
        // After stop, the shadow player reports IDLE for this app's player.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(post.mPlayer).getState());

        // Goes back to the main menu before opening the next post, since openPost opens the live
        // feed tile.
        click(main, R.id.imgBackInMainMenu);
        openPost(main, 1, R.id.imgForAudioOrVideo);
        Intent video = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(server.url() + "uploads/Video/trip.mp4", video.getDataString());
        // The video opens in an external viewer through ACTION_VIEW with a video MIME type and the
        // server URL as data.
        assertEquals("video/*", video.getType());
    }

    /**
     * Covers sharing an image file, sharing a video link as text, and a share whose download
     * fails.
     */
    @Test
    public void shareSendsAnImagePostsFileAndAYouTubePostsLink() throws Exception {
        MainMenu main = loginAsFather();
        openPost(main, 3, R.id.feedImage1);
        click(main, R.id.imgShare);
        Intent chooser = nextStarted(main);
        // The share is wrapped in a chooser, and the actual ACTION_SEND intent rides in
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme()); // the receiving app opens it through the app's provider
        // The shared file is served under the name "img.png", and its bytes must match the post's
        // first image.
        assertEquals("img.png", shared.getLastPathSegment());
        InputStream in = main.getContentResolver().openInputStream(shared); // left open: Robolectric cannot close its descriptor on Java 17
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/uploads/Image/sports1.png")), in.readAllBytes());

        click(main, R.id.imgBackInMainMenu);
        openPost(main, 0, R.id.imgForAudioOrVideo);
        // Opening this post starts the link's view intent by itself, before any tap.
        assertEquals("https://www.youtube.com/watch?v=a1b2c3d4e5f", nextStarted(main).getDataString()); // it opens by itself
        click(main, R.id.imgShare);
        send = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("https://www.youtube.com/watch?v=a1b2c3d4e5f", send.getStringExtra(Intent.EXTRA_TEXT));

        // Index 2 is the video post opened at position 1 below; pointing it at a missing file
        // makes its download fail.
        server.rows("posts").get(2).put("Post_Details", "Video/missing.mp4"); // a file the server does not have
        click(main, R.id.imgBackInMainMenu);
        openPost(main, 1, R.id.imgForAudioOrVideo);
        nextStarted(main); // the video opens by itself
        click(main, R.id.imgShare);
        untilLoadsEnd(); // the download fails and its wait dialog closes
        // A failed download starts no share chooser.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** Waits until no "please wait" dialog is up, i.e. the screen's loads have finished. */
    private static void untilLoadsEnd() {
        // Scans every dialog shown so far, because several progress dialogs can be open at once.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** The rate-driver screen's button opens Feedback; the form's bus is picked and its categories wait loaded. */
    private static Feedback openFeedbackForBus(MainMenu main) {
        // Feedback is a separate activity, started from the rating screen's feedback button and
        // followed here.
        openTile(main, R.string.rate_driver);
        waitFor(() -> shown(main) instanceof DriverRatingFragment);
        click(main, R.id.btnFeedbackInRating);
        Feedback fb = follow(nextStarted(main));
        Spinner bus = fb.findViewById(R.id.spnChildNameInFeedbackDetails);
        waitFor(() -> bus.getAdapter() != null);
        // Selecting position 1 picks the only bus, which starts the category load.
        assertEquals(2, bus.getAdapter().getCount()); // the prompt and the children's bus
        bus.setSelection(1);
        LinearLayout categories = fb.findViewById(R.id.llHolderFeedback);
        // The categories are laid out two per row, so three of them make two rows.
        waitFor(() -> categories.getChildCount() == 2); // three categories, two to a row
        untilLoadsEnd();
        return fb;
    }

    /**
     * Sends feedback with two categories and then reads it back in the history between two chosen
     * dates.
     */
    @Test
    public void feedbackOnTheBusIsSentAndListedInTheHistoryBetweenTwoDates() {
        MainMenu main = loginAsFather();
        Feedback fb = openFeedbackForBus(main);
        // Row 0 holds the first two categories, with ids 1 and 2.
        View firstRow = ((LinearLayout) fb.findViewById(R.id.llHolderFeedback)).getChildAt(0);
        assertEquals("Hassan Ali", text(fb.getWindow().getDecorView(), R.id.lblDriverNameInFeedbackDetails));
        assertEquals("Late arrival", text(firstRow, R.id.btnFeedbackCategoryOne));
        firstRow.findViewById(R.id.btnFeedbackCategoryOne).performClick();
        // Both buttons are selected, so the sent ids are "1,2" in tap order.
        firstRow.findViewById(R.id.btnFeedbackCategoryTwo).performClick();
        ((EditText) fb.findViewById(R.id.etCommentInFeedbackDetails)).setText("Late again & 20% too fast");
        click(fb, R.id.btnSubmitInFeedbackDetails);
        Intent again = nextStarted(fb);
        assertEquals(Feedback.class.getName(), again.getComponent().getClassName());
        // A successful send restarts Feedback and finishes the current one.
        assertTrue(fb.isFinishing());
        Map<String, Object> sent = server.rows("parent_feedbacks").get(2);
        assertEquals("Late again & 20% too fast", sent.get("Message"));
        assertEquals("1,2", sent.get("Feedback_category_ids"));
        // The date is sent in ISO form, which is what LocalDate.toString() produces.
        assertEquals(LocalDate.now().toString(), sent.get("Feedback_Date"));
        assertEquals("1", sent.get("parent_id"));
        assertEquals("7", sent.get("driver_id"));

        Feedback history = follow(again);
        ((ViewPager) history.findViewById(R.id.FeedbackVpager)).setCurrentItem(1);
        // Page 1 of the pager is the history tab, which has its own bus spinner.
        Spinner bus = history.findViewById(R.id.spnChildNameInFeedbackHistory);
        waitFor(() -> bus.getAdapter() != null);
        bus.setSelection(1);
        untilLoadsEnd();
        click(history, R.id.btnFromDateInFeedbackHistory);
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 8 is the ninth month.
        from.updateDate(2024, 8, 1);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback before the To picker opens.
        shadowOf(Looper.getMainLooper()).idle();
        click(history, R.id.btnToDateInFeedbackHistory); // the picker opens on today
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LinearLayout rows = history.findViewById(R.id.llFeedbackInFeedbackHistory);
        // Only the rows between the two dates are listed.
        waitFor(() -> rows.getChildCount() == 2); // the March row is before the From date
        assertEquals("10 Sep 2024", text(rows.getChildAt(0), R.id.ItemsLblDateInFeedbackHistory));
        assertEquals("The bus came 20 minutes late", text(rows.getChildAt(0), R.id.ItemsLblCommentInFeedbackHistory));
        assertEquals("Late again & 20% too fast", text(rows.getChildAt(1), R.id.ItemsLblCommentInFeedbackHistory));
        // The history lists category names in lower case, joined with ", ".
        assertEquals("late arrival, rash driving", text(rows.getChildAt(1), R.id.ItemsLblCategoryInFeedbackHistory));
        assertEquals("RUH 4821", text(rows.getChildAt(1), R.id.ItemsLblBusNoInFeedbackHistory));
    }

    /**
     * Covers the two form checks and a send that fails.
     */
    @Test
    public void feedbackNeedsACategoryAndACommentAndReportsAFailedSend() {
        MainMenu main = loginAsFather();
        Feedback fb = openFeedbackForBus(main);
        click(fb, R.id.btnSubmitInFeedbackDetails);
        // Submitting with no category stops at a toast before the comment is checked.
        assertEquals(fb.getString(R.string.please_select_category), ShadowToast.getTextOfLatestToast());
        ((LinearLayout) fb.findViewById(R.id.llHolderFeedback)).getChildAt(1).findViewById(R.id.btnFeedbackCategoryOne).performClick();
        // With a category chosen (the first button of the second row, the third category), the
        // empty comment is the next thing refused.
        click(fb, R.id.btnSubmitInFeedbackDetails);
        assertEquals(fb.getString(R.string.please_enter_comment), ShadowToast.getTextOfLatestToast());

        ((EditText) fb.findViewById(R.id.etCommentInFeedbackDetails)).setText("Kind driver");
        // Inside unreachable, the send fails, a toast reports it, and the form stays open.
        unreachable(() -> {
            click(fb, R.id.btnSubmitInFeedbackDetails);
            waitFor(() -> fb.getString(R.string.failed_try_again).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(fb.isFinishing());
        // Only the fixture's two feedback rows remain.
        assertEquals(2, server.rows("parent_feedbacks").size());
    }

    /**
     * Checks the offline warnings on the live feed and the feedback history.
     */
    @Test
    public void withoutNetworkFeedAndFeedbackHistoryWarnAndDoNotCrash() {
        MainMenu main = loginAsFather();
        offline(true);
        openTile(main, R.string.livefeed);
        // The live feed shows the internet alert instead of loading.
        assertEquals(main.getString(R.string.internet_alert), alertMessage());

        click(main, R.id.imgBackInMainMenu);
        openTile(main, R.string.rate_driver);
        click(main, R.id.btnFeedbackInRating);
        Feedback fb = follow(nextStarted(main));
        ((ViewPager) fb.findViewById(R.id.FeedbackVpager)).setCurrentItem(1);
        // Idling the looper lets the history page show its offline alert, which is then captured
        // as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Kept for comparison: a date picker opened by either button would replace it as the
        // latest dialog.
        Dialog alert = ShadowDialog.getLatestDialog();
        click(fb, R.id.btnFromDateInFeedbackHistory);
        click(fb, R.id.btnToDateInFeedbackHistory);
        // With no bus loaded, neither date button opens a picker.
        assertSame(alert, ShadowDialog.getLatestDialog()); // no date picker without a bus
    }
}
