/*
 * Hosts the notice screen. It sets the shared main header to the Notice title, shows the back
 * button and hides the menu button. It then attaches a ViewPager of notice tabs from
 * NoticeTabsPagerAdapter to a SlidingTabLayout. The back key replaces this screen with
 * HomeFragment.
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
import obretec.valuetech.parentapp_qimam.adapter.NoticeTabsPagerAdapter;
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass;
import obretec.valuetech.parentapp_qimam.libs.SlidingTabLayout;

public class ParentNoticeFragment extends Fragment {

    View rootView;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    NoticeTabsPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.parent_notice_frag, container,
                false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        // These header and button settings go through static members of MainMenu. They stay in
        // effect after this fragment is replaced unless the next screen sets them again.
        MainMenu.changeHeader(getResources().getString(R.string.Notice));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        final SlidingTabLayout mSlidingTabLayout = rootView
                .findViewById(R.id.notice_sliding_tabs);
        ViewPager mViewPager = rootView.findViewById(R.id.notice_vpager);
        // The child fragment manager is used because the tab pages are fragments nested inside
        // this one and must follow its lifecycle.
        mPagerAdapter = new NoticeTabsPagerAdapter(getChildFragmentManager(),getActivity());
        mViewPager.setAdapter(mPagerAdapter);
        mSlidingTabLayout.setTabsBackgroundColor(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setUpTabStrinp();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Only the release of Back navigates to HomeFragment and is consumed. Every other key
        // event returns false so the view handles it normally.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    ft.commit();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


}
