/*
 * Checks a phone number with the server, either alone or together with a name and password. The
 * request goes out through MultiPartQuery with this object as its listener. The answer either
 * shows a captcha screen or calls back to the caller. The number, name, password and callbacks are
 * stored in fields before each request so that showCaptcha can pass them on later. setType must be
 * called before a check, because the type goes into both the request parameters and the captcha
 * arguments.
 */
package net.garnetix.util;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.fragment.login.CaptchaFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, для проверки регистрации номера в системе Garnetix
 **/
public class PhoneChecker implements HttpResponseListener {

    /**
     * The two values setType is expected to receive; each is sent as the check type and passed on
     * to the captcha screen.
     */
    public static final String RECOVERY = "recovery";
    public static final String REGISTRATION = "registration";

    private final AppCompatActivity context;
    /**
     * Registration is the default until setType is called.
     */
    private String type = REGISTRATION;
    private final FragmentManager fragmentManager;
    private CaptchaFragment.CaptchaListener captchaListener;
    private PhoneCheckCallback checkCallback;
    private String phoneNumber;
    private String name;
    private String password;

    public PhoneChecker(AppCompatActivity context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sends only the phone and type; name and password keep whatever an earlier
     * checkPhoneRegistration stored and still end up in the captcha bundle.
     */
    public void checkPhone(String phone, PhoneCheckCallback checkCallback, CaptchaFragment.CaptchaListener captchaListener) {
        this.phoneNumber = phone;
        this.captchaListener = captchaListener;
        this.checkCallback = checkCallback;
        new MultiPartQuery(Queries.checkPhone(), context, this, POST.checkPhoneParam(phone, type), Garnetix.getStr(R.string.validating_phone)).execute();
    }

    /**
     * Same request endpoint as checkPhone, but the parameters also carry the name and password,
     * which are kept for a possible captcha step.
     */
    public void checkPhoneRegistration(String phone, String name, String password, PhoneCheckCallback checkCallback, CaptchaFragment.CaptchaListener captchaListener) {
        this.checkCallback = checkCallback;
        this.captchaListener = captchaListener;
        this.phoneNumber = phone;
        this.name = name;
        this.password = password;
        new MultiPartQuery(Queries.checkPhone(), context, this, POST.checkPhoneParamRegistration(phone, name, password, type), Garnetix.getStr(R.string.validating_phone)).execute();
    }

    @Override
    public void onAnswerReceived(JSONObject result) throws JSONException {
        JSON response = new JSON(result);
        JSON error = response.getJSONObject("error");
        // A toast is shown only when the error object has both a code and a message; any other
        // error shape is ignored here.
        if (error != null && error.getString("code") != null && error.getString("message") != null) {
            Garnetix.showToast(error.getString("message"));
        }
        // A top-level captcha ends handling early: no message toast and no callback.
        if (response.contains("captcha")) {
            showCaptcha(response);
            return;
        }
        if (response.contains("message")) {
            Garnetix.showToast(response.getString("message"));
        }
        boolean captchaRequired = false;
        if (response.contains("data")) {
            JSON data = response.getJSONObject("data");
            // A captcha inside "data" needs both a captcha and a callback key; when found, the
            // callback is held back so the caller is not told the check finished while the captcha
            // is still open.
            if (data.contains("captcha") && data.contains("callback")) {
                captchaRequired = true;
                showCaptcha(data);
            }
        }
        if (checkCallback != null && !captchaRequired)
            checkCallback.onPhoneChecked();
    }

    @Override
    public void onError(String error, int code) {
        // The callback also runs on failure, so the caller hears back whether or not the request
        // succeeded.
        if (checkCallback != null)
            checkCallback.onPhoneChecked();
        Garnetix.showToast(error == null ? Garnetix.getStr(R.string.error_on_phone_checking) : error);
    }

    public interface PhoneCheckCallback {
        void onPhoneChecked();
    }

    /**
     * The context is cast to NavigationActivity, so a captcha can only be shown when the checker
     * was built with that activity.
     */
    private void showCaptcha(JSON data) {
        String captchaUrl = data.getString("captcha");
        String callbackUrl = data.getString("callback");
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("phone", phoneNumber);
        bundle.putString("url", captchaUrl);
        bundle.putString("callback", callbackUrl);
        bundle.putString("name", name);
        bundle.putString("password", password);
        ((NavigationActivity) context).setFragmentWithoutTransition(new CaptchaFragment(captchaListener), bundle, true);
    }
}
