/*
 * Fetches a company's balance or bonus operations page by page and pushes the growing list to the
 * view. init stores the token, company id and type. Each loadOperations call builds the query and
 * routes it to the bonus or balance call, which runs on the io scheduler and delivers on the ui
 * scheduler. Successful pages are appended to mOperations and the whole list is resent with its
 * size. Errors go to handleError and show the empty view only when nothing has loaded yet.
 */
package net.garnetix.ui.operations;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garnetix.Garnetix;
import net.garnetix.data.model.Operation;
import net.garnetix.data.model.OperationResponse;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.base.BasePresenter;

public class OperationsPresenter<V extends OperationsMvpView> extends BasePresenter<V>
        implements OperationsMvpPresenter<V> {

    /**
     * Accumulates every page received and is never cleared here, so one presenter instance serves
     * one list from its first page onward.
     */
    private List<Operation> mOperations = new ArrayList<>();

    /**
     * Stays true until the first successful response, so the loading indicator appears on every
     * attempt until then, including retries after errors.
     */
    private boolean mFirstLaunch = true;

    private String mCompanyId;

    private String mOperationType;

    private String mUserToken;

    @Override
    public void init(String companyId, String type) {
        // The token is read once here, so a later token change needs another init call.
        mUserToken = Preferences.getInstance().getToken();
        mOperationType = type;
        mCompanyId = companyId;
    }

    @Override
    public void loadOperations(int limit, int offset) {
        // For a limit of 20 and an offset of 40, the map holds the token, "20", "40" and the
        // company id, all as strings.
        Map<String, String> params = new HashMap<>();
        params.put("token", mUserToken);
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        params.put("company_id", mCompanyId);
        // Any type other than "bonus" goes to the balance endpoint; init must set mOperationType
        // first, because equals is called on it.
        if (mOperationType.equals("bonus")) getBonusOperations(params);
        else getBalanceOperations(params);
    }

    private void getBalanceOperations(Map<String,String> params) {
        if (mFirstLaunch) getMvpView().showLoading();
        // The RxJava CompositeDisposable lets all of the presenter's subscriptions be disposed
        // together.
        getCompositeDisposable().add(getRepository()
                .getBalanceOperationsApiCall(Garnetix.string(), params)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<OperationResponse>() {
                    @Override
                    public void accept(OperationResponse response) throws Exception {
                        // Results that arrive after the view is detached are dropped, so the view
                        // is not touched.
                        if (!isViewAttached())  {
                            return;
                        }
                        getMvpView().hideLoading();
                        mFirstLaunch = false;

                        // Pages are appended, so a second page of 15 after a first page of 20
                        // sends all 35 rows to updateView and 35 to updatePaging.
                        mOperations.addAll(response.getData().getOperations());
                        if (mOperations != null && !mOperations.isEmpty()) {
                            getMvpView().hideEmptyView();
                            getMvpView().updateView(mOperations);
                            getMvpView().updatePaging(mOperations.size());
                        } else {
                            // Only reached when no rows have loaded so far, for example when the
                            // first page comes back empty.
                            getMvpView().showEmptyView();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (!isViewAttached())  {
                            return;
                        }
                        getMvpView().hideLoading();
                        handleError(throwable);
                        // If rows have already loaded, a failed later page leaves them visible
                        // instead of showing the empty message.
                        if (mOperations == null || mOperations.isEmpty()) getMvpView().showEmptyView();
                    }
                }));
    }

    private void getBonusOperations(Map<String,String> params) {
        if (mFirstLaunch) getMvpView().showLoading();
        // Mirrors getBalanceOperations and differs only in the repository call used.
        getCompositeDisposable().add(getRepository()
                .getBonusOperationsApiCall(Garnetix.string(), params)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<OperationResponse>() {
                    @Override
                    public void accept(OperationResponse response) throws Exception {
                        if (!isViewAttached())  {
                            return;
                        }
                        getMvpView().hideLoading();
                        mFirstLaunch = false;

                        mOperations.addAll(response.getData().getOperations());
                        if (mOperations != null && !mOperations.isEmpty()) {
                            getMvpView().hideEmptyView();
                            getMvpView().updateView(mOperations);
                            getMvpView().updatePaging(mOperations.size());
                        } else {
                            getMvpView().showEmptyView();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (!isViewAttached())  {
                            return;
                        }
                        getMvpView().hideLoading();
                        handleError(throwable);
                        if (mOperations == null || mOperations.isEmpty()) getMvpView().showEmptyView();
                    }
                }));
    }

    @Override
    public void onMenuClicked(String companyId, String companyName) {
        // Hands the id and name straight back to the view, which performs the navigation.
        getMvpView().openCompanyFragment(companyId, companyName);
    }
}
