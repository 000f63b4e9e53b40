/*
 * Keeps a local Notices table in step with the server's notifications and lists it newest-first.
 * onCreateView first shows whatever Notices already holds, then starts getNoticesFromServer when
 * online. That task's background step, getNotices, replaces the staging table DummyNotices with
 * the latest reply. Its UI step runs loadNotices to merge staging into Notices by Notice_Id and
 * then rebinds the list. Because of this order, Notices keeps rows that the server no longer
 * returns, and only DummyNotices mirrors the latest reply.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class NoticesFragment extends Fragment {
    /**
     * The same handle serves the worker-thread writes to DummyNotices and the UI-thread merge and
     * reads.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    ListView lstNoties;
    CommonClass cc;

    /**
     * Kept in a field so onResume can attach the back-key listener to the root view.
     */
    View rootview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.notice, container, false);

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        lstNoties = rootview.findViewById(R.id.lstNotices);
        MainMenu.changeHeader(getResources().getString(R.string.Notice));

        // Cached notices are shown at once, before any network result. When the table is empty no
        // adapter is set and the list stays blank.
        Cursor lstcc = db.rawQuery("SELECT * FROM Notices ORDER BY _id DESC", null);
        if (lstcc.getCount() != 0) {
            MyAdapter adapter = new MyAdapter(getActivity(), lstcc);
            lstNoties.setAdapter(adapter);
        }

        if (cc.isOnline()) {
            new getNoticesFromServer().execute();
        }

        return rootview;
    }

    /**
     * Runs on the worker thread. Each failure, whether network, parse or insert, is only logged
     * and leaves DummyNotices as far as it got.
     */
    void getNotices() {
        try {
            Jsonfunctions jf = new Jsonfunctions();
            String jsonString;
            try {
                jsonString = jf.makeServiceCall(Config.ip + "Notification_api/notifications", 1);
                if (jsonString != null) {
                    JSONObject json_data;
                    try {
                        json_data = new JSONObject(jsonString);
                        // Staging is cleared after the reply parses and before responsecode is
                        // checked, so a code other than "1" leaves it empty and the merge that
                        // follows changes nothing.
                        db.delete("DummyNotices", null, null);

                        if (json_data.getString("responsecode").equals("1")) {
                            JSONArray notices = json_data.getJSONArray("result_arr");

                            for (int i = 0; i < notices.length(); i++) {
                                JSONObject json_notice = notices.getJSONObject(i);

                                ContentValues values = new ContentValues();
                                values.put("Notice_Id", json_notice.getString("Notice_Id"));
                                values.put("Notice_Title", json_notice.getString("Notice_Title"));
                                values.put("Notice_Info", json_notice.getString("Notice_Info"));
                                values.put("Notice_Img", json_notice.getString("Notice_Img"));
                                values.put("Notice_Date", json_notice.getString("Notice_Date"));
                                // Every staged row gets Status "1", which loadNotices copies into
                                // Notices only when it inserts a new row.
                                values.put("Status", "1");

                                db.insert("DummyNotices", null, values);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ServiceHandler",
                            "Couldn't get any data from the url");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs on the UI thread from onPostExecute. For each staged row, if Notices already has that
     * Notice_Id, its title, info, date and image are overwritten and its Status is left as stored;
     * otherwise a new row is inserted with the staged Status. For example, staged ids 7 and 9 with
     * only 7 in Notices give one update and one insert.
     */
    void loadNotices() {
        try {
            Cursor lstDummyNotification = db.rawQuery("SELECT * FROM DummyNotices", null);
            // Both the count check and moveToFirst guard against an empty staging table, in which
            // case nothing is merged.
            if (lstDummyNotification.getCount() != 0) {
                if (lstDummyNotification.moveToFirst()) {
                    do {
                        String NoticeId = lstDummyNotification.getString(lstDummyNotification.getColumnIndex("Notice_Id"));
                        String Title = lstDummyNotification.getString(lstDummyNotification.getColumnIndex("Notice_Title"));
                        String Info = lstDummyNotification.getString(lstDummyNotification.getColumnIndex("Notice_Info"));
                        String Date = lstDummyNotification.getString(lstDummyNotification.getColumnIndex("Notice_Date"));
                        String Status = lstDummyNotification.getString(lstDummyNotification.getColumnIndex("Status"));
                        String Image = lstDummyNotification.getString(lstDummyNotification.getColumnIndex("Notice_Img"));

                        // This cursor is opened once per staged notice and closed after its check.
                        Cursor lstNotification = db
                                .rawQuery("SELECT * FROM Notices WHERE Notice_Id=?",
                                        new String[]{NoticeId});

                        if (lstNotification.getCount() > 0) {
                            ContentValues values = new ContentValues();
                            values.put("Notice_Id", NoticeId);
                            values.put("Notice_Title", Title);
                            values.put("Notice_Info", Info);
                            values.put("Notice_Date", Date);
                            values.put("Notice_Img", Image);

                            // SQLite matches column names without regard to case, so "Notice_id"
                            // in this WHERE clause refers to the Notice_Id column.
                            db.update("Notices", values,
                                    "Notice_id=?",
                                    new String[]{NoticeId});
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("Notice_Id", NoticeId);
                            values.put("Notice_Title", Title);
                            values.put("Notice_Info", Info);
                            values.put("Notice_Date", Date);
                            values.put("Status", Status);
                            values.put("Notice_Img", Image);
                            db.insert("Notices", null, values);
                        }
                        lstNotification.close();
                    } while (lstDummyNotification.moveToNext());
                }
            }
            // Reached only when every row has merged without an exception; a failure inside the
            // loop jumps straight to the catch.
            lstDummyNotification.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // rootview is assigned in onCreateView, which always runs before onResume, so it is set
        // here.
        rootview.setFocusableInTouchMode(true);
        rootview.requestFocus();
        rootview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key acts, so one press triggers one transaction
                // that swaps in a new HomeFragment.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    transaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    transaction.commit();

                    return true;
                } else
                    return false;
            }
        });
    }

    /**
     * Unlike the noticeboard task, this one shows no progress dialog, so the cached list stays
     * usable during the fetch.
     */
    public class getNoticesFromServer extends
            AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... unsued) {
            try {
                getNotices();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            // The merge and the rebind are skipped if the fragment is detached by the time the
            // fetch ends.
            if (isAdded()) {
                loadNotices();

                //  load the data into adapter
                Cursor lstNotices = db.rawQuery("SELECT * FROM Notices ORDER BY _id DESC", null);
                if (lstNotices.getCount() != 0) {
                    MyAdapter adapter = new MyAdapter(getActivity(), lstNotices);
                    lstNoties.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Binds rows of the Notices table, which needs an _id column for CursorAdapter.
     */
    private class MyAdapter extends ResourceCursorAdapter {

        public MyAdapter(Context context, Cursor c) {
            super(context, R.layout.item_notices, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates through the hosting activity, which the isAdded check and onCreateView
            // ensure is present when rows are built.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.item_notices, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                TextView lblTitle = view
                        .findViewById(R.id.ItemLblNoticeTitle);

                TextView lblDate = view
                        .findViewById(R.id.ItemLblNoticeDate);

                final LinearLayout LLDetails = view
                        .findViewById(R.id.ItemLLNoticeDetails);


                cursor.getString(cursor
                        .getColumnIndex("Notice_Img"));


                // A fresh listener per bind, whose flag starts at 1, so the first tap after a bind
                // shows the details panel.
                LLDetails.setOnClickListener(new View.OnClickListener() {
                    int opened = 1;

                    @Override
                    public void onClick(View v) {

                        try {

                            if (opened == 1) {
                                LLDetails.setVisibility(View.VISIBLE);
                                opened = 0;

                            } else {
                                LLDetails.setVisibility(View.GONE);
                                opened = 1;
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                });


                // Tapping the title toggles the same details panel with its own flag, so the title
                // and the panel can each be at a different step of their toggles.
                lblTitle.setOnClickListener(new View.OnClickListener() {
                    int opene = 1;

                    @Override
                    public void onClick(View v) {


                        try {

                            if (opene == 1) {
                                LLDetails.setVisibility(View.VISIBLE);
                                opene = 0;

                            } else {
                                LLDetails.setVisibility(View.GONE);
                                opene = 1;
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // The font is loaded from assets again on every bind and applied to both the title
                // and the date.
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");

                // set data to UI
                lblTitle.setText(cursor.getString(cursor
                        .getColumnIndex("Notice_Title")));
                lblTitle.setTypeface(tf);
                // setTextSize with a single float argument uses scaled-pixel units, so the 18
                // follows the user's font-size setting.
                lblTitle.setTextSize(18);

                // The date is shown with a fixed English "Date : " prefix before the stored
                // Notice_Date string.
                lblDate.setText("Date : " + cursor.getString(cursor
                        .getColumnIndex("Notice_Date")));
                lblDate.setTypeface(tf);
                lblDate.setTextSize(18);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
}
