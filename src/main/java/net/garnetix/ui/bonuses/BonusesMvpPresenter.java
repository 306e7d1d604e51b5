/*
 * Presenter contract for the bonuses screen: loading the list, and handling a bonus tap and an
 * entry-button tap.
 */
package net.garnetix.ui.bonuses;

import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.ui.base.MvpPresenter;

public interface BonusesMvpPresenter<V extends BonusesMvpView> extends MvpPresenter<V> {

    void init();

    void onBonusesClicked(UserBonusesResponse.Bonuses bonuses);

    void onEntryClicked(UserBonusesResponse.Bonuses item);
}
