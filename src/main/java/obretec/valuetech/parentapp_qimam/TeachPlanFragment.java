/*
 * Shows the teach plan section as swipeable tabs. The layout's ViewPager gets a
 * TeachPlanTabsPagerAdapter, and the SlidingTabLayout is styled and bound to that pager. The
 * header title is set through MainMenu each time the view is created. While the fragment is
 * resumed, its root view takes focus so it can catch the Back key, which swaps the main content
 * area to a new HomeFragment.
 */
package obretec.valuetech.parentapp_qimam;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import obretec.valuetech.parentapp_qimam.adapter.TeachPlanTabsPagerAdapter;
import obretec.valuetech.parentapp_qimam.libs.SlidingTabLayout;

public class TeachPlanFragment extends Fragment {

    private ViewPager viewPager;
    TeachPlanTabsPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.teach_plan, container, false);

        MainMenu.changeHeader(getResources().getString(R.string.Teach_Plan));

        SlidingTabLayout mTabs = view.findViewById(R.id.sliding_tabs);
        viewPager = view.findViewById(R.id.Vpager);

        // Uses the child fragment manager so the tab pages belong to this fragment and go away
        // with it.
        mPagerAdapter = new TeachPlanTabsPagerAdapter(getChildFragmentManager(),getContext());
        viewPager.setAdapter(mPagerAdapter);

        mTabs.setTabsBackgroundColor(getResources().getColor(R.color.themeStripColor));
        mTabs.setSelectedIndicatorColors(Color.parseColor("#ffcd00"));
        mTabs.setDistributeEvenly(true);
        mTabs.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused to receive key events; without these two
        // calls the listener below never sees Back.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on key-up gives one transaction per press; key-down and all other
                // keys return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction xfragmentTransaction = fragmentManager.beginTransaction();
                        xfragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        xfragmentTransaction.replace(R.id.activity_main_content_fragment, new HomeFragment());
                        xfragmentTransaction.commit();

                        return true;
                    }
                return false;
            }
        });
    }
}
