/*
 * Shows an emergency-contact layout under the main header, with the back button visible and the
 * menu button hidden. onResume makes the root view focusable and focused so its key listener
 * receives the back key, which on release replaces this screen with HomeFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class EmergencyContactFragment extends Fragment {
    Typeface tfRobo;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.emergency_contact, container, false);
        MainMenu.changeHeader(getResources().getString(R.string.emergency_cont));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        Typeface.createFromAsset(getActivity().getAssets(), "fonts/Product Sans Regular.ttf");

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Key events go only to the focused view, so the root must take focus before the listener
        // below can see the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Back key returns to the home screen
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up is handled, so one back press triggers a single replacement, and
                // true consumes the event.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        transaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        transaction.commit();
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
