/*
 * Shows one feed post in detail: caption, description, author, date, like and comment counts, and
 * media chosen by post type (an image pager, an audio player with a seek bar, or a video thumbnail
 * that opens an outside viewer). Post, comment and like data are read from the local SQLite tables
 * Posts, Comments and Likes. Background AsyncTasks refresh each table by deleting it and
 * reinserting the server's JSON result list. Background work hands results to onPostExecute
 * through shared fields such as commentRespons and likeResponse, and onPostExecute updates labels
 * and lists on the main thread. Sharing downloads the media to external storage and passes it to
 * another app through a FileProvider URI.
 */
package obretec.valuetech.parentapp_qimam;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ResourceCursorAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * Fragment whose views and listeners are all set up in onCreateView from the post_id and postType
 * arguments. A missing postType makes setup throw once the type is checked, and the outer catch
 * then skips every step after that point.
 */
public class SingleFeed extends Fragment
{
    View rootView;
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST=1;
    /**
     * db is opened writable in onCreateView and closed only by the back-key handler in
     * forBackPress. mUrls holds one image URL per ViewPager page and is filled before ImageAdapter
     * is attached.
     */
    SQLiteDatabase db;     DatabaseAdapter dbh; CommonClass cc ; ArrayList<String> mUrls;
    TextView lblLikeCount,lblCaption,lblCommentTitle,lblCommentCount,lblPostBy,lblPostDesc,lblPostDate;
    ImageButton imgBtnPlay,imgBtnStop,imgBtnPause; EditText edtCommentBox,edtCommentBoxOutter;
    ImageView imgComment,imgFeed,imgPlayVideo,imgStar,imgShare; ImageButton imgbtnSend,imgbtnSendOutter;
    /**
     * mediaFileLengthInMilliseconds is set from the player's duration after audio is prepared, and
     * both the seek listener and primarySeekBarProgressUpdater divide by it. handler posts the
     * once-a-second progress refresh on the thread that constructed the fragment.
     */
    ViewPager VPimgFeed; LinearLayout LLCommentBlock; SeekBar skBar; private int mediaFileLengthInMilliseconds; private final Handler handler = new Handler();
    ListView lstComment,lstCommentOutter;MediaPlayer mPlayer;LinearLayout LLPlay; VideoView videoPlayer;
    /**
     * Fields for the current post's row, read in onCreateView and reread by getPostList.
     * commentRespons and likeResponse carry the server's responsecode from doInBackground to the
     * matching onPostExecute.
     */
    String postId,strCommentCount,commentRespons,strDesc,strImgUrl,strPostCaption,strPostByID,strPostby,strLikeCount,likeResponse,postType;

