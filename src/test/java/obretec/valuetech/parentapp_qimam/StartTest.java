package obretec.valuetech.parentapp_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.Config;
import obretec.valuetech.parentapp_qimam.commonclass.PrefManager;

/** The app's start: launch, first run, terms, login, home and log out. */
public class StartTest extends AppTestBase {

    static SQLiteDatabase db() {
        return new DatabaseAdapter(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static int count(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** First run: the language dialog, then the login screen that comes back. */
    static LoginActivity chooseEnglish() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return follow(nextStarted(first));
    }

    static void fill(LoginActivity login, int userType, String email, String password) {
        ((Spinner) login.findViewById(R.id.spnUserType)).setSelection(userType);
        ((EditText) login.findViewById(R.id.edtEmailInUsrLogin)).setText(email);
        ((EditText) login.findViewById(R.id.edtPasswordInUsrLogin)).setText(password);
    }

    /** Logs the seed's father in with email and password and returns the home screen. */
    static MainMenu loginAsFather() {
        LoginActivity login = chooseEnglish();
        fill(login, 1, "samir.nasser@example.com", "father123");
        click(login, R.id.lblTermInUserLogin);
        click(login, R.id.btnAcceptTermInLogin);
        click(login, R.id.btnSubmitInUserLogin);
        return openHome(nextStarted(login));
    }

    static MainMenu openHome(Intent intent) {
        assertEquals(MainMenu.class.getName(), intent.getComponent().getClassName());
        MainMenu main = follow(intent);
        waitFor(() -> main.home != null && main.home.isResumed());
        return main;
    }

    static Fragment shown(MainMenu main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
    }

    @Test
    public void launchOpensLoginWithoutUserAndHomeWithOne() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

        ContentValues cv = new ContentValues();
        cv.put("Parent_Id", "1");
        db().insert("user", null, cv);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainMenu.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void firstRunStoresLanguageAndTermsAreAccepted() {
        LoginActivity login = chooseEnglish();
        assertEquals(1, count("SELECT * FROM language WHERE val='en'"));

        click(login, R.id.lblTermInUserLogin);
        assertEquals(View.VISIBLE, login.findViewById(R.id.llTermViewInUserProfile).getVisibility());
        click(login, R.id.btnAcceptTermInLogin);
        assertEquals(View.VISIBLE, login.findViewById(R.id.llLoginViewInUserProfile).getVisibility());
        assertEquals(R.mipmap.checkbox_selection, shadowOf(((android.widget.ImageView) login.findViewById(R.id.imgTermInUserLogin)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void passwordLoginFillsTablesAndOpensHome() {
        MainMenu main = loginAsFather();
        assertEquals(1, count("SELECT * FROM user WHERE Parent_Id='1' AND user_type='1'"));
        assertEquals(2, count("SELECT * FROM childs"));
        assertEquals(1, count("SELECT * FROM childs WHERE Stu_Id='1001' AND belongs_to='1,2'"));
        assertEquals("1", new PrefManager(main).getParent_id());
        assertEquals("3", new PrefManager(main).getAc_Id());
        assertEquals("08:00:00,20:00:00", Config.chat_time);
        assertEquals(1, server.rows("devices").stream().filter(d -> "1".equals(d.get("parent_id"))
                && new PrefManager(main).getFCMID().equals(d.get("fcm_id"))).count());
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyFields() {
        LoginActivity login = chooseEnglish();
        click(login, R.id.lblTermInUserLogin);
        click(login, R.id.btnAcceptTermInLogin);
        fill(login, 1, "samir.nasser@example.com", "");
        click(login, R.id.btnSubmitInUserLogin);
        assertEquals("Fields should not be empty", ShadowToast.getTextOfLatestToast());

        fill(login, 1, "samir.nasser@example.com", "wrong");
        click(login, R.id.btnSubmitInUserLogin);
        waitFor(() -> "InValid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("SELECT * FROM user"));
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void homeShowsATilePerModuleAndEachOpensItsScreen() {
        MainMenu main = loginAsFather();
        RecyclerView rv = main.findViewById(R.id.rvHome);
        assertEquals(server.rows("modules").size(), rv.getAdapter().getItemCount());
        rv.scrollToPosition(0);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rlCardHolder).performClick();
        waitFor(() -> !(shown(main) instanceof HomeFragment));
        assertEquals(Config.listDataHeader.get(0), main.getString(R.string.about_us));
        assertTrue(shown(main) instanceof AboutFragment);

        click(main, R.id.imgBackInMainMenu);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void serverLogoutStatusLogsTheDeviceOut() {
        ContentValues cv = new ContentValues();
        cv.put("Parent_Id", "2");
        db().insert("user", null, cv);
        PrefManager pm = new PrefManager(RuntimeEnvironment.getApplication());
        pm.saveParentDetails("2", "Tariq Saleh");
        pm.saveFCMDetails("fcm-old-2", "android-old-2");
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, count("SELECT * FROM user"));
        assertTrue(server.rows("devices").stream().noneMatch(d -> "2".equals(d.get("parent_id"))));
    }

    @Test
    public void sideMenuChangesLanguageAndLogsOut() {
        MainMenu main = loginAsFather();
        click(main, R.id.imgMenuInMainMenu);
        android.widget.ListView menu = main.findViewById(R.id.lvMenuInMainMenu);
        int size = Config.listDataHeader.size();
        menu.performItemClick(null, size - 3, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main = openHome(nextStarted(main));
        assertEquals(1, count("SELECT * FROM language WHERE val='en'"));
        assertEquals("2", server.rows("parents").get(0).get("parent_lang"));

        click(main, R.id.imgMenuInMainMenu);
        menu = main.findViewById(R.id.lvMenuInMainMenu);
        menu.performItemClick(null, size - 2, 0);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(0, count("SELECT * FROM user"));
        assertNotNull(new PrefManager(main).getParent_id());
    }
}
