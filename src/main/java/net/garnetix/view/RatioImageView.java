/*
 * Image view whose height follows its measured width by a fixed ratio read from attributes, 16
 * high to 9 wide by default.
 */
package net.garnetix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import net.garnetix.R;

public class RatioImageView extends AppCompatImageView {

    private int widthRatio;
    private int heightRatio;

    public RatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        heightRatio = arr.getInt(R.styleable.RatioImageView_height_ratio, 16);
        widthRatio = arr.getInt(R.styleable.RatioImageView_width_ratio, 9);
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        // Integer division runs first, so width 900 gives 900/9*16 = 1600, and width 1000 gives
        // 111*16 = 1776. width_ratio must not be zero.
        int measuredHeight = measuredWidth / widthRatio * heightRatio;

        ViewGroup.LayoutParams params = getLayoutParams();
        // This changes the layout params in place, so a view with no layout params fails here.
        params.height = measuredHeight;

        // Measures again with the exact height so the drawable is laid out at the ratio height.
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }
}
