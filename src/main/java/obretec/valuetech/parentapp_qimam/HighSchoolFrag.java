/*
 * Lists High-program curriculum subjects in two headed columns, academic and Islamic, taken from
 * the local Curriculum table. onCreateView draws from that table straight away without contacting
 * the server. getCurriculumFromServer refreshes the table through getCurriculum on a background
 * thread, then redraws through populateHighCurricilum. All three use the db opened in
 * onCreateView.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class HighSchoolFrag extends Fragment {

    /**
     * Filled with High rows: llAcademicOfPrimary takes Academic subjects and llIslamicOfPrimary
     * takes every other Sub_Type.
     */
    LinearLayout llAcademicOfPrimary,llIslamicOfPrimary;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cur_primary_frag, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        llAcademicOfPrimary = rootView.findViewById(R.id.llAcadamicContainerOfPrimary);
        llIslamicOfPrimary = rootView.findViewById(R.id.llIslamicContainerOfPrimary);
        // Draws only from stored rows, so a table that was never filled shows empty columns.
        populateHighCurricilum();
        return rootView;
    }

    /**
     * Builds both columns from rows whose Prg_Type is exactly 'High'. If none match, the
     * containers are not cleared and keep any earlier views.
     */
    void populateHighCurricilum() {
        // Loaded from assets on every call and applied to both headings and all entries.
        Typeface cf= Typeface.createFromAsset(getActivity().getAssets(),"fonts/ROBOTO-LIGHT.TTF");
        Cursor cur;
        cur = db.rawQuery("SELECT * FROM Curriculum WHERE Prg_Type='High'", null);
        if (cur.getCount() != 0) {
            cur.moveToFirst();
            llAcademicOfPrimary.removeAllViews();
            llIslamicOfPrimary.removeAllViews();

            TextView lblHeading = new TextView(getActivity());
            lblHeading.setText(getResources().getString(R.string.Acadamic));
            lblHeading.setGravity(Gravity.LEFT);
            lblHeading.setTextSize(20);
            lblHeading.setTextColor(Color.WHITE);
            lblHeading.setBackgroundColor(getResources().getColor(R.color.curriculum));
            lblHeading.setPadding(10,10,10,10);
            // Only the academic heading is bold and followed by the triangle image; the margins
            // are in pixels.
            lblHeading.setTypeface(cf, Typeface.BOLD);
            ImageView tri=new ImageView(getActivity());
            LinearLayout.LayoutParams trip=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            trip.setMargins(15, 0, 0, 0);
            tri.setLayoutParams(trip);
            tri.setImageDrawable(getResources().getDrawable(R.mipmap.mision_tri));

            llAcademicOfPrimary.addView(lblHeading);
            llAcademicOfPrimary.addView(tri);

            TextView lblHeading2 = new TextView(getActivity());
            lblHeading2.setText(getResources().getString(R.string.islamic));
            lblHeading2.setGravity(Gravity.LEFT);
            lblHeading2.setTextSize(20);
            lblHeading2.setTextColor(Color.WHITE);
            lblHeading2.setBackgroundColor(getResources().getColor(R.color.curriculum));
            lblHeading2.setPadding(10,10,10,10);
            lblHeading2.setTypeface(cf);
            llIslamicOfPrimary.addView(lblHeading2);

            do{
            String name=cur.getString(cur.getColumnIndex("Cur_Title"));
            String type=cur.getString(cur.getColumnIndex("Sub_Type"));
            final TextView lblCurricilum=new TextView(getActivity());
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(10,10,10,10);
                lblCurricilum.setLayoutParams(lp);
            lblCurricilum.setText(name);
            lblCurricilum.setTextColor(Color.BLACK);
                lblCurricilum.setTypeface(cf);
                lblCurricilum.setTextSize(18);

            // The match ignores case, so "academic" and "ACADEMIC" both go to the academic column,
            // while any other Sub_Type, such as "Quran", goes to the Islamic one.
            if(type.equalsIgnoreCase("Academic")){
                llAcademicOfPrimary.addView(lblCurricilum);
            } else {
                llIslamicOfPrimary.addView(lblCurricilum);
            }
        } while (cur.moveToNext());
    }

}
    /**
     * The table is cleared only once responsecode is "1", so a failed reply keeps the cached
     * Curriculum rows on screen.
     */
    void getCurriculum() {
        JSONObject jb;

        try {
            String sResponse;
            sResponse = new Jsonfunctions().makeServiceCall(Config.ip + "Curriculum_api/curriculumList", 1);

            if (sResponse != null) {
                try {
                    jb = new JSONObject(sResponse);
                    JSONArray ja;
                    if (jb.getString("responsecode").equals("1")) {
                        db.delete("Curriculum", null, null);
                        ja = jb.getJSONArray("result_arr");

                        // Every element needs all six keys. A missing one throws JSONException,
                        // caught below after the table was already cleared, so only the rows
                        // before it remain.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("Cur_Id", jo.getString("Cur_Id"));
                            cv.put("Cur_Title", jo.getString("Cur_Title"));
                            cv.put("Cur_Desc", jo.getString("Cur_Desc"));
                            cv.put("Sub_Type", jo.getString("Sub_Type"));
                            cv.put("Prg_Type", jo.getString("Prg_Type"));
                            cv.put("Added_On", jo.getString("Added_On"));
                            db.insert("Curriculum", null, cv);

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the stored curriculum off the UI thread, then redraws both columns.
     */
    public class getCurriculumFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The blocking dialog appears only when the table is empty. With rows present the old
            // list stays visible during the refresh and authProgressDialog stays null.
            Cursor cur=db.rawQuery("SELECT * FROM Curriculum", null);
            if (cur.getCount() == 0) {
                authProgressDialog = ProgressDialog.show(getActivity(), "", "Please Wait...", true, false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // getCurriculum catches its own errors, so this catch only meets what escapes
                // them, and onPostExecute still runs.
                getCurriculum();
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
            // A fragment detached meanwhile has no activity to draw with.
            if (isAdded()) {
                // Redraws from the refreshed table; if responsecode was not "1", the old rows are
                // drawn again.
                populateHighCurricilum();
            }
        }
    }
}
