/*
 * Shows the attendance screen as swipeable tabs. onCreateView sets the shared MainMenu header to
 * the attendance title, swaps the menu button for the back button, and binds a TabsPagerAdapter to
 * a ViewPager driven by a SlidingTabLayout. The Context saved in onAttach feeds the database
 * helper, CommonClass and the adapter. onResume gives the root view key focus, so that releasing
 * the back key replaces this fragment with HomeFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.Context;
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
import obretec.valuetech.parentapp_qimam.adapter.TabsPagerAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.libs.SlidingTabLayout;

public class AttendanceFragment extends Fragment {
    TabsPagerAdapter mPagerAdapter;
    View rootView;
    Context con;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreateView, which runs after onAttach, so con is set by then.
        this.con=context;


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.attendance_frag,parent, false);
        dbh=new DatabaseAdapter(con);
        db=dbh.getWritableDatabase();
        cc=new CommonClass(con);
        MainMenu.changeHeader(getResources().getString(R.string.attendance)); 
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        SlidingTabLayout mSlidingTabLayout = rootView.findViewById(R.id.sliding_tabs);
        ViewPager mPager = rootView.findViewById(R.id.Vpager);
        // The child fragment manager makes the tab pages children of this fragment rather than of
        // the activity.
        mPagerAdapter  =  new TabsPagerAdapter(getChildFragmentManager(),con);
        mPager.setAdapter(mPagerAdapter);
        mSlidingTabLayout.setTabsBackgroundColor(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setDistributeEvenly(true);

        // Linked after setAdapter, so the tab strip is bound to a pager that already has its
        // pages.
        mSlidingTabLayout.setViewPager(mPager);
        mSlidingTabLayout.setUpTabStrinp();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Returns early when there is no view to attach the key listener to.
        if( getView() == null){
            return;
        }
        // The view must be focusable and focused to receive key events, including back.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Ignores keys once the fragment is no longer attached to an activity.
                if( getActivity() == null) {
                    return false;
                }
                // Acting only on ACTION_UP means one back press causes a single replacement, not a
                // second one for the down event.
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
