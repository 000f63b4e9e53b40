/*
 * Fetches and displays one child's co-scholastic evaluation ratings for a chosen month. The child
 * spinner is filled from the local SQLite tables. Choosing a real month, or pressing Submit, runs
 * getScholasticFromServer: its background step calls the server, clears two local tables and
 * refills them from the JSON reply. It then rebuilds the screen from those tables, one card per
 * student with a row per rating topic. The listeners write child_id and month on the UI thread
 * before the task starts, and the background step reads them to build the request URL. onAttach
 * must set con before onCreateView, which opens db for every later query.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * Android Fragment. Every method below relies on the con, db and view fields that onAttach and
 * onCreateView fill in.
 */
public class EvaluationCoScholastic extends Fragment {

    DatabaseAdapter dbh;
    /**
     * Writable handle shared by the UI-thread queries and by the background writes in
     * getCoScholasticDetails.
     */
    SQLiteDatabase db;
    CommonClass cc;
    /**
     * llDetails and llNoRecords are switched as a pair, so at most one is visible. llCoScholastic
     * receives the cards, and llRatings is replaced for each card that is built.
     */
    LinearLayout llDetails, llNoRecords, llRatings, llCoScholastic;
    Spinner spnChildInCoScholastic, spnMonthInCoScholastic;
    Button btnSubmit;
    Context con;
    /**
     * Shows ratings with exactly one decimal digit, for example 4 becomes "4.0" and 4.36 becomes
     * "4.4".
     */
    NumberFormat numberFormat = new DecimalFormat("0.0");

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for use as the Context in onCreateView, the task and the card builder, so the
        // fragment must be attached before those run.
        con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching. The container only supplies layout parameters, and the
        // fragment framework adds the returned view itself.
        View v = inflater.inflate(
                R.layout.evaluation_coscholocatic_fragment, container, false);


        // A new adapter and writable database are opened each time the view is created, and db
        // then serves the whole fragment.
        dbh = new DatabaseAdapter(con);
        db = dbh.getWritableDatabase();
        cc = new CommonClass(con);

        spnChildInCoScholastic = v.findViewById(R.id.spnChildInCoScholastic);
        spnMonthInCoScholastic = v.findViewById(R.id.spnMonthInCoScholastic);
        btnSubmit = v.findViewById(R.id.btnSubmitInCoScholastic);
        llCoScholastic = v.findViewById(R.id.llCoScholasticDetails);
        llDetails = v.findViewById(R.id.llDetailsInCoScholastic);
        llNoRecords = v.findViewById(R.id.llNoRecordsInCoScholastic);

        // Loaded once per view and captured by both spinner listeners to restyle the displayed
        // item.
        final Typeface tf = Typeface.createFromAsset(con.getAssets(),
                "fonts/Product Sans Regular.ttf");

        // Must run after the spinner is found and db is open, because it queries db and sets the
        // spinner's adapter.
        populateChildList();

        spnChildInCoScholastic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                try {
                    // Position 0 is the "select child" placeholder that populateChildList always
                    // adds first.
                    if (spnChildInCoScholastic.getSelectedItemPosition() == 0) {
                        spnChildInCoScholastic
                                .setBackground(getResources()
                                        .getDrawable(
                                                R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0))
                                .setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources()
                                .getColor(R.color.new_color_3));
                        // Resetting the month to its placeholder means nothing is fetched for a
                        // newly chosen child until a month is picked again.
                        spnMonthInCoScholastic.setSelection(0);
                        llDetails.setVisibility(View.GONE);
                        llNoRecords.setVisibility(View.GONE);
                    } else {
                        spnChildInCoScholastic
                                .setBackground(getResources()
                                        .getDrawable(
                                                R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0))
                                .setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources()
                                .getColor(R.color.main_background));

                        spnMonthInCoScholastic.setSelection(0);

