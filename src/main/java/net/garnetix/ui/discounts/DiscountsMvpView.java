/*
 * View contract the discounts presenter drives: fill the list, toggle the empty message, and open
 * a company screen.
 */
package net.garnetix.ui.discounts;

import java.util.List;

import net.garnetix.data.model.Discount;
import net.garnetix.ui.base.MvpView;

public interface DiscountsMvpView extends MvpView {

    void updateView(List<Discount> discounts);

    void openCompanyFragment(Discount discount);

    void showEmptyView();

    void hideEmptyView();
}
