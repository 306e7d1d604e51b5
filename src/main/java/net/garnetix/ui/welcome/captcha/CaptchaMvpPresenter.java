/*
 * Actions the captcha screen sends: first load, image tap, and submitting a prepared URL.
 */
package net.garnetix.ui.welcome.captcha;

import net.garnetix.ui.base.MvpPresenter;

public interface CaptchaMvpPresenter<V extends CaptchaMvpView> extends MvpPresenter<V> {
    void init();

    void onCaptchaClick();

    void onContinueClick(String url);
}
