/*
 * Image view that keeps its measured width and sets its height to match, so it always comes out
 * square.
 */
package net.garnetix.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class QuadImageView extends AppCompatImageView {

    public QuadImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // When the base measurement is not square, the width wins, even if that is taller than the
        // parent allowed.
        if (measuredWidth != measuredHeight) {
            setMeasuredDimension(measuredWidth, measuredWidth);
        }
    }
}
