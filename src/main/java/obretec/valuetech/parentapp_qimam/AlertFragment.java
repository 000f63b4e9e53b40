/*
 * Shows the parent's alert list. When the fragment opens and the device is online, a background
 * task empties the local gcmMsg table, downloads the parent's alerts, reformats each timestamp and
 * stores the rows; a cursor adapter then lists them, drawing status "1" rows in bold. As rows are
 * bound, their ids are collected in ID. Pressing back marks every local row status "2", posts the
 * collected ids to the server and switches the main content to HomeFragment. A second path,
 * getAlerts with DownloadAlertFromServer, mirrors another endpoint into the alerts table and lists
 * it through the same adapter.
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
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class AlertFragment extends Fragment {
    /**
     * Holds the responsecode from the last sendRead call; it stays empty until a response is
     * parsed.
     */
    String response = "";
    CommonClass cc;
    ListView alertlist;
    /**
     * Ids of the rows bound to the list, in binding order; sendRead joins them into one
     * comma-separated request value.
     */
    ArrayList<String> ID;
    DatabaseAdapter dbh;
    /**
     * One writable handle, opened in onCreateView, that background tasks write to and main-thread
     * callbacks read from.
     */
    SQLiteDatabase db;
    LinearLayout llDetails,llNoRecords;

    /**
     * Builds the view, opens the database and sets the shared MainMenu header for this screen
     * before any loading starts; the list stays empty until getAlertByServer finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert, container, false);
        alertlist = view.findViewById(R.id.alertlist);
        llDetails = view.findViewById(R.id.llDetailsInAlert);
        llNoRecords = view.findViewById(R.id.llNoRecordsInAlert);

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        // Header, back button and menu button are static MainMenu members, so this fragment
        // changes the activity-wide toolbar rather than its own views.
        MainMenu.changeHeader(getResources().getString(R.string.alerts));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        ID = new ArrayList<>();

        // Offline, nothing is loaded and neither the details nor the no-records layout is
        // switched, so the screen shows whatever alert.xml sets by default.
        if (cc.isOnline()) {
            new getAlertByServer().execute();

        } else {
            cc.showAlertForInternet();
        }

        return view;
    }

    /**
     * Runs on a worker thread from DownloadAlertFromServer; it mirrors the parent's alert list
     * into the alerts table but leaves display to the task's onPostExecute.
     */
    void getAlerts() {
        try {
            PrefManager pref = new PrefManager(getContext());

            /*getting details from server*/
            String url = Config.ip + "Notification_api/getAlertList/user_id/"+pref.getParent_id()+"/user_type/1";
            Jsonfunctions service = new Jsonfunctions();
            String jsonStr = service.makeServiceCall(url, 1);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    Log.e("response", jsonObj.getString("responsecode"));
                    // The table is cleared only after a responsecode of "1", so a failed or
                    // rejected request keeps the previous rows.
                    if (jsonObj.getString("responsecode").equals("1")) {
                        db.delete("alerts", null, null);
                        JSONArray jsonArray = jsonObj.getJSONArray("result_arr");
                        // Each JSON field is copied as a string into the column of the same name;
                        // a missing key throws JSONException, which ends the loop and keeps the
                        // rows already inserted.
                        for (int k = 0; k < jsonArray.length(); k++) {
                            JSONObject jobj = jsonArray.getJSONObject(k);
                            Log.e("Hi", "Hi");
                            ContentValues cv = new ContentValues();
                            cv.put("id", jobj.getString("id"));
                            cv.put("alert_on", jobj.getString("alert_on"));
                            cv.put("user_type", jobj.getString("user_type"));
                            cv.put("alert_to", jobj.getString("alert_to"));
                            cv.put("alert_about", jobj.getString("alert_about"));
                            cv.put("alert_sent", jobj.getString("alert_sent"));
                            cv.put("alert_msg", jobj.getString("alert_msg"));
                            cv.put("status", jobj.getString("status"));
                            db.insert("alerts", null, cv);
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
     * Makes the root view focusable and gives it focus so its key listener receives the back key;
     * this runs again on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP handles a back press once rather than on both down
                    // and up; returning true stops the activity's own back handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        updateReadStatusForGCM();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Runs when back is pressed: it marks the local rows as status "2", starts the server update
     * and shows HomeFragment.
     */
    void updateReadStatusForGCM() {
        ContentValues cv = new ContentValues();
        cv.put("status", "2");
        // A null where clause updates every row in gcmMsg, not only those shown or bound.
        db.update("gcmMsg", cv, null, null);
        // The server is told too, since every open reloads the status from it.
        new SendDataToServer().execute();
        // HomeFragment is shown here at once, and SendDataToServer replaces the content with
        // another HomeFragment when its request ends.
        if (getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
            ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
            ft.commit();
        }
    }

    /**
     * Runs on SendDataToServer's worker thread and posts every id collected in ID as one alert_id
     * form field.
     */
    void sendRead() {
        Log.e("Called", "Called");
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ID.size(); i++) {
                sb.append(ID.get(i)).append(",");
            }
            // Drops the trailing comma. When ID is empty, substring(0, -1) throws, the outer catch
            // handles it, and no request is sent.
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
            // With ID holding "7" and "9", the joined value "7,9" is encoded as "7%2C9", giving
            // "alert_id=7%2C9".
            String data = "alert_id=" + URLEncoder.encode(sb.toString(), "UTF-8");
            String url = "Notification_api/changeAlertStatus";
            String jsonResponse = cc.sendPostData(url, data);
            Log.e("Alert", "alert_id=" + URLEncoder.encode(sb.toString(), "UTF-8"));
            Log.e("jsonresponse", jsonResponse);
            if (jsonResponse != null) {
                try {
                    JSONObject jobject = new JSONObject(jsonResponse);
                    response = jobject.getString("responsecode");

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
     * Runs on getAlertByServer's worker thread; it refills gcmMsg, and onPostExecute later reads
     * that table.
     */
    void getAlertDetails() {
        try {
            Jsonfunctions service = new Jsonfunctions();
            // gcmMsg is emptied before the request, so a failed download or an unsuccessful
            // responsecode leaves the list empty and shows the no-records layout.
            db.delete("gcmMsg", null, null);
            String jsonStr = service.makeServiceCall(Config.ip + "Attendance_api/notification_alerts/parent_id/" + new PrefManager(getActivity()).getParent_id(), 1);
            Log.e("jsonStr", jsonStr);
            if (jsonStr != null) {
                JSONObject jsonObj = new JSONObject(jsonStr);
                String responsecode = jsonObj.getString("responsecode");
                if (responsecode.equals("1")) {
                    JSONArray jsonArray = jsonObj.getJSONArray("result_arr");
                    // A single try covers the whole loop, so one bad item or unparsable date stops
                    // the loop, while the rows inserted before it remain.
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jobj = jsonArray.getJSONObject(j);
                        // alert_on arrives in the pattern yyyy-MM-dd HH:mm:ss and is stored as dd
                        // MMM yyyy HH:mm with English month abbreviations, so the list shows text
                        // without further parsing.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Date date = sdf.parse(jobj.getString("alert_on"));
                        sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH);

                        ContentValues cv = new ContentValues();
                        cv.put("id", jobj.getString("id"));
                        cv.put("alert_msg", jobj.getString("alert_msg"));
                        cv.put("alert_on", sdf.format(date));
                        cv.put("status", jobj.getString("status"));
                        Log.e("dfsd", "Inserted");
                        db.insert("gcmMsg", null, cv);
                    }
                }
            }

        } catch (Exception e) {

            Log.e("catch", e.getMessage());
        }

    }

    /**
     * Loads gcmMsg in the background behind a modal progress dialog, then fills the list or shows
     * the no-records layout.
     */
    private class getAlertByServer extends AsyncTask<String, String, String> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the user waits until
            // onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                getAlertDetails();
            } catch (Exception e) {
                Log.e("catch", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached while the request ran (e.g. the device was
            // rotated): then there is no activity for the list, and the dialog's window went with
            // the old one, so nothing is touched.
            if (!isAdded())
                return;
            authProgressDialog.dismiss();
            // Rows come back with the highest _id first. The local Cursor named cc hides the
            // CommonClass field of the same name inside this method.
            Cursor cc = db.rawQuery("SELECT * FROM gcmMsg ORDER BY _id DESC", null);
            Log.e("COu", String.valueOf(cc.getCount()));
            if (cc.getCount() != 0) {
                MyAdapter adapter = new MyAdapter(getActivity(), cc);
                alertlist.setAdapter(adapter);
                llDetails.setVisibility(View.VISIBLE);
                llNoRecords.setVisibility(View.GONE);
            } else {
                llDetails.setVisibility(View.GONE);
                llNoRecords.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the read status in the background, then navigates to HomeFragment if the fragment
     * still has an activity.
     */
    public class SendDataToServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                sendRead();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                ft.commit();
            }
        }
    }

    /**
     * Binds rows from gcmMsg or alerts; both tables must have the id, status, alert_msg and
     * alert_on columns it reads.
     */
    private class MyAdapter extends ResourceCursorAdapter {
        public MyAdapter(Context context, Cursor cursor) {
            super(context, R.layout.item_alerts, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Once the fragment is detached there is no activity to inflate with, so null is
            // returned.
            if (getActivity() != null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return inflater.inflate(R.layout.item_alerts, parent, false);
            } else {
                return null;
            }

        }

        @Override
        public void bindView(View view, Context context, Cursor cc) {

            TextView alert = view.findViewById(R.id.alerttv);
            TextView time = view.findViewById(R.id.timetv);

            String id = cc.getString(cc.getColumnIndex("id"));

            String status = cc.getString(cc.getColumnIndex("status"));
            String alertTxt = cc.getString(cc.getColumnIndex("alert_msg"));
            // An id is appended on every bind, so a row scrolled out of view and back adds its id
            // again, and ID may hold duplicates.
            ID.add(id);
            Log.e("Alert", alertTxt);
            String alertime = cc.getString(cc.getColumnIndex("alert_on"));

            if (getActivity() != null) {
                // The font is loaded from assets on every bind; only the two known status values
                // apply it.
                Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
                // Status "1" sets the message and time in bold through a whole-string StyleSpan;
                // status "2" sets them as plain text. Any other value leaves both views unchanged.
                if (status.equals("1")) {

                    SpannableString text = new SpannableString(alertTxt);
                    text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
                    alert.setText(text);
                    alert.setTypeface(font);
                    alert.setTextSize(18);

                    SpannableString timeText = new SpannableString(alertime);
                    timeText.setSpan(new StyleSpan(Typeface.BOLD), 0, timeText.length(), 0);
                    time.setText(timeText);
                    time.setTypeface(font);
                    time.setTextSize(16);
                } else if (status.equals("2")) {
                    alert.setText(alertTxt);
                    alert.setTypeface(font);
                    alert.setTextSize(18);
                    time.setText(alertime);
                    time.setTypeface(font);
                    time.setTextSize(16);
                }
            }

        }


    }

    /**
     * Same flow as getAlertByServer, but it reads the alerts table filled by getAlerts and reports
     * an empty result in a dialog instead of switching layouts.
     */
    public class DownloadAlertFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getAlerts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            // Unlike the gcmMsg query, this one has no ORDER BY, so rows come in the database's
            // default order.
            Cursor cc = db.rawQuery("SELECT * FROM alerts", null);
            Log.e("COu", String.valueOf(cc.getCount()));
            if (cc.getCount() != 0) {
                MyAdapter adapter = new MyAdapter(getActivity(), cc);
                alertlist.setAdapter(adapter);
            } else {
                // AlertFragment.this is needed because the local Cursor cc hides the CommonClass
                // field here.
                AlertFragment.this.cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_records));
            }
        }
    }
}
