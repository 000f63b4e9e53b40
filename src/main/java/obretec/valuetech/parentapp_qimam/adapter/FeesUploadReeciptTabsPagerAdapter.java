/*
 * Backs a two-tab pager for fee receipts, with fixed English labels at the same indices as the
 * pages. Position 0 builds the upload fragment and position 1 the status fragment. Any other
 * position yields null, but getCount returns 2, so the pager only requests 0 and 1.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.FeesReciptStatusFragment;
import obretec.valuetech.parentapp_qimam.FeesReciptUploadFragment;

public class FeesUploadReeciptTabsPagerAdapter extends FragmentPagerAdapter {
    Context context;
    /**
     * These labels are literals and not string resources, so they do not change with the device
     * language, unlike the titles in the other adapters here.
     */
    private String[] tabtitles = {"BANK RECIEPT","STATUS"};

    public FeesUploadReeciptTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                return new FeesReciptUploadFragment();

            case 1:
                return new FeesReciptStatusFragment();

            default:
                return null;

        }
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
