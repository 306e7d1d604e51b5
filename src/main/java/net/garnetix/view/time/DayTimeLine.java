/*
 * Arranges a label and time cells in quarter-width columns. The label takes the first quarter, and
 * the remaining children fill the other three columns, three per line, on one or two lines as set
 * by setLines. Each cell is 48 dp tall, and getSpinnerAt reaches the time_spinner inside a child.
 */
package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import net.garnetix.R;

public class DayTimeLine extends ViewGroup {
  /**
   * 48 dp converted to pixels, for example 96 px at density 2.
   */
  private final int itemHeight = (int) (getResources().getDisplayMetrics().density * 48f);
  private int lines;

  public DayTimeLine(Context context) {
    super(context);
  }

  public DayTimeLine(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DayTimeLine(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (getVisibility() == GONE) return;
    int width = MeasureSpec.getSize(widthMeasureSpec);
    View label = getChildAt(0);
    int modeHeight = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
    label.measure(MeasureSpec.makeMeasureSpec(width / 4, MeasureSpec.EXACTLY), modeHeight);
    int height = 0;
    for (int i = 1; i < getChildCount(); i++) {
      int parentTimePos = i - 1;
      // The value named row serves as a column index, and each cell gets the gap between two
      // quarter marks: width 400 and child 5 give 2, so start 200, end 300 and width 100.
      int row = parentTimePos / 3 + 1;
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) continue;
      int startPos = row * width / 4;
      int endPos = (row + 1) * width / 4;
      int modeWidth = MeasureSpec.makeMeasureSpec(endPos - startPos, MeasureSpec.EXACTLY);
      int modeHeight2 = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
      child.measure(modeWidth, modeHeight2);
      if (child.getMeasuredHeight() > height) {
        height = child.getMeasuredHeight();
      }
    }
    // With two lines the view is twice the tallest cell. Any other value of lines gives a single
    // line.
    if (lines == 2) {
      height *= 2;
    }
    setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(),
        height + getPaddingTop() + getPaddingBottom());
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int height = b - t;
    if (lines == 2) {
      height /= 2;
    }
    int width = r - l;
    getChildAt(0).layout(0, 0, width / 4, height);
    for (int i = 1; i < getChildCount(); i++) {
      // Children 4 and later wrap back to columns 1 to 3. Child 5 gets column 2, and since (5-1)/3
      // = 1 it goes in the lower half.
      int finalI = i > 3 ? i - 3 : i;
      View child = getChildAt(i);
      int startPos = finalI * width / 4;
      int endPos = (finalI + 1) * width / 4;
      int parentTimePos = i - 1;
      int row = parentTimePos / 3;
      if (row == 0) {
        child.layout(startPos, 0, endPos, height);
      } else {
        child.layout(startPos, height, endPos, height * 2);
      }
    }
  }

  public TextView getLabel() {
    return (TextView) getChildAt(0);
  }

  public Spinner getSpinnerAt(int position) {
    return ((Spinner) getChildAt(position).findViewById(R.id.time_spinner));
  }

  public void setLines(int lines) {
    this.lines = lines;
  }

  public int getLines() {
    return lines;
  }
}
