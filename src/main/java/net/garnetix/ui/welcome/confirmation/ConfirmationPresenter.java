/*
 * Checks that a code was entered, then sends the phone, entered code and sent code to the
 * repository's activation call on the io scheduler. The result is handled on the ui scheduler. A
 * UserResponse is marshalled to a string with GsonMarshaller and wrapped in JSON for the view.
 * Errors hide loading and go to handleError.
 */
package net.garnetix.ui.welcome.confirmation;

import android.text.TextUtils;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.model.UserResponse;
import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.BasePresenter;
import net.garnetix.util.GsonMarshaller;

public class ConfirmationPresenter<V extends ConfirmationMvpView> extends BasePresenter<V> implements ConfirmationMvpPresenter<V> {

    @Override
    public void onContinueClick(String phone, String enteredCode, String sentCode) {
        // Covers both null and "": the view gets error_empty, no request is made and loading is
        // never shown.
        if (TextUtils.isEmpty(enteredCode)) {
            getMvpView().onError(R.string.error_empty);
            return;
        }
        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository()
                .doUserActivationApiCall(Garnetix.string(), phone, enteredCode, sentCode)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe((UserResponse userResponse) -> {
                    // Late results after onDetach are dropped so no destroyed view is called.
                    if (!isViewAttached()) {
                        return;
                    }
                    // The response is serialized back to a string so the view receives the generic
                    // JSON wrapper instead of the model type.
                    String json = GsonMarshaller.marshal(userResponse);
                    getMvpView().openGarnetixActivity(new JSON(json));
                }, throwable -> {
                    // Same attachment guard as on success, so hideLoading and handleError run only
                    // while a view is present.
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    handleError(throwable);
                }));
    }
}
