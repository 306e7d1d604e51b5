/*
 * Action the confirmation screen sends: submitting the phone with the entered and sent codes.
 */
package net.garnetix.ui.welcome.confirmation;

import net.garnetix.ui.base.MvpPresenter;

public interface ConfirmationMvpPresenter<V extends ConfirmationMvpView> extends MvpPresenter<V> {
    void onContinueClick(String phone, String enteredCode, String sentCode);
}