                        // Finds the child's id by display name. With duplicate names the first
                        // matching row is used, and if no row matches, child_id keeps its previous
                        // value.
                        Cursor cursor_stud = db.rawQuery(
                                "SELECT * FROM childs WHERE Stu_Name=?",
                                new String[]{spnChildInCoScholastic.getSelectedItem().toString()});
                        if (cursor_stud.getCount() != 0) {
                            cursor_stud.moveToFirst();
                            child_id = cursor_stud.getString(cursor_stud
                                    .getColumnIndex("Stu_Id"));
                        }
                        cursor_stud.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Picking a real month starts the fetch directly, with no need to press Submit.
        spnMonthInCoScholastic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    // Position 0 is the month placeholder, which the checks below compare against
                    // the first entry of R.array.Months.
                    if (spnMonthInCoScholastic.getSelectedItemPosition() == 0) {
                        spnMonthInCoScholastic
                                .setBackground(getResources()
                                        .getDrawable(
                                                R.drawable.spinner_default));
                        ((TextView) parent.getChildAt(0))
                                .setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources()
                                .getColor(R.color.new_color_3));
                        llDetails.setVisibility(View.GONE);
                        llNoRecords.setVisibility(View.GONE);
                    } else {
                        spnMonthInCoScholastic
                                .setBackground(getResources()
                                        .getDrawable(
                                                R.drawable.spinner_selection));
                        ((TextView) parent.getChildAt(0))
                                .setTextSize(18);
                        ((TextView) parent.getChildAt(0)).setTypeface(tf);
                        ((TextView) parent.getChildAt(0)).setTextColor(getResources()
                                .getColor(R.color.main_background));

                        // The fetch runs only when the device is online, a real child is chosen
                        // and a real month is chosen. A failed check marks the offending spinner
                        // instead.
                        if (cc.isOnline()) {
                            if (spnChildInCoScholastic.getSelectedItem() != null) {
                                if (!spnChildInCoScholastic.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) && !spnChildInCoScholastic.getAdapter().isEmpty()) {
                                    if (!spnMonthInCoScholastic.getSelectedItem().toString().equals(getResources().getStringArray(R.array.Months)[0]) && !spnMonthInCoScholastic.getAdapter().isEmpty()) {
                                        // Stored in the field before execute() so the background
                                        // step reads this month. The value is the displayed text
                                        // and is placed into the URL as it is.
                                        month = spnMonthInCoScholastic.getSelectedItem().toString();
                                        new getScholasticFromServer().execute();
                                    } else {
                                        // getSelectedView is the displayed TextView. setError("")
                                        // shows the error icon with no message, and the text is
                                        // turned red and reset to the placeholder.
                                        TextView errorText = (TextView) spnMonthInCoScholastic.getSelectedView();
                                        errorText.setError("");
                                        errorText.setTextColor(Color.RED);
                                        errorText.setText(getResources().getStringArray(R.array.Months)[0]);
                                    }
                                } else {
                                    TextView errorText = (TextView) spnChildInCoScholastic.getSelectedView();
                                    errorText.setError("");
                                    errorText.setTextColor(Color.RED);
                                    errorText.setText(getResources().getString(R.string.select_child));
                                }
                            }
                        } else {
                            cc.showAlertForInternet();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Runs the same checks as the month listener, so the current child and month can be
        // fetched again without changing either spinner.
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cc.isOnline()) {
                    if (spnChildInCoScholastic.getSelectedItem() != null) {
                        if (!spnChildInCoScholastic.getSelectedItem().toString().equals(getResources().getString(R.string.select_child)) && !spnChildInCoScholastic.getAdapter().isEmpty()) {
                            if (!spnMonthInCoScholastic.getSelectedItem().toString().equals(getResources().getStringArray(R.array.Months)[0]) && !spnMonthInCoScholastic.getAdapter().isEmpty()) {
                                month = spnMonthInCoScholastic.getSelectedItem().toString();
                                new getScholasticFromServer().execute();
                            } else {
                                TextView errorText = (TextView) spnMonthInCoScholastic.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);
                                errorText.setText(getResources().getStringArray(R.array.Months)[0]);
                            }
                        } else {
                            TextView errorText = (TextView) spnChildInCoScholastic.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_child));
                        }
                    }
                } else {
                    cc.showAlertForInternet();
                }
            }
        });
        return v;
    }

    //populateSpinner
    void populateChildList() {

        // The placeholder goes in first, so index 0 is never a real child. Both listeners and the
        // later string comparisons depend on this.
        List<String> childList = new ArrayList<String>();
        childList.add(getResources().getString(R.string.select_child));

        // Reads the belongs_to value of the evaluation module row. Children whose own belongs_to
        // contains that value are then listed, for example "2" inside "1,2,3" gives instr 3, which
        // is greater than 0.
        Cursor cursor = db.rawQuery(
                "SELECT belongs_to FROM moduleList WHERE module_name='"
                        + getString(R.string.evaluation) + "'", null);
        // With no module row, the spinner holds only the placeholder, so every check fails and no
        // fetch can start.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            String belongs_to_id = cursor.getString(cursor
                    .getColumnIndex("belongs_to"));

            Cursor cursor_stud = db.rawQuery(
                    "SELECT * FROM childs WHERE instr(belongs_to, ?) > 0",
                    new String[]{belongs_to_id});
            if (cursor_stud.getCount() != 0) {
                // moveToFirst after the count check is required by the do-while, which reads a row
                // before it advances.
                cursor_stud.moveToFirst();
                do {
                    childList.add(cursor_stud.getString(cursor_stud
                            .getColumnIndex("Stu_Name")));
                } while (cursor_stud.moveToNext());
            }
            cursor_stud.close();
        }
        cursor.close();
        // The same list backs both the closed spinner and its dropdown, with the platform's
        // standard item layouts.
        ArrayAdapter<String> adp_stud = new ArrayAdapter<>(con,
                android.R.layout.simple_spinner_item, childList);
        adp_stud.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChildInCoScholastic.setAdapter(adp_stud);

    }

    /**
     * child_id and month are written by the listeners on the UI thread before the task starts, and
     * read by getCoScholasticDetails on the background thread. response is set to "1" when the
     * server reports success.
     */
    String child_id = "", month = "", response = "";

    /**
     * Runs on the AsyncTask's background thread and reports back only through the two tables,
     * which populateCoScholasticDetails reads afterwards. Every exception is caught and printed,
     * so a failure looks like an empty result.
     */
    private void getCoScholasticDetails() {
        try {

            // For example, child_id "15" and month "March" give the path
            // "Curriculum_api/childCoScholasticEvaluation/student_id/15/month/March/ac_id/"
            // followed by the stored ac id, appended to Config.ip.
            String url = Config.ip + "Curriculum_api/childCoScholasticEvaluation/student_id/" + child_id + "/month/" + month + "/ac_id/" +
                    new PrefManager(con).getAc_Id();

            String jsonStr = new Jsonfunctions().makeServiceCall(url, 1);
            // Both tables are cleared before the reply is read. A failed request, a reply that
            // fails to parse or one whose code is not "1" therefore leaves them empty, and the
            // screen shows the no-records panel rather than the previous selection's cards.
            db.delete("CoEvaluationStudent", null, null);
            db.delete("CoEvaluationStdValue", null, null);
            // A null reply is only logged. The tables stay empty and the no-records panel is
            // shown.
            if (jsonStr != null) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(jsonStr);

                    // Only responsecode "1" stores rows. Any other code leaves the already cleared
                    // tables empty.
                    if (jsonObj.getString("responsecode").equals("1")) {
                        response = "1";
                        JSONArray dataArray = jsonObj.getJSONArray("result_arr");
                        for (int k = 0; k < dataArray.length(); k++) {
                            JSONObject json = dataArray.getJSONObject(k);
                            ContentValues values = new ContentValues();

                            // JSONObject.getString throws JSONException for a missing key instead
                            // of returning null, so these checks always pass. A missing field ends
                            // parsing at that record through the catch below, and rows inserted
                            // for earlier records remain.
                            if (json.getString("_id") != null) {
                                values.put("id", json.getString("_id"));
                            }
                            if (json.getString("student_id") != null) {
                                values.put("student_id", json.getString("student_id"));
                            }
                            // Kept separately so each rating row can carry the student id, which
                            // is the key used when the ratings are later queried per card.
                            String student_id = json.getString("student_id");
                            if (json.getString("class_id") != null) {
                                values.put("class_id", json.getString("class_id"));
                            }
                            if (json.getString("section_id") != null) {
                                values.put("section_id", json.getString("section_id"));
                            }
                            if (json.getString("month") != null) {
                                values.put("month", json.getString("month"));
                            }
                            if (json.getString("approve_status") != null) {
                                values.put("approve_status", json.getString("approve_status"));
                            }
                            if (json.getString("approved_by") != null) {
                                values.put("approved_by", json.getString("approved_by"));
                            }
                            if (json.getString("added_on") != null) {
                                values.put("added_on", json.getString("added_on"));
                            }
                            if (json.getString("added_by") != null) {
                                values.put("added_by", json.getString("added_by"));
                            }
                            if (json.getString("updated_on") != null) {
                                values.put("updated_on", json.getString("updated_on"));
                            }
                            if (json.getString("student_name") != null) {
                                values.put("student_name", json.getString("student_name"));
                            }
                            if (json.getString("class_name") != null) {
                                values.put("class_name", json.getString("class_name"));
                            }
                            if (json.getString("section_name") != null) {
                                values.put("section_name", json.getString("section_name"));
                            }
                            if (json.getString("photo") != null) {
                                values.put("photo", json.getString("photo"));
                            }

                            // The ratings are inserted before their student row. If a later field
                            // of a rating fails, that record's earlier ratings remain stored but
                            // its student row is not inserted, so no card shows them.
                            JSONArray ratingsArray = json.getJSONArray("ratings");
                            for (int i = 0; i < ratingsArray.length(); i++) {
                                JSONObject ratingObject = ratingsArray.getJSONObject(i);
                                ContentValues cv = new ContentValues();
                                cv.put("student_id", student_id);

                                if (ratingObject.getString("topic_id") != null) {
                                    cv.put("topic_id", ratingObject.getString("topic_id"));
                                }
                                if (ratingObject.getString("topic") != null) {
                                    cv.put("topic", ratingObject.getString("topic"));
                                }
                                if (ratingObject.getString("rating") != null) {
                                    cv.put("rating", ratingObject.getString("rating"));
                                }
                                // Each rating becomes its own row keyed only by student_id. Rows
                                // for several students can share this table and are separated by
                                // the per-card query.
                                db.insert("CoEvaluationStdValue", null, cv);
                                Log.e("CoEvaluationStdValue", "inserted");
                            }
                            db.insert("CoEvaluationStudent", null, values);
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
     * onPreExecute shows a blocking dialog on the UI thread, doInBackground performs the network
     * call and the table writes, and onPostExecute removes the dialog and rebuilds the cards.
     */
    private class getScholasticFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user cannot dismiss it until onPostExecute
            // runs.
            authProgressDialog = ProgressDialog.show(con, "", getResources().getString(R.string.pls_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // No value is returned. The results travel through the database tables instead.
            getCoScholasticDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
            }
            // This runs only after doInBackground has finished writing the tables, so it reads the
            // freshly stored data, or the empty tables if the fetch failed. A fragment detached
            // meanwhile has no resources to build the cards with.
            if (isAdded()) {
                populateCoScholasticDetails();
            }

        }
    }

    /**
     * Rebuilds the whole card list from CoEvaluationStudent. It also decides which of llDetails
     * and llNoRecords is visible, based on whether any student row exists.
     */
    private void populateCoScholasticDetails() {

        // Clearing first keeps repeated fetches from stacking cards from earlier selections.
        llCoScholastic.removeAllViews();
        Typeface tf = Typeface.createFromAsset(con.getAssets(), "fonts/Product Sans Regular.ttf");


        // One card per stored student row, in the order the rows come back from the table.
        Cursor c = db.rawQuery("SELECT * FROM CoEvaluationStudent", null);
        if (c.getCount() != 0) {
            Log.e("FROM HERE", "FROM HERE");
            c.moveToFirst();
            do {
                String photo_url = c.getString(c.getColumnIndex("photo"));
                String student_name = c.getString(c.getColumnIndex("student_name"));
                String class_name = c.getString(c.getColumnIndex("class_name"));
                String section_name = c.getString(c.getColumnIndex("section_name"));
                String student_id = c.getString(c.getColumnIndex("student_id"));

                // Each card nests a vertical LinearLayout holding a header RelativeLayout, a
                // divider line and the ratings list.
                CardView cardView = new CardView(con);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.setMargins(0, 0, 0, 0);
                cardView.setLayoutParams(layoutParam);
                cardView.setRadius(9);
                cardView.setContentPadding(15, 15, 15, 15);
                cardView.setCardBackgroundColor(Color.WHITE);
                cardView.setCardElevation(0);

                LinearLayout childLayout = new LinearLayout(con);
                LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                childLayout.setOrientation(LinearLayout.VERTICAL);
                childLayout.setLayoutParams(childParam);

                RelativeLayout rl = new RelativeLayout(con);
                // Fixed ids let the RelativeLayout rules RIGHT_OF and BELOW refer to sibling
                // views. The same ids repeat in every card, but each rule resolves inside its own
                // RelativeLayout.
                rl.setId(292);
                LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rl.setLayoutParams(rlParams);

                ImageView image = new ImageView(con);
                image.setBackground(getResources().getDrawable(R.mipmap.new_profile_bg));
                image.setId(200);
                RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(
                        250, 250);
                imageParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                image.setPadding(20, 20, 20, 20);
                imageParam.leftMargin = 10;
                image.setLayoutParams(imageParam);
                // Picasso loads Config.Image plus the stored photo path in the background and
                // shows the placeholder image until the load finishes.
                Picasso.get().load(Config.Image + photo_url).placeholder(R.mipmap.childinformation).into(image);

                TextView tvchildname = new TextView(con);
                tvchildname.setId(700);
                RelativeLayout.LayoutParams tvchildnameParam = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                tvchildnameParam.addRule(RelativeLayout.RIGHT_OF, image.getId());
                // Positioned to the right of the photo, so the name and the class line form a
                // column beside it.
                tvchildnameParam.setMargins(50, 60, 0, 0);

                tvchildname.setLayoutParams(tvchildnameParam);
                tvchildname.setText(student_name);
                tvchildname.setTypeface(tf);
                tvchildname.setTextColor(getResources().getColor(R.color.text_color));
                tvchildname.setTextSize(18);

                TextView tvclassnsection = new TextView(con);
                tvclassnsection.setId(800);
                RelativeLayout.LayoutParams tvclassSecParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                tvclassSecParam.addRule(RelativeLayout.RIGHT_OF, image.getId());
                tvclassSecParam.addRule(RelativeLayout.BELOW, tvchildname.getId());

                tvclassSecParam.setMargins(50, 10, 0, 40);
                tvclassnsection.setLayoutParams(tvclassSecParam);

                // Class and section are separated by two spaces, for example "Grade 5" and "A"
                // give "Grade 5  A".
                String clsAnsection = String.format("%s  %s", class_name, section_name);
                tvclassnsection.setText(clsAnsection);
                tvclassnsection.setTextColor(getResources().getColor(R.color.textColor));
                tvclassnsection.setTextSize(18);

                // llRatings is a field that is reassigned for each card. inflateIntoCard adds its
                // rows to whichever llRatings is current, so it must be created before the call at
                // the ratings step.
                llRatings = new LinearLayout(con);
                LinearLayout.LayoutParams llRatingsParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llRatings.setOrientation(LinearLayout.VERTICAL);
                llRatings.setLayoutParams(llRatingsParams);


                LinearLayout line = new LinearLayout(con);
                // A full-width divider 2 pixels tall, with 50-pixel margins on every side.
                LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 2);
                lineParam.setMargins(50, 50, 50, 50);
                line.setLayoutParams(lineParam);
                line.setBackgroundColor(getResources().getColor(R.color.new_color_12));

                // Ratings for this card's student only. When there are none, the freshly created
                // llRatings stays empty and the card shows just its header and divider.
                Cursor cursor = db.rawQuery("SELECT * FROM CoEvaluationStdValue WHERE student_id=?", new String[]{student_id});
                if (cursor.getCount() != 0) {
                    inflateIntoCard(cursor);
                }

                // The photo is added first, and the two text views are laid out against it by its
                // id.
                rl.addView(image);
                rl.addView(tvchildname);
                rl.addView(tvclassnsection);

                childLayout.addView(rl);
                childLayout.addView(line);
                // llRatings is added last and already holds the rows that inflateIntoCard built
                // for this student.
                childLayout.addView(llRatings);

                cardView.addView(childLayout);
                llCoScholastic.addView(cardView);

            } while (c.moveToNext());
            // Reached only after at least one card was built, so the details panel replaces the
            // no-records panel.
            llDetails.setVisibility(View.VISIBLE);
            llNoRecords.setVisibility(View.GONE);
        } else {
            llDetails.setVisibility(View.GONE);
            llNoRecords.setVisibility(View.VISIBLE);
        }
        // Only the student cursor is closed here.
        c.close();
    }

    /**
     * Adds one ratings_card row to llRatings for each rating row in the cursor. The cursor must hold
     * at least one row.
     */
    void inflateIntoCard(Cursor c) {
        // The cursor is assumed to hold at least one row, as the caller checks before calling,
        // because the do-while reads before it advances. Clearing llRatings first means rows never
        // pile up if the method is called twice for the same layout.
        if (c != null) {
            llRatings.removeAllViews();
            c.moveToFirst();
            do {
                // Inflated with no parent, so the root layout parameters of ratings_card are not
                // applied and the row gets llRatings' default parameters when it is added.
                View activityView = getLayoutInflater().inflate(
                        R.layout.ratings_card, null);
                TextView txtEvaluation = activityView
                        .findViewById(R.id.topic);
                TextView txtEvaluationRate = activityView
                        .findViewById(R.id.ratingNo);
                RatingBar rateingBar = activityView
                        .findViewById(R.id.rateingbar);

                // The rating text is parsed twice, as a double for the one-decimal label and as a
                // float for the bar. For example "3.5" shows "3.5" and half-filled fourth star,
                // and "4" shows "4.0" with four stars. Both parses require numeric text.
                double toBeConverted = Double.parseDouble(c.getString(c
                        .getColumnIndex("rating")));
                txtEvaluationRate.setText(numberFormat.format(toBeConverted));
                String topic = c.getString(c.getColumnIndex("topic"));
                String rating = c.getString(c.getColumnIndex("rating"));
                txtEvaluation.setText(topic);
                rateingBar.setRating(Float.parseFloat(rating));

                // Rows are appended in cursor order, so topics appear in the order they were
                // stored.
                llRatings.addView(activityView);

            } while (c.moveToNext());
        }
    }
}
