/*
 * Loads the user's bonuses and, on an entry tap, the company behind a bonus, through the shared
 * repository, running each call on the io scheduler and delivering results on the ui scheduler.
 * Each subscription is added to the base container so onDetach disposes it, and each callback
 * returns early when no view is attached. Loading is shown before each call and hidden in both the
 * success and the error path; failures go through the base handleError.
 */
package net.garnetix.ui.bonuses;

import io.reactivex.functions.Consumer;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.data.model.CompanyInfoResponse;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.http.json.JSON;
import net.garnetix.model.Company;
import net.garnetix.ui.base.BasePresenter;
import net.garnetix.util.GsonMarshaller;

public class BonusesPresenter<V extends  BonusesMvpView> extends BasePresenter<V> implements BonusesMvpPresenter<V> {

    /**
     * Last loaded list, kept so that a failed reload shows the empty view only when nothing was
     * loaded before.
     */
    private List<UserBonusesResponse.Bonuses> mBonuses;

    @Override
    public void init() {
        // The fragment calls init from its view setup, after onAttach in onCreate, so a view is
        // attached here.
        getMvpView().showLoading();

        getCompositeDisposable().add(getRepository()
                .getUserBonusesApiCall(Garnetix.string())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<UserBonusesResponse>() {
                    @Override
                    public void accept(UserBonusesResponse response) throws Exception {
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();

                        // A null list and an empty list both show the empty view and leave the
                        // adapter untouched.
                        mBonuses = response.getData().getBonuses();
                        if (mBonuses == null
                                || mBonuses.isEmpty()) {
                            getMvpView().showEmptyView();
                        } else {
                            getMvpView().hideEmptyView();
                            getMvpView().updateView(mBonuses);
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

                        // Keeps a previously loaded list on screen; after an earlier success with
                        // three bonuses, an error leaves them visible and the empty view hidden.
                        if (mBonuses == null
                                || mBonuses.isEmpty()) {
                            getMvpView().showEmptyView();
                        }
                    }
                }));
    }

    @Override
    public void onBonusesClicked(UserBonusesResponse.Bonuses bonuses) {
        getMvpView().openOperationsFragment(bonuses);
    }

    @Override
    public void onEntryClicked(UserBonusesResponse.Bonuses item) {
        // Hidden again in both callbacks unless the view detached first.
        getMvpView().showLoading();

        getCompositeDisposable().add(getRepository()
                .getCompanyInfoApiCall(Garnetix.string(), Garnetix.serverUrl("https://api-service.example/v1/company/info/"), item.getId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<CompanyInfoResponse>() {
                    @Override
                    public void accept(CompanyInfoResponse response) throws Exception {
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();

                        // Converts the typed response data into the JSON wrapper that the Company
                        // constructor takes.
                        JSON json = new JSON(GsonMarshaller.marshal(response.getData()));
                        Company company = new Company(json, false);
                        getMvpView().showEntryDialog(company);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();
                        // No dialog is shown on failure; only the base error message, if any.
                        handleError(throwable);
                    }
                }));
    }
}
