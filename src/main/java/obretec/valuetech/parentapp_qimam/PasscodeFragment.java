/*
 * Asks the parent for a four-digit passcode, saves it to the server and the local user table, then
 * opens the screen named by the TO argument. Config.previousPin is a static value shared between
 * instances. While it is 0, the first entry is stored in it and a fresh PasscodeFragment with the
 * same TO argument is shown to take the confirmation. Once it holds a value, an entry that matches
 * it is posted through setNewPasscodeInServer, whose background step setNewPasscode fills
 * passCodeRes for the UI step to act on. A mismatch shakes and clears the keypad.
 */
package obretec.valuetech.parentapp_qimam;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.PasscodeLib.PassCodeView;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.commonclass.Config;

public class PasscodeFragment extends Fragment {

    PassCodeView passCodeView;
    TextView lblHeader, lblForgot;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    /**
     * newPin holds the last four-digit entry compared with previousPin. toFragment is the TO
     * argument; it stays empty when no arguments were passed, in which case a successful save
     * stays on this screen.
     */
    String newPin = "0", toFragment = "";
    /**
     * Response code from setPasscode. It starts at 0, and only 1 counts as success, so a failed or
     * missing reply takes the failure path.
     */
    String passCodeRes = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passcode_fragment, container, false);
        dbh = new DatabaseAdapter(getContext());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getContext());
        if (getArguments() != null) {
            toFragment = getArguments().getString("TO");
        }
        passCodeView = view.findViewById(R.id.pass_code_view);
        lblHeader = view.findViewById(R.id.lblPasscodeHeader);
        lblForgot = view.findViewById(R.id.lblForgotPasscode);
        MainMenu.changeHeader(getResources().getString(R.string.app_name));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        Log.e("Fragment", toFragment);
        if (getActivity() != null) {
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");
            passCodeView.setTypeFace(tf);
        }
        passCodeView.setKeyTextColor(getResources().getColor(R.color.text_color));
        lblForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Finishing the current activity after starting the recovery screen keeps Back
                    // from returning here.
                    Intent i = new Intent(getActivity(), ForgotPasscodeActivity.class);
                    startActivity(i);
                    getActivity().finish();
                }
            }
        });

        // The stored passcode is loaded only when nothing is cached yet. If the stored value is
        // itself 0, previousPin stays 0 and the next full entry becomes the first step of setting
        // a new passcode.
        if (Config.previousPin.equals("0")) {
            Cursor c = db.rawQuery("SELECT * FROM user", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                Config.previousPin = c.getString(c.getColumnIndex("app_passcode"));
            }
            c.close();
        }
        // On the confirming instance a cached pin with a stored passcode of 0 means a pin was just
        // entered but not saved, so the header asks for it again. With a real stored passcode, say
        // 1234, the header is left alone and the entry is checked against 1234 before being
        // posted.
        if (!Config.previousPin.equals("0")) {
            Cursor c = db.rawQuery("SELECT * FROM user", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                String pass = c.getString(c.getColumnIndex("app_passcode"));
                if (pass.equals("0")) {
                    lblHeader.setText(getResources().getString(R.string.reenter_passcode));
                }
            }
            c.close();
        }
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // Acts only once the fourth digit is in. Traced with no stored passcode: entering
                // 1234 caches it and opens a confirming instance. Entering 1234 there matches and
                // posts it, while 1243 shakes and resets.
                if (text.length() == 4) {
                    if (Config.previousPin.equals("0") && getActivity() != null) {
                        Config.previousPin = passCodeView.getPassCodeText();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Bundle args = new Bundle();
                        args.putString("TO", toFragment);
                        ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        Fragment pinFrag = new PasscodeFragment();
                        pinFrag.setArguments(args);
                        // A new instance is used rather than resetting in place, so onCreateView
                        // runs again and now sees the cached pin and the re-enter header.
                        ft.replace(R.id.activity_main_content_fragment, pinFrag);
                        ft.commit();
                    } else {
                        newPin = passCodeView.getPassCodeText();
                        if (Config.previousPin.equals(newPin)) {
                            new setNewPasscodeInServer().execute();
                        } else {
                            Animation animShake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                            passCodeView.startAnimation(animShake);
                            passCodeView.reset();
                            Toast.makeText(getContext(), getResources().getString(R.string.incorrect_passcode), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Reads Parent_Id from the first user row and posts parent_id=<id>&passcode=<pin> to the
     * setPasscode endpoint, storing the reply's responsecode in passCodeRes. It runs on the
     * background thread. With no user row nothing is sent and passCodeRes keeps its earlier value.
     */
    void setNewPasscode() {
        try {
            Cursor c = db.rawQuery("SELECT * FROM user", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                String par_id = "parent_id="
                        + c.getString(c
                        .getColumnIndex("Parent_Id"));
                String passcodestr = "&passcode=" + URLEncoder.encode(passCodeView.getPassCodeText(), "UTF-8");
                String postdata = par_id + passcodestr;
                String responsestr = cc.sendPostData("Parent_Login_api/setPasscode", postdata);
                Log.e("response", String.valueOf(responsestr));
                if (responsestr != null) {
                    try {
                        JSONObject json = new JSONObject(responsestr);
                        passCodeRes = json.getString("responsecode");
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class setNewPasscodeInServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
            // dismisses it.
            authProgressDialog = ProgressDialog.show(getActivity(), "", "Please Wait...", true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            setNewPasscode();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Result handling needs a live activity for the fragment transaction and the toast, so
            // it runs only while the fragment is attached.
            if (isAdded()) {
                if (getActivity() != null) {
                    if (authProgressDialog != null) {
                        authProgressDialog.dismiss();
                    }
                    if (passCodeRes.equals("1")) {
                        ContentValues val = new ContentValues();
                        val.put("app_passcode", passCodeView.getPassCodeText());
                        // There is no where clause, so app_passcode is set on every user row. This
                        // stored value is what later openings read into previousPin.
                        db.update("user", val, null, null);
                        // Only LeaveRequest and MarkAbsent lead onward; any other TO value stays
                        // on this screen after saving.
                        if (toFragment.equals("LeaveRequest")) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            ft.replace(R.id.activity_main_content_fragment, new LeaveFragment());
                            ft.commit();
                        } else if (toFragment.equals("MarkAbsent")) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            ft.replace(R.id.activity_main_content_fragment, new MarkAbsentFragment());
                            ft.commit();
                        }
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.failed_try_again), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            if (getActivity() != null) {
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                // Back goes to HomeFragment on key release and is consumed. The getActivity check
                // makes the listener return false once the fragment has lost its activity.
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (getActivity() != null) {
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                                ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                                ft.commit();
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                });
            }
        }
    }
}
