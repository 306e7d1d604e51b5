/*
 * Draws, beneath its child tab views, an underline that can sit partway between two neighbouring
 * tabs, plus a full-width bottom border, both in one shared color. Callers move the underline with
 * scrollPage or setSelectedPosition. Each stores the position (and fraction) and invalidates, and
 * onDraw later reads those fields to compute and paint the rectangles.
 */
package net.garnetix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import net.garnetix.Garnetix;
import net.garnetix.R;

public class SlidingTabStrip extends LinearLayout {
    private static final int SELECTED_INDICATOR_HEIGHT = 3;
    private static final int DEFAULT_BOTTOM_BORDER_HEIGHT = 0;
    private final Paint bottomBorderPaint;
    private final Paint selectedIndicatorPaint;
    private final int bottomBorderHeight;

    private int selectedPosition;
    private float selectionOffset;
    private int selectedIndicatorHeight;
    private int color = Garnetix.getClr(R.color.theme_accent_2);


    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout skips onDraw when it has no background, so clearing this flag is what lets
        // the indicator and border get painted.
        setWillNotDraw(false);

        final float density = Garnetix.getDensity();

        // With the default of 0 dips this is 0 pixels at any density, so the border rectangle in
        // onDraw has zero height.
        bottomBorderHeight = (int) (DEFAULT_BOTTOM_BORDER_HEIGHT * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(color);

        // Converts dips to pixels: at density 2.0 the indicator is 6 pixels tall.
        selectedIndicatorHeight = (int) (SELECTED_INDICATOR_HEIGHT * density);
        selectedIndicatorPaint = new Paint();
        selectedIndicatorPaint.setColor(color);
    }

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    /**
     * Moves the indicator to the given tab, shifted towards the next tab by the given fraction.
     *
     * @param position The tab position that the indicator should be drawn beneath.
     * @param offset   The fraction of the way towards the next tab.
     */
    public void scrollPage(int position, float offset) {
        // Offset is the fraction from 0 to 1 of the way toward position + 1, and onDraw blends the
        // two tabs' edges by it.
        selectedPosition = position;
        selectionOffset = offset;
        invalidate();
    }

    /**
     * The value is in pixels, not dips; onDraw uses it directly in drawRect.
     */
    public void setHeight(int height) {
        this.selectedIndicatorHeight = height;
        invalidate();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        invalidate();
    }

    /**
     * Both paints take the color so the indicator and border always match.
     */
    public void setColor(int color) {
        this.color = color;
        bottomBorderPaint.setColor(color);
        selectedIndicatorPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();

        final int childCount = getChildCount();

        if (childCount > 0) {
            // selectedPosition must be a valid child index here, because getLeft is called on the
            // result with no null check.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            // Blends linearly toward the next tab: with offset 0.25, this left 0 and next left
            // 200, left becomes 50. The last tab has no next tab, so it keeps its own edges.
            if ((selectionOffset > 0f) && (selectedPosition < (getChildCount() - 1))) {
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) ((selectionOffset * nextTitle.getLeft()) + ((1.0f - selectionOffset) * left));
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }

            // The indicator fills the bottom selectedIndicatorHeight pixels between the computed
            // edges.
            canvas.drawRect(left, height - selectedIndicatorHeight, right, height, selectedIndicatorPaint);
        }

        // Drawn after the indicator, across the full width.
        canvas.drawRect(0, height - bottomBorderHeight, getWidth(), height, bottomBorderPaint);
    }
}
