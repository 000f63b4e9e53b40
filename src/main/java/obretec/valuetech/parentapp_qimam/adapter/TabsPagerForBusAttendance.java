/*
 * Serves a two-tab pager for bus attendance, building the daily fragment for position 0 and the
 * monthly fragment for position 1. The tabs reuse the today and monthly strings, read once at
 * construction. Because getCount returns 2, the pager only asks for positions 0 and 1, the indices
 * shared by tabtitles and the switch.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.BusDailyAttFragment;
import obretec.valuetech.parentapp_qimam.BusMonthlyAttFragment;
import obretec.valuetech.parentapp_qimam.R;

public class TabsPagerForBusAttendance extends FragmentPagerAdapter {

    private String[] tabtitles;

    public TabsPagerForBusAttendance(FragmentManager fm, Context context) {
        super(fm);
        // The first title labels the daily page and the second the monthly page, matching the
        // order of the switch in getItem.
        tabtitles = new String[]{context.getResources().getString(R.string.today),context.getResources().getString(R.string.monthly)};
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                return new BusDailyAttFragment();

            case 1:
                return new BusMonthlyAttFragment();

            case 2:
                return null;
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabtitles[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}
