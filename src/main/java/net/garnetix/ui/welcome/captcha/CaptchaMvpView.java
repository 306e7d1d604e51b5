/*
 * Calls the captcha presenter makes to redraw the image or move on.
 */
package net.garnetix.ui.welcome.captcha;

import net.garnetix.ui.base.MvpView;

public interface CaptchaMvpView extends MvpView {
    void openConfirmationFragment();

    void updateView();
}
