/*
 * Lists help videos in the app's language. When online, onCreateView starts getVideosFromServer,
 * whose background step getVideos replaces the local videos table with the server list. Its
 * onPostExecute then calls populateVideos, which reads that table on the UI thread and inflates
 * one tappable item per row. The SQLiteDatabase opened in onCreateView is used by both threads.
 * onResume sends the back key to HomeFragment, and the last two methods blur a bitmap with
 * RenderScript.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class HelpVideosFragment extends Fragment {

    LinearLayout llHolder;
    /**
     * Written by getVideos on the AsyncTask thread and read by populateVideos on the UI thread.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootview;
        rootview = inflater.inflate(R.layout.help_videos, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        // Header and buttons are static MainMenu fields, so this screen sets its own state: a
        // centred title, the back button shown and the menu button hidden.
        MainMenu.changeHeader(getResources().getString(R.string.help_videos));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        llHolder = rootview.findViewById(R.id.llHelpVideosHolder);
        // When offline, populateVideos never runs, so rows stored by an earlier visit are not
        // shown.
        if (cc.isOnline())
            new getVideosFromServer().execute();
        else
            cc.showAlertForInternet();
        return rootview;
    }
    void getVideos() {
        JSONObject jb;
        String sResponse;
        sResponse = new Jsonfunctions().makeServiceCall(Config.ip + "Settings_api/helpVideos/for/1", 1);

        if (sResponse != null) {
            try {
                jb = new JSONObject(sResponse);
                JSONArray ja;
                // The table is emptied as soon as the reply parses, before responsecode is
                // checked. Any code other than "1" therefore leaves it empty, and populateVideos
                // then shows the NO DATA toast.
                db.delete("videos", null, null);
                if (jb.getString("responsecode").equals("1")) {
                    ja = jb.getJSONArray("result_arr");

                    for (int i = 0; i < ja.length(); i++) {
                        // Each element must carry help_id, title, video_link and language. A
                        // missing key throws JSONException, caught below, so rows inserted before
                        // it stay and the later ones are lost.
                        JSONObject jo = ja.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("help_id", jo.getString("help_id"));
                        cv.put("title", jo.getString("title"));
                        cv.put("video_link", jo.getString("video_link"));
                        cv.put("language", jo.getString("language"));

                        db.insert("videos", null, cv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key listener only receives events while the root view has focus, hence making it
        // focusable in touch mode and requesting focus on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP of the back key is acted on, so each press runs one transaction.
                // That event is consumed and every other event returns false.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        transaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        transaction.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;

                }
                return false;
            }
        });

    }

    /**
     * Keeps the network and database work off the UI thread while a blocking dialog is shown.
     */
    private class getVideosFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so it stays until onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.pls_wait), true, false);

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                getVideos();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            // populateVideos calls getLayoutInflater and getContext, which need the fragment to
            // still be attached when the task finishes.
            if (isAdded()){
                populateVideos();
            }
        }

    }


    /**
     * The first row of the language table decides which set is listed. A val of "en" selects
     * language=1, while any other val, a null val or an empty table selects language=2. For
     * example, val "fr" lists only the rows stored with language 2.
     */
    void populateVideos() {
        llHolder.removeAllViews();
        Cursor cur;
        String val = null;
        cur = db.rawQuery("SELECT * FROM language", null);
        if (cur.getCount() != 0) {
            cur.moveToFirst();
            val = cur.getString(cur.getColumnIndex("val"));
            Log.e("val", cur.getString(cur.getColumnIndex("val")));
        }
        cur.close();
        if (val != null && val.equals("en")) {
            cur = db.rawQuery("SELECT * FROM videos WHERE language=1", null);
        } else {
            cur = db.rawQuery("SELECT * FROM videos WHERE language=2", null);
        }
        if (cur.getCount() != 0) {
            cur.moveToFirst();
            do {
                final String help_id;
                final String title;
                final String language;
                View cView = getLayoutInflater().inflate(R.layout.item_videos, null);
                final ImageView image = cView.findViewById(R.id.imgInItemVideos);
                TextView caption = cView.findViewById(R.id.lblCaptionInVideoItem);

                help_id = cur.getString(cur.getColumnIndex("help_id"));
                title = cur.getString(cur.getColumnIndex("title"));
                language = cur.getString(cur.getColumnIndex("language"));
                caption.setText(title);
                // The thumbnail is picked from the row's language column; a value other than "1"
                // or "2" keeps the layout's default image.
                if (language.equals("1")) {

                    image.setImageResource(R.mipmap.app_english_screen);
                } else if (language.equals("2")) {
                    image.setImageResource(R.mipmap.app_arabic_screen);
                }

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), FullVideoViewFragment.class);
                        i.putExtra("help_id", help_id);
                        startActivity(i);
                    }
                });
                llHolder.addView(cView);
            }while (cur.moveToNext());
        }else {
            Toast.makeText(getContext(), "NO DATA", Toast.LENGTH_SHORT).show();
        }

        cur.close();
    }
/**
 * Returns a new ARGB_8888 bitmap blurred at radius 25. If the format conversion throws, the
 * original bitmap is handed to RenderScript as it is.
 */
private Bitmap blurRenderScript(Bitmap bp){

    Bitmap inputBitmap = bp;
    try {
        // The blur is created with Element.U8_4, four bytes per pixel, so the pixels are first
        // copied into an ARGB_8888 bitmap.
        inputBitmap = RGB565toARGB888(bp);
    } catch (Exception e) {
        e.printStackTrace();
    }

        //Create a Bitmap with the same dimensions as the input Bitmap
    Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);


    //Initialize RenderScript and the script to be used
    RenderScript rs = RenderScript.create(getActivity());
    ScriptIntrinsicBlur script;

    //Set the radius of the blur: 0 < radius <= 25
    float blurRadius = 25.0f;

    //Initialize the Allocations with the Bitmaps
    Allocation inAlloc = Allocation.createFromBitmap(rs, inputBitmap);
    Allocation outAlloc = Allocation.createFromBitmap(rs, outputBitmap);

    //Actually do the blur
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(inAlloc);
        script.setRadius(blurRadius);
        script.forEach(outAlloc);
    }

    //Copy the final blurred result into the 2nd Bitmap
    outAlloc.copyTo(outputBitmap);

    //Clean up
    rs.destroy();

    return outputBitmap;
}

    /**
     * getPixels yields packed ARGB ints whatever the source config, so writing them into an
     * ARGB_8888 bitmap converts the format. A 100x50 image needs a 5000-int buffer, and the stride
     * equals the width because rows are packed without gaps.
     */
    private Bitmap RGB565toARGB888(Bitmap img) throws Exception {
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }
}
