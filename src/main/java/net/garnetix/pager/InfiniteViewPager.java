/*
 * A ViewPager whose height follows a calendar model: each measure pass sizes it to rows times the
 * model's item height, reports height changes to an optional listener, and any adapter opens at
 * position OFFSET. setModel must run before the first measure and before setupID, since both read
 * the model without a null check.
 */
package net.garnetix.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import net.garnetix.model.CalendarModel;

public class InfiniteViewPager extends ViewPager {
	private static int uniqueId;
	public static final int OFFSET = 1000;

	private CalendarModel model;
	private int viewHeight;

	private int rows;

	private HeightChangeListener heightChangeListener;

	public InfiniteViewPager(Context context) {
		super(context);
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the static id that setupID last copied from a model; every instance shares it, so
	 * the latest setupID call wins.
	 */
	public static int generateViewId() {
		return uniqueId;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		setCurrentItem(OFFSET);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				int newHeight = rows * model.getItemHeight();

		// In six-month mode no change is reported. Otherwise, for example, 6 rows of 120 px give
		// 720, which is reported with the old height, applied to the layout params only on the
		// first pass, and stored.
		if(!model.isSixMonth())
			if (newHeight != viewHeight) {
				notifyHeightChanged(viewHeight, newHeight);

				if (viewHeight == 0) {
					getLayoutParams().height = newHeight;
				}

				viewHeight = newHeight;

			}

		// Reached in six-month mode before any height was stored, or when rows or item height is
		// zero.
		if (viewHeight == 0) {
			viewHeight = rows * model.getItemHeight();
			getLayoutParams().height = viewHeight;
		}
		// In six-month mode the first super.onMeasure result stands; otherwise the pager is
		// measured again at exactly viewHeight.
		if(!model.isSixMonth())
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
	}

	private void notifyHeightChanged(int oldHeight, int newHeight) {
		if (null != heightChangeListener)
			heightChangeListener.onHeightChange(oldHeight, newHeight);
	}

	public void setHeightChangeListener(HeightChangeListener heightChangeListener) {
		this.heightChangeListener = heightChangeListener;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setModel(CalendarModel model) {
		this.model = model;
	}

	public void setupID() {
		uniqueId = model.getPagerID();
		setId(generateViewId());
	}
}
