/*
 * Lists the daily updates for a chosen child's class and section. populateChildList fills the
 * spinner with a prompt plus the children linked to this module. Picking a child stores that
 * child's class and section ids and starts getNoticesFromServer, whose background step getNotices
 * replaces the updates table. Its onPostExecute then binds that table to the list through
 * MyAdapter. The id fields are written on the UI thread and read by the background fetch, and the
 * back key swaps this fragment for HomeFragment.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

public class DailyUpdatesFragment extends Fragment {

	ListView lstNoties;
	CommonClass cc;

    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Stay empty until a child is picked, so the first fetch in onCreateView requests
     * ".../Class_Id//Section_Id/".
     */
    String strClassID="",strSectionID="";
    String Stu_Id="";
    Spinner spnChilds;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.daily_updates, container, false);
        dbh=new DatabaseAdapter(getActivity());
        db=dbh.getWritableDatabase();
        cc=new CommonClass(getActivity());
		lstNoties=view.findViewById(R.id.lstUpdates);
        spnChilds=view.findViewById(R.id.spnChildsInUpdates);
        MainMenu.changeHeader(getResources().getString(R.string.daily_updates));
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ADAM.CG PRO.OTF");
        populateChildList();
        spnChilds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {

                ((TextView) parent.getChildAt(0)).setTypeface(tf, Typeface.BOLD);
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColor));
                // Inside this listener cc is this cursor, not the CommonClass field. Children are
                // matched by display name, so with duplicate names the first row wins. The prompt
                // item matches no row, so the ids keep their previous values.
                Cursor cc = db.rawQuery("SELECT * FROM childs WHERE Stu_Name=?",new String[]{spnChilds.getSelectedItem().toString()});
                if(cc.getCount()!=0)
                {
                    cc.moveToFirst();
                    Stu_Id = cc.getString(cc.getColumnIndex("Stu_Id"));
                    strClassID=cc.getString(cc.getColumnIndex("class_id"));
                    strSectionID=cc.getString(cc.getColumnIndex("section_id"));
                }
                cc.close();
                // The list is hidden while reloading; onPostExecute shows it again only if rows
                // came back.
                lstNoties.setVisibility(View.GONE);
                new getNoticesFromServer().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only this initial fetch checks connectivity; fetches started by a spinner selection run
        // without the check.
        if(cc.isOnline()) {
            new getNoticesFromServer().execute();
        }
		return view;
	}

    /**
     * Runs on the background thread and builds the URL from the current strClassID and
     * strSectionID.
     */
    void getNotices()
    {
        try {
            Jsonfunctions ob = new Jsonfunctions();
            String url;
            String Response;

            url = Config.ip+"DailyUpdate_api/updates/Class_Id/" + strClassID + "/Section_Id/" + strSectionID;

            Response = ob.makeServiceCall(url, 1);

            if (Response != null) {
                try {
                    JSONObject json = new JSONObject(Response);
                    String strResCode = null;
                    // The table is cleared before the code is checked, so a code other than "1"
                    // empties the list, while a null or unparsable reply keeps the old rows.
                    db.delete("updates", null, null);
                    strResCode = json.getString("responsecode");

                    if (strResCode.equals("1")) {

                        JSONArray arr = json.getJSONArray("result_arr");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject temp = arr.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                            cv.put("Update_Id", temp.getString("Update_Id"));
                            cv.put("Todays_Update", temp.getString("Todays_Update"));
                            cv.put("Date", temp.getString("Date"));
                            // The server key is lower-case class_id, but it is stored under the
                            // Class_Id column.
                            cv.put("Class_Id", temp.getString("class_id"));

                            db.insert("updates", null, cv);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public class getNoticesFromServer extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                getNotices();
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (isAdded()) {
                // The cursor is handed to the new adapter, which reads from it while the list is
                // shown, so it is not closed here.
                Cursor cr = db.rawQuery("SELECT * FROM updates",null);
                if(cr.getCount() != 0)
                {
                    lstNoties.setVisibility(View.VISIBLE);
                    MyAdapter mAdap=new MyAdapter(getActivity(), cr);
                    lstNoties.setAdapter(mAdap);
                }
                else
                {
                    lstNoties.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binds each updates row to an item_notices view, with the update text as the title and a
     * tap-to-toggle details panel.
     */
    private class MyAdapter extends ResourceCursorAdapter {

        public MyAdapter(Context context, Cursor c) {
            super(context, R.layout.item_notices, c);
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.item_notices, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            try {

                final TextView lblTitle = view.findViewById(R.id.ItemLblNoticeTitle);
                final TextView lblDate=view.findViewById(R.id.ItemLblNoticeDate);
                final LinearLayout LLDetails = view.findViewById(R.id.ItemLLNoticeDetails);

                LLDetails.setOnClickListener(new View.OnClickListener() {

                    // Each listener keeps its own flag, where 1 means the next tap shows the
                    // details. The title and details flags are separate: after one title tap
                    // (title flag 0), the first details tap sets VISIBLE again with no change, and
                    // only the second tap hides the panel.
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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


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


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The font is loaded from assets again on every bind.
                Typeface tfLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");


                lblTitle.setText(cursor.getString(cursor.getColumnIndex("Todays_Update")));
                lblTitle.setTypeface(tfLight);
                lblTitle.setTextSize(18);

                // Renders as the localized date label, then " : ", then the stored Date text.
                lblDate.setText(getResources().getString(R.string.date) + " : " + cursor.getString(cursor.getColumnIndex("Date")));
                lblDate.setTypeface(tfLight);
                lblDate.setTextSize(18);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the spinner items as the prompt plus each matching child's name. If the module or the
     * children are missing, the list stays empty and the prompt is left out too.
     */
    void populateChildList() {
        List<String> arl = new ArrayList<String>();

        Cursor cr = db.rawQuery("SELECT belongs_to FROM moduleList WHERE module_name=?",new String[]{getString(R.string.daily_updates)});
        if (cr.getCount() != 0) {
            cr.moveToFirst();
            String belongsTo = cr.getString(cr.getColumnIndex("belongs_to"));

            // This is a substring match, so a module belongs_to of "2" matches child values such
            // as "2,3" and also "12".
            Cursor cr1 = db.rawQuery("SELECT * FROM childs WHERE instr(belongs_to, ?) > 0", new String[]{belongsTo});
            if (cr1.getCount() != 0) {
                arl.add(getResources().getString(R.string.select_child));

                cr1.moveToFirst();
                do {
                    arl.add(cr1.getString(cr1.getColumnIndex("Stu_Name")));
                } while (cr1.moveToNext());

            }

            cr1.close();
        }
        cr.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arl);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChilds.setAdapter(dataAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view must be focused to receive key events at all.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each back press once; returning true consumes
                // it so the activity's own back handling does not also run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    ft.commit();


                    return true;
                }
                return false;
            }
        });
    }
}
