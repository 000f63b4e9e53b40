/*
 * Shows the fee screen. It sets the shared MainMenu header to the fees title, shows the back
 * button in place of the menu button, and binds a ViewPager of fee pages from
 * TabsPagerAdapterForFees to a SlidingTabLayout strip.
 */
package obretec.valuetech.parentapp_qimam;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import obretec.valuetech.parentapp_qimam.adapter.TabsPagerAdapterForFees;
import obretec.valuetech.parentapp_qimam.libs.SlidingTabLayout;

/**
 * Hosts the pending and paid fee tabs.
 */
public class FeesFragment extends Fragment {
    TabsPagerAdapterForFees mPagerAdapter;
    View rootView;
    Context con;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the pager adapter, which is built later in onCreateView.
        this.con = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fees_fragment, parent, false);
        MainMenu.changeHeader(getResources().getString(R.string.fees));
        MainMenu.lblMainHeader.setGravity(Gravity.CENTER);
        MainMenu.backBtn.setVisibility(View.VISIBLE);
        MainMenu.menuBtn.setVisibility(View.GONE);
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.fees_sliding_tabs);
        ViewPager mPager = (ViewPager) rootView.findViewById(R.id.fees_Vpager);
        // The child fragment manager ties the tab pages to this fragment, so they live and go with
        // it.
        mPagerAdapter = new TabsPagerAdapterForFees(getChildFragmentManager(), con);
        mPager.setAdapter(mPagerAdapter);
        mSlidingTabLayout.setTabsBackgroundColor(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_background));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mPager);
        mSlidingTabLayout.setUpTabStrinp();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // The root view must be focusable and hold focus to receive key events, which is how back
        // is caught here.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (getActivity() == null) {
                    return false;
                }
                // Acting only on key release handles each press once, and returning true consumes
                // it.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    // Back from the fee tabs always goes to HomeFragment.
                    ft.replace(R.id.activity_main_content_fragment, new HomeFragment());
                    ft.commit();
                    return true;
                }
                return false;
            }
        });
    }
}
