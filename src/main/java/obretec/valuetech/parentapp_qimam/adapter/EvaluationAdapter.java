/*
 * Supplies a ViewPager with three evaluation pages: scholastic, co-scholastic and monthly. It
 * builds the matching fragment for each position and pairs it with a localized tab label. The
 * pager asks for titles and items by the same index, so the order of tabTitles must match the
 * switch in getItem and the count returned by getCount.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.EvaluationCoScholastic;
import obretec.valuetech.parentapp_qimam.EvaluationMonthly;
import obretec.valuetech.parentapp_qimam.EvaluationScholastic;
import obretec.valuetech.parentapp_qimam.R;

public class EvaluationAdapter extends FragmentPagerAdapter {

    /**
     * The strings are copied from resources once in the constructor, so they stay in the language
     * that was active when the adapter was built.
     */
    private String tabTitles[];

    public EvaluationAdapter(FragmentManager fm, Context context) {
        super(fm);
        tabTitles = new String[]{context.getResources().getString(R.string.scholastic),context.getResources().getString(R.string.co_scholastic),context.getResources().getString(R.string.monthly)};
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
        // position yet, so each page is created once and not on every swipe.
        switch (position)
        {
           case 0:
             return new EvaluationScholastic();
           case 1:
             return new EvaluationCoScholastic();
           case 2:
             return new EvaluationMonthly();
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
