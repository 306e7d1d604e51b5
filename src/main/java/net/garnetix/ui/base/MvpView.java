/*
 * Contract presenters use to drive a screen: loading indicator, messages and errors by text or
 * string resource, and token-expiry navigation.
 */
package net.garnetix.ui.base;

import android.support.annotation.StringRes;

public interface MvpView {

    void showLoading();

    void hideLoading();

    void openActivityOnTokenExpire();

    void showMessage(String message);

    void showMessage(@StringRes int resId);

    void onError(String message);

    void onError(@StringRes int resId);

}
