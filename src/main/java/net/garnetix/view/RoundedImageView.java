/*
 * Image view that clips its content to a rounded rectangle with a fixed 2 dp corner radius before
 * the base class draws the image.
 */
package net.garnetix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import net.garnetix.Garnetix;

public class RoundedImageView extends AppCompatImageView {

    public static final float RADIUS = Garnetix.getDensity() * 2;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        Path path = new Path();
        path.addRoundRect(rect, RADIUS, RADIUS, Path.Direction.CW);
        // Only what super.onDraw draws is clipped; a background set on the view is drawn before
        // onDraw and keeps square corners.
        canvas.clipPath(path);

        super.onDraw(canvas);
    }
}
