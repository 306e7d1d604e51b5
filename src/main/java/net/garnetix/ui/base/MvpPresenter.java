/*
 * Contract for presenters: view attach and detach, a logout hook and shared error handling.
 */
package net.garnetix.ui.base;

public interface MvpPresenter<V extends MvpView> {

    void onAttach(V mvpView);

    void onDetach();

    void setUserAsLoggedOut();

    void handleError(Throwable throwable);

}
