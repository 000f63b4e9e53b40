/*
 * Feeds a ViewPager with the leave request and leave status pages, building each fragment on
 * demand. Each tab gets a localized label fixed at construction. getCount limits the pager to
 * positions 0 and 1, so the titles array and the switch only need those two indices to line up.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.LeaveRequestFragment;
import obretec.valuetech.parentapp_qimam.LeaveStatusFragment;
import obretec.valuetech.parentapp_qimam.R;

public class LeaveTabsPagerAdapter extends FragmentPagerAdapter {

    private String[] tabtitles;

    public LeaveTabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        tabtitles = new String[]{context.getResources().getString(R.string.leave_request),context.getResources().getString(R.string.leave_status)};
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                return new LeaveRequestFragment();

            case 1:
                return new LeaveStatusFragment();

            case 2:
                return null;
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The array holds two titles, so a position of 2 or more would throw
        // ArrayIndexOutOfBoundsException; the pager stays below getCount.
        return tabtitles[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}
