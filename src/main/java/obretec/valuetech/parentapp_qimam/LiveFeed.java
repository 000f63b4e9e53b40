/*
 * Shows a list of posts for the children stored in the local database and lets the parent star a
 * post. When online, two background tasks run on creation: one replaces the local Likes table with
 * the server's likes, and the other builds branch and division id lists from the childs table,
 * replaces the Posts table with the server's posts and binds those rows to the list through a
 * cursor adapter. Each row takes its star state from Likes and its media from the post details.
 * Tapping a star writes a local like row, stores the post id in a shared field and sends the like
 * to the server, which reloads the posts on success. All work goes through one writable database
 * opened in onCreateView, so the context from onAttach must be set first.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class LiveFeed extends Fragment{
    ListView listView;
    /**
     * Context kept from onAttach and used for the database adapter, the progress dialog, the row
     * inflater and toasts.
     */
    Context con;
    LinearLayout llDetails, llNoRecords;
    /**
     * One writable handle shared by UI-thread code (list cursor, click handlers) and the
     * background tasks.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    /**
     * Set by the star click handler just before sendLikeDataToServer starts, and read by postLikes
     * on the background thread to build the like URL; it stays empty until the first star tap.
     */
    String Post_Id = "";
    /**
     * Written by postLikes in the background and read in onPostExecute; only the value "1" is
     * treated as success.
     */
    String likeResponse = "";
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onCreateView builds the database adapter and CommonClass from this context, which works
        // because the fragment lifecycle calls onAttach before onCreateView.
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_live_feed, container, false);
        dbh = new DatabaseAdapter(con);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(con);

        llDetails = view.findViewById(R.id.llDetailsInLiveFeed);
        llNoRecords = view.findViewById(R.id.llNoRecordsInLiveFeed);
        listView = view.findViewById(R.id.liveFeedList);
        listView.setSelector(android.R.color.transparent);

        // When offline, neither task starts and both panels stay hidden, because the visibility
        // lines below still run.
        if (cc.isOnline()) {

            // AsyncTask.execute uses a single serial background executor by default, so likes are
            // stored before posts are fetched; onPreExecute runs at once for both tasks, so two
            // progress dialogs open together.
            new getLikesFromServer().execute();
            new getPostList().execute();

        } else {
            cc.showAlertForInternet();
        }

        // Updates the shared header views owned by MainMenu: centred title, back button shown,
        // menu button hidden.
        MainMenu.changeHeader(getResources().getString(R.string.livefeed));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        // Both panels start hidden; getPostList's onPostExecute, posted to the main thread after
        // this method returns, shows one of them depending on whether Posts has rows.
        llDetails.setVisibility(View.GONE);
        llNoRecords.setVisibility(View.GONE);


        return view;
    }

    /**
     * Runs on the background thread inside getPostList. With no rows in childs, no request is made
     * and Posts keeps its old rows. Otherwise children with branches 4 and 9 and divisions 2 and 2
     * produce "4,9" and "2,2"; duplicate ids are kept as they are.
     */
    void loadAllPosts(){
        Jsonfunctions jsonfunctions = new Jsonfunctions();
        StringBuilder sbBranchIds = new StringBuilder();
        StringBuilder sbDivIds = new StringBuilder();
        // Each child adds one branch id and one division id in row order, so position k in both
        // lists belongs to the same child.
        Cursor cursor = db.rawQuery("SELECT * FROM childs",null);
        if(cursor.getCount() != 0){
            cursor.moveToFirst();
            do {
                sbBranchIds.append(cursor.getString(cursor.getColumnIndex("branch_id"))).append(",");
                sbDivIds.append(cursor.getString(cursor.getColumnIndex("division_id"))).append(",");
            }while (cursor.moveToNext());

            // Drops the trailing comma added in the loop, so ids 3 and 7 become "3,7". The cursor
            // had at least one row, so sbBranchIds is never empty here.
            String branchId = sbBranchIds.substring(0, sbBranchIds.length() - 1);
            String divisionId = sbDivIds.substring(0, sbDivIds.length() - 1);;


            // Both comma lists go into the request as path segments after branch_id and
            // division_id.
            String jsonStr = jsonfunctions.makeServiceCall(Config.ip+"Livefeed_api/livefeed/branch_id/"+branchId+"/division_id/"+divisionId, 1);
            if (jsonStr != null ) {
                try {
                    JSONObject loadPostJson = new JSONObject(jsonStr);
                    // Posts is cleared as soon as the body parses as JSON, before responsecode is
                    // checked, so a code other than "1" leaves the table empty, while a null or
                    // unparseable body leaves the old rows in place.
                    db.delete("Posts",null,null);

                    String response = loadPostJson.getString("responsecode");
                    if (response.equals("1")){

                        JSONArray jsonArray = loadPostJson.getJSONArray("result_arr");

                        // Rows are inserted in array order. The list query sorts by _id
                        // descending, so if _id grows with each insert, the last array element
                        // appears at the top.
                        for (int i = 0; i < jsonArray.length();i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            ContentValues values = new ContentValues();
                            // getString throws JSONException when a key is missing, which ends the
                            // loop and keeps the rows already inserted.
                            values.put("Post_Id",jsonObject.getString("Post_Id"));
                            values.put("Post_Title",jsonObject.getString("Post_Title"));
                            values.put("Post_Descript",jsonObject.getString("Post_Descript"));
                            values.put("Post_Details",jsonObject.getString("Post_Details"));
                            values.put("Post_Type",jsonObject.getString("Post_Type"));
                            values.put("Post_ById",jsonObject.getString("Post_ById"));
                            values.put("Post_ByName",jsonObject.getString("Post_ByName"));
                            values.put("Comment_Count",jsonObject.getString("Comment_Count"));
                            values.put("Like_Count",jsonObject.getString("Like_Count"));
                            values.put("Post_Time",jsonObject.getString("Post_Time"));

                            db.insert("Posts",null,values);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }

        // Closed on both the empty and non-empty paths.
        cursor.close();
    }

    /**
     * Returns the value of the "v" query parameter. For example, a link whose query is
     * "v=abc123&t=10" splits into "v=abc123" and "t=10", and the method returns "abc123". A link
     * with no query makes getQuery return null, so split throws; bindView catches this.
     */
    public String extractYoutubeId(String url) throws MalformedURLException {
        String query = new URL(url).getQuery();
        String[] param = query.split("&");
        String id = null;
        for (String row : param) {
            String[] keyValue = row.split("=");
            // If "v" appears more than once, the last one wins; with no "v" at all, the method
            // returns null.
            if (keyValue[0].equals("v")) {
                id = keyValue[1];
            }
        }
        return id;
    }

    /**
     * Runs on the background thread inside sendLikeDataToServer and sends a like with status 1 for
     * the post in Post_Id by the first row of the user table; with no user row, no request is
     * made.
     */
    void postLikes(){
        try{
            Cursor cursor = db.rawQuery("SELECT * FROM user",null);
            if (cursor.getCount() != 0){
                cursor.moveToFirst();
                String Parent_Id = cursor.getString(cursor.getColumnIndex("Parent_Id"));

                Jsonfunctions jsonfunctions = new Jsonfunctions();
                likeResponse = "";
                // Post_Id must already hold the tapped post's id, because it is read from the
                // shared field here rather than passed in.
                String jsonStr = jsonfunctions.makeServiceCall(Config.ip+"Like_api/likePost/Like_Status/1/Post_Id/"+Post_Id+"/Like_ById/"+Parent_Id, 1);
                if (jsonStr != null) {
                    try {
                        JSONObject loadLikesJson = new JSONObject(jsonStr);
                        // likeResponse is reset before each call, so a failed call shows the
                        // failure and not an older success.
                        likeResponse = loadLikesJson.getString("responsecode");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }

            cursor.close();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs in getLikesFromServer and fetches the server's like list with no filter. bindView and
     * the star handler later filter the stored rows by post and parent.
     */
    void getLikes(){
        try{
            Jsonfunctions jsonfunctions = new Jsonfunctions();
            String jsonStr = jsonfunctions.makeServiceCall(Config.ip+"Like_api/likes", 1);
            if (jsonStr != null) {
                try {
                    JSONObject loadLikesJson = new JSONObject(jsonStr);

                    // As in loadAllPosts, Likes is cleared before responsecode is checked, so a
                    // code other than "1" leaves no likes stored and every star shows as off.
                    db.delete("Likes",null,null);

                    String response = loadLikesJson.getString("responsecode");
                    if (response.equals("1")){

                        JSONArray jsonArray = loadLikesJson.getJSONArray("result_arr");

                        for (int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            ContentValues values = new ContentValues();
                            values.put("Like_Id",jsonObject.getString("Like_Id"));
                            values.put("Like_Status",jsonObject.getString("Like_Status"));
                            values.put("Like_ById",jsonObject.getString("Like_ById"));
                            values.put("Like_ByName",jsonObject.getString("Like_ByName"));
                            values.put("Post_Id",jsonObject.getString("Post_Id"));
                            values.put("Liked_On",jsonObject.getString("Liked_On"));

                            db.insert("Likes",null,values);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each time the fragment resumes, sets a back-key listener on the root view that swaps in
     * HomeFragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null){
        }else {
            // The root view must be focusable and focused, or it receives no key events.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP makes one press replace the fragment once instead
                    // of once for the down event and again for the up event.
                    if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                        if (getActivity() == null)
                            return false;
                        try {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            Fragment fragment = new HomeFragment();
                            ft.replace(R.id.activity_main_content_fragment, fragment);
                            ft.commit();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Returning true consumes the back key, so the activity does not also
                        // handle it.
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Started by the star click handler after the local like row is written and Post_Id is set.
     */
    public class sendLikeDataToServer extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                postLikes();
            }catch (Exception e){
                e.printStackTrace();
            }
            
            
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (isAdded()){
                // On success the posts are reloaded so counts refresh. Likes is not fetched again,
                // so the local row inserted by the click handler keeps the star on.
                if (likeResponse.equals("1")){
                    Toast.makeText(getContext(), "Liked", Toast.LENGTH_SHORT).show();
                    new getPostList().execute();
                }else {
                    Toast.makeText(getContext(), "Failed! Try later.", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Fills the Likes table before posts are bound, so bindView can mark starred rows. It shows a
     * blocking dialog while it runs.
     */
    public class getLikesFromServer extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute()
        {
            // The dialog is indeterminate and cannot be cancelled; it is built from the context
            // saved in onAttach.
            authProgressDialog = ProgressDialog.show(con, "", getResources().getString(R.string.pls_wait), true, false);

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                getLikes();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Closes the dialog whether or not getLikes succeeded.
            authProgressDialog.dismiss();

        }
    }

    /**
     * Refreshes Posts on the background thread, then binds the table to the list on the main
     * thread. It runs at creation and again after each successful like.
     */
    private class getPostList extends AsyncTask<Void, Void, Void>{

        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                loadAllPosts();
            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Skips all view work if the fragment was detached while the request ran.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                try {

                    // The cursor stays open because the adapter reads rows from it as the list
                    // scrolls.
                    Cursor cursor = db.rawQuery("SELECT * FROM Posts ORDER BY _id DESC", null);


                    // An empty table shows the no-records panel instead of the list.
                    if (cursor.getCount() != 0)
                    {
                        MyAdapter adapter = new MyAdapter(con, cursor);
                        listView.setAdapter(adapter);
                        llDetails.setVisibility(View.VISIBLE);
                        llNoRecords.setVisibility(View.GONE);

                    } else {
                        llDetails.setVisibility(View.GONE);
                        llNoRecords.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds one Posts row to one item_live_feed view. It reads the Likes and user tables through
     * the fragment's shared database for each row as it is bound.
     */
    private class MyAdapter extends ResourceCursorAdapter {
        MyAdapter(Context context, Cursor cursor){
            super(context, R.layout.item_live_feed, cursor);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Returns null if the inflater service is missing or inflation throws.
            try{
                LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null)
                {
                    return inflater.inflate(R.layout.item_live_feed, parent, false);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Fills a recycled or new row view from the cursor's current row and sets its click
         * handlers. Every visibility is set again on each branch, because the view may still show
         * a row of another type.
         */
        @Override
        public void bindView(View view, final Context context, final Cursor cursor) {
            try {
                TextView lblTitle = view.findViewById(R.id.lblTitleInLiveFeed);
                TextView lblCommentCount = view.findViewById(R.id.CommentCountInLiveFeed);
                TextView lblLikeCount = view.findViewById(R.id.LikeCountInLiveFeed);
                TextView lblPostBy = view.findViewById(R.id.lblPostByInLiveFeed);
                final ImageView imgAudioOrVideo = view.findViewById(R.id.imgForAudioOrVideo);
                ImageView imgSeeComments = view.findViewById(R.id.imgSeeComments);
                ImageView imageClick = view.findViewById(R.id.imageClick);
                final ImageView imgStarLiked = view.findViewById(R.id.LikeStarimgInLiveFeed);

                TextView lblPostDate = view.findViewById(R.id.lblPostDateInLiveFeed);
                TextView lblPostName = view.findViewById(R.id.lblCaptionInLiveFeed);
                ImageView feedImage = view.findViewById(R.id.feedImage1);


                final String PostId = cursor.getString(cursor.getColumnIndex("Post_Id"));
                String Post_Title = cursor.getString(cursor.getColumnIndex("Post_Title"));
                String Post_Descript = cursor.getString(cursor.getColumnIndex("Post_Descript"));
                final String Post_Details = cursor.getString(cursor.getColumnIndex("Post_Details"));
                final String Post_Type = cursor.getString(cursor.getColumnIndex("Post_Type"));
                String Post_ByName = cursor.getString(cursor.getColumnIndex("Post_ByName"));
                final String Comment_Count = cursor.getString(cursor.getColumnIndex("Comment_Count"));
                String Like_Count = cursor.getString(cursor.getColumnIndex("Like_Count"));
                String Post_Time = cursor.getString(cursor.getColumnIndex("Post_Time"));

                // date stays null if Post_Time does not match the "yyyy-MM-dd HH:mm:ss" pattern.
                Date date = null;

                java.text.SimpleDateFormat sdf =
                        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try{
                    date = sdf.parse(Post_Time);
                    System.out.println(date);
                }catch(ParseException pe){
                    pe.printStackTrace();
                }

                // The pattern puts " - " between day-month and time, so the result splits on "-"
                // into "dd MMM " and " hh:mm a", which the next line joins as "dd MMM  at  hh:mm
                // a".
                String dateFromServer = cc.formatDateToString(date, "dd MMM - hh:mm a",null);

                lblPostDate.setText(String.format("%s at %s", dateFromServer.split("-")[0],dateFromServer.split("-")[1]));

                lblPostName.setText(Post_Title);
                lblTitle.setText(Post_Descript);
                lblCommentCount.setText(Comment_Count);
                lblLikeCount.setText(Like_Count);
                lblPostBy.setText(Post_ByName);
                // The star is on only when Likes has a row for this post by the Parent_Id in the
                // first user row.
                Cursor liked = db.rawQuery("SELECT * FROM Likes WHERE Post_Id=? AND Like_ById=(SELECT Parent_Id FROM user LIMIT 1)", new String[]{PostId});
                imgStarLiked.setImageResource(liked.getCount() != 0 ? R.mipmap.ic_star_starred : android.R.drawable.btn_star_big_off);
                liked.close();

                // Post_Type picks the layout: "Image" shows the picture, "Audio" shows a fixed
                // icon, and any other value is treated as a video.
                if (Post_Type.equalsIgnoreCase("Image")){
                    feedImage.setVisibility(View.VISIBLE);
                    imgAudioOrVideo.setVisibility(View.GONE);
                    imageClick.setVisibility(View.GONE);

                    String media = Post_Details;

                    // several media links are separated by '~'; only the first is shown
                    if(Post_Details.contains("~")){
                        media = Post_Details.split("~")[0];
                    }

                    Picasso.get()
                            .load(media)
                            .placeholder(R.mipmap.ic_launcher) // optional
                            .into(feedImage);

                }else if (Post_Type.equalsIgnoreCase("Audio")){
                    // Audio rows keep the icon centred and unscaled and hide the clickable
                    // overlay.
                    imgAudioOrVideo.setVisibility(View.VISIBLE);
                    imgAudioOrVideo.setImageDrawable(getResources().getDrawable(R.mipmap.audiovideo));
                    imgAudioOrVideo.setScaleType(ImageView.ScaleType.CENTER);
                    feedImage.setVisibility(View.GONE);
                    imageClick.setVisibility(View.GONE);
                }
                else if(!Post_Type.equalsIgnoreCase("Image")){
                    imgAudioOrVideo.setVisibility(View.VISIBLE);

                    imageClick.setVisibility(View.VISIBLE);

                    feedImage.setVisibility(View.GONE);

                    // For YouTube links the thumbnail URL is built from the extracted id. If the
                    // link has no query or no "v" value, the exception is caught and no thumbnail
                    // load is started.
                    if (Post_Details.contains("youtube")){

                        try{
                            String videoID = extractYoutubeId(Post_Details);

                            Log.e("VideoId is->", "" + videoID);
                            String url = "http://img.youtube.com/vi/" + videoID + "/0.jpg";

                            Picasso.get()
                                    .load(url)
                                    .placeholder(R.mipmap.ic_launcher) // optional
                                    .into(imgAudioOrVideo);
                            imgAudioOrVideo.setScaleType(ImageView.ScaleType.FIT_XY);


                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }else{
                        imgAudioOrVideo.setVisibility(View.VISIBLE);
                        imgAudioOrVideo.setImageDrawable(getResources().getDrawable(R.mipmap.videoblack));
                        imgAudioOrVideo.setScaleType(ImageView.ScaleType.FIT_XY);
                        feedImage.setVisibility(View.GONE);
                    }

                }

                // Gives feedback only when the count text is exactly "0"; for any other count the
                // tap does nothing.
                imgSeeComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (lblCommentCount.getText().equals("0")){
                                Toast.makeText(con, "No comments Yet", Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                // Opens SingleFeed for this post, passing post_id and postType, and replaces the
                // main content under the tag "SINGLE_FEED".
                imgAudioOrVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (getActivity() == null)
                                return;
                            Bundle b = new Bundle();
                            b.putString("post_id", PostId);
                            b.putString("postType", Post_Type);
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            Fragment frag = new SingleFeed();
                            frag.setArguments(b);
                            ft.replace(R.id.activity_main_content_fragment, frag, "SINGLE_FEED");
                            ft.commit();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                // Checks the local Likes table first, so a second tap on an already starred post
                // only shows a toast and sends nothing.
                imgStarLiked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Cursor cursor = db.rawQuery("SELECT * FROM user",null);
                        if (cursor.getCount() != 0){
                            cursor.moveToFirst();
                            String Parent_Id = cursor.getString(cursor.getColumnIndex("Parent_Id"));
                            String Parent_Name = cursor.getString(cursor.getColumnIndex("Parent_Name"));

                            String sql = "SELECT * FROM Likes WHERE Post_Id=? AND Like_ById=?";
                            Cursor cursorLike = db.rawQuery(sql, new String[]{String.valueOf(PostId), String.valueOf(Parent_Id)});
                            if (cursorLike.getCount() != 0){
                                Toast.makeText(con, "You Already Gave Star", Toast.LENGTH_SHORT).show();
                            }else {
                                // Must be set before the task starts, because postLikes reads this
                                // field on the background thread.
                                Post_Id = PostId;

                                ContentValues values = new ContentValues();
                                values.put("Like_Status","1");
                                values.put("Like_ById",Parent_Id);
                                values.put("Like_ByName",Parent_Name);
                                values.put("Post_Id",PostId);

                                // The local row has no Like_Id or Liked_On; it is replaced by
                                // server rows the next time getLikes runs.
                                db.insert("Likes",null,values);
                                imgStarLiked.setImageDrawable(getResources().getDrawable(R.mipmap.ic_star_starred));
                                new sendLikeDataToServer().execute();
                            }

                            cursorLike.close();
                        }

                        cursor.close();
                    }
                });

                // Same navigation as the media tap, so tapping an image post also opens
                // SingleFeed.
                feedImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (getActivity() == null)
                                return;
                            Bundle b = new Bundle();
                            b.putString("post_id", PostId);
                            b.putString("postType", Post_Type);
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            Fragment frag = new SingleFeed();
                            frag.setArguments(b);
                            ft.replace(R.id.activity_main_content_fragment, frag, "SINGLE_FEED");
                            ft.commit();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                if (Post_Type.equalsIgnoreCase("Image")){

                    if (Post_Details != null)
                        Picasso.get()
                                .load(Post_Details)
                                .placeholder(R.mipmap.ic_launcher) // optional
                                .into(imgAudioOrVideo);

                    else {
                        feedImage.setVisibility(View.GONE);
                    }
                }

            }catch (Exception e){
                // Any failure while binding, such as a missing column or a date string without
                // "-", is logged here and leaves the row with only the values set before the
                // failure.
                e.printStackTrace();
            }
                

        }
    }
}
