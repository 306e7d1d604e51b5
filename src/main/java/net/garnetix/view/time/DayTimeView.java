package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stacks DayTimeLine rows vertically, caching the measurement while the width stays the same.
 */
public class DayTimeView extends ViewGroup {
  private int oldWidthMeasureSize, oldNumRows;

  public DayTimeView(Context context) {
    super(context);
  }

  public DayTimeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DayTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (getVisibility() == GONE) return;

    int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
    // Reuse the previous measurement while the width is unchanged
    if (oldWidthMeasureSize == widthMeasureSize) {
      setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
      return;
    }
    oldWidthMeasureSize = widthMeasureSize;
    // Width is rounded down to a multiple of 4 so each quarter is whole; 1001 gives quarters of
    // 250 and a content width of 1000.
    int size = widthMeasureSize / 4;
    widthMeasureSize = size * 4;

    int contentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasureSize, MeasureSpec.EXACTLY);
    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    int heightUsed = 0;

    for (int i = 0, c = getChildCount(); i < c; i++) {
      View child = getChildAt(i);

      if (child.getVisibility() == VISIBLE) {
        // The quarter size is passed as the height spec; each line then fixes its own height from
        // itemHeight.
        measureChild(child, contentWidthMeasureSpec, childWidthMeasureSpec);
        heightUsed += child.getMeasuredHeight();
      }
    }

    setMeasuredDimension(widthMeasureSize + 2, heightUsed);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int hRow = 0;
    int cc = getChildCount();

    for (int i = 0; i < cc; i++) {
      // Every child must be a DayTimeLine, or the cast fails.
      DayTimeLine child = (DayTimeLine) getChildAt(i);

      int childHeight = child.getMeasuredHeight();
      int childBottom = hRow + childHeight;
      child.layout(0, hRow, r - l, childBottom);
      hRow = childBottom;
    }
  }

  public void setNumRows(int numRows) {
    // Resetting the cached width forces a full measure on the next pass: new rows can change a
    // line between one and two lines of cells even when the row count stays the same.
    oldWidthMeasureSize = 0;
    oldNumRows = numRows;
  }
}
