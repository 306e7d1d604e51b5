/*
 * Builds the drag shadow from the dragged view. The shadow has the view's size, and the touch
 * point is clamped inside it. The view is drawn onto the shadow canvas with its foreground taken
 * off just for that draw, then put back. The foreground is read and set through View on API 23 and
 * later, and through FrameLayout before that.
 */
package net.garnetix.adapter.dragadapter;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drag shadow that draws the row as it is, without its foreground (the pressed ripple of the long
 * click), held at the point where the row was touched.
 */
public class NoForegroundShadowBuilder extends View.DragShadowBuilder {

    private final Point touchPoint;

    public NoForegroundShadowBuilder(View view, Point touchPoint) {
        super(view);
        this.touchPoint = touchPoint;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        View view = getView();
        if (view == null) {
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
            return;
        }
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        outShadowSize.set(width, height);
        // Each axis is clamped to 0..size-1, so a touch at (-5, 300) on a 200×100 row gives (0,
        // 99).
        outShadowTouchPoint.set(Math.min(Math.max(touchPoint.x, 0), width - 1),
                Math.min(Math.max(touchPoint.y, 0), height - 1));
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        View view = getView();
        if (view == null) return;
        Drawable foreground = getForeground(view);
        // The foreground is removed only for this draw and restored right after, so the row on
        // screen keeps its foreground.
        setForeground(view, null);
        view.draw(canvas);
        setForeground(view, foreground);
    }

    private static Drawable getForeground(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return view.getForeground();
        if (view instanceof FrameLayout) return ((FrameLayout) view).getForeground();
        // Other views before API 23 have no foreground to hide here, so they are drawn unchanged.
        return null;
    }

    private static void setForeground(View view, Drawable foreground) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setForeground(foreground);
        } else if (view instanceof FrameLayout) {
            ((FrameLayout) view).setForeground(foreground);
        }
    }
}
