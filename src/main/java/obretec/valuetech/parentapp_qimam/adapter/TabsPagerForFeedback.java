/*
 * Gives the feedback screen a two-tab pager: position 0 creates the feedback details fragment and
 * position 1 the history fragment. Each tab is labelled from string resources looked up once in
 * the constructor. The titles array and the switch cases share one index order, and getCount of 2
 * keeps the pager within them.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.FeedbackDetailsFragment;
import obretec.valuetech.parentapp_qimam.FeedbackHistoryFragment;
import obretec.valuetech.parentapp_qimam.R;

public class TabsPagerForFeedback extends FragmentPagerAdapter {

    private String[] tabtitles;

    public TabsPagerForFeedback(FragmentManager fm, Context context) {
        super(fm);
        tabtitles = new String[]{context.getResources().getString(R.string.feedback),context.getResources().getString(R.string.history)};
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                // The pager calls this only while the FragmentManager holds no fragment for this
                // position, so the instance is reused on later visits.
                return new FeedbackDetailsFragment();

            case 1:
                return new FeedbackHistoryFragment();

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
