/*
 * Presenter contract: init takes the payment URL for the view to load.
 */
package net.garnetix.fragment.multientry.prepayment;

import net.garnetix.ui.base.MvpPresenter;

public interface PrepaymentMvpPresenter<V extends  PrepaymentMvpView> extends MvpPresenter<V> {
    void init(String url);
}
