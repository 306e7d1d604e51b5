/*
 * View contract for the bonuses screen: show items, toggle the empty state, and open a bonus's
 * operations screen or a company entry dialog.
 */
package net.garnetix.ui.bonuses;

import java.util.List;

import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.model.Company;
import net.garnetix.ui.base.MvpView;

public interface BonusesMvpView extends MvpView {

    void updateView(List<UserBonusesResponse.Bonuses> bonuses);

    void openOperationsFragment(UserBonusesResponse.Bonuses bonuses);

    void showEntryDialog(Company company);

    void showEmptyView();

    void hideEmptyView();

}
