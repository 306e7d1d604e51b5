/*
 * A ViewPager whose height follows the current page, set to the page's line count times the
 * sub-toolbar height. It measures once as usual, then finds the page whose stored position equals
 * the current item. It then measures again with that height as an exact spec.
 */
package net.garnetix.view.time;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import net.garnetix.Garnetix;
import net.garnetix.R;

public class ResizableViewPager extends ViewPager {
    private final int itemHeight = (int) Garnetix.getDimen(R.dimen.sub_toolbar_height);
    private int viewHeight;


    public ResizableViewPager(Context context) {
        super(context);
    }

    public ResizableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        MultiEntryTimeView current = getCurrentView(getCurrentItem());
        // The current page has not been added yet, so the first measure result stands.
        if (current == null) return;
        int amount = current.getLineCount();
        if (amount == 0) return;

        int maxHeight = amount * itemHeight;

        if (maxHeight != viewHeight) {
            // Layout params are written only the first time; after that, changes only update
            // viewHeight, which the exact measure below uses. For example, 3 lines give 3 ×
            // itemHeight.
            if (viewHeight == 0) getLayoutParams().height = maxHeight;
            viewHeight = maxHeight;
        }

        if (viewHeight == 0) {
            viewHeight = amount * itemHeight;
            getLayoutParams().height = viewHeight;
        }

        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY));
    }

    public MultiEntryTimeView getCurrentView(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is cast, so the pager must hold only MultiEntryTimeView pages.
            MultiEntryTimeView v = ((MultiEntryTimeView) getChildAt(i));
            if (v.getPosition() == position) return v;
        }
        return null;
    }
}
