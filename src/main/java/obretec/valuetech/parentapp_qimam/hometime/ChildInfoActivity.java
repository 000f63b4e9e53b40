/*
 * Shows the signed-in parent's children as a list of cards, and lets a user whose stored user_type
 * is "1" change who picks each child up. onCreate opens the local SQLite database and starts
 * getChildListFromServer. Its background step, getChildList, fetches the children for the stored
 * Parent_Id and rewrites the child_list table, and its onPostExecute then calls populateChildList
 * on the UI thread to build one inflated card per matching row. Tapping a card's assign or revoke
 * control runs sendDataToServer, which posts the new pickup_by code through postData. When the
 * reply's responsecode is "1", it starts the fetch and rebuild again. The db, cc and response
 * fields are shared between the UI thread and these background tasks.
 */
package obretec.valuetech.parentapp_qimam.hometime;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.MainMenu;
import obretec.valuetech.parentapp_qimam.R;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;

public class ChildInfoActivity extends AppCompatActivity {
    CommonClass cc;
    /**
     * Written by postData on a background thread and read by sendDataToServer.onPostExecute.
     * postData resets it to "" at its start, so a "1" left from an earlier post cannot count as
     * success for a later one.
     */
    String response = "";
    DatabaseAdapter dbh;
    /**
     * One writable handle, opened in onCreate, used both on the UI thread by populateChildList and
     * from doInBackground by getChildList.
     */
    SQLiteDatabase db;
    LinearLayout llStudentListHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_info);

        dbh = new DatabaseAdapter(getApplicationContext());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(ChildInfoActivity.this);

        llStudentListHolder = findViewById(R.id.llStudentListHolder);

        // The cards are built only after the fetch finishes. If the request fails,
        // populateChildList still runs and shows whatever child_list already held.
        new getChildListFromServer().execute();
    }




    /**
     * Runs the fetch off the UI thread and then rebuilds the cards; it is started from onCreate
     * and again after each successful pickup update.
     */
    public class getChildListFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception from getChildList is only printed, so onPostExecute still renders from
            // the local table.
            try {
                getChildList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            populateChildList();
        }
    }

    void populateChildList() {
        // Only the first user row is read; its user_type decides whether the assign and revoke
        // controls appear on the cards.
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        String user_type = "";
        if (c.getColumnCount() != 0) {
            c.moveToFirst();
            user_type = c.getString(c.getColumnIndex("user_type"));

            // The belongs_to value of the moduleList row named by R.string.child_list selects
            // which child_list rows are shown. Without such a row no cards are built and the
            // holder keeps its earlier views.
            Cursor c1 = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?", new String[]{getString(R.string.child_list)});
            String belongs_to = "";
            if (c1.getCount() != 0) {
                c1.moveToFirst();
                belongs_to = c1.getString(c1.getColumnIndex("belongs_to"));
                // instr is a substring test, so a module value of "2" matches rows whose
                // belongs_to is "1,2" and also "12".
                Cursor c2 = db.rawQuery("SELECT * FROM child_list WHERE instr(belongs_to, ?) > 0", new String[]{belongs_to});

                // Clearing first keeps a refresh after a pickup update from appending a second
                // copy of every card.
                llStudentListHolder.removeAllViews();

                if (c2.getCount() != 0) {
                    c2.moveToFirst();

                    do {
                        final String school_id = c2.getString(c2.getColumnIndex("school_id"));
                        final String child_id = c2.getString(c2.getColumnIndex("student_id"));
                        String name = c2.getString(c2.getColumnIndex("name"));
                        String pickup_by = c2.getString(c2.getColumnIndex("pickup_by"));
                        String class_name = c2.getString(c2.getColumnIndex("class_name"));
                        String section_name = c2.getString(c2.getColumnIndex("section_name"));
                        String start_time = c2.getString(c2.getColumnIndex("start_time"));
                        String end_time = c2.getString(c2.getColumnIndex("end_time"));


                        // Inflated with a null parent, so the item root's layout params only take
                        // effect once addView attaches it.
                        View v = getLayoutInflater().inflate(R.layout.child_info_item, null);

                        TextView lblChildName = v.findViewById(R.id.lblChildNameInChildInfo);
                        TextView lblAssignedTo = v.findViewById(R.id.lblAssignedToInChildInfo);
                        TextView lblClassSection = v.findViewById(R.id.lblChildClassSectionInChildInfo);
                        TextView lblStartTime = v.findViewById(R.id.lblStartTimeInChildInfo);
                        TextView lblEndTime = v.findViewById(R.id.lblEndTimeInChildInfo);
                        ImageView imgChildPhoto = v.findViewById(R.id.imgChildPhotoInChildInfo);

                        LinearLayout llAssignRevoke = v.findViewById(R.id.llAssignRevokeInChildInfo);

                        final ImageView imgAssignRevoke = v.findViewById(R.id.imgAssignRevoke);
                        final TextView lblAssignRevoke = v.findViewById(R.id.lblAssignRevoke);
                        final Spinner spnAssignRevoke = v.findViewById(R.id.spnUserTypeInChildInfo);
                        // The spinner starts hidden; only a tap on the assign control can reveal
                        // it.
                        spnAssignRevoke.setVisibility(View.GONE);

                        // Controls appear only for user_type "1". A child whose pickup_by is "1"
                        // gets the assign control, which reveals the spinner. Any other pickup_by
                        // value gets the revoke control.
                        if (user_type.equals("1")) {
                            if (pickup_by.equals("1")) {
                                llAssignRevoke.setBackgroundColor(getResources().getColor(R.color.adapter_color));
                                imgAssignRevoke.setImageResource(R.mipmap.plus);
                                lblAssignRevoke.setText(getResources().getString(R.string.assign));

                                llAssignRevoke.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        spnAssignRevoke.setVisibility(View.VISIBLE);
                                    }
                                });

                                spnAssignRevoke.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The placeholder entry R.string.select_user_type is
                                        // ignored, so choosing it posts nothing.
                                        if (!spnAssignRevoke.getSelectedItem().toString().equals(getResources().getString(R.string.select_user_type))) {
                                            // Map the chosen role to its pickup_by code
                                            String user_type = "";
                                            if (spnAssignRevoke.getSelectedItem().toString().equals(getResources().getString(R.string.father))) {
                                                user_type = "1";
                                            } else {
                                                if (spnAssignRevoke.getSelectedItem().toString().equals(getResources().getString(R.string.mother))) {
                                                    user_type = "2";
                                                } else {
                                                    if (spnAssignRevoke.getSelectedItem().toString().equals(getResources().getString(R.string.guardian))) {
                                                        user_type = "3";
                                                    } else {
                                                        if (spnAssignRevoke.getSelectedItem().toString().equals(getResources().getString(R.string.driver))) {
                                                            user_type = "4";
                                                        }
                                                    }
                                                }
                                            }
                                            // If the selected text matches none of the four
                                            // strings, the local user_type stays "" and that empty
                                            // code is still posted. Within this block the local
                                            // user_type shadows the outer one.
                                            new sendDataToServer(child_id, user_type).execute();
                                        }
                                    }

                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                            } else {
                                llAssignRevoke.setBackgroundColor(getResources().getColor(R.color.loginBtn));
                                imgAssignRevoke.setImageResource(R.mipmap.minus);
                                lblAssignRevoke.setText(getResources().getString(R.string.revoke));
                                spnAssignRevoke.setVisibility(View.GONE);

                                llAssignRevoke.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Revoking posts pickup_by "1", so after a successful
                                        // refresh this card shows the assign control again.
                                        new sendDataToServer(child_id, "1").execute();
                                    }
                                });
                            }
                        } else {
                            // Users of any other type see only the child's details, with the
                            // control hidden.
                            llAssignRevoke.setVisibility(View.GONE);
                        }

                        lblChildName.setText(name);

                        // pickup_by codes "1" to "4" become indexes 0 to 3; for example "3" gives
                        // 2, and the label reads the guardian string. Any other value leaves -1,
                        // no case below matches, and lblAssignedTo keeps the text from the layout.
                        int assignedTo = -1;
                        switch (pickup_by) {
                            case "1":
                                assignedTo = 0;
                                break;
                            case "2":
                                assignedTo = 1;
                                break;
                            case "3":
                                assignedTo = 2;
                                break;
                            case "4":
                                assignedTo = 3;
                                break;
                        }

                        switch (assignedTo) {
                            case 0:
                                lblAssignedTo.setText(String.format("%s : %s", getResources().getString(R.string.assigned_to), getResources().getString(R.string.father)));
                                break;
                            case 1:
                                lblAssignedTo.setText(String.format("%s : %s", getResources().getString(R.string.assigned_to), getResources().getString(R.string.mother)));
                                break;
                            case 2:
                                lblAssignedTo.setText(String.format("%s : %s", getResources().getString(R.string.assigned_to), getResources().getString(R.string.guardian)));
                                break;
                            case 3:
                                lblAssignedTo.setText(String.format("%s : %s", getResources().getString(R.string.assigned_to), getResources().getString(R.string.driver)));
                                break;
                        }

                        lblClassSection.setText(String.format("%s : %s %s", getResources().getString(R.string._class), class_name, section_name));

                        lblStartTime.setText(String.format("%s : %s", getResources().getString(R.string.start_time), start_time));
                        lblEndTime.setText(String.format("%s : %s", getResources().getString(R.string.end_time), end_time));

                        // The URL is Config.imgChildPath, then school_id, then "/student", the
                        // child id and ".png". For school 7 and student 42 it ends in
                        // "7/student42.png". An empty school_id from getChildList drops that
                        // segment.
                        Picasso.get().load(Config.imgChildPath + school_id + "/student" + child_id + ".png").placeholder(R.mipmap.ic_launcher).into(imgChildPhoto);

                        llStudentListHolder.addView(v);
                    } while (c2.moveToNext());
                } else {
                    // With no matching rows the holder is hidden and an alert is shown instead of
                    // an empty list.
                    llStudentListHolder.setVisibility(View.GONE);
                    cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_child_found));
                }

                c2.close();
            }

            c1.close();
        }

        c.close();
    }

    /**
     * Runs on the background thread. It reads the stored Parent_Id, requests that parent's student
     * list and replaces the child_list rows with the result.
     */
    void getChildList() {
        Cursor c = db.rawQuery("SELECT * FROM user", null);
        if (c.getColumnCount() != 0) {
            c.moveToFirst();
            String parent_id_value = c.getString(c.getColumnIndex("Parent_Id"));

            String url = "Parent_app_api/studentListParent/parent_id/" + parent_id_value;

            // A null reply is only logged and leaves child_list untouched.
            String jsonStr = cc.oKHttpGet(url);

            if (jsonStr != null) {
                try {
                    JSONObject json_data = new JSONObject(jsonStr);

                    if (json_data.getString("responsecode").equals("1")) {
                        // The table is cleared only after a responsecode of "1", so a rejected
                        // request keeps the previous rows. A JSONException partway through the
                        // array leaves only the rows inserted before it.
                        db.delete("child_list", null, null);

                        JSONArray result = json_data.getJSONArray("result_arr");

                        for (int i = 0; i < result.length(); i++) {
                            JSONObject json = result.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("student_id", json.getString("student_id"));
                            cv.put("name", json.getString("name"));
                            cv.put("class_name", json.getString("class_name"));
                            cv.put("class_id", json.getString("class_id"));
                            cv.put("section_name", json.getString("section_name"));
                            cv.put("section_id", json.getString("section_id"));
                            cv.put("pickup_by", json.getString("pickup_by"));

                            // school_id is not taken from the server row. It comes from the local
                            // childs table keyed by Stu_Id, and falls back to "" when no row
                            // matches.
                            Cursor c2 = db.rawQuery("SELECT school_id FROM childs WHERE Stu_Id=?", new String[]{json.getString("student_id")});
                            c2.moveToFirst();

                            String school_id = c2.getCount() != 0 ? c2.getString(c2.getColumnIndex("school_id")) : "";

                            cv.put("school_id", school_id);
                            c2.close();
                            cv.put("branch_id", json.getString("branch_id"));
                            cv.put("driver_id", json.getString("driver_id"));
                            cv.put("student_photo", json.getString("student_photo"));
                            cv.put("gate_name", json.getString("gate_name"));
                            cv.put("gate_number", json.getString("gate_number"));
                            cv.put("student_status", json.getString("student_status"));
                            cv.put("start_time", json.getString("start_time"));
                            cv.put("end_time", json.getString("end_time"));
                            cv.put("belongs_to", json.getString("belongs_to"));

                            db.insert("child_list", null, cv);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        c.close();
    }

    /**
     * Posts one pickup change. child_id and pickup_by are captured at construction, so each card's
     * listener sends its own child's id.
     */
    private class sendDataToServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;
        String child_id;
        String pickup_by;

        sendDataToServer(String child_id, String pickup_by) {
            this.child_id = child_id;
            this.pickup_by = pickup_by;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so the list cannot be used until
            // onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(ChildInfoActivity.this, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            postData(child_id, pickup_by);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            authProgressDialog.dismiss();
            try {
                // response is the activity field that postData writes on the background thread. If
                // the call or the parsing failed, it is left as "".
                if (response.equals("1")) {
                    // Success starts a fresh fetch, so every card, including the changed one, is
                    // rebuilt from the server's current state.
                    new getChildListFromServer().execute();
                } else {
                    Toast.makeText(ChildInfoActivity.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a JSON body holding child_id and pickup_by, posts it, and stores the reply's
     * responsecode in response. A null reply, a parse error or any other exception leaves response
     * at "".
     */
    void postData(String child_id, String pickup_by) {
        response = "";
        try {
            JSONObject json = new JSONObject();

            json.put("child_id", child_id);
            json.put("pickup_by", pickup_by);

            String jsonStr = cc.oKHttpPost("Parent_app_api/updatePickupBy", json.toString());

            if (jsonStr != null) {
                Log.e("res", jsonStr);

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    response = jsonObj.getString("responsecode");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back opens MainMenu explicitly and finishes this activity. The enter and exit animations are
     * then applied to that transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(ChildInfoActivity.this, MainMenu.class));
        finish();
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