    @Override
    public  View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView =   inflater.inflate(R.layout.single_feed, container,false);
        try
        {
            dbh = new DatabaseAdapter(getActivity());
            db = dbh.getWritableDatabase();
            cc = new CommonClass(getActivity());
            mUrls = new ArrayList<String>();
            // Lets this thread make network and disk calls without StrictMode penalties for the
            // rest of the fragment's work on it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if( getContext() != null) {
                // On API 23 and above, write access to external storage is requested at runtime.
                // The answer arrives in onRequestPermissionsResult, and setup goes on regardless
                // of the outcome.
                if (Build.VERSION.SDK_INT >= 23) {

                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST);
                    }
                }
            }
                lblPostDesc = rootView.findViewById(R.id.lblTitleInSingleLiveFeed);
                lblPostBy = rootView.findViewById(R.id.lblPostByInSingleLiveFeed);
                lblLikeCount = rootView.findViewById(R.id.LikeCountInSingleLiveFeed);
                lblCommentCount = rootView.findViewById(R.id.CommentCountInSingleLiveFeed);
                lblPostDate = rootView.findViewById(R.id.lblPostDateInSingleFeed);
                lblCaption = rootView.findViewById(R.id.lblCaptionInSingleLiveFeed);
                lblCommentTitle = rootView.findViewById(R.id.lblCommentTitleInSingle);
                LLCommentBlock =  rootView.findViewById(R.id.llCommemtHeader);
                VPimgFeed = rootView.findViewById(R.id.VPimgfeedImage);
                imgFeed =  rootView.findViewById(R.id.imgfeedImage); imgPlayVideo =  rootView.findViewById(R.id.imgPlayVideo);
                imgComment =  rootView.findViewById(R.id.imgCommentInSingleFeed);
                imgStar =  rootView.findViewById(R.id.LikeStarimgInSingleLiveFeed);
                imgShare =  rootView.findViewById(R.id.imgShare);
                LLPlay =   rootView.findViewById(R.id.LLAudioInSingleFeed);
                imgBtnPause =   rootView.findViewById(R.id.imgBtnPauseInSingleFeed); imgBtnPlay =   rootView.findViewById(R.id.imgBtnPlayInSingleFeed);
                imgBtnStop =   rootView.findViewById(R.id.imgBtnStopInSingleFeed); skBar =   rootView.findViewById(R.id.skBarInSingleFeed);
            // The seek listener and the progress updater both treat the bar's progress as a
            // percent of the track length.
            skBar.setMax(99); // It means 100% .0-99
            // One MediaPlayer is reused for every Play press; Stop resets it instead of creating a
            // new one.
            mPlayer = new MediaPlayer();
            lstCommentOutter = rootView.findViewById(R.id.lstCommentListInOuter);
            edtCommentBoxOutter = rootView.findViewById(R.id.edtCommentBoxInOuter);
            imgbtnSendOutter =   rootView.findViewById(R.id.imgBtnSendInOuter);
            videoPlayer =   rootView.findViewById(R.id.VideoViewInSingleFeed);


                try
                {
                    // post_id selects the row in Posts that every later query reads; postType
                    // decides which media views are shown below.
                    if(getArguments()!=null)
                    {
                        postId = getArguments().getString("post_id"); postType = getArguments().getString("postType");
                        Log.e("post_id",postId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The comment box under the post is always visible; the dialog has its own box,
                // edtCommentBox.
                edtCommentBoxOutter.setVisibility(View.VISIBLE); imgbtnSendOutter.setVisibility(View.VISIBLE);

            Cursor cursor = db.rawQuery("SELECT * FROM user",null);
            if(cursor.getCount()!=0)
            {
                cursor.moveToFirst();
                cursor.getString(cursor.getColumnIndex("Parent_Id"));
            }
            cursor.close();




            // The Comment icon decides from the shown count label, which holds the post's
            // Comment_Count and is bumped after each successful post. With "0" it only toasts;
            // otherwise it opens the comments dialog.
            imgComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try
                    {
                        if(lblCommentCount.getText().equals("0"))
                        {
                            Toast.makeText(getActivity(),"No comments Yet",Toast.LENGTH_SHORT).show();
                            lblCommentTitle.setVisibility(View.GONE);
                        }
                        else
                        {
                            lblCommentTitle.setVisibility(View.VISIBLE);
                            ViewCommentsDialog();
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // First refresh of comments and likes. A second refresh starts at the end of
            // onCreateView, and each one rewrites the local tables.
            new getCommentsList().execute();

            imgbtnSendOutter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // sendDataToServer posts the text from this outer box when it is
                        // non-empty, and otherwise the text from the dialog box (see postComment).
                        new sendDataToServer().execute();
                    }catch (Exception e){e.printStackTrace();}
                }
            });



            // Tapping the play overlay on a video post reads the post's Post_Details URL again and
            // opens it in an outside app.
            imgPlayVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                { String strVideoUrl = "";Cursor cursor = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
                    if (cursor.getCount() != 0)
                    {
                        cursor.moveToFirst();

                        strVideoUrl = cursor.getString(cursor.getColumnIndex("Post_Details"));
                    }
                    cursor.close();

                    if (strVideoUrl.contains("youtube") || strVideoUrl.contains("youtu.be")) {
                        Log.e("youTUBE", strVideoUrl);
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strVideoUrl));
                            getActivity().startActivity(i);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                    else
                    {
                        File checkFolder = new File(Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/");
                        boolean exist = checkFolder.exists();
                        if (exist) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/"));
                            intent.setDataAndType(Uri.parse(strVideoUrl), "video/*");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strVideoUrl));
                            intent.setDataAndType(Uri.parse(strVideoUrl), "video/*");
                            startActivity(intent);
                        }
                    }

                }
            });

            // Star tap: a like is refused when the local Likes table already has a row for this
            // post and user. That table is the copy last loaded by getLikes, plus any rows
            // inserted here.
            imgStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Both stay empty when no user row exists, and the like is then keyed by an
                    // empty id.
                    String userId = "", userName = "";
                    Cursor cursor = db.rawQuery("SELECT * FROM user", null);
                    if (cursor.getCount() != 0)
                    {
                        cursor.moveToFirst();
                        userId = cursor.getString(cursor.getColumnIndex("Parent_Id"));
                        userName = cursor.getString(cursor.getColumnIndex("Parent_Name"));
                    }
                    cursor.close();

                    String selectQuery = "SELECT * FROM Likes WHERE Post_Id=? AND Like_ById=?";
                    Cursor cursor1 = db.rawQuery(selectQuery, new String[]{String.valueOf(postId), String.valueOf(userId)});
                    if (cursor1.getCount() != 0)
                    {
                        Toast.makeText(getActivity(),"You Already Gave Star", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The local row is inserted before the server call, so a second tap is
                        // refused even while the request is in flight or after it fails. The next
                        // getLikes replaces the table with the server's rows.
                        ContentValues values = new ContentValues();
                        values.put("Like_Status", "1");
                        values.put("Like_ById", userId);
                        values.put("Like_ByName", userName);
                        values.put("Post_Id", postId);
                        db.insert("Likes", null, values);

                        new sendLikeDataToServer().execute();
                    }
                    cursor1.close();

                }
            });

                Log.e("Post Type",postType);

                // Exactly one media area is shown per type. A type other than Image, Audio or
                // Video leaves every view at its layout default.
                if (postType.equalsIgnoreCase("Image"))
                {
                    VPimgFeed.setVisibility(View.VISIBLE); LLPlay.setVisibility(View.GONE); imgFeed.setVisibility(View.GONE); videoPlayer.setVisibility(View.GONE);imgPlayVideo.setVisibility(View.GONE);
                }
                else
                    if (postType.equalsIgnoreCase("Audio"))
                    {
                        LLPlay.setVisibility(View.VISIBLE); imgFeed.setVisibility(View.GONE); VPimgFeed.setVisibility(View.GONE);videoPlayer.setVisibility(View.GONE); imgPlayVideo.setVisibility(View.GONE);
                    }
                else
                        if (getActivity()!= null && postType.equalsIgnoreCase("Video"))
                        {
                            try {
                                {
                                    // Video posts show the thumbnail (imgFeed) with a play
                                    // overlay, not the inline VideoView.
                                    LLPlay.setVisibility(View.GONE); imgFeed.setVisibility(View.VISIBLE); videoPlayer.setVisibility(View.GONE); imgPlayVideo.setVisibility(View.VISIBLE);VPimgFeed.setVisibility(View.GONE);
                                }

                                // The loop keeps the last matching row's Post_Details; a single
                                // Post_Id normally yields one row.
                                String strVideoUrl = "";Cursor cursor1 = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
                                if (cursor1.getCount() != 0) {
                                    if (cursor1.moveToFirst()) {
                                        do {
                                            strVideoUrl = cursor1.getString(cursor1.getColumnIndex("Post_Details"));

                                        } while (cursor1.moveToNext());
                                    }
                                }
                                cursor1.close();

                                // This opens the outside viewer as soon as the fragment is
                                // created, using the same rules as the play overlay.
                                if (strVideoUrl.contains("youtube") || strVideoUrl.contains("youtu.be")) {
                                    Log.e("youTUBE", strVideoUrl);
                                    try {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strVideoUrl));
                                        getActivity().startActivity(i);
                                    } catch (ActivityNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                else
                                {
                                    File checkFolder = new File(Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/");
                                    boolean exist = checkFolder.exists();
                                    if (exist) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/"));
                                        intent.setDataAndType(Uri.parse(strVideoUrl), "video/*");
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strVideoUrl));
                                        intent.setDataAndType(Uri.parse(strVideoUrl), "video/*");
                                        startActivity(intent);
                                    }
                                }
                                // The thumbnail for YouTube links is built from the video id taken
                                // from the v parameter, using frame 0 from YouTube's image host.
                                // For other URLs, Picasso is asked to load the video URL itself,
                                // with the videoblack placeholder.
                                if (strVideoUrl.contains("youtube") || strVideoUrl.contains("youtu.be")) {
                                    String VideoId = extractYoutubeId(strVideoUrl);
                                    Log.e("VideoId is->", "" + VideoId);
                                    String img_url = "http://img.youtube.com/vi/" + VideoId + "/0.jpg"; // thumbnail image of that video
                                    Picasso.get().load(img_url).placeholder(R.mipmap.ic_launcher).into(imgFeed);
                                    Log.e("path",Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/");
                                    // The download runs only while the Videos folder is absent.
                                    // Once DownloadVideoFile has created it, later video posts are
                                    // not downloaded from here.
                                    if (!new File(Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/").exists())
                                    {
                                        new DownloadVideoFile().execute(strVideoUrl);

                                    }
                                } else {
                                    Picasso.get().load(strVideoUrl).placeholder(R.mipmap.videoblack).into(imgFeed);
                                    Log.e("path",Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/");
                                    if (!new File(Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/").exists())
                                    {
                                        new DownloadVideoFile().execute(strVideoUrl);
                                    }

                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

            // Play needs connectivity as reported by cc.isOnline. playAudio then prepares the
            // stream off the main thread behind a buffering dialog.
            imgBtnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (cc.isOnline())
                        {
                            new playAudio().execute();
                        }
                        else
                        {
                            cc.showAlertForInternet();
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            });

            // Both branches reset the player. Reset returns it to the idle state, which
            // setDataSource in play() needs on the next Play press.
            imgBtnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (mPlayer!=null && mPlayer.isPlaying())
                        {
                            mPlayer.reset();
                        }
                        else
                        {
                            mPlayer.reset();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            imgBtnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Pause acts only while audio is playing. A later Play press then resumes
                        // from the paused position, as play() explains.
                        if (mPlayer!=null && mPlayer.isPlaying())
                        {
                            mPlayer.pause();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Seeking is applied only while playing, using the touch-time progress of the bar.
            skBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    try
                    {
                        if(mPlayer.isPlaying())
                        {
                            SeekBar sb = (SeekBar)v;
                            // The length is divided by 100 first, in integers. For example, a
                            // 200000 ms track at progress 50 gives 2000 * 50 = 100000 ms, and
                            // progress 99, the bar's maximum, gives 198000 ms.
                            int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
                            mPlayer.seekTo(playPositionInMillisecconds);
                        }
                    }catch (Exception e){e.printStackTrace();}
                    // Returning false lets the SeekBar handle the touch as well, so its thumb
                    // still moves.
                    return false;
                }
            });

            // Share: the post's type and Post_Details are read fresh from Posts, then either
            // downloaded and shared as a file or, for YouTube links, shared as plain text.
            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        String strPostType="",strPostDetails="";

                        Cursor cursor = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
                        if (cursor.getCount() != 0)
                        {
                            if (cursor.moveToFirst())
                            {
                                do
                                {
                                    strPostType = cursor.getString(cursor.getColumnIndex("Post_Type"));
                                    strPostDetails = cursor.getString(cursor.getColumnIndex("Post_Details"));
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        if(strPostType.equalsIgnoreCase("Image"))
                        {
                            if (cc.isOnline())
                            {
                                // Image posts store several URLs joined by "~"; only the first
                                // image is shared.
                                new DownloadFile().execute(strPostDetails.split("~")[0]);
                            }
                            else
                            {
                                cc.showAlertForInternet();
                            }

                        }
                        else
                        {
                            if(strPostType.equalsIgnoreCase("Audio"))
                            {
                                if (cc.isOnline())
                                {
                                    new DownloadFile().execute(strPostDetails);
                                }
                                else
                                {
                                    cc.showAlertForInternet();
                                }

                            }
                            else
                            {
                                // Any non-image, non-audio post whose details contain a YouTube
                                // marker is shared as its link text through a chooser, with no
                                // download.
                                if(strPostDetails.contains("youtube") || strPostDetails.contains("youtu.be"))
                                {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT,strPostDetails);
                                    sendIntent.setType("text/plain");
                                    startActivity(Intent.createChooser(sendIntent, "Share via"));

                                }
                                else
                                {
                                    if (cc.isOnline())
                                    {
                                        new DownloadFile().execute(strPostDetails);
                                    }
                                    else
                                    {
                                        cc.showAlertForInternet();
                                    }

                                }

                            }


                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            });

                lstCommentOutter.setOnTouchListener(new View.OnTouchListener() {
                    // Setting on Touch Listener for handling the touch inside ScrollView
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Disallow the touch request for parent scroll on touch of child view
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_DOWN:
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;

                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }

                        // The event is passed on to the list so it still scrolls. Returning true
                        // stops any other handler from receiving it.
                        v.onTouchEvent(event);
                        return true;
                    }
                });


                // Loads the caption, description, author, counts and post time of this post from
                // the local Posts row; with several rows, the last one wins.
                String postDate = "";
                Cursor pos = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
                if (pos.getCount() != 0)
                {
                    if (pos.moveToFirst()) {
                        do
                        {
                            strPostCaption = pos.getString(pos.getColumnIndex("Post_Title"));
                            strDesc = pos.getString(pos.getColumnIndex("Post_Descript"));
                            strImgUrl = pos.getString(pos.getColumnIndex("Post_Details"));
                            strPostByID = pos.getString(pos.getColumnIndex("Post_ById"));
                            strPostby = pos.getString(pos.getColumnIndex("Post_ByName"));
                            strCommentCount = pos.getString(pos.getColumnIndex("Comment_Count"));
                            strLikeCount = pos.getString(pos.getColumnIndex("Like_Count"));
                            postDate = pos.getString(pos.getColumnIndex("Post_Time"));

                        } while (pos.moveToNext());
                    }
                }
                pos.close();

                // The comment title shows the same count as the comment label; sendDataToServer
                // and getPostList update both together.
                lblCaption.setText(strPostCaption);
                lblPostDesc.setText(strDesc);
                lblPostBy.setText(strPostby);
                lblCommentCount.setText(strCommentCount);
                lblCommentTitle.setText(strCommentCount);
                lblLikeCount.setText(strLikeCount);

                // Post_Time is expected as "yyyy-MM-dd HH:mm:ss" in English. On a parse error, dt
                // stays null and is passed on as is.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                Date dt = null;
                try {
                    dt = simpleDateFormat.parse(postDate);
                    System.out.println(dt);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String createdDate =cc.formatDateToString(dt,"dd MMM - hh:mm a",null);

                // The formatted text "dd MMM - hh:mm a" is split on "-": part 0 is the day and
                // month, part 1 is the time with AM or PM. These become "<day month> at <time>",
                // keeping the spaces that surrounded the dash.
                lblPostDate.setText(String.format("%s at %s",createdDate.split("-")[0],createdDate.split("-")[1]));

            // Spaces are encoded as %20 before splitting, so every page URL below is already
            // encoded.
            if(strImgUrl.contains(" "))
            {
                strImgUrl = strImgUrl.replaceAll(" ", "%20");
            }

            // Post_Details of an image post joins URLs with "~". For example, "a.jpg~b.jpg"
            // becomes two entries and two pager pages; without "~" there is one page.
            if (strImgUrl.contains("~"))
            {
                String[] array_urls = strImgUrl.split("~");
                mUrls.addAll(Arrays.asList(array_urls));
            }
            else
            {
                mUrls.add(strImgUrl);
            }

            // No padding, clipping on, and a 20-pixel fading edge when pages slide horizontally.
            VPimgFeed.setPadding(0, 0, 0, 0); VPimgFeed.setClipToPadding(true); VPimgFeed.setHorizontalFadingEdgeEnabled(true);
            VPimgFeed.setFadingEdgeLength(20);
            // The adapter reads mUrls live in getCount and instantiateItem, so mUrls must be
            // filled before setAdapter.
            final ImageAdapter adapter = new ImageAdapter(getActivity());
            VPimgFeed.setAdapter(adapter);

            try {
                // LoadImage decodes strImgUrl into imgFeed in the background. getCommentsList
                // refreshes the comment and like tables a second time.
                new LoadImage().execute(strImgUrl);
                new getCommentsList().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rootView;
    }


    /**
     * Both paths are resolved canonically, so "." and ".." parts are removed first. The separator
     * is added to the base so that a sibling such as ".../Videos2/x" does not match the base
     * ".../Videos". For example, "Videos/../x.mp4" resolves outside the base and gives false.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns the value of the last query parameter named v. For example, "...watch?v=abc&t=10"
     * splits into "v=abc" and "t=10" and returns "abc". The result stays null when no parameter in
     * the query is named v.
     */
    public String extractYoutubeId(String url) throws MalformedURLException {
        String query = new URL(url).getQuery();
        String[] param = query.split("&");
        String id = null;
        for (String row : param) {
            String[] keyValue = row.split("=");
            if (keyValue[0].equals("v")) {
                id = keyValue[1];
            }
        }
        return id;
    }

    /**
     * Runs on a background thread. It fetches this post's comments and replaces the whole Comments
     * table with them.
     */
    void getComments()
    {
        try
        {
            String url =  Config.ip+"Comment_api/comments/Post_Id/" + postId;
            Jsonfunctions sh = new Jsonfunctions();
            String jsonStr = sh.makeServiceCall(url, 1);
            if (jsonStr != null)
            {
                try
                {
                    JSONArray jsonArray;
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // The table is cleared once the reply parses as JSON, before responsecode is
                    // checked. A reply other than "1" therefore leaves Comments empty, and
                    // getCommentsList then hides the lists.
                    db.delete("Comments", null, null);
                    String responsecode = jsonObject.getString("responsecode");
                    if (responsecode.equals("1"))
                    {
                        jsonArray = jsonObject.getJSONArray("result_arr");
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            jsonObject = jsonArray.getJSONObject(i);
                            // Every key listed must exist in each element. A missing key throws
                            // JSONException, which ends the loop and keeps only the rows already
                            // inserted.
                            String Comment_Id = jsonObject.getString("comment_Id");
                            String Comment_Content = jsonObject.getString("Comment_Content");
                            String Comment_ById = jsonObject.getString("Comment_ById");
                            String Comment_ByName = jsonObject.getString("Comment_ByName");
                            String Post_Id = jsonObject.getString("Post_Id");
                            String Comment_On = jsonObject.getString("Comment_On");

                            ContentValues values = new ContentValues();
                            values.put("Comment_Id",Comment_Id);
                            values.put("Comment_Content",Comment_Content);
                            values.put("Comment_ById", Comment_ById);
                            values.put("Comment_ByName", Comment_ByName);
                            values.put("Post_Id", Post_Id);
                            values.put("Comment_On", Comment_On);
                            db.insert("Comments", null, values);

                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Runs on a background thread. commentRespons is reset to empty first, so any failure before
     * the reply is parsed makes sendDataToServer show the failure toast.
     */
    public void postComment()
    {
        commentRespons = "";
        String strParentId = "";
        Cursor cursor = db.rawQuery("SELECT * FROM user", null);
        // Without a user row, no request is sent and commentRespons stays empty.
        if (cursor.getCount() != 0)
        {
            cursor.moveToFirst();
            strParentId = cursor.getString(cursor.getColumnIndex("Parent_Id"));
            cursor.getString(cursor.getColumnIndex("Parent_Name"));
            Jsonfunctions sh = new Jsonfunctions();

            // Making a request to url and getting response
            String url = null;
            // The outer box has priority. The dialog's box is read only when the outer one is
            // empty, and that box exists only after ViewCommentsDialog has run.
            if (edtCommentBoxOutter.getText().toString().length()!=0)
            {
                // The comment text is URL-encoded because it is placed inside the URL path
                // together with the user id and post id.
                url =  Config.ip+"Comment_api/commentPost/Comment_Content/" + URLEncoder.encode(edtCommentBoxOutter.getText().toString()) +"/Comment_ById/" + strParentId+"/Post_Id/" + postId;
            }
            else
                {
                    url = Config.ip+"Comment_api/commentPost/Comment_Content/" + URLEncoder.encode(edtCommentBox.getText().toString()) +"/Comment_ById/" + strParentId+"/Post_Id/" + postId;
                }

            String jsonStr = sh.makeServiceCall(url, 1);

            if (jsonStr != null)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    commentRespons = jsonObject.getString("responsecode");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        cursor.close();
    }

    /**
     * Pager adapter with one ImageView page per entry of mUrls. Tapping a page opens
     * FullScreenImage on that image.
     */
    private class ImageAdapter extends PagerAdapter
    {
        /**
         * instantiateItem builds its views with context, which only the single-argument
         * constructor sets; ctx and images belong to the two-argument constructor.
         */
        Context ctx; Integer[] images;

        public ImageAdapter(Context ctx,Integer[] images) {
            this.ctx = ctx;this.images = images;
        }
        Context context;

        ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // The page count follows mUrls, so pages are known only after onCreateView has filled
            // the list; an empty list gives no pages.
            if (mUrls.size() != 0)
            {
                return mUrls.size();
            }
            else
            {
                return 0;
            }
        }
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // The object returned by instantiateItem is the page view itself, so identity
            // comparison is enough.
            return view == object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY); imageView.setAdjustViewBounds(true);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent i = new Intent(getActivity(),FullScreenImage.class);
                    // The extras are all strings, and Count is 1-based. For example, the first of
                    // three pages sends Count "1" and TotalCount "3".
                    i.putExtra("img",mUrls.get(position)); i.putExtra("Count",String.valueOf(position+1));i.putExtra("TotalCount",String.valueOf(mUrls.size()));
                    startActivity(i);
                }
            });

            String strImg = mUrls.get(position);
            if (strImg!= null)
            {
                // A second encoding pass for spaces; onCreateView already replaced them before
                // filling mUrls.
                if (strImg.contains(" "))
                {
                    strImg =  mUrls.get(position).replaceAll(" ", "%20");
                }
                Picasso.get().load(strImg).placeholder(R.mipmap.ic_launcher).into(imageView);
            }

            // Index 0 puts the new page first among the container's children; the pager positions
            // pages itself.
            container.addView(imageView, 0);
            return imageView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same ImageView that instantiateItem added for this position.
            container.removeView((ImageView) object);
        }
    }


    /**
     * Opens a titleless dialog listing the cached comments, with its own comment box and send
     * button. The lists are refreshed again when the background fetch finishes.
     */
    void ViewCommentsDialog()
    {
        try
        {
            if (getActivity() != null)
            {
                final Dialog dialog = new Dialog(getActivity());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.comments);
                dialog.setCancelable(true);

                // lstComment and edtCommentBox become fields here, and getCommentsList and
                // postComment use them once they are non-null.
                lstComment = dialog.findViewById(R.id.CommentsListInComments);
                edtCommentBox = dialog.findViewById(R.id.edtCommentBox);
                imgbtnSend =   dialog.findViewById(R.id.imgBtnSend);


                edtCommentBox.setVisibility(View.VISIBLE); imgbtnSend.setVisibility(View.VISIBLE);

                // The refresh starts first, but the rows shown immediately below come from the
                // current Comments table. getCommentsList rebinds this list when it finishes.
                new getCommentsList().execute();


            Cursor cursor1 = db.rawQuery("SELECT * FROM Comments",null);
            if(cursor1.getCount()!=0)
            {
            lblCommentTitle.setVisibility(View.VISIBLE); lstComment.setVisibility(View.VISIBLE);
            // The cursor is not closed here, because the adapter reads rows from it while the list
            // is shown.
            MyAdapter adapter = new MyAdapter(getActivity(),cursor1);
            lstComment.setAdapter(adapter);
            }
            else
            {
                lblCommentTitle.setVisibility(View.GONE); lstComment.setVisibility(View.GONE);
            }

            imgbtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if (getActivity()!=null)
                        {
                            edtCommentBox.clearFocus();
                            // Hides the soft keyboard before sending, so the dialog is not left
                            // with the keyboard over it.
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            new sendDataToServer().execute();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();
        }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Builds a list dialog of the names of everyone whose like for this post is in the local Likes
     * table.
     */
    void ViewLikeListDialog()
    {
        try
        {
            if(getActivity()!=null)
            {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_list);
                dialog.setTitle("Likes");
                dialog.setCancelable(true);

                ListView listView = dialog.findViewById(R.id.item_List);

                final List<String> mBuffer = new ArrayList<>();

                String selectQuery = "SELECT * FROM Likes WHERE Post_Id=?";
                Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(postId)});
                if (cursor.moveToFirst())
                {
                    do {
                        String s = cursor.getString(cursor.getColumnIndex("Like_ByName"));
                        // Rows with an empty Like_ByName are skipped, such as a local like
                        // inserted when no user row was found.
                        if (s.length()!= 0)
                        {
                            mBuffer.add(s);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mBuffer);
                listView.setAdapter(adapter);

                dialog.show();

            }

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Runs inside playAudio's doInBackground. It reads the audio URL from Post_Details and
     * prepares and starts the shared player synchronously; an empty URL does nothing.
     */
    void play()
    {
        String strUrl = "";
        Cursor cursor = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
        if (cursor.getCount() != 0)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    strUrl = cursor.getString(cursor.getColumnIndex("Post_Details"));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        if(strUrl.length()!=0)
        {
            // The stream type must be set before prepare to take effect, so it comes first.
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mPlayer.setDataSource(strUrl);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // prepare blocks until enough of the stream is buffered, which is why play() runs
                // off the main thread.
                mPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After a Pause, the player is in the paused state: setDataSource and prepare throw
            // IllegalStateException, which is caught, and start resumes from where playback
            // stopped. After Stop, the reset player goes through the full idle-to-started path
            // instead.
            mPlayer.start();
        }
    }


    /**
     * Moves the seek bar to the current position as a percent and reschedules itself every second
     * while audio plays. It stops rescheduling once playback has stopped.
     */
    private void primarySeekBarProgressUpdater()
    {
        try
        {
            // The position is cast to float before dividing. For example, 30000 ms of 200000 ms
            // gives 0.15 * 100 = 15; integer division would give 0.
            skBar.setProgress((int) (((float) mPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100));
            if (mPlayer.isPlaying())
            {
                Runnable notification = new Runnable() {
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                handler.postDelayed(notification, 1000);
            }
        }
        catch (Exception e){e.printStackTrace();}
    }


    /**
     * Shows a buffering dialog that cannot be cancelled, prepares and starts audio in the
     * background, then records the duration and starts the progress loop on the main thread.
     */
    private class playAudio extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;
        @Override
        protected void onPreExecute()
        {
            authProgressDialog= ProgressDialog.show(getActivity(), "","Buffering.Please Wait...", true, false);
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                play();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            authProgressDialog.dismiss();
            try
            {
                // The duration is read only after play() has prepared the player, and the progress
                // updater divides by this value.
                mediaFileLengthInMilliseconds = mPlayer.getDuration(); // gets the song length in milliseconds from URL
                primarySeekBarProgressUpdater();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the post's URL inline in videoPlayer with a MediaController. A cancel-proof dialog
     * stays up until the video is prepared or finishes.
     */
    void playVideo()
    {
        try
        {
            String strVideoUrl ="";
            Cursor cursor = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        strVideoUrl = cursor.getString(cursor.getColumnIndex("Post_Details"));

                    } while (cursor.moveToNext());
                }
            }
            cursor.close();

            final ProgressDialog pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Video Buffering...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            try
            {
                MediaController mediaController = new MediaController(getActivity());

                mediaController.setAnchorView(videoPlayer);
                Uri video = Uri.parse(strVideoUrl);
                videoPlayer.setMediaController(mediaController);
                // setVideoURI starts asynchronous preparation; the listeners set below react to
                // its outcome.
                videoPlayer.setVideoURI(video);

            } catch (Exception e) {
                e.printStackTrace();
            }
            videoPlayer.requestFocus();
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                // Close the progress bar and play the video
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // Preparation done: the dialog closes and playback starts.
                    pDialog.dismiss();
                    videoPlayer.start();
                }
            });
            videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp)
                {

                    // Completion also closes the dialog when it is still up, for a video that
                    // finished without onPrepared dismissing it.
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Posts the comment in the background. On a responsecode of "1", it clears both boxes, adds
     * one to the shown count and reloads the comment lists.
     */
    private class sendDataToServer extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                postComment();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // commentRespons is never null here, because postComment sets it to an empty
                // string before doing anything else.
                if(commentRespons.equals("1"))
                {
                    Toast.makeText(getActivity(),"Comment Posted Successfully",Toast.LENGTH_LONG).show();

                    if (edtCommentBox!=null)
                    {
                        edtCommentBox.setText("");
                    }
                    edtCommentBoxOutter.setText("");
                    // The shown count is the base. For example, "4" becomes 5, and both the count
                    // label and the title show "5".
                    int commentCount = Integer.parseInt(lblCommentCount.getText().toString());
                    commentCount =commentCount + 1;
                    lblCommentCount.setText(String.valueOf(commentCount));
                    lblCommentTitle.setText(String.valueOf(commentCount));

                    new getCommentsList().execute();
                }
                else
                {
                    Toast.makeText(getActivity(),"Failed! Try Again",Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }



    /**
     * Binds each Comments row to an item_comment_list view showing the comment text and the
     * author's name.
     */
    private class MyAdapter extends ResourceCursorAdapter
    {
        public MyAdapter(Context context, Cursor cursor)
        {
            super(context, R.layout.item_comment_list, cursor );
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LayoutInflater inflater = null;
            // The inflater comes from the hosting activity; while the fragment is detached, no
            // view is created and null is returned.
            if( getActivity() != null) {
                inflater = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            View v = null;
            if (inflater!=null)
            {
                v = inflater.inflate(R.layout.item_comment_list, parent, false);
            }
            return v;
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            try
            {

                TextView itemCommentTitle = view.findViewById(R.id.itemCommentTitle);
                TextView itemCommentByName = view.findViewById(R.id.itemCommentByName);


                String commentContent = cursor.getString(cursor.getColumnIndex("Comment_Content"));
                String commentName = cursor.getString(cursor.getColumnIndex("Comment_ByName"));

                itemCommentTitle.setText(commentContent);
                itemCommentByName.setText(commentName);

            }catch (Exception e){e.printStackTrace();}
        }
    }


    /**
     * Refreshes the Comments and Likes tables from the server in the background, then rebinds the
     * outer list and, if the dialog was opened, the dialog list.
     */
    private class getCommentsList extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                getComments();
                getLikes();
            }
            catch (Exception e){e.printStackTrace();}
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {

            try
            {
                // Views are touched only while the fragment is still attached, since the task can
                // end after the user has left.
                if( isAdded())
                {
                    Cursor cursor = db.rawQuery("SELECT * FROM Comments", null);
                    if (cursor.getCount() != 0) {
                        lblCommentTitle.setVisibility(View.VISIBLE); lstCommentOutter.setVisibility(View.VISIBLE);
                        // One adapter on one cursor serves both lists; when the Comments table is
                        // empty, the lists and the title are hidden instead.
                        final MyAdapter adapter = new MyAdapter(getActivity(), cursor);
                        lstCommentOutter.setAdapter(adapter);
                        if (lstComment!=null)
                        {
                            lstComment.setVisibility(View.VISIBLE);
                            lstComment.setAdapter(adapter);
                        }

                    } else {
                        lblCommentTitle.setVisibility(View.GONE);
                        if (lstComment!=null)
                        {
                            lstComment.setVisibility(View.GONE);
                        }
                        lstCommentOutter.setVisibility(View.GONE);
                    }
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


        }

    }

    /**
     * Fetches the whole live feed and replaces the Posts table. Every row is rewritten, not only
     * this post's row.
     */
    void loadAllPosts()
    {
        String url =  Config.ip+"Livefeed_api/livefeed";
        Jsonfunctions sh = new Jsonfunctions();
        String jsonStr = sh.makeServiceCall(url, 1);
        if (jsonStr != null)
        {
            try {
                JSONArray jsonArray = null;
                JSONObject jsonObject = new JSONObject(jsonStr);
                // As in getComments, the table is cleared once the reply parses, even when
                // responsecode is not "1".
                db.delete("Posts", null, null);
                String responsecode = jsonObject.getString("responsecode");
                if (responsecode.equals("1"))
                {
                    jsonArray = jsonObject.getJSONArray("result_arr");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        jsonObject = jsonArray.getJSONObject(i);
                        String Post_Id = jsonObject.getString("Post_Id");
                        String Post_Title = jsonObject.getString("Post_Title");
                        String Post_Desc = jsonObject.getString("Post_Descript");
                        String Post_Details = jsonObject.getString("Post_Details");
                        String Post_Type = jsonObject.getString("Post_Type");
                        String Post_ById = jsonObject.getString("Post_ById");
                        String Post_By_Name = jsonObject.getString("Post_ByName");
                        String Comment_Count = jsonObject.getString("Comment_Count");
                        String Like_Count = jsonObject.getString("Like_Count");
                        String Post_Time = jsonObject.getString("Post_Time");

                        ContentValues values = new ContentValues();
                        values.put("Post_Id", Post_Id);
                        values.put("Post_Title", Post_Title);
                        values.put("Post_Descript", Post_Desc);
                        values.put("Post_Details", Post_Details);
                        values.put("Post_Type", Post_Type);
                        values.put("Post_ById", Post_ById);
                        values.put("Post_ByName", Post_By_Name);
                        values.put("Comment_Count", Comment_Count);
                        values.put("Like_Count", Like_Count);
                        values.put("Post_Time", Post_Time);
                        db.insert("Posts", null, values);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }

    }

    /**
     * Reloads all posts in the background, then rereads this post's row to refresh the comment
     * count labels with the server's Comment_Count.
     */
    private class getPostList extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                loadAllPosts();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // Post_Title and Post_Time are not reread here, so the caption and date set in
                // onCreateView stay as they are.
                Cursor pos = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
                if (pos.getCount() != 0)
                {
                    if (pos.moveToFirst()) {
                        do
                        {
                            strDesc = pos.getString(pos.getColumnIndex("Post_Descript"));
                            strImgUrl = pos.getString(pos.getColumnIndex("Post_Details"));
                            strPostByID = pos.getString(pos.getColumnIndex("Post_ById"));
                            strPostby = pos.getString(pos.getColumnIndex("Post_ByName"));
                            strCommentCount = pos.getString(pos.getColumnIndex("Comment_Count"));
                            strLikeCount = pos.getString(pos.getColumnIndex("Like_Count"));

                        } while (pos.moveToNext());
                    }
                }
                pos.close();
                lblCommentCount.setText(strCommentCount); lblCommentTitle.setText(strCommentCount);
            }
            catch (Exception e) {e.printStackTrace();}
        }
    }




    /**
     * Sends a like in the background. On a responsecode of "1", it adds one to the shown like
     * count and starts getPostList to pull fresh counts.
     */
    public class sendLikeDataToServer extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                postLikes();
            }catch (Exception e){e.printStackTrace();}
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            // The literal goes first because likeResponse stays null when the request or parsing
            // failed before it was assigned.
            if("1".equals(likeResponse))
            {
                // For example, a label showing "7" becomes "8". getPostList reloads Posts
                // afterwards but refreshes only the comment labels, so the like label keeps this
                // local value.
                int likeCount = Integer.parseInt(lblLikeCount.getText().toString());
                likeCount =likeCount + 1;
                lblLikeCount.setText(String.valueOf(likeCount));
                Toast.makeText(getContext(),"Liked",Toast.LENGTH_SHORT).show();
                new getPostList().execute();
            }
            else
            {
                Toast.makeText(getContext(),"Failed! Try later.",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts a like for the current user and post in the background and stores the reply's
     * responsecode in likeResponse. With no user row, no request is sent.
     */
    void postLikes()
    {
        try
        {
            String strParentId = "";
            String strParentName = "";
            Cursor cursor = db.rawQuery("SELECT * FROM user", null);
            if (cursor.getCount() != 0)
            {
                cursor.moveToFirst();
                strParentId = cursor.getString(cursor.getColumnIndex("Parent_Id"));
                strParentName = cursor.getString(cursor.getColumnIndex("Parent_Name"));
                Jsonfunctions sh = new Jsonfunctions();
                // Only the user name is URL-encoded; the post id and user id go into the path as
                // stored.
                String url = Config.ip+"Like_api/likePost/Like_Status/1/Post_Id/" + postId +"/Like_ById/"+ strParentId + "/Like_ByName/"+ URLEncoder.encode(strParentName);
                String jsonStr = sh.makeServiceCall(url, 1);
                if (jsonStr != null) {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        likeResponse = jsonObject.getString("responsecode");
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }
            cursor.close();
        } catch (Exception e){e.printStackTrace();}
    }


    /**
     * Fetches likes from the server and replaces the Likes table. The request names no post, and
     * every returned row is stored.
     */
    void getLikes()
    {
        try
        {
            String url =  Config.ip+"Like_api/likes";
            Jsonfunctions sh = new Jsonfunctions();
            String jsonStr = sh.makeServiceCall(url, 1);
            if (jsonStr != null) {
                try {
                    JSONArray jsonArray = null;
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // The old rows go even when responsecode is not "1", which also removes local
                    // likes inserted by the star tap.
                    db.delete("Likes", null, null);
                    String responsecode = jsonObject.getString("responsecode");
                    if (responsecode.equals("1")) {
                        jsonArray = jsonObject.getJSONArray("result_arr");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            String Like_Id = jsonObject.getString("Like_Id");
                            String Like_Status = jsonObject.getString("Like_Status");
                            String Like_ById = jsonObject.getString("Like_ById");
                            String Like_ByName = jsonObject.getString("Like_ByName");
                            String Post_Id = jsonObject.getString("Post_Id");
                            String LIked_On = jsonObject.getString("Liked_On");

                            ContentValues values = new ContentValues();
                            values.put("Like_Id", Like_Id);
                            values.put("Like_Status", Like_Status);
                            values.put("Like_ById", Like_ById);
                            values.put("Like_ByName", Like_ByName);
                            values.put("Post_Id", Post_Id);
                            values.put("Liked_On", LIked_On);
                            db.insert("Likes", null, values);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e){e.printStackTrace();}
    }



    /**
     * Downloads the post's media to the base app folder on external storage under a fixed "img"
     * name, then opens a share chooser for that file.
     */
    private class DownloadFile extends AsyncTask<String, Integer, Long>
    {
        ProgressDialog authProgressDialog;
        @Override
        protected void onPreExecute()
        {
            authProgressDialog= ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }
        @Override
        protected Long doInBackground(String... sUrl)
        {
            try
            {
                String strPostType = "";
                Cursor cursor = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            strPostType = cursor.getString(cursor.getColumnIndex("Post_Type"));
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();

                Log.e("Img",sUrl[0]);

                String receiceUrl="";
                if(strPostType.equalsIgnoreCase("Image"))
                {
                    // The upload prefix for the post's type is stripped from the URL, and the
                    // remainder supplies the file extension used below.
                    receiceUrl = sUrl[0].replace(Config.Uploadsip+"Image/","");
                    Log.e("ReceiceUrl",receiceUrl.split("\\.")[1]);
                }
                else if(strPostType.equalsIgnoreCase("Audio"))
                {
                    receiceUrl = sUrl[0].replace(Config.Uploadsip+"Audio/","");
                    Log.e("ReceiceUrl",receiceUrl.split("\\.")[1]);
                }
                else
                {
                    receiceUrl = sUrl[0].replace(Config.Uploadsip+"Video/","");
                    Log.e("ReceiceUrl",receiceUrl.split("\\.")[1]);
                }
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The saved name is "img." plus the text after the first dot of the stripped name.
                // For example, "photo.jpg" is saved as "img.jpg", so each share overwrites the
                // last file with that extension.
                String strFileName = "img." + receiceUrl.split("\\.")[1];
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // Files go straight into the app folder, not into its Videos subfolder.
                String strPath = Environment.getExternalStorageDirectory() + "/OBRETEC/";
                File f = new File(strPath);
                if (!f.exists()) {
                    f.mkdir();
                }
                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(strPath + strFileName);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    // Progress is in percent of the reported length. For example, 512 of 2048
                    // bytes gives 25.
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                authProgressDialog.dismiss();

                Intent i = new Intent(Intent.ACTION_SEND);
                // A content: URI from the app's FileProvider, which the receiving app may read.
                Uri myUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", new File(strPath + strFileName));
                // The wildcard type lets the chooser list apps for any file kind, because images,
                // audio and video all pass through here.
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_STREAM, myUri);
                // Without this flag, the receiving app could not open the content URI.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(i, "Share using"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                authProgressDialog.dismiss();
            }
            return null;
        }
        protected void onPostExecute(String result)
        {

        }
    }




    /**
     * Saves a video post's file into the Videos folder on external storage, keeping the name that
     * follows the upload prefix. Nothing is shown to the user.
     */
    public class DownloadVideoFile extends AsyncTask<String, Integer, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Long doInBackground(String... sUrl) {
            try {
                String strPostType = "";
                Cursor cursor = db.rawQuery("SELECT * FROM Posts WHERE Post_Id=?", new String[]{String.valueOf(postId)});
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            strPostType = cursor.getString(cursor.getColumnIndex("Post_Type"));
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();

                String receiceUrl="";
                if(strPostType.equalsIgnoreCase("Image"))
                {
                    receiceUrl = sUrl[0].replace(Config.Uploadsip+"Image/","");
                }
                else if(strPostType.equalsIgnoreCase("Audio"))
                {
                    receiceUrl = sUrl[0].replace(Config.Uploadsip+"Audio/","");
                }
                else
                {
                    receiceUrl = sUrl[0].replace(Config.Uploadsip+"Video/","");
                }
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // The file name is the URL with the type's upload prefix removed, and it can still
                // hold slashes or "..".
                String strFileName = receiceUrl;
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                String strPath = Environment.getExternalStorageDirectory() + "/OBRETEC/Videos/";
                File f = new File(strPath);
                if (!f.exists()) {
                    f.mkdir();
                }
                File outFile = new File(strPath + strFileName);
                // A name that resolves outside the Videos folder, such as "../x.mp4", ends the
                // task before any connection stream is read or file is written.
                if (!isInsideFolder(f, outFile)) {
                    return null;
                }
                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(outFile);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(String result) {
        }
    }




    /**
     * Decodes the image at the given URL into a Bitmap in the background and shows it in imgFeed
     * if the fragment is still attached.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {

        Bitmap bitmap;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Bitmap doInBackground(String... params)
        {
            try
            {
                // getContent returns the connection's stream for image URLs; decodeStream returns
                // null for data it cannot decode.
                bitmap = BitmapFactory.decodeStream((InputStream)new URL(params[0]).getContent());
            }
            catch (Exception e ) {e.printStackTrace();}
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            try
            {
                // When the fragment is detached or decoding failed, imgFeed keeps whatever it
                // showed before.
                if( isAdded() && bitmap!=null)
                {
                    imgFeed.setImageBitmap(bitmap);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }


    /**
     * Only the storage request is handled. A denial shows an alert that files can't be downloaded;
     * an empty result, as when the request was interrupted, shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.cant_dwnd_files));
                }
                return;
            }

        }
    }

    /**
     * Logs each resume and then defers to the base implementation.
     */
    @Override
    public void onResume() {
        Log.e("OnResume","HERE");
        super.onResume();
    }

    /**
     * Makes the root view focusable so it receives key events. The back key then releases the
     * player, closes the database and returns to the LiveFeed fragment.
     */
    void forBackPress()
    {
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (getActivity() != null)
                {
                    // Only the key-up event acts, so one back press runs the cleanup once and not
                    // for both down and up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            try
                            {
                                if (mPlayer!=null)
                                {
                                    mPlayer.reset();
                                    // The field is cleared so the Stop and Pause null checks skip
                                    // the released player.
                                    mPlayer=null;
                                }
                                if (db!=null)
                                {
                                    db.close();
                                    dbh.close();
                                }
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // The slide animations are applied to the replacement, which swaps
                                // this fragment for a new LiveFeed in the main content container.
                                transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                                transaction.replace(R.id.activity_main_content_fragment, new LiveFeed());
                                transaction.commit();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // Returning true consumes the back key, so the activity's default back
                            // handling does not also run.
                            return true;
                        }
                    }
                    return false;
                }
                else
                {
                    return false;
                }
            }
        });
    }
}
