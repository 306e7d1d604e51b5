/*
 * Lays out its first child, a Spinner, so that it fills the given height minus the spinner's own
 * top and bottom padding while keeping its natural width.
 */
package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

public class ChooseTimeView extends ViewGroup {
  public ChooseTimeView(Context context) {
    super(context);
  }

  public ChooseTimeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ChooseTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // The first child must be a Spinner, or the cast fails. A hidden spinner is not re-measured.
    Spinner spinner = (Spinner) getChildAt(0);
    if (spinner.getVisibility() == VISIBLE) {
      int topPadding = spinner.getPaddingTop();
      int bottomPadding = spinner.getPaddingBottom();
      // The width is left unspecified so the spinner picks its own width, while the height is
      // exact: 100 px with 8 px of padding on each side gives 84 px.
      spinner.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
          MeasureSpec.makeMeasureSpec(height - bottomPadding - topPadding, MeasureSpec.EXACTLY));
    }
    setMeasuredDimension(width, height);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    View child = getChildAt(0);
    int width = child.getMeasuredWidth();
    // Places the child at the left edge, inset vertically by its own paddings, for example from 8
    // to 92 in a view 100 px tall.
    child.layout(0, child.getPaddingTop(), width, b - t - child.getPaddingBottom());
  }
}
