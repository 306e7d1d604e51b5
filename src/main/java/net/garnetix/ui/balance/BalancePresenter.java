/*
 * Loads the user's balances on the io scheduler and delivers them on the ui scheduler, then shows
 * either the list or the empty view. The loaded list is cached so that a tapped position can be
 * turned back into a Balance.
 */
package net.garnetix.ui.balance;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.data.model.Balance;
import net.garnetix.ui.base.BasePresenter;

/**
 * Bonus card presenter
 */
public class BalancePresenter<V extends BalanceMvpView> extends BasePresenter<V> implements BalanceMvpPresenter<V> {

    /**
     * Null until the first successful load; keeps the previous list if a later load fails.
     */
    private List<Balance> mBalances;

    @Override
    public void init() {
        getMvpView().showLoading();

        getCompositeDisposable().add(getRepository()
                .getUserBalanceApiCall(Garnetix.string())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    // Results that arrive after the view has detached are dropped.
                    if (!isViewAttached()) {
                        return;
                    }

                    getMvpView().hideLoading();
                    mBalances = response.getData().getBonuses();

                    if (mBalances == null || mBalances.isEmpty()) {
                        getMvpView().showEmptyView();
                    } else {
                        getMvpView().hideEmptyView();
                        getMvpView().updateView(mBalances);
                    }
                }, throwable -> {
                    if (!isViewAttached()) {
                        return;
                    }

                    getMvpView().hideLoading();
                    handleError(throwable);

                    // After an error, the empty view appears only if no balances were loaded
                    // before.
                    if (mBalances == null || mBalances.isEmpty()) {
                        getMvpView().showEmptyView();
                    }
                }));
    }

    @Override
    public void onBalanceClicked(int id) {
        // Taps before the first load are ignored; id is a list position, not a balance id.
        if (mBalances != null) {
            Balance balance = mBalances.get(id);
            getMvpView().openBalanceFragment(balance);
        }
    }

}
