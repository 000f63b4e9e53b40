/*
 * Hosts the leave request screen as a set of swipeable tabs. onCreateView sets the shared header
 * for this screen, then links a ViewPager fed by LeaveTabsPagerAdapter to a SlidingTabLayout
 * strip. onResume wires the Back key to return to HomeFragment.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter;
import obretec.valuetech.parentapp_qimam.adapter.LeaveTabsPagerAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.libs.SlidingTabLayout;

public class LeaveFragment extends Fragment {

    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    LeaveTabsPagerAdapter mPagerAdapter;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.leave_frag,container,false);

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        MainMenu.changeHeader(getResources().getString(R.string.leave_request));
        // The header is shared through static fields of MainMenu, so this screen centers the title
        // and swaps the menu button for the back button.
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        SlidingTabLayout slidingTabLayout = rootView.findViewById(R.id.leave_sliding_tabs);
        ViewPager mviewpager = rootView.findViewById(R.id.leave_Vpager);
        // The child fragment manager makes the tab pages belong to this fragment, so they are
        // removed with it rather than staying in the activity's manager.
        mPagerAdapter = new LeaveTabsPagerAdapter(getChildFragmentManager(),getContext());
        mviewpager.setAdapter(mPagerAdapter);
        slidingTabLayout.setTabsBackgroundColor(getResources().getColor(R.color.main_background));
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_background));
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(mviewpager);
        slidingTabLayout.setUpTabStrinp();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The root view has to be focusable and focused before its key listener receives the Back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // As in HomeworkFragment, only the key-up of Back is consumed. It replaces the
                // content with HomeFragment using the slide animations and returns true so the
                // event is not handled further.
                if((event.getAction() == KeyEvent.ACTION_UP ) && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    androidx.fragment.app.Fragment fragment = new HomeFragment();
                    androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    ft.replace(R.id.activity_main_content_fragment,fragment);
                    ft.commit();
                    return true;
                }
                return false;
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
