/*
 * Provides a floating action button behaviour that hides the button when content scrolls in one
 * vertical direction and shows it again on the other. It takes part in nested scrolling only when
 * the scroll axes equal the vertical axis or the parent behaviour accepts them.
 */
package net.garnetix.util;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * утилитный класс для работы с FAB во фрагментах
 **/

public class ScrollFABBehavior extends FloatingActionButton.Behavior {


    /**
     * The constructor takes a Context and an AttributeSet because CoordinatorLayout creates
     * behaviours named in layout XML through that signature; both arguments are unused.
     */
    public ScrollFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Vertical scrolls are accepted directly, so onNestedScroll is called for them.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child,
                directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed);
        // A positive dyConsumed means the content moved toward its end, so a visible button is
        // hidden.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    // INVISIBLE rather than GONE, so the button keeps receiving nested scroll events
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // A negative dyConsumed means scrolling back toward the start, which brings a hidden
            // button back.
            child.show();
        }
    }
}
