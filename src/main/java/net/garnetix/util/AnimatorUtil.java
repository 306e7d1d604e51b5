/*
 * Builds, without starting, view fades that also switch visibility and enabled state, and a height
 * slide for a MapView; callers must start whatever is returned.
 */
package net.garnetix.util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.maps.MapView;

public final class AnimatorUtil {

    private AnimatorUtil() {
    }

    public static AlphaAnimation show(final View view, float start, float end, int duration) {
        // Made visible first so the fade-in can be seen; the view is enabled only when the fade
        // ends.
        view.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(start, end);
        // Keeps the end alpha after the animation finishes instead of snapping back.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setDuration(duration);
        return anim;
    }

    public static AlphaAnimation hide(final View view, float start, float end, int duration) {
        AlphaAnimation anim = new AlphaAnimation(start, end);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end the view is disabled and removed from layout, so it takes no touches
                // and no space.
                view.setEnabled(false);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setFillAfter(true);
        anim.setDuration(duration);
        return anim;
    }

    public static ValueAnimator createSlide(int start, int end, final MapView mapView) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                // Each frame writes the interpolated integer into the layout params, and
                // requestLayout makes the new height take effect. For example, 0 to 400 grows the
                // map from zero to 400 pixels over the animator's duration.
                mapView.getLayoutParams().height = value.intValue();
                mapView.requestLayout();
            }
        });
        return animator;
    }
}
