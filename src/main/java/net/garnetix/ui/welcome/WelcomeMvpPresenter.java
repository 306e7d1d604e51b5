/*
 * Declares the actions the welcome view forwards to its presenter: fetching allowed login types,
 * submitting social sign-in results, and reacting to clicks on each login option.
 */
package net.garnetix.ui.welcome;

import net.garnetix.ui.base.MvpPresenter;

/**
 * Presenter interface for {@link WelcomeMvpView}
 */
public interface WelcomeMvpPresenter<V extends WelcomeMvpView> extends MvpPresenter<V> {

    void getLoginTypes(String locale, String platform, String platformVersion, String appId);

    /**
     * type is one of the view's social keys such as google or facebook, and token is that
     * provider's token.
     */
    void sendSocialTokenToServer(String token, String type);

    void sendConfirmationCodeToServer(String code);

    void handleUserResponseData(String data);

    void onVkClick();

    void onPhoneClick();

    void onGoogleClick();

    void onFacebookClick();

    void onTermsOfUseClick();
}
