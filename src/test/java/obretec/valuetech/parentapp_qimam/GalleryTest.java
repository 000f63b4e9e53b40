package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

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
    }
}
