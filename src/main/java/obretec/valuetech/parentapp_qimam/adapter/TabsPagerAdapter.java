/*
 * Provides the attendance pager with three pages: today, monthly and absentees. Each fragment is
 * created when the pager first needs it, and each tab is named from localized strings fixed at
 * construction. tabTitles, the switch in getItem and the count of 3 share one index order, so
 * adding a tab means changing all three together.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.DailyAttFragment;
import obretec.valuetech.parentapp_qimam.DailyAttendanceAbsentFragment;
import obretec.valuetech.parentapp_qimam.MonthlyAttFragment;
import obretec.valuetech.parentapp_qimam.R;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private String tabTitles[];

    public TabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        tabTitles = new String[]{context.getResources().getString(R.string.today),context.getResources().getString(R.string.monthly),context.getResources().getString(R.string.absentees)};
    }

    @Override
    public Fragment getItem(int position) {
      // FragmentPagerAdapter keeps created fragments in the FragmentManager, so this runs once per
      // page and not on each swipe back to it.
      switch (position)
      {
          case 0:
              return new DailyAttFragment();
          case 1:
              return new MonthlyAttFragment();
          case 2:
              return new DailyAttendanceAbsentFragment();
      }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return 3;
    }
}
