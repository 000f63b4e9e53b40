/*
 * Shows bus attendance as swipeable tabs. onCreateView puts the bus_attendance title in the shared
 * MainMenu header, shows the back button instead of the menu button, and binds a
 * TabsPagerForBusAttendance adapter to a ViewPager driven by a SlidingTabLayout. Its database
 * helper and CommonClass take the hosting activity as context. onResume focuses the root view, so
 * that releasing the back key replaces this fragment with HomeFragment.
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
import obretec.valuetech.parentapp_qimam.adapter.TabsPagerForBusAttendance;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.libs.SlidingTabLayout;

public class BusAttendanceFragment extends Fragment {
    TabsPagerForBusAttendance mPagerAdapter;
    View rootView;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.bus_attendance_frag, container,false);
        dbh=new DatabaseAdapter(getActivity());
        db=dbh.getWritableDatabase();
        cc=new CommonClass(getActivity());
        MainMenu.changeHeader(getResources().getString(R.string.bus_attendance));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        SlidingTabLayout mSlidingTabLayout = rootView.findViewById(R.id.Bus_sliding_tabs);
        ViewPager mPager = rootView.findViewById(R.id.BusVpager);
        // Built on the child fragment manager, so the tab pages belong to this fragment rather
        // than to the activity.
        mPagerAdapter  =  new TabsPagerForBusAttendance(getChildFragmentManager(),getContext());
        mPager.setAdapter(mPagerAdapter);
        mSlidingTabLayout.setTabsBackgroundColor(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setDistributeEvenly(true);

        // Set after the pager has its adapter, so the strip is linked to a pager that already has
        // its pages.
        mSlidingTabLayout.setViewPager(mPager);
        mSlidingTabLayout.setUpTabStrinp();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The root view needs focus to receive the back key through its key listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release acts, so one press causes one replacement rather than two.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    // The transaction is not added to the back stack.
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    fragmentTransaction.commit();
                    return true;

                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper opened in onCreateView is closed with the view, so its connection does not
        // outlive it.
        dbh.close();
    }
}
