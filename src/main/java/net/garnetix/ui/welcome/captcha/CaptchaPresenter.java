/*
 * Drives the captcha screen: init and image taps both just ask the view to reload the image.
 * Continue sends the URL through the repository on the io scheduler and delivers the result on the
 * ui scheduler, either opening confirmation or handing the error to handleError.
 */
package net.garnetix.ui.welcome.captcha;

import net.garnetix.Garnetix;
import net.garnetix.data.model.EmptyResponse;
import net.garnetix.ui.base.BasePresenter;

public class CaptchaPresenter<V extends CaptchaMvpView> extends BasePresenter<V> implements CaptchaMvpPresenter<V> {

    @Override
    public void init() {
        getMvpView().updateView();
    }

    @Override
    public void onCaptchaClick() {
        getMvpView().updateView();
    }

    @Override
    public void onContinueClick(String url) {
        // Loading is shown before the request, and each result branch hides it only if a view is
        // still attached.
        getMvpView().showLoading();
        // The subscription goes into the composite disposable held by the base presenter rather
        // than being kept here.
        getCompositeDisposable().add(getRepository()
                .doSendCaptchaCodeApiCall(Garnetix.string(), url)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe((EmptyResponse emptyResponse) -> {
                    // Results that arrive after onDetach are ignored, so a destroyed fragment is
                    // never touched.
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    getMvpView().openConfirmationFragment();
                }, throwable -> {
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    handleError(throwable);
                }));
    }
}
