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
        getMvpView().hideContent();
        getCompositeDisposable().add(getRepository().getLoginTypes(locale, platform, platformVersion, appId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(loginTypesResponse -> {
                            // The phone button must be shown before setSocialTypes so that the
                            // divider's visibility check sees it.
                            if (loginTypesResponse.getData().getPhone() == 1) {
                                getMvpView().showBtnPhone();
                            }
                            getMvpView().setSocialTypes(loginTypesResponse.getData().getSocialTypes());
                            getMvpView().showContent();
                        },
                        throwable -> {
                            // On error the content is still revealed, leaving only the terms link
                            // and no login buttons.
                            getMvpView().showContent();
                            handleError(throwable);
                        })
        );
    }

    @Override
    public void sendSocialTokenToServer(String token, String type) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository().addSocialTokenApiCall(Garnetix.string(), type, token)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<UserResponse>() {
                               @Override
                               public void accept(UserResponse userResponse) throws Exception {
                                   // The view may be detached while the request is in flight.
                                   // Results that arrive then are dropped, and the loading
                                   // indicator is left as it is.
                                   if (WelcomePresenter.this.isViewAttached()) {
                                       // A positive id means a known user who logs in now.
                                       // Otherwise the server returns a code and the flow
                                       // continues on the phone screen.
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
        getMvpView().openPhoneFragment(confirmCode);
    }

    @Override
    public void handleUserResponseData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // The parsing below works on the JSON text of "data". It assumes an "email" key comes
            // before a "name" key, and nothing between them. If either key is missing, indexOf
            // returns -1 and substring throws StringIndexOutOfBoundsException, which the catch
            // below does not handle.
            String responseRaw = jsonObject.get("data").toString();
            int startEmailPosition = responseRaw.indexOf("email");
            int endEmailPosition = responseRaw.indexOf("name");

            // Wrap a plain email value into an object marked as confirmed
            if (!responseRaw.substring(startEmailPosition + "email\":".length(), startEmailPosition + "email\":".length() + 4).equals("null")) {
                String dataResponseJson = responseRaw.substring(0, startEmailPosition
                        + "email\":".length())
                        + "{\"value\"" + ":"
                        + responseRaw.substring(startEmailPosition + "email\":".length(), endEmailPosition - 2)
                        + "," + "\"confirmed\"" + ":" + "1" + "}"
                        + responseRaw.substring(endEmailPosition - 2);
                responseRaw = dataResponseJson;
            }

            UserResponse.Data dataObject = new Gson().fromJson(responseRaw, UserResponse.Data.class);

            UserResponse userResponse = new UserResponse();
            userResponse.setData(dataObject);

            // Same branching as in sendSocialTokenToServer. It runs only if the view is still
            // attached when this is called.
            if (userResponse.getData().getId() > 0) {
                login(userResponse);
            } else {
                getMvpView().openPhoneFragment(userResponse.getData().getCode());
                getMvpView().hideLoading();
            }
        } catch (JSONException e) {
            // Only malformed JSON ends up here, and it is logged. The user sees no message and no
            // navigation.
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
        String json = GsonMarshaller.marshal(userResponse);
        getMvpView().openGarnetixActivity(new JSON(json));
    }
}
