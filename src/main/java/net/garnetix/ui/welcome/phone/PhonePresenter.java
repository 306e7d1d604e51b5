/*
 * Drives the phone step: it loads dialing codes when the repository has none cached, and it checks
 * a submitted number with the server. Both requests run on the io scheduler, deliver on the ui
 * scheduler and are held in the shared CompositeDisposable. Each callback first checks that the
 * view is still attached, then hides the loading indicator shown when the request started. A check
 * result opens either a captcha step or the confirmation step, and two server error codes also
 * lead to confirmation.
 */
package net.garnetix.ui.welcome.phone;

import android.text.TextUtils;

import io.reactivex.functions.Consumer;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.model.ApiError;
import net.garnetix.data.model.CheckNumberResponse;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.ui.base.BasePresenter;
import net.garnetix.util.GsonUnmarshaller;

import retrofit2.HttpException;

import timber.log.Timber;

public class PhonePresenter<V extends PhoneMvpView> extends BasePresenter<V> implements PhoneMvpPresenter<V> {

    @Override
    public void init() {
        // A non-empty cache skips the request, so showLoading is not called either.
        if (getRepository().getMobileCodes().isEmpty())
            getMobileCodes();
    }

    private void getMobileCodes() {
        // Shown before subscribing; each callback hides it again, but only if the view is still
        // attached.
        getMvpView().showLoading();

        getCompositeDisposable().add(getRepository().seedPreferencesCodes(Garnetix.string(), Garnetix.serverUrl("https://app.example/api/mobile/code/"))
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<MobileCodeResponse>() {
                    @Override
                    public void accept(MobileCodeResponse mobileCodeResponse) throws Exception {
                        // The response can arrive after the fragment has detached; returning here
                        // also skips hideLoading, since there is no view left to update.
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();

                        getMvpView().updateView(mobileCodeResponse.getData().getMobileCodes());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();

                        handleError(throwable);
                    }
                })
        );
    }

    @Override
    public void onContinueClick(String phoneNumber) {
        getMvpView().showLoading();

        getCompositeDisposable().add(getRepository().doCheckPhoneNumberApiCall(Garnetix.string(), phoneNumber, "social-link")
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<CheckNumberResponse>() {
                    @Override
                    public void accept(CheckNumberResponse checkNumberResponse) throws Exception {
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();

                        // Opening Captcha fragment
                        if (!TextUtils.isEmpty(checkNumberResponse.getData().getCaptcha())) {
                            // Any non-empty captcha string wins; null or "" falls through to
                            // confirmation with the number the user typed.
                            getMvpView().openCaptchaFragment(checkNumberResponse.getData().getCaptcha(), checkNumberResponse.getData().getCallback());
                        } else
                            getMvpView().openConfirmationFragment(phoneNumber);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (!isViewAttached()) {
                            return;
                        }

                        getMvpView().hideLoading();

                        // Only HTTP errors have a body to parse; the offline check below runs
                        // whether or not this branch was taken.
                        if (throwable instanceof HttpException) {
                            HttpException httpException = (HttpException) throwable;

                            try {
                                // Reading or parsing the body can throw; the catch below then only
                                // logs it, and this branch shows the user no message.
                                ApiError apiError = GsonUnmarshaller.unmarshal(ApiError.class, httpException.response().errorBody().string());

                                // A body that yields no error object gets the generic error string
                                // instead.
                                if (apiError != null && apiError.getError() != null) {
                                    String msg = apiError.getError().getMessage();
                                    String code = apiError.getError().getCode();

                                    if (apiError.getError().getMessage() != null)
                                        getMvpView().showMessage(msg);

                                    // These two codes still move on to confirmation after any
                                    // message is shown; for example, SMS_LIMIT shows the server
                                    // text and then opens confirmation for the same number.
                                    if (apiError.getError().getCode() != null)
                                        if (code.equals("SMS_LIMIT") || code.equals("SMS_TIME_BLOCK"))
                                            getMvpView().openConfirmationFragment(phoneNumber);
                                } else
                                    getMvpView().showMessage(R.string.error_something);
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        }

                        if (isOffline(throwable))
                            getMvpView().showMessage(R.string.error_0);
                    }
                })
        );
    }
}
