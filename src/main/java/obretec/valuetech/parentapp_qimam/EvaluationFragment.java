/*
 * Shows a tabbed evaluation screen. onCreateView opens a writable database connection, sets
 * MainMenu's shared header to the evaluation title with the back button shown and the menu button
 * hidden, and binds an EvaluationAdapter to a ViewPager whose tabs are drawn by a
 * SlidingTabLayout. onResume installs a key listener that turns a back-key release into swapping
 * the main content area for HomeFragment. onDestroyView closes the connection opened in
 * onCreateView.
 */
package obretec.valuetech.parentapp_qimam;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.adapter.EvaluationAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.libs.SlidingTabLayout;

public class EvaluationFragment extends Fragment {

    View rootView;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;

    EvaluationAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.evaluation_frag, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // Opened once per view creation and closed in onDestroyView, so the two stay paired.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        MainMenu.changeHeader(getResources().getString(R.string.evaluation));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);

        SlidingTabLayout mSlidingTabLayout = rootView.findViewById(R.id.sliding_tabs_evaluation);
        ViewPager vp = rootView.findViewById(R.id.vp_evaluation);
        // The child fragment manager makes the page fragments belong to this fragment, not to the
        // activity.
        mPagerAdapter = new EvaluationAdapter(getChildFragmentManager(), getActivity());
        vp.setAdapter(mPagerAdapter);
        mSlidingTabLayout.setTabsBackgroundColor(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(vp);
        mSlidingTabLayout.setUpTabStrinp();


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a view there is nothing to attach the key listener to, and calling getView() on
        // null would throw.
        if (getView() == null || getActivity() == null) {
            return;
        }

        // The view has to be focusable and hold focus, or its OnKeyListener never receives key
        // events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the release is handled, so one back press triggers one replacement rather
                // than two.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        ft.commit();
                        // Returning true consumes the event, so the activity's own back handling
                        // does not also run.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        db.close();
    }
}
