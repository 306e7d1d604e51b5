package net.garnetix.ui.balance;

import net.garnetix.ui.base.MvpPresenter;

/**
 * Bonus card fragment presenter interface
 */
public interface BalanceMvpPresenter<V extends BalanceMvpView> extends MvpPresenter<V> {

    void init();

    /**
     * The argument is a list position, not a balance id.
     */
    void onBalanceClicked(int id);

}
