/*
 * Keeps a horizontal row of title views in step with a ViewPager. setViewPager installs a
 * PageListener on the pager and builds one equally wide, clickable title for each adapter page.
 * The PageListener marks and scrolls to the selected title and forwards every pager event to the
 * outside listener. That listener is read at each event, so it can be set before or after the
 * pager.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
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
 * Strip of tab titles above a ViewPager: one title per page, a tap on a title shows that page, and
 * the title of the shown page is marked selected. Page changes are passed on to the listener set
 * with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private LinearLayout tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the view's width, so the weighted titles below
        // share that width instead of collapsing.
        setFillViewport(true);

        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Builds the titles from the pager's adapter; call it again after the pages have changed.
     */
    public void setViewPager(ViewPager viewPager) {
        // Cleared first so that a repeated call, or a null pager, leaves no titles from the
        // earlier adapter.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // This replaces any listener already set on the pager, which is why outside listeners
            // are passed in through setOnPageChangeListener instead.
            viewPager.setOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tabView = new TextView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            tabView.setGravity(Gravity.CENTER);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // 16 dp converted to pixels for the screen density; at density 2.0 that is 32 px on
            // each side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives each title an equal share, so three pages on a 360
            // px wide view get 120 px each.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Marks the pager's current page, since no selection event arrives for the page already
        // shown.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // getChildAt returns null for a position without a title, for example when the adapter has
        // no pages, and then nothing is scrolled.
        View selectedTab = tabStrip.getChildAt(position);
        if (selectedTab != null) {
            smoothScrollTo(selectedTab.getLeft(), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
