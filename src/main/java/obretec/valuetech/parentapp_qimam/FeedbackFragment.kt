/*
 * Shows the feedback content as tabbed pages. Once the host activity exists, it opens a writable
 * database through DatabaseAdapter and builds a CommonClass helper and a TabsPagerForFeedback
 * adapter. It then sets that adapter on the ViewPager and links the SlidingTabLayout to the same
 * pager. The database helper lives as long as the view and is closed in onDestroyView.
 */
package obretec.valuetech.parentapp_qimam

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import obretec.valuetech.parentapp_qimam.DB.DatabaseAdapter
import obretec.valuetech.parentapp_qimam.adapter.TabsPagerForFeedback
import obretec.valuetech.parentapp_qimam.commonclass.CommonClass
import obretec.valuetech.parentapp_qimam.libs.SlidingTabLayout

class FeedbackFragment : Fragment() {
    var cc: CommonClass? = null
    var db: SQLiteDatabase? = null
    var dbh: DatabaseAdapter? = null
    var mPagerAdapter: TabsPagerForFeedback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dbh = DatabaseAdapter(activity)
        db = dbh!!.writableDatabase

        cc = CommonClass(activity)
        // childFragmentManager makes the tab pages nested fragments owned by this fragment rather
        // than by the activity.
        mPagerAdapter = TabsPagerForFeedback(childFragmentManager, context)

        // Set up the ViewPager and SlidingTabLayout
        requireView().findViewById<ViewPager>(R.id.FeedbackVpager).adapter = mPagerAdapter
        requireView().findViewById<SlidingTabLayout>(R.id.FeedbackSlidingTabs).apply {
            setTabsBackgroundColor(resources.getColor(R.color.main_background))
            setSelectedIndicatorColors(resources.getColor(R.color.main_background))
            setDistributeEvenly(true)
            // The tab colours and even distribution are set before the pager is linked and
            // setUpTabStrinp runs.
            setViewPager(requireView().findViewById(R.id.FeedbackVpager))
            setUpTabStrinp()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The helper opened in onActivityCreated (once per view) is closed with the view, so a
        // recreated fragment does not leave another connection open.
        dbh?.close()
    }
}
