/*
 * Builds one TextView tab per ViewPager page inside a horizontal TabStrip and keeps the highlight
 * in step with the pager. setViewPager stores the pager, attaches a page-change listener once and
 * calls setUpTabStrinp, which rebuilds the tabs. updateTabs sets text colour, selection and
 * opacity, and TabStrip.onDraw paints the underline under the current page. Distribution must be
 * set before setViewPager, or applied by calling setUpTabStrinp again.
 */
package obretec.valuetech.parentapp_qimam.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tab titles above a ViewPager, one per page from the adapter's getPageTitle. Tapping a
 * tab selects its page, and the selected tab is underlined in the indicator colour and drawn at
 * full opacity.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;
    private int mTabsBackgroundColor = Color.TRANSPARENT;
    private int[] mIndicatorColors = {Color.WHITE};
    /**
     * Set once the first listener is attached, so repeated setViewPager calls do not stack
     * listeners.
     */
    private boolean mListenerAdded;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly distributed tabs stretch across the whole width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setTabsBackgroundColor(int color) {
        mTabsBackgroundColor = color;
        // updateTabs runs as well because the text colour is chosen from this background.
        mTabStrip.setBackgroundColor(color);
        updateTabs();
    }

    /**
     * The first colour is the indicator of tab 0, the next of tab 1 and so on, repeating.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only in setUpTabStrinp, so it takes effect when the tabs are next built.
        mDistributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        if (viewPager != null && !mListenerAdded) {
            mListenerAdded = true;
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Fires for taps and swipes alike; the strip then scrolls so the selected tab
                    // starts at its left edge.
                    updateTabs();
                    View tab = mTabStrip.getChildAt(position);
                    if (tab != null) {
                        smoothScrollTo(tab.getLeft(), 0);
                    }
                }
            });
        }
        setUpTabStrinp();
    }

    /**
     * Rebuilds the tabs from the pager's adapter with the current settings.
     */
    public void setUpTabStrinp() {
        // Clearing first lets the method be called again without duplicating tabs; with no pager
        // or adapter, the strip stays empty.
        mTabStrip.removeAllViews();
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        // Padding is in dp; at density 2.0, 16 dp gives 32 px.
        int padH = dp(16);
        int padV = dp(12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padH, padV, padH, padV);
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            LinearLayout.LayoutParams lp;
            if (mDistributeEvenly) {
                // Width 0 with weight 1 shares the strip's width equally among the tabs, which
                // relies on setFillViewport making the strip span the view.
                lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            } else {
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, lp);
        }
        updateTabs();
    }

    private void updateTabs() {
        // With no pager, -1 matches no tab, so every tab is drawn at 0.6 opacity.
        int selected = mViewPager == null ? -1 : mViewPager.getCurrentItem();
        // Tab text is white on a dark background and black on a light one.
        int textColor = isDark(mTabsBackgroundColor) ? Color.WHITE : Color.BLACK;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            tab.setTextColor(textColor);
            tab.setSelected(i == selected);
            tab.setAlpha(i == selected ? 1f : 0.6f);
        }
        mTabStrip.invalidate();
    }

    private static boolean isDark(int color) {
        if (Color.alpha(color) == 0) {
            return false;
        }
        // Perceived brightness weights red, green and blue by 299, 587 and 114 per thousand. For
        // example, rgb(0,0,128) gives 128*114/1000 = 14, below 128, so it counts as dark and gets
        // white text, while white gives 255 and gets black text. A fully transparent colour counts
        // as light.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < 128;
    }

    private int dp(int value) {
        // The result truncates: 3 dp at density 1.5 is 4.5, giving 4 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the tabs and draws the underline of the selected one.
     */
    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            // A ViewGroup skips onDraw by default; this makes it run so the underline is painted.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mViewPager == null || mIndicatorColors == null || mIndicatorColors.length == 0) {
                return;
            }
            int selected = mViewPager.getCurrentItem();
            View tab = getChildAt(selected);
            // No tab exists for the current page when the strip has not been built yet or has
            // fewer tabs than that index.
            if (tab == null) {
                return;
            }
            // Colours cycle by page index; with two colours, page 3 uses the second.
            mPaint.setColor(mIndicatorColors[selected % mIndicatorColors.length]);
            int height = getHeight();
            // The underline is 3 dp tall along the strip's bottom and spans the selected tab from
            // its left to its right edge.
            canvas.drawRect(tab.getLeft(), height - dp(3), tab.getRight(), height, mPaint);
        }
    }
}
