/*
 * Presents syllabus and completed syllabus as two pager tabs, creating the matching fragment for
 * positions 0 and 1 and returning null for any other index. Tab labels are resolved from string
 * resources in the constructor, so they stay in the language that was active when the adapter was
 * made.
 */
package obretec.valuetech.parentapp_qimam.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import obretec.valuetech.parentapp_qimam.R;
import obretec.valuetech.parentapp_qimam.TeachSyllabusCompFragment;
import obretec.valuetech.parentapp_qimam.TeachSyllabusFragment;

public class TeachPlanTabsPagerAdapter extends FragmentPagerAdapter {

    private String[] tabtitles;

    public TeachPlanTabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The first title goes with TeachSyllabusFragment and the second with
        // TeachSyllabusCompFragment, matching the switch in getItem.
        tabtitles = new String[]{context.getResources().getString(R.string.syllabus),context.getResources().getString(R.string.completed_syllabus)};
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return new TeachSyllabusFragment();
            case 1:
                return new TeachSyllabusCompFragment();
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
