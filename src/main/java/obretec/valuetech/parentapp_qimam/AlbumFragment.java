/*
 * Shows the user's photo albums as a two-column grid with one cell per album, each cell previewing
 * up to three images. When the device is online, an AsyncTask shows a progress dialog and, in the
 * background, rebuilds the local Gallery table from a server request built from the branch and
 * division IDs of every stored child. Back on the UI thread, the task groups that table by
 * Album_Id and hands the cursor to the nested RecyclerAdapter, which queries the same table again
 * for each album it binds. Tapping an album's first image opens GalleryFragment for that album,
 * and the back key returns to HomeFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.CursorRecyclerViewAdapter;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class AlbumFragment extends Fragment {
    /**
     * Set in onAttach, before onCreateView uses it for the database, CommonClass, fonts and the
     * grid's layout manager.
     */
    Context con;
    /**
     * Opened in onCreateView and shared by the background fetch, the post-execute query and every
     * adapter bind.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    RecyclerView grImgList;

    public AlbumFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.gallery_frag, viewGroup, false);
        dbh = new DatabaseAdapter(con);
        // A writable handle is needed because getGallery deletes and inserts Gallery rows.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(con);
        // Changes the host activity's static header: the title is set and centred, the back button
        // is shown and the menu button is hidden.
        MainMenu.changeHeader(getResources().getString(R.string.gallery));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        grImgList = view.findViewById(R.id.grdGallery);
        // The view must be focusable and focused so that key events reach its OnKeyListener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // onResume runs after this method and installs its own listener on the same view, and that
        // listener replaces this one.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The check runs only on ACTION_UP, so one back press runs it once even though
                // both the down and up events reach the listener.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getActivity() != null) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        transaction.replace(R.id.activity_main_content_fragment, new AlbumFragment());
                        transaction.commit();
                        return true;
                    }
                }
                return false;
            }
        });
        // When the device is offline, no task runs and no adapter is ever set, so the grid stays
        // empty even if Gallery rows are cached, because only onPostExecute reads them.
        if (cc.isOnline()) {
            new getAlbumFromServer().execute();
        }
        return view;
    }
    /**
     * Preview slot counter used by onBindViewHolder, which sets it back to 1 at the start of every
     * bind. Binds run on the UI thread one after another, so sharing the field does not mix
     * albums.
     */
    int i=0;

    /**
     * Called from doInBackground on a worker thread. It sends one request covering every child and
     * replaces the Gallery table only once the response has parsed as JSON.
     */
    void getGallery() {

        try {
            StringBuilder sbBranchIds = new StringBuilder();
            StringBuilder sbDivIds = new StringBuilder();
            Jsonfunctions jsonfunctions = new Jsonfunctions();

            Cursor getAllChilds = db.rawQuery("SELECT * FROM childs", null);
            // With no children stored, no request is sent and the Gallery table keeps its previous
            // rows.
            if (getAllChilds.getCount() != 0) {
                getAllChilds.moveToFirst();
                do {
                    // Duplicates are kept, so two children in branch 3 give "3,3".
                    sbBranchIds.append(getAllChilds.getString(getAllChilds.getColumnIndex("branch_id")));
                    sbBranchIds.append(",");
                    sbDivIds.append(getAllChilds.getString(getAllChilds.getColumnIndex("division_id")));
                    sbDivIds.append(",");
                } while (getAllChilds.moveToNext());

                // Drops the trailing comma: "3,5," becomes "3,5". This is reached only when at
                // least one child exists, so the builders are never empty.
                String branchIds = sbBranchIds.substring(0, sbBranchIds.length() - 1);
                String divIds = sbDivIds.substring(0, sbDivIds.length() - 1);
                // For example, branches "3,5" and divisions "7,9" give Config.ip +
                // "Gallery_api/gallery/branch_id/3,5/division_id/7,9".
                String galleryUrl = Config.ip + "Gallery_api/gallery/branch_id/" + branchIds + "/division_id/" + divIds;
                String response = jsonfunctions.makeServiceCall(galleryUrl, 1);
                // A null response leaves the cached Gallery rows untouched.
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The table is cleared before responsecode is checked, so a valid JSON
                        // reply with any code other than "1" leaves the table empty.
                        db.delete("Gallery", null, null);
                        if (jsonObject.getString("responsecode").equals("1")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("result_arr");

                            // A missing key throws a JSONException partway through the loop, which
                            // keeps the rows already inserted and skips the rest.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                ContentValues cv = new ContentValues();
                                cv.put("Gal_Id", obj.getString("Gal_Id"));
                                cv.put("Gal_Desc", obj.getString("Gal_Desc"));
                                // The image URL is built from the Gal_Id rather than read from the
                                // reply: Gal_Id "12" becomes Config.imgGalleryPath + "12.png".
                                cv.put("Gal_Img_Url", Config.imgGalleryPath + obj.getString("Gal_Id") + ".png");
                                cv.put("Album_Id", obj.getString("Album_Id"));
                                // The server key is "Album_title", and it is stored under the
                                // column Album_Title.
                                cv.put("Album_Title", obj.getString("Album_title"));
                                db.insert("Gallery", null, cv);

                            }
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                } else
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
            getAllChilds.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // This listener sends the back key to HomeFragment. getView() is null if onCreateView
        // returned no view, so the check avoids a crash there.
        super.onResume();
        if (getView() != null) {
            getView().requestFocus();
            getView().setFocusableInTouchMode(true);
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP &&
                            keyCode == KeyEvent.KEYCODE_BACK) {
                        if (getActivity() != null) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            HomeFragment fragment = new HomeFragment();
                            transaction.replace(R.id.activity_main_content_fragment, fragment);
                            transaction.commit();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Binds one row of the cursor grouped by Album_Id to one grid cell, showing the album title
     * and up to three preview images.
     */
    public class RecyclerAdapter extends CursorRecyclerViewAdapter<RecyclerAdapter.ViewHolder> {

        private RecyclerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
            Log.e("Gallery 2st", String.valueOf(cursor.getCount()));
            // Declared final so that the click listener below can open this album.
            final String Album_Id = cursor.getString(cursor.getColumnIndex("Album_Id"));
            String Album_Title = cursor.getString(cursor.getColumnIndex("Album_Title"));
            holder.lblTitle.setText(Album_Title);
            // The font is loaded from assets again on every bind.
            Typeface tf= Typeface.createFromAsset(con.getAssets(),
                    "fonts/Product Sans Regular.ttf");
            holder.lblTitle.setTypeface(tf);
            holder.lblTitle.setTextSize(18);

            i = 1;
            // A second query fetches all of this album's images, and the loop below takes previews
            // from it in table order.
            Cursor getImgs = db.rawQuery("SELECT * FROM Gallery where Album_Id = ?",
                    new String[]{cursor.getString(cursor.getColumnIndex("Album_Id"))});

            if (getImgs.getCount() != 0) {
                Log.e("Galery 2nd", String.valueOf(getImgs.getCount()));
                getImgs.moveToFirst();

                do {
                    String Gal_Img_Url = getImgs.getString(cursor.getColumnIndex("Gal_Img_Url"));
                    // For an album with two images, i=1 fills slot 1 and hides slots 2 and 3, then
                    // i=2 fills slot 2 and shows slots 1 and 2. With five images, slots 1 to 3 are
                    // filled, and rows four and five only advance i, because no branch matches
                    // them.
                    if(i <= getImgs.getCount()) {
                        if(i == 1) {
                            Picasso.get().load(Gal_Img_Url).placeholder(R.mipmap.ic_launcher).into(holder.feedImageView1);
                            holder.feedImageView1.setVisibility(View.VISIBLE);
                            holder.feedImageView2.setVisibility(View.GONE);
                            holder.feedImageView3.setVisibility(View.GONE);
                        } else if(i == 2){
                            Picasso.get().load(Gal_Img_Url).placeholder(R.mipmap.ic_launcher).into(holder.feedImageView2);
                            holder.feedImageView1.setVisibility(View.VISIBLE);
                            holder.feedImageView2.setVisibility(View.VISIBLE);
                            holder.feedImageView3.setVisibility(View.GONE);
                        } else if(i == 3){
                            Picasso.get().load(Gal_Img_Url).placeholder(R.mipmap.ic_launcher).into(holder.feedImageView3);
                            holder.feedImageView1.setVisibility(View.VISIBLE);
                            holder.feedImageView2.setVisibility(View.VISIBLE);
                            holder.feedImageView3.setVisibility(View.VISIBLE);
                        }
                        i++;
                    }
                } while (getImgs.moveToNext());
                getImgs.close();
            }
            // Only the first preview opens the album. The opened GalleryFragment receives the
            // Album_Id in its arguments.
            holder.feedImageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if (getActivity() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("Album_Id", Album_Id);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            Fragment fragment = new GalleryFragment();
                            fragment.setArguments(bundle);
                            transaction.replace(R.id.activity_main_content_fragment, fragment);
                            transaction.commit();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }


        @Override
        public long getItemId(int i) {
            // The item ID is the adapter position.
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            // Each position has its own view type, so RecyclerView reuses a holder only for the
            // same position.
            return i;
        }

        /**
         * Holds the title view and the three preview image views from album_item, looked up once
         * for each inflated cell.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            TextView lblTitle;
            ImageView feedImageView1, feedImageView2, feedImageView3;
            ViewHolder(View view) {
                super(view);
                lblTitle = view.findViewById(R.id.lblAlbumTitle);
                feedImageView1 = view.findViewById(R.id.img1InAlbumItems);
                feedImageView2 = view.findViewById(R.id.img2InAlbumItems);
                feedImageView3 = view.findViewById(R.id.img3InAlbumItems);
            }
        }
    }

    /**
     * Fetches the album data off the main thread and then fills the grid. It is started from
     * onCreateView only when the device is online.
     */
    public class getAlbumFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so it stays on screen until
            // onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // getGallery already catches its own exceptions, so this outer catch only guards
                // against anything that escapes it.
                getGallery();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (authProgressDialog != null)
                authProgressDialog.dismiss();
            // Reads whatever the table holds, including rows cached by an earlier run when the
            // fetch produced nothing. GROUP BY Album_Id yields one row per album for the
            // two-column grid. If there are no rows, no adapter is set and the cursor is closed.
            Cursor getAll = db.rawQuery("SELECT * FROM Gallery GROUP BY Album_Id", null);
            if (getAll.getCount() != 0) {
                Log.e("Gallery 1st", String.valueOf(getAll.getCount()));
                // Two columns, so albums fill the grid left to right, two per row.
                grImgList.setLayoutManager(new GridLayoutManager(con, 2));
                // The cursor stays open because the adapter reads from it. It is closed here only
                // when it is empty and no adapter takes it.
                RecyclerAdapter adp = new RecyclerAdapter(con, getAll);
                grImgList.setAdapter(adp);
            } else {
                getAll.close();
            }
        }
    }
}
