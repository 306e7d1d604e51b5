/*
 * Drives the welcome screen: loads login types from the repository, then sends provider tokens or
 * parses VK user data to decide between logging in and continuing to the phone screen. Network
 * calls run on the io scheduler, deliver on the ui scheduler and are tracked in the composite
 * disposable. A positive user id means login, with the UserResponse serialized and handed to the
 * view; otherwise the response's code opens the phone screen. Click handlers only forward to the
 * matching view method.
 */
package net.garnetix.ui.welcome;

import com.google.gson.Gson;

import io.reactivex.functions.Consumer;

import net.garnetix.Garnetix;
import net.garnetix.data.model.UserResponse;
import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.BasePresenter;
import net.garnetix.util.GsonMarshaller;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class WelcomePresenter<V extends WelcomeMvpView> extends BasePresenter<V> implements WelcomeMvpPresenter<V> {

    @Override
    public void getLoginTypes(String locale, String platform, String platformVersion, String appId) {
        // Content stays hidden until the response; both the success and error paths show it again.
        getMvpView().hideContent();
        getCompositeDisposable().add(getRepository().getLoginTypes(locale, platform, platformVersion, appId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(loginTypesResponse -> {
                            // The phone option is enabled only when the flag is exactly 1, and it
                            // is set before setSocialTypes so the view can decide on the divider.
                            if (loginTypesResponse.getData().getPhone() == 1) {
                                getMvpView().showBtnPhone();
                            }
                            getMvpView().setSocialTypes(loginTypesResponse.getData().getSocialTypes());
                            getMvpView().showContent();
                        },
                        throwable -> {
                            getMvpView().showContent();
                            handleError(throwable);
                        })
        );
    }

    @Override
    public void sendSocialTokenToServer(String token, String type) {
        getMvpView().showLoading();
        // Loading is hidden on the error and phone paths; the login path leaves it for the
        // activity to handle.
        getCompositeDisposable().add(getRepository().addSocialTokenApiCall(Garnetix.string(), type, token)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<UserResponse>() {
                               @Override
                               public void accept(UserResponse userResponse) throws Exception {
                                   // The view may have detached while the request ran; the result
                                   // is then dropped.
                                   if (WelcomePresenter.this.isViewAttached()) {
                                       // A positive id means an existing account; an id of 0
                                       // routes to the phone screen with the returned code.
                                       if (userResponse.getData().getId() > 0) {
                                           login(userResponse);
                                       } else {
                                           getMvpView().openPhoneFragment(userResponse.getData().getCode());
                                           getMvpView().hideLoading();
                                       }
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   if (WelcomePresenter.this.isViewAttached()) {
                                       getMvpView().hideLoading();
                                       handleError(throwable);
                                   }
                               }
                           }));
    }

    @Override
    public void sendConfirmationCodeToServer(String confirmCode) {
        // The confirmation code goes straight to the phone screen without a server request.
        getMvpView().openPhoneFragment(confirmCode);
    }

    @Override
    public void handleUserResponseData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Only the "data" object is used; a missing key or bad JSON throws JSONException,
            // which is logged with no change to the view.
            JSONObject responseData = jsonObject.getJSONObject("data");

            // Wrap a plain email value into an object marked as confirmed
            if (!responseData.isNull("email")) {
                responseData.put("email", new JSONObject().put("value", responseData.get("email"))
                        .put("confirmed", 1));
            }
            String responseRaw = responseData.toString();

            // Gson maps the rewritten object; fields absent from the JSON keep their defaults.
            UserResponse.Data dataObject = new Gson().fromJson(responseRaw, UserResponse.Data.class);

            UserResponse userResponse = new UserResponse();
            userResponse.setData(dataObject);

            // Same rule as the server path: a positive id logs in, anything else opens the phone
            // screen.
            if (userResponse.getData().getId() > 0) {
                login(userResponse);
            } else {
                getMvpView().openPhoneFragment(userResponse.getData().getCode());
                getMvpView().hideLoading();
            }
        } catch (JSONException e) {
            // Parse failures are logged under this class name only.
            Timber.tag(this.getClass().getName()).e(e);
        }
    }

    @Override
    public void onVkClick() {
        getMvpView().openVkAuthDialog();
    }

    @Override
    public void onPhoneClick() {
        getMvpView().openOldAuthorization();
    }

    @Override
    public void onGoogleClick() {
        getMvpView().openGoogleAuthDialog();
    }

    @Override
    public void onFacebookClick() {
        getMvpView().openFacebookAuthDialog();
    }

    @Override
    public void onTermsOfUseClick() {
        getMvpView().openTermsOfUse();
    }

    private void login(UserResponse userResponse) {
        // The response is serialized back to a JSON string and wrapped so the hosting activity can
        // authenticate with it.
        String json = GsonMarshaller.marshal(userResponse);
        getMvpView().openGarnetixActivity(new JSON(json));
    }
}
