/*
 * Callbacks the balance presenter uses to drive the screen: list contents, empty state, and
 * navigation to a chosen balance.
 */
package net.garnetix.ui.balance;

import java.util.List;

import net.garnetix.data.model.Balance;
import net.garnetix.ui.base.MvpView;

/**
 * Bonus card mvp fragment interface
 */
public interface BalanceMvpView extends MvpView {

    void updateView(List<Balance> items);

    void openBalanceFragment(Balance balance);

    void showEmptyView();

    void hideEmptyView();
}
