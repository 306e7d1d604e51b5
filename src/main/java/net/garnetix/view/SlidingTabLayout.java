package net.garnetix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;

import net.garnetix.Garnetix;
import net.garnetix.R;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p/>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment}
 * call {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 */
public class SlidingTabLayout extends HorizontalScrollView implements View.OnClickListener {
    /**
     * Height, in dips, of each tab when the items are fixed.
     */
    private static final int DEFAULT_TAB_HEIGHT = 48;
    /**
     * Offset, in dips, kept to the left of the selected tab when scrolling.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    /**
     * The offset kept to the left of the selected tab, in pixels.
     */
    private int titleOffset;

    /**
     * Set by setViewPager; null until then, and every use outside setViewPager and
     * onAttachedToWindow assumes it is set.
     */
    private ViewPager viewPager;

    private int textSelector;
    private int rippleColor;
    private int underlineColor;
    private boolean fixedItems;

    private SlidingTabStrip tabStrip;

    /**
     * This constructor delegates to the two-argument constructor with no attributes, so the
     * default attribute values apply.
     */
    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        readAttributes(context, attrs);

        // Converts the 24 dip offset to pixels; at density 2.0 this gives 48 px.
        titleOffset = (int) (TITLE_OFFSET_DIPS * Garnetix.getDensity());

        // Must follow readAttributes, because the strip colour comes from underlineColor, which is
        // read there.
        tabStrip = new SlidingTabStrip(context);
        tabStrip.setColor(Garnetix.getClr(underlineColor));

        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabLayout);
        textSelector = a.getResourceId(R.styleable.SlidingTabLayout_textSelector, R.drawable.text_selection_accent);
        underlineColor = a.getResourceId(R.styleable.SlidingTabLayout_underlineColor, R.color.theme_accent_2);
        fixedItems = a.getBoolean(R.styleable.SlidingTabLayout_fixed_items, false);
        rippleColor = a.getColor(R.styleable.SlidingTabLayout_ripple_color, Garnetix.getClr(R.color.theme_accent_2));

        a.recycle();
    }

    /**
     * Binds the tabs to the given ViewPager and creates one tab for each of its pages.
     *
     * @param viewPager the ViewPager whose pages we need to add.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clears old tabs first so rebinding does not duplicate them; the listener on an earlier
        // pager is not removed and keeps receiving callbacks.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Create one view for each page in the ViewPager's adapter. If the adapter changes, this method
     * should be called again.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final MaterialRippleLayout tabLayout = (MaterialRippleLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_tab_text, tabStrip, false);

            tabLayout.setRippleColor(rippleColor);

            TextView title = (TextView) tabLayout.findViewById(R.id.title);
            title.setTextColor(getResources().getColorStateList(textSelector));
            title.setText(adapter.getPageTitle(i));

            // With fixed items every tab gets an equal share of the screen width instead of its
            // own wrapped width.
            if (fixedItems) {
                tabLayout.setLayoutParams(calculateLayoutParams(count));
            }

            tabLayout.setOnClickListener(this);

            tabStrip.addView(tabLayout);

            // Marks only the pager's current page as selected, so the text selector shows the
            // active colour on it.
            if (i == viewPager.getCurrentItem()) {
                tabLayout.setSelected(true);
            }
        }
    }

    /**
     * Refreshes titles from the adapter. It assumes the adapter count still equals the number of
     * tabs; if the adapter grew, getChildAt returns null and this throws.
     */
    private void update() {
        final PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = (TextView) tabStrip.getChildAt(i).findViewById(R.id.title);
            title.setText(adapter.getPageTitle(i));
        }
    }

    /**
     * Width is the full display width divided by count, not this view's width. For example, 1080
     * px over 3 tabs gives 360 px each. The height is 48 dip, so 96 px at density 2.0. A count of
     * zero is never passed because the loop does not run.
     */
    private FrameLayout.LayoutParams calculateLayoutParams(int count) {
        int viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int width = viewWidth / count;
        int minWidth = (int) (DEFAULT_TAB_HEIGHT * Garnetix.getDensity());
        return new FrameLayout.LayoutParams(width, minWidth);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * positionOffset is in pixels. Out-of-range indexes are ignored, so scroll callbacks that
     * arrive before tabs exist do nothing.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab at rest scrolls to 0 exactly; subtracting the offset there would ask
            // for a negative scroll.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= titleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Compares the clicked view's parent with each tab, so the click is expected to come
            // from a view nested directly inside a tab; a tab that receives its own click does not
            // match.
            if (v.getParent().equals(tabStrip.getChildAt(i))) {
                viewPager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * Keeps the tab strip in sync with the pager's scroll position and selection.
     */
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.scrollPage(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            int extraOffset = (selectedTitle == null) ? 0 : (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelectedPosition(position);
                scrollToTab(position, 0);
            }

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            update();
        }
    }
}
