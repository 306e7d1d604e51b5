/*
 * Presenter contract: init loads discounts, and onDiscountClicked handles a row tap by its
 * position.
 */
package net.garnetix.ui.discounts;

import net.garnetix.ui.base.MvpPresenter;

public interface DiscountsMvpPresenter<V extends DiscountsMvpView> extends MvpPresenter<V> {

    void init();

    void onDiscountClicked(int position);
}
