package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Gallery, live feed and feedback. */
public class GalleryTest extends AppTestBase {

    @Before
    public void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class); // Picasso.get() takes its context from it
    }

    private static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        waitFor(() -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void albumsOfTheChildrensBranchOpenTheirPhotosFullScreen() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.gallery);
        RecyclerView albums = main.findViewById(R.id.grdGallery);
        waitFor(() -> albums.getAdapter() != null);
        assertEquals(2, albums.getAdapter().getItemCount()); // the other branch's album is not shown
        View first = row(albums, 0);
        assertEquals("Sports Day", text(first, R.id.lblAlbumTitle));
        assertEquals(View.VISIBLE, first.findViewById(R.id.img3InAlbumItems).getVisibility());
        assertEquals(View.GONE, row(albums, 1).findViewById(R.id.img2InAlbumItems).getVisibility());

        first.findViewById(R.id.img1InAlbumItems).performClick();
        waitFor(() -> shown(main) instanceof GalleryFragment);
        RecyclerView photos = main.findViewById(R.id.grdImagesInGallery);
        assertEquals(3, photos.getAdapter().getItemCount());
        row(photos, 1).findViewById(R.id.imgInGalleryItem).performClick();
        Intent full = nextStarted(main);
        assertEquals(server.url() + "uploads/gallery/12.png", full.getStringExtra("img"));
        FullScreenImage image = follow(full);
        assertEquals("2/3", text(image.getWindow().getDecorView(), R.id.lblCountInFullScreenImage));
    }

    @Test
    public void liveFeedListsPostsAndStarsOnePostOnce() {
        MainMenu main = loginAsFather();
        openTile(main, R.string.livefeed);
        ListView list = main.findViewById(R.id.liveFeedList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Open Day", text(newest, R.id.lblCaptionInLiveFeed));
        View sports = list.getAdapter().getView(3, null, list);
        assertEquals("Sports Day", text(sports, R.id.lblCaptionInLiveFeed));
        assertEquals("1", text(sports, R.id.CommentCountInLiveFeed));
        assertEquals("1", text(sports, R.id.LikeCountInLiveFeed));
        assertEquals("Hana Youssef", text(sports, R.id.lblPostByInLiveFeed));
        assertEquals("01 Oct  at  09:30 AM", text(sports, R.id.lblPostDateInLiveFeed));

        sports.findViewById(R.id.LikeStarimgInLiveFeed).performClick();
        waitFor(() -> "Liked".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "2".equals(text(list.getAdapter().getView(3, null, list), R.id.LikeCountInLiveFeed)));
        View again = list.getAdapter().getView(3, null, list);
        assertEquals(R.mipmap.ic_star_starred, shadowOf(((ImageView) again.findViewById(R.id.LikeStarimgInLiveFeed)).getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.LikeStarimgInLiveFeed).performClick();
        assertEquals("You Already Gave Star", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.rows("likes").stream().filter(l -> "1".equals(l.get("Post_Id"))).count());

        server.rows("posts").removeIf(p -> "2".equals(p.get("Post_Id"))); // the server now refuses a star on post 2
        list.getAdapter().getView(2, null, list).findViewById(R.id.LikeStarimgInLiveFeed).performClick();
        waitFor(() -> "Failed! Try later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.rows("likes").size());
    }

    /** Opens the live feed and taps the media of the post at that place in the list (newest first). */
    private static SingleFeed openPost(MainMenu main, int position, int mediaView) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openTile(main, R.string.livefeed);
        ListView list = main.findViewById(R.id.liveFeedList);
        waitFor(() -> list.getAdapter() != null);
        list.getAdapter().getView(position, null, list).findViewById(mediaView).performClick();
        waitFor(() -> shown(main) instanceof SingleFeed);
        SingleFeed post = (SingleFeed) shown(main);
        waitFor(() -> post.lstCommentOutter.getAdapter() != null || post.lstCommentOutter.getVisibility() == View.GONE);
        return post;
    }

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
        Intent full = nextStarted(main);
        assertEquals(server.url() + "uploads/Image/sports2.png", full.getStringExtra("img"));
        assertEquals("2", full.getStringExtra("TotalCount"));
        assertEquals(1, post.lstCommentOutter.getAdapter().getCount());
        assertEquals("Great day for the kids!", text(post.lstCommentOutter.getAdapter().getView(0, null, post.lstCommentOutter), R.id.itemCommentTitle));

        post.edtCommentBoxOutter.setText("Well done, team / coaches & 100% effort");
        click(main, R.id.imgBtnSendInOuter);
        waitFor(() -> "Comment Posted Successfully".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> post.lstCommentOutter.getAdapter().getCount() == 2);
        assertEquals("2", text(v, R.id.CommentCountInSingleLiveFeed));
        assertEquals("Samir Nasser", text(post.lstCommentOutter.getAdapter().getView(1, null, post.lstCommentOutter), R.id.itemCommentByName));
        assertEquals("Well done, team / coaches & 100% effort", server.rows("comments").get(1).get("Comment_Content"));

        click(main, R.id.imgBtnSendInOuter); // the box is empty now
        waitFor(() -> "Failed! Try Again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", text(v, R.id.CommentCountInSingleLiveFeed));
        assertEquals(2, server.rows("comments").size());
    }

    @Test
    public void audioPostPlaysPausesAndStopsAndVideoPostOpensItsVideo() {
        MainMenu main = loginAsFather();
        String audio = server.url() + "uploads/Audio/anthem.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SingleFeed post = openPost(main, 2, R.id.imgForAudioOrVideo);
        assertEquals(View.VISIBLE, post.LLPlay.getVisibility());
        click(main, R.id.imgBtnPlayInSingleFeed);
        waitFor(() -> post.mPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(audio), shadowOf(post.mPlayer).getDataSource());
        click(main, R.id.imgBtnPauseInSingleFeed);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(post.mPlayer).getState());
        click(main, R.id.imgBtnStopInSingleFeed);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(post.mPlayer).getState());

        click(main, R.id.imgBackInMainMenu);
        openPost(main, 1, R.id.imgForAudioOrVideo);
        Intent video = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(server.url() + "uploads/Video/trip.mp4", video.getDataString());
        assertEquals("video/*", video.getType());
    }

    @Test
    public void shareSendsAnImagePostsFileAndAYouTubePostsLink() throws Exception {
        MainMenu main = loginAsFather();
        openPost(main, 3, R.id.feedImage1);
        click(main, R.id.imgShare);
        Intent chooser = nextStarted(main);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("img.png", file.getName());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/uploads/Image/sports1.png")), Files.readAllBytes(file.toPath()));

        click(main, R.id.imgBackInMainMenu);
        openPost(main, 0, R.id.imgForAudioOrVideo);
        assertEquals("https://www.youtube.com/watch?v=a1b2c3d4e5f", nextStarted(main).getDataString()); // it opens by itself
        click(main, R.id.imgShare);
        send = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("https://www.youtube.com/watch?v=a1b2c3d4e5f", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
