/*
 * Presenter contract for the phone step: load dialing codes, then check a submitted number.
 */
package net.garnetix.ui.welcome.phone;

import net.garnetix.ui.base.MvpPresenter;

public interface PhoneMvpPresenter<V extends PhoneMvpView> extends MvpPresenter<V> {

    void init();

    void onContinueClick(String phoneNumber);
}
