/*
 * Resolves a help video's link from the local videos table and streams it in a VideoView with
 * standard media controls. The lookup comes first: a missing row or empty link closes the screen
 * with a no_records toast, and an offline device gets the internet alert instead. Otherwise a
 * cancelable progress dialog stays up until the player is prepared, when playback starts, or
 * reports an error. onDestroy dismisses the dialog if the screen closes first.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;

/**
 * An Activity despite its name: plays the help video whose help_id comes in the extra "help_id",
 * looking its video_link up in the videos table that HelpVideosFragment filled.
 */
public class FullVideoViewFragment extends AppCompatActivity {
    VideoView videoView;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_video_view);
        dbh = new DatabaseAdapter(FullVideoViewFragment.this);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(FullVideoViewFragment.this);
        videoView = (VideoView) findViewById(R.id.videoViewInFullVideo);
        String help_id = "";
        if (getIntent().getExtras() != null)
            help_id = getIntent().getExtras().getString("help_id", "");
        String video_link = null;
        Cursor c = db.rawQuery("SELECT * FROM videos WHERE help_id=?", new String[]{help_id});
        // If several rows share the help_id, only the first is used.
        if (c.getCount() != 0) {
            c.moveToFirst();
            video_link = c.getString(c.getColumnIndex("video_link"));
        }
        c.close();
        if (video_link == null || video_link.equals("")) {
            Toast.makeText(FullVideoViewFragment.this, getResources().getString(R.string.no_records), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!cc.isOnline()) {
            cc.showAlertForInternet();
            // Unlike the missing-link case the activity is not finished here, so the screen stays
            // open with no video.
            return;
        }
        progressDialog = ProgressDialog.show(FullVideoViewFragment.this, "", getResources().getString(R.string.pls_wait), true, true);
        MediaController mediaController = new MediaController(FullVideoViewFragment.this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Both listeners are set before setVideoURI so the prepared or error callback for this
        // source reaches them.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.dismiss();
                Toast.makeText(FullVideoViewFragment.this, getResources().getString(R.string.failed_try_again), Toast.LENGTH_LONG).show();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(video_link.replaceAll(" ", "%20")));
    }

    @Override
    protected void onDestroy() {
        // progressDialog is still null when onCreate returned early, hence the check; dismissing
        // keeps the dialog from outliving the activity window.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }
}
