/*
 * Implements the repository as a lazily created singleton that passes each call to one of three
 * collaborators: preference storage, the auth service or the beauty service. The delegating
 * methods return the collaborator's result unchanged, so for the reactive ones no request runs
 * until the caller subscribes. Two methods add behaviour of their own. seedPreferencesCodes feeds
 * a network fetch into storage, and doSendDeviceToken subscribes by itself on the IO scheduler and
 * only logs failures.
 */
package net.garnetix.data;

import android.annotation.SuppressLint;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import net.garnetix.data.model.CheckNumberResponse;
import net.garnetix.data.model.CompanyInfoResponse;
import net.garnetix.data.model.EmptyResponse;
import net.garnetix.data.model.LoginTypesResponse;
import net.garnetix.data.model.MobileCode;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.data.model.OperationResponse;
import net.garnetix.data.model.UserBalanceResponse;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.data.model.UserDiscountResponse;
import net.garnetix.data.model.UserInfoResponse;
import net.garnetix.data.model.UserResponse;
import net.garnetix.data.network.AuthService;
import net.garnetix.data.network.BeautyService;
import net.garnetix.data.network.RetrofitManager;
import net.garnetix.data.preferences.Preferences;
import net.garnetix.data.preferences.PreferencesImpl;

import timber.log.Timber;

public final class RepositoryImpl implements Repository {

    /**
     * Holds the single instance. It stays null until the first getInstance call.
     */
    private static RepositoryImpl INSTANCE;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     * There is no lock around the null check.
     */
    public static RepositoryImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RepositoryImpl();
        }
        return INSTANCE;
    }

    private final Preferences mPreferences;
    private final AuthService mAuthService;
    private final BeautyService mBeautyService;

    /**
     * Takes its collaborators from their own singletons. The first construction therefore also
     * builds RetrofitManager, which creates both HTTP clients.
     */
    private RepositoryImpl() {
        mPreferences = PreferencesImpl.getInstance();
        mAuthService = RetrofitManager.getInstance().getAuthService();
        mBeautyService = RetrofitManager.getInstance().getBeautyService();
    }

    /**
     * From here on, each method forwards its arguments unchanged to the collaborator that declares
     * it.
     */
    @Override
    public Single<UserResponse> addSocialTokenApiCall(String token, String social_name, String access_token){
        return mAuthService.addSocialTokenApiCall(token, social_name, access_token);
    }

    @Override
    public Single<CheckNumberResponse> doCheckPhoneNumberApiCall(String token, String number, String type) {
        return mAuthService.doCheckPhoneNumberApiCall(token, number, type);
    }

    @Override
    public Single<EmptyResponse> doSendCaptchaCodeApiCall(String token, String captchaCode) {
        return mAuthService.doSendCaptchaCodeApiCall(token, captchaCode);
    }

    @Override
    public Single<UserResponse> doUserActivationApiCall(String token, String user_number, String user_key, String code) {
        return mAuthService.doUserActivationApiCall(token, user_number, user_key, code);
    }

    @Override
    public Observable<MobileCodeResponse> getMobileCodeApiCall(String token, String user_phone) {
        return mAuthService.getMobileCodeApiCall(token, user_phone);
    }

    /**
     * Hands the response to preference storage and returns that storage's observable, not a new
     * one.
     */
    @Override
    public Observable<MobileCodeResponse> setMobileCodes(MobileCodeResponse mobileCodesResponse) {
        return mPreferences.setMobileCodes(mobileCodesResponse);
    }

    @Override
    public List<MobileCode> getMobileCodes() {
        return mPreferences.getMobileCodes();
    }

    /**
     * Fetches the codes from the network, then passes each emitted response through
     * setMobileCodes. The result is whatever storage emits.
     */
    @Override
    public Observable<MobileCodeResponse> seedPreferencesCodes(String token, String user_phone) {

        // concatMap runs the store step for each emission in arrival order and does not overlap
        // them. If the fetch fails, nothing is stored and the error reaches the subscriber.
        return getMobileCodeApiCall(token, user_phone)
                .concatMap(this::setMobileCodes);
    }

    @Override
    public Completable doAppInBackgroundApiCall(String token) {
        return mBeautyService.doAppInBackgroundApiCall(token);
    }

    @Override
    public Completable doAppInForegroundApiCall(String token) {
        return mBeautyService.doAppInForegroundApiCall(token);
    }

    @Override
    public Single<UserBonusesResponse> getUserBonusesApiCall(String token) {
        return mBeautyService.getUserBonusesApiCall(token);
    }

    @Override
    public Single<OperationResponse> getBonusOperationsApiCall(String token, Map<String, String> queryMap) {
        return mBeautyService.getBonusOperationsApiCall(token, queryMap);
    }

    @Override
    public Single<UserBalanceResponse> getUserBalanceApiCall(String token) {
        return mBeautyService.getUserBalanceApiCall(token);
    }

    @Override
    public Single<OperationResponse> getBalanceOperationsApiCall(String token, Map<String, String> queryMap) {
        return mBeautyService.getBalanceOperationsApiCall(token, queryMap);
    }

    @Override
    public Single<UserDiscountResponse> getUserDiscountsApiCall(String token) {
        return mBeautyService.getUserDiscountsApiCall(token);
    }

    /**
     * The url argument becomes the full request target, so the caller decides the endpoint and the
     * base URL is not used.
     */
    @Override
    public Single<CompanyInfoResponse> getCompanyInfoApiCall(String token, String url, String companyId) {
        return mBeautyService.getCompanyInfoApiCall(token, url, companyId);
    }

    @Override
    public Single<UserInfoResponse> getUserInfoApiCall(String token) {
        return mBeautyService.getUserInfoApiCall(token);
    }

    /**
     * Returns the Completable without subscribing. doSendDeviceToken below is the variant that
     * subscribes by itself.
     */
    @Override
    public Completable doSendDeviceTokenApiCall(String url, Map<String, String> params) {
        return mAuthService.doSendDeviceTokenApiCall(url, params);
    }

    @Override
    public Single<LoginTypesResponse> getLoginTypes(String country, String source, String version, String app) {
        return mAuthService.getLoginTypes(country, source, version, app);
    }

    /**
     * The lint suppression covers the discarded Disposable. The request runs on the IO scheduler,
     * and nothing can cancel it or learn of its outcome.
     */
    @SuppressLint("CheckResult")
    @Override
    public void doSendDeviceToken(String url, Map<String, String> params) {
        // Success is ignored and any error only goes to Timber.e, so a failed send is never
        // retried here.
        doSendDeviceTokenApiCall(url, params)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> {},
                        Timber::e
                );
    }
}
