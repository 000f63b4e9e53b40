/*
 * Drives a two-page pager for parent notices, with tab titles read from string resources when the
 * adapter is built. Position 0 yields the notice fragment and position 1 the history fragment. Any
 * other position returns null, which the pager does not request because getCount returns 2.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.NoticeToParentFragment;
import obretec.valuetech.parentapp_qimam.NoticeToParentHistoryFragment;
import obretec.valuetech.parentapp_qimam.R;

public class NoticeTabsPagerAdapter extends FragmentPagerAdapter {

    private String[] tabTitles;

    public NoticeTabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The index order here must mirror the cases in getItem, or each tab will show the wrong
        // label over its page.
        tabTitles = new String[]{context.getResources().getString(R.string.Notice),context.getResources().getString(R.string.history)};
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
           case 0:
             return new NoticeToParentFragment();
           case 1:
             return new NoticeToParentHistoryFragment();
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return 2;
    }
}
