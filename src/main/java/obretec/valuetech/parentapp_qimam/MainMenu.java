/*
 * Hosts every screen in one fragment container under a header whose views are static fields, so
 * fragments can retitle it and toggle its buttons. On a background thread, loadModules fetches the
 * parent's modules and chat time (replacing the moduleList and settings tables), then each child's
 * group and route ids (updating existing childs rows), then requests the academic year for the
 * first child's branch. Its onPostExecute rebuilds the shared Config menu lists from the local
 * tables, appends the fixed trailing entries and shows HomeFragment. Menu taps are then routed
 * through that HomeFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.adapter.MyListAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;
import obretec.valuetech.parentapp_qimam.libs.Jsonfunctions;

/**
 * The hub of the app: a header (back, title, menu) over the container that every screen replaces.
 * On start it loads the parent's modules and the chat time, each child's groups and the academic
 * year, then shows HomeFragment. The side menu lists the modules, the language change and log out.
 */
public class MainMenu extends FragmentActivity {
    /**
     * Static so fragments can reach the header without a reference to this activity; they point at
     * the views of the most recently created MainMenu.
     */
    public static TextView lblMainHeader;
    public static View backBtn, menuBtn;
    ListView lvMenu;
    /**
     * Set by showHome; the menu list only gets items in onPostExecute, just before showHome runs,
     * so taps find this set.
     */
    HomeFragment home;
    SQLiteDatabase db;
    CommonClass cc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        lblMainHeader = findViewById(R.id.lblMainHeader);
        backBtn = findViewById(R.id.imgBackInMainMenu);
        menuBtn = findViewById(R.id.imgMenuInMainMenu);
        lvMenu = findViewById(R.id.lvMenuInMainMenu);
        db = new DatabaseAdapter(this).getWritableDatabase();
        cc = new CommonClass(this);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHome();
            }
        });
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lvMenu.setVisibility(lvMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lvMenu.setVisibility(View.GONE);
                // The last three entries are change language, logout and "Developed". With 5
                // modules the size is 8: positions 0-4 open modules, 5 asks for a language, 6 logs
                // out by deleting the FCM device, and 7 does nothing.
                int size = Config.listDataHeader.size();
                if (position < size - 3)
                    home.gotoScreen(Config.listDataHeader.get(position));
                else if (position == size - 3)
                    home.showAlertForLanguage();
                else if (position == size - 2)
                    home.new deleteFCMDevice().execute();
            }
        });
        new loadModules().execute();
    }

    public static void changeHeader(String header) {
        lblMainHeader.setText(header);
    }

    void showHome() {
        home = new HomeFragment();
        // A new HomeFragment replaces whatever screen is shown; commitAllowingStateLoss lets this
        // run even after the activity state has been saved, for example when loadModules finishes
        // late.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_content_fragment, home).commitAllowingStateLoss();
    }

    private class loadModules extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String pid = new PrefManager(MainMenu.this).getParent_id();
            try {
                String modules = new Jsonfunctions().makeServiceCall(Config.ip + "Settings_api/moduleList/parent_id/" + pid, 1);
                JSONObject obj = new JSONObject(modules);
                if (obj.getString("responsecode").equals("1")) {
                    JSONArray arr = obj.getJSONArray("result_arr");
                    // Old modules are deleted only after a successful reply, so a failed call
                    // keeps the last stored list.
                    db.delete("moduleList", null, null);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject m = arr.getJSONObject(i);
                        // Each module name must match a string resource. The lookup returns 0 when
                        // none exists and that module is skipped, so only modules this build has
                        // labels for are stored.
                        int title = getResources().getIdentifier(m.getString("name"), "string", getPackageName());
                        if (title == 0)
                            continue;
                        ContentValues cv = new ContentValues();
                        cv.put("id", m.getString("id"));
                        cv.put("name", m.getString("name"));
                        cv.put("module_name", getString(title));
                        cv.put("belongs_to", m.getString("belongs_to"));
                        cv.put("order_number", m.getString("order_number"));
                        db.insert("moduleList", null, cv);
                    }
                    // settings keeps a single row holding the latest chat_time.
                    db.delete("settings", null, null);
                    ContentValues cv = new ContentValues();
                    cv.put("chat_time", obj.getString("chat_time"));
                    db.insert("settings", null, cv);
                }
                // One try block covers every step, so an exception in the modules step also skips
                // the child and academic-year steps.
                String childs = new Jsonfunctions().makeServiceCall(Config.ip + "Parent_Login_api/childIDs/parent_id/" + pid
                        + "/school_id/" + Config.schoolId + "/branch_id/" + Config.branchId, 1);
                JSONArray arr = new JSONObject(childs).getJSONArray("result_arr");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject child = arr.getJSONObject(i);
                    ContentValues cv = new ContentValues();
                    cv.put("belongs_to", child.getString("belongs_to"));
                    cv.put("pickup_route_id", child.optString("pickup_route_id"));
                    cv.put("drop_route_id", child.optString("drop_route_id"));
                    // Only children already in childs are changed; update inserts nothing for
                    // student ids the table lacks.
                    db.update("childs", cv, "Stu_Id=?", new String[]{child.getString("student_id")});
                }
                // Only the first child's branch_id is used for the academic year.
                Cursor c = db.rawQuery("SELECT branch_id FROM childs", null);
                if (c.moveToFirst())
                    cc.getAcademicYear(c.getString(0));
                c.close();
            } catch (Exception e) {
                Log.e("loadModules", "" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The stored rows serve when the server could not be reached.
            Config.listDataHeader.clear();
            Config.userGroupImages.clear();
            // order_number is stored as text, so it is cast to sort numerically; as text, 10 would
            // come before 2.
            Cursor c = db.rawQuery("SELECT module_name FROM moduleList ORDER BY CAST(order_number AS INTEGER)", null);
            while (c.moveToNext()) {
                Config.listDataHeader.add(c.getString(0));
                Config.userGroupImages.add(R.mipmap.ic_launcher);
            }
            c.close();
            Cursor s = db.rawQuery("SELECT chat_time FROM settings", null);
            if (s.moveToFirst())
                Config.chat_time = s.getString(0);
            s.close();
            // These three entries must stay last and in this order, because the click handler
            // finds them by offset from the end.
            Config.listDataHeader.add(getString(R.string.change_language));
            Config.listDataHeader.add(getString(R.string.logout));
            Config.listDataHeader.add("Developed");
            // userGroupImages gets one icon per header entry, so both lists stay the same length
            // for MyListAdapter.
            Config.userGroupImages.add(R.mipmap.ic_launcher);
            Config.userGroupImages.add(R.mipmap.ic_launcher);
            Config.userGroupImages.add(R.mipmap.ic_launcher);
            lvMenu.setAdapter(new MyListAdapter(MainMenu.this, Config.listDataHeader, Config.userGroupImages));
            // Skips the fragment transaction when the activity is already closing.
            if (!isFinishing())
                showHome();
        }
    }
}
