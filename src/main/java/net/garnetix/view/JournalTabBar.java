/*
 * Shows a horizontally scrolling row of tabs and paints an indicator under the selected tab, plus
 * a bottom border across the full width. initScroll, scrollToTab and setSelectedPosition store the
 * selection in selectedPosition and request a redraw; onDraw then looks up that tab's view to
 * place the indicator. scrollToTab keeps a newly selected tab on screen by pinning it to the left
 * or right edge once it reaches the edge of the fully visible range.
 */
package net.garnetix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import net.garnetix.Garnetix;
import net.garnetix.R;

public class JournalTabBar extends RecyclerView {

    private static final int TITLE_OFFSET_DIPS = 24;

    /**
     * Both heights are dp values scaled to pixels by the screen density at construction.
     */
    private int indicatorHeight = (int) (48 * Garnetix.getDensity());
    private Paint indicatorPaint;

    private int bottomBorderHeight = (int) (0 * Garnetix.getDensity());
    private Paint bottomBorderPaint;

    private LinearLayoutManager layoutManager;

    /**
     * Width assumed for every tab, read from the sub_toolbar_height dimension; it is used only to
     * work out where a right-aligned tab starts.
     */
    private int itemWidth;

    /**
     * Adapter position that gets the indicator; if that position has no laid-out view, no
     * indicator is drawn.
     */
    private int selectedPosition;

    private int titleOffset;

    public JournalTabBar(Context context) {
        this(context, null);
    }

    public JournalTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JournalTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);

        itemWidth = (int) context.getResources().getDimension(R.dimen.sub_toolbar_height);
        titleOffset = (int) (TITLE_OFFSET_DIPS * Garnetix.getDensity());
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(Garnetix.getClr(R.color.selected_color));

        indicatorPaint = new Paint();
        indicatorPaint.setColor(Garnetix.getClr(R.color.selected_color));
    }

    /**
     * Jumps to the tab without an offset; invalidate() is needed because the indicator comes from
     * selectedPosition in onDraw.
     */
    public void initScroll(int selectedPosition) {
        layoutManager.scrollToPosition(selectedPosition);
        this.selectedPosition = selectedPosition;
        invalidate();
    }

    public void scrollToTab(int position, float positionOffset) {
        if (position == -1) {
            return;
        }

        // Needs an adapter set; an empty adapter or an out-of-range position leaves the selection
        // unchanged.
        int totalItemCount = getAdapter().getItemCount();
        if (totalItemCount == 0 || position < 0 || position >= totalItemCount) {
            return;
        }

        if (position <= 0 && positionOffset <= 0) {
            return;
        }

        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

        // Either value is -1 when no tab is completely visible, and then nothing is selected or
        // scrolled.
        if (firstVisibleItemPosition == -1 || lastVisibleItemPosition == -1) {
            return;
        }

        selectedPosition = position;

        // A target at or before the first fully visible tab is pinned with its left edge
        // titleOffset pixels from the bar's left edge.
        if (position <= firstVisibleItemPosition) {
            layoutManager.scrollToPositionWithOffset(position, titleOffset);
        }

        if (position >= lastVisibleItemPosition) {
            // Puts the tab's right edge titleOffset from the bar's right edge; with a 1080 px bar,
            // 144 px tabs and a 72 px offset, the tab spans 864 to 1008.
            layoutManager.scrollToPositionWithOffset(position, getWidth() - itemWidth - titleOffset);
        }

        if (position > firstVisibleItemPosition && position < lastVisibleItemPosition) {
            scrollInsideArea();
        }

        if (position < firstVisibleItemPosition && position > lastVisibleItemPosition) {
            scrollFromInvisibleArea(position, firstVisibleItemPosition, lastVisibleItemPosition);
        }

        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        invalidate();
    }

    /**
     * Aligns a tab to the nearer edge: with position 2, first 5 and last 9, backward distance 3 is
     * below forward distance 7, so the tab is placed itemWidth from the left; ties go to the right
     * edge.
     */
    private void scrollFromInvisibleArea(int position, int firstVisibleItemPosition, int lastVisibleItemPosition) {
        final int forwardDistance = Math.abs(position - lastVisibleItemPosition);
        final int backwardDistance = Math.abs(position - firstVisibleItemPosition);

        if (backwardDistance < forwardDistance) {
            layoutManager.scrollToPositionWithOffset(position, itemWidth);
        }
        else {
            layoutManager.scrollToPositionWithOffset(position, getWidth() - itemWidth - titleOffset);
        }
    }

    private void scrollInsideArea() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int height = getHeight();
        final int tabCount = getLayoutManager().getChildCount();
        final View selectedTitle = layoutManager.findViewByPosition(selectedPosition);
        if (tabCount > 0 && selectedTitle != null) {
            final int left = selectedTitle.getLeft();
            final int right = selectedTitle.getRight();

            // Uses the tab view's current left and right, so the indicator moves with the tab
            // while the list scrolls.
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        canvas.drawRect(0, height - bottomBorderHeight, getWidth(), height, bottomBorderPaint);
    }
}
