/*
 * Downloads the noticeboard from the server into the local Noticeboard table, then lists it
 * newest-first as rows that expand when tapped. onAttach keeps the context that onCreateView uses
 * to open the database and set up the header. onCreateView starts getNoticeboardFromServer only
 * when online. Its background step runs getNoticeboard, and its UI step reads the table back and
 * chooses between the list panel and the no-records panel. The db handle is shared by the
 * background write and the UI-thread read, and those two never overlap because onPostExecute runs
 * after doInBackground returns.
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

public class NoticeboardFragment extends Fragment {

    /**
     * Opened in onCreateView and used both from the AsyncTask's background thread and from the UI
     * thread.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    ListView lstNotices;
    CommonClass cc;
    Context con;
    LinearLayout llNoRecordFound, llDetails;

    /**
     * Counts every bindView call over the fragment's life, not the row position, so the colour a
     * row gets depends on how many binds came before it, including rebinds while scrolling.
     */
    int i = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so con is set by the time the database, CommonClass
        // and adapter need it.
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notice, container, false);

        dbh = new DatabaseAdapter(con);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(con);

        lstNotices = view.findViewById(R.id.lstNotices);
        llDetails = view.findViewById(R.id.llDetailsInNotice);
        llNoRecordFound = view.findViewById(R.id.llNoRecordsInNotice);

        Typeface face = Typeface.createFromAsset(con.getAssets(), "fonts/ADAM.CG PRO.OTF");
        MainMenu.changeHeader(getResources().getString(R.string.Noticeboard));

        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        // Both panels start hidden and only onPostExecute reveals one, so when offline no task
        // runs and neither panel is shown.
        llDetails.setVisibility(View.GONE);
        llNoRecordFound.setVisibility(View.GONE);

        // Without a connection nothing is fetched and nothing is read from the table, so rows
        // cached by an earlier visit are not shown either.
        if (cc.isOnline()) {
            new getNoticeboardFromServer().execute();
        }

        return view;
    }

    /**
     * Runs on the AsyncTask's worker thread and never touches views, so it only reports results
     * through the database.
     */
    void getNoticeboard() {
        try {
            Jsonfunctions jf = new Jsonfunctions();
            String serverUrl = Config.ip + "Notification_api/noticeboard/branch_id/1,2/Type/1";
            String jsonString = jf.makeServiceCall(serverUrl, 1);
            if (jsonString != null) {
                try {
                    JSONObject json_data = new JSONObject(jsonString);
                    // The table is cleared once the reply parses but before responsecode is
                    // checked, so a reply whose code is not "1" leaves it empty. A reply that
                    // fails to parse never reaches this line and leaves the old rows in place.
                    db.delete("Noticeboard", null, null);

                    if (json_data.getString("responsecode").equals("1")) {
                        JSONArray noticeboard = json_data.getJSONArray("result_arr");
                        for (int i = 0; i < noticeboard.length(); i++) {
                            // A getString on a missing key throws JSONException, which ends the
                            // loop and keeps only the rows inserted before it.
                            JSONObject json = noticeboard.getJSONObject(i);

                            ContentValues values = new ContentValues();
                            values.put("notice_id", json.getString("notice_id"));
                            values.put("notice_title", json.getString("notice_title"));
                            values.put("notice", json.getString("notice"));
                            values.put("reciever", json.getString("reciever"));
                            values.put("create_timestamp", json.getString("create_timestamp"));
                            db.insert("Noticeboard", null, values);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is null when no view was created, and then no back handling is installed.
        if (getView() != null) {
            // A key listener only receives events while its view has focus, so the root view is
            // made focusable and asks for focus first.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (getActivity() == null) {
                        return false;
                    }
                    // Acting only on ACTION_UP handles each back press once, not on both down and
                    // up.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        // Back replaces this screen with a new HomeFragment instead of popping the
                        // back stack.
                        transaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        transaction.commit();

                        return true;
                    } else
                        return false;
                }
            });
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the fetch stays off the UI thread while the dialog and list updates stay on it.
     */
    public class getNoticeboardFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // The last two arguments make the dialog indeterminate and not cancelable, so it
            // blocks the screen until onPostExecute dismisses it.
            pd = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... unsued) {
            try {
                getNoticeboard();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            // If the fragment was detached during the fetch, its views and resources are no longer
            // usable, so the UI update is skipped.
            if (isAdded()) {
                if (pd != null) {
                    pd.dismiss();
                }

                // load the data into adapter
                Cursor lstNoticeboardData = db.rawQuery("SELECT * FROM Noticeboard ORDER BY _id DESC", null);
                // A non-empty table shows the list panel, and an empty one shows the no-records
                // panel.
                if (lstNoticeboardData.getCount() != 0) {
                    lstNotices.setVisibility(View.VISIBLE);
                    MyAdapter adapter = new MyAdapter(con, lstNoticeboardData);
                    lstNotices.setAdapter(adapter);
                    llDetails.setVisibility(View.VISIBLE);
                    llNoRecordFound.setVisibility(View.GONE);
                } else {
                    llDetails.setVisibility(View.GONE);
                    llNoRecordFound.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * CursorAdapter needs an _id column in its cursor, and the SELECT * over Noticeboard provides
     * one, since the query sorts by it.
     */
    private class MyAdapter extends ResourceCursorAdapter {

        public MyAdapter(Context context, Cursor c) {
            super(context, R.layout.item_notices, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates through the fragment's context rather than the context argument, and
            // returns null if no inflater service is found.
            LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null)
                return inflater.inflate(R.layout.item_notices, parent, false);
            else return null;
        }

        @Override
        public void bindView(final View view, Context context, final Cursor cursor) {
            try {
                final TextView lblTitle = view
                        .findViewById(R.id.ItemLblNoticeTitle);

                TextView lblDate = view
                        .findViewById(R.id.ItemLblNoticeDate);

                final TextView lblDesc = view
                        .findViewById(R.id.ItemLblNoticeDesc);

                final LinearLayout llGradient = view
                        .findViewById(R.id.ItemllGradientInNotice);

                final ImageView imgbtn = view
                        .findViewById(R.id.ItemImgInNotice);

                final LinearLayout LLDetails = view
                        .findViewById(R.id.ItemLLNoticeDetails);

                LLDetails.setOnClickListener(new View.OnClickListener() {
                    // The details panel keeps its own flag, separate from the header's: 1 means
                    // the next click shows the panel, and 0 means it hides it.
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

                // Tapping the coloured header expands or collapses the details and swaps the plus
                // and minus icon to match.
                llGradient.setOnClickListener(new View.OnClickListener() {
                    int opene = 1;

                    @Override
                    public void onClick(View v) {
                        try {
                            if (opene == 1) {
                                LLDetails.setVisibility(View.VISIBLE);
                                imgbtn.setImageResource(R.mipmap.new_minus);
                                opene = 0;
                            } else {
                                LLDetails.setVisibility(View.GONE);
                                imgbtn.setImageResource(R.mipmap.new_plus);
                                opene = 1;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Each bind starts the row collapsed, matching the fresh listeners above.
                LLDetails.setVisibility(View.GONE);
                imgbtn.setImageResource(R.mipmap.new_plus);


                i++;
                // The checks go from the largest modulus down, so multiples of 4 win over
                // multiples of 2. Tracing i = 1 to 6 gives orange, purple, tray, red, orange,
                // tray, and 12 gives red because the check for 4 comes first.
                if (i % 4 == 0) {
                    llGradient.setBackground(getResources().getDrawable(R.drawable.gradient_color_red));
                } else if (i % 3 == 0) {
                    llGradient.setBackground(getResources().getDrawable(R.drawable.gradient_color_tray));
                } else if (i % 2 == 0) {
                    llGradient.setBackground(getResources().getDrawable(R.drawable.gradient_color_purple));
                } else
                    llGradient.setBackground(getResources().getDrawable(R.drawable.gradient_color_orange));


                Typeface face = Typeface.createFromAsset(con.getAssets(), "fonts/Product Sans Regular.ttf");

                // set data to UI
                lblTitle.setText(cursor.getString(cursor
                        .getColumnIndex("notice_title")));

                lblDesc.setText(cursor.getString(cursor
                        .getColumnIndex("notice")));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
}
