/*
 * Loads the user's discounts through the repository on the io scheduler and handles the result on
 * the ui scheduler. It keeps the list so clicks can be looked up later. Success fills the view or
 * shows the empty message. Failure goes to handleError and shows the empty message only if nothing
 * was loaded before. The subscription is added to the composite disposable.
 */
package net.garnetix.ui.discounts;

import io.reactivex.functions.Consumer;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.data.model.Discount;
import net.garnetix.data.model.UserDiscountResponse;
import net.garnetix.ui.base.BasePresenter;

public class DiscountsPresenter <V extends DiscountsMvpView> extends BasePresenter<V>
        implements DiscountsMvpPresenter<V> {

    /**
     * The last loaded list. onDiscountClicked indexes it by adapter position, which matches
     * because the adapter copies this same list in order.
     */
    private List<Discount> mDiscounts;

    @Override
    public void init() {
        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository().getUserDiscountsApiCall(Garnetix.string())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<UserDiscountResponse>() {
                    @Override
                    public void accept(UserDiscountResponse response) throws Exception {
                        // The response may arrive after the view has detached; in that case
                        // nothing is touched.
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();

                        mDiscounts = response.getData().getDiscounts();

                        if (mDiscounts == null || mDiscounts.isEmpty()) {
                            getMvpView().showEmptyView();
                        }  else {
                            getMvpView().updateView(mDiscounts);
                            getMvpView().hideEmptyView();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();

                        handleError(throwable);

                        // A failed reload leaves earlier rows in place; the empty message appears
                        // only when no data was ever loaded.
                        if (mDiscounts == null || mDiscounts.isEmpty()) {
                            getMvpView().showEmptyView();
                        }
                    }
                }));
    }

    @Override
    public void onDiscountClicked(int position) {
        // Taps that arrive before the first successful load are ignored.
        if (mDiscounts != null) {
            Discount discount = mDiscounts.get(position);
            getMvpView().openCompanyFragment(discount);
        }
    }
}
