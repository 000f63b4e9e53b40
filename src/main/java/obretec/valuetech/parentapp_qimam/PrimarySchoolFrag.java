/*
 * Shows the primary-school curriculum as an academic list and an Islamic list, taken from rows of
 * the local Curriculum table whose Prg_Type is 'Primary'. onCreateView opens the database, finds
 * the two containers and calls populatePrimaryCurricilum, which adds a header and image to each
 * container and then adds each title to one of them by its Sub_Type. The getCurriculumFromServer
 * task calls getCurriculum on a background thread, which swaps the whole table for the server's
 * list, and then redraws on the main thread. The task's onPreExecute uses db, so the task must
 * start after onCreateView.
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

public class PrimarySchoolFrag extends Fragment {

    CommonClass cc;
    DatabaseAdapter dbh;
    /**
     * One writable handle used both by the main-thread reads and by the background rewrite of the
     * table.
     */
    SQLiteDatabase db;
    /**
     * Both containers come from the cur_primary_frag layout and are refilled from scratch whenever
     * rows exist.
     */
    LinearLayout llAcademicOfPrimary,llIslamicOfPrimary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cur_primary_frag, parent, false);
        dbh = new DatabaseAdapter(getActivity());
        // Opened before the populate call below, which needs it straight away.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        llAcademicOfPrimary = view.findViewById(R.id.llAcadamicContainerOfPrimary);
        llIslamicOfPrimary = view.findViewById(R.id.llIslamicContainerOfPrimary);

        // Fills the lists from the local cache first, without any network call.
        populatePrimaryCurricilum();
        return view;
    }

    void populatePrimaryCurricilum(){
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(),"fonts/ROBOTO-LIGHT.TTF");
        // Loads every primary row of both subject types; the loop sorts them afterwards.
        Cursor c = db.rawQuery("SELECT * FROM Curriculum WHERE Prg_Type='Primary'", null);
        // An empty result leaves the containers as they are instead of clearing them.
        if (c.getCount() != 0) {
            c.moveToFirst();
            // Removing old children first means a repeat call, such as the redraw after a fetch,
            // shows each header and title once.
            llAcademicOfPrimary.removeAllViews();
            llIslamicOfPrimary.removeAllViews();

            // The academic header label and its triangle image go first, so the titles appear
            // under them.
            TextView labelA = new TextView(getActivity());
            labelA.setText(getResources().getString(R.string.Acadamic));
            labelA.setGravity(Gravity.LEFT);
            labelA.setTextSize(20);
            labelA.setTextColor(Color.WHITE);
            labelA.setBackgroundColor(getResources().getColor(R.color.curriculum));
            labelA.setPadding(10,10,10,10);
            labelA.setTypeface(face, Typeface.BOLD);
            ImageView imgA = new ImageView(getActivity());
            // The same paramsA object is given to both header images, each with a left margin of
            // 15.
            LinearLayout.LayoutParams paramsA = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsA.setMargins(15, 0, 0, 0);
            imgA.setLayoutParams(paramsA);
            imgA.setImageDrawable(getResources().getDrawable(R.mipmap.mision_tri));
            llAcademicOfPrimary.addView(labelA);
            llAcademicOfPrimary.addView(imgA);

            TextView labelI = new TextView(getActivity());
            labelI.setText(getResources().getString(R.string.islamic));
            labelI.setGravity(Gravity.LEFT);
            labelI.setTextSize(20);
            labelI.setTextColor(Color.WHITE);
            labelI.setBackgroundColor(getResources().getColor(R.color.curriculum));
            labelI.setPadding(10,10,10,10);
            // Plain face here, unlike the bold academic header above.
            labelI.setTypeface(face);
            ImageView imgI = new ImageView(getActivity());
            imgI.setLayoutParams(paramsA);
            imgI.setImageDrawable(getResources().getDrawable(R.mipmap.mision_tri));
            llIslamicOfPrimary.addView(labelI);
            llIslamicOfPrimary.addView(imgI);

            // Safe as a do-while because the non-zero count means moveToFirst landed on a row.
            do {
                String cur_title = c.getString(c.getColumnIndex("Cur_Title"));
                String SubType = c.getString(c.getColumnIndex("Sub_Type"));
                TextView t = new TextView(getActivity());
                // A new params object per title, with a margin of 10 on each side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 10, 10, 10);
                t.setLayoutParams(params);
                t.setText(cur_title);
                t.setTextColor(Color.BLACK);
                t.setTypeface(face);
                t.setTextSize(18);

                // The match ignores case; every value other than academic, such as 'Islamic',
                // lands in the Islamic container.
                if(SubType.equalsIgnoreCase("Academic")){
                    llAcademicOfPrimary.addView(t);
                }else{
                    llIslamicOfPrimary.addView(t);
                }
            } while (c.moveToNext());
            }
    }

    /**
     * Fetches the list and redraws it, blocking the screen with a dialog only when the cache is
     * empty.
     */
    public class getCurriculumFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog ;

        @Override
        protected void onPreExecute() {
            // Counts all program types, so cached preschool rows alone also keep the dialog from
            // showing.
            Cursor c = db.rawQuery("SELECT * FROM Curriculum", null);
            if(c.getCount()==0){
                // Not cancelable; only the dismiss in onPostExecute removes it.
                authProgressDialog = ProgressDialog.show(getActivity(), "", "Please Wait...", true, false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception from getCurriculum is already caught inside it; this catch is only
                // a second guard.
                getCurriculum();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Stays null when rows were cached and no dialog was shown.
            if (authProgressDialog != null)
                authProgressDialog.dismiss();
            // Runs on the main thread after the fetch, so the view rebuild happens there even if
            // the fetch failed; a fragment detached meanwhile has no activity to draw with.
            if (isAdded())
                populatePrimaryCurricilum();
        }
    }

    /**
     * Posts to the curriculum list endpoint and, when responsecode is "1", deletes all rows and
     * inserts one row per result_arr item for every program type.
     */
    void getCurriculum(){
        String data;
        try {
            Jsonfunctions jParser = new Jsonfunctions();
            String url = Config.ip + "Curriculum_api/curriculumList";
            // When makeServiceCall returns null the method only logs, and the table keeps its
            // rows.
            data = jParser.makeServiceCall(url, 1);
            if (data != null) {
                JSONObject json_root = null;
                try {

                    json_root = new JSONObject(data);
                    // The delete happens only once responsecode is "1", so a failed reply keeps
                    // the cached rows.
                    if (json_root.getString("responsecode").equals("1")) {
                        // The delete and the inserts are separate statements, so a parse failure
                        // at item 3 of 10 leaves just the first two items stored.
                        db.delete("Curriculum",null,null);
                        JSONArray jsonArray = json_root.getJSONArray("result_arr");
                        // Each item must hold all six keys; a missing one makes getString throw,
                        // which stops the loop.
                        for (int k = 0; k < jsonArray.length(); k++) {
                            JSONObject listItem = jsonArray.getJSONObject(k);
                            ContentValues cv = new ContentValues();
                            cv.put("Cur_Id", listItem.getString("Cur_Id"));
                            cv.put("Cur_Title", listItem.getString("Cur_Title"));
                            cv.put("Cur_Desc", listItem.getString("Cur_Desc"));
                            cv.put("Sub_Type", listItem.getString("Sub_Type"));
                            cv.put("Prg_Type", listItem.getString("Prg_Type"));
                            cv.put("Added_On", listItem.getString("Added_On"));

                            // With an empty result_arr the table stays empty after the delete.
                            db.insert("Curriculum",null,cv);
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
}
