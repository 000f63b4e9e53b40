/*
 * Splits fee information into two pager tabs, pending fees at position 0 and paid fees at position
 * 1, with labels taken from string resources in the constructor. getCount returns 2, so the pager
 * never asks for another index. At any other index, getItem would return null and getPageTitle
 * would read past the array.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.PaidFeeFragment;
import obretec.valuetech.parentapp_qimam.PendingFeeFragment;
import obretec.valuetech.parentapp_qimam.R;

public class TabsPagerAdapterForFees extends FragmentPagerAdapter {

    private String[] tabtitles;

    public TabsPagerAdapterForFees(FragmentManager fm, Context context) {
        super(fm);
        tabtitles = new String[]{context.getResources().getString(R.string.pending),context.getResources().getString(R.string.paid)};
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                return new PendingFeeFragment();

            case 1:
                return new PaidFeeFragment();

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
