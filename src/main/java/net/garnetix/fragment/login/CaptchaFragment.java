/*
 * Shows a captcha image and submits the typed answer, reporting the outcome to an optional
 * CaptchaListener. The image URL and callback come from the arguments unless a refresh has already
 * set them. The send button calls Queries.captchaGenerate with the typed text and callback and
 * routes the result to captchaVerify. The refresh control repeats the phone check for the recovery
 * or registration type, with this fragment as the response listener. updateCaptcha then swaps in
 * the new URL and callback, so url and callback are shared state and a submit always uses the
 * latest pair.
 */
package net.garnetix.fragment.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check is suppressed because of the constructor that takes a listener; when Android
 * recreates the fragment it uses the empty constructor, so listener is null and captchaVerify's
 * null checks skip the callbacks.
 */
@SuppressLint("ValidFragment")
public class CaptchaFragment extends ChildFragment implements View.OnClickListener, HttpResponseListener {

    private EditText captchaText;
    private ImageView captchaView;
    private Button sendButton;
    private View view;
    /**
     * Captcha image address, replaced whenever a refresh returns a new captcha.
     */
    private String url;
    /**
     * Value sent along with the typed text; it is updated together with url.
     */
    private String callback;
    private String phone;
    /**
     * "recovery" or "registration" decides which phone-check parameters a refresh sends; with any
     * other value a refresh does nothing.
     */
    private String type;
    private CaptchaListener listener;

    public CaptchaFragment() {
    }

    public CaptchaFragment(CaptchaListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.confirmation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login_captcha, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        captchaText = (EditText) view.findViewById(R.id.captcha_text);
        captchaView = (ImageView) view.findViewById(R.id.captcha_image);
        sendButton = (Button) view.findViewById(R.id.btn_continue);


        if (url != null && !url.equals("")) {
            popBackStack();
        }

        // The arguments fill url and callback only while they are empty, so values set by an
        // earlier refresh are not overwritten.
        if (url == null || url.equals("")) {
            url = getArguments().getString("url");
        }

        if (callback == null || callback.equals("")) {
            callback = getArguments().getString("callback");
        }

        phone = getArguments().getString("phone");
        type = getArguments().getString("type");

        if (url == null || callback == null) {
            popBackStack();
        }

        // Universal Image Loader loads the image into the view asynchronously.
        ImageLoader.getInstance().displayImage(url, captchaView, Garnetix.getDisplayImageOptions());

        sendButton.setOnClickListener(v -> {
            String txtCode = captchaText.getText().toString();
            // No POST body is sent; the typed text and the callback go into the query built by
            // captchaGenerate.
            new MultiPartQuery(Queries.captchaGenerate(txtCode, callback), getContext(), captchaVerify, null, Garnetix.getStr(R.string.checking)).execute();
        });
        view.findViewById(R.id.update_captcha).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.update_captcha) {
            if ("recovery".equals(type)) {
                new MultiPartQuery(
                        Queries.checkPhone(),
                        getContext(),
                        this,
                        POST.checkPhoneParam(phone, type),
                        Garnetix.getStr(R.string.validating_phone)).execute();
            }
            if ("registration".equals(type)) {
                // A registration refresh also needs the name and password from the arguments, so
                // the phone check is repeated with the same data.
                Bundle args = getArguments();
                new MultiPartQuery(
                        Queries.checkPhone(),
                        getContext(),
                        this,
                        POST.checkPhoneParamRegistration(args.getString("phone"), args.getString("name"), args.getString("password"), type),
                        Garnetix.getStr(R.string.validating_phone)).execute();
            }
        }
    }

    /**
     * Any successful answer counts as a solved captcha without its content being read; on error
     * the listener is told of the failure before the message toast.
     */
    private final HttpResponseListener captchaVerify = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject answer) throws JSONException {
            if (listener != null) {
                listener.captchaSuccess();
            }
        }

        @Override
        public void onError(String message, int code) {
            if (listener != null) {
                listener.captchaFailure();
            }
            if (message != null) {
                Garnetix.showToast(message);
            }
        }
    };

    @Override
    public void onAnswerReceived(JSONObject answer) throws JSONException {
        JSON json = new JSON(answer);
        // A top-level captcha wins and ends handling. Otherwise any message is shown, and a data
        // object holding both captcha and callback refreshes the image. For example, an answer
        // with a message and a data object containing both keys shows the toast and then the new
        // image.
        if (json.contains("captcha")) {
            updateCaptcha(json);
            return;
        }
        if (json.contains("message")) {
            Garnetix.showToast(json.getString("message"));
        }
        if (json.contains("data")) {
            JSON data = json.getJSONObject("data");
            if (data.contains("captcha") && data.contains("callback")) {
                updateCaptcha(data);
            }
        }
    }

    private void updateCaptcha(JSON json) {
        String capUrl = json.getString("captcha");
        String callback = json.getString("callback");
        // Both values must be present; if either is missing, the current image and callback are
        // kept, so url and callback never fall out of step.
        if (capUrl != null && callback != null) {
            this.url = capUrl;
            this.callback = callback;
            ImageLoader.getInstance().displayImage(url, captchaView, Garnetix.getDisplayImageOptions());
        }
    }

    @Override
    public void onError(String message, int code) {
        // Falls back to a local phone-check error string when no message is supplied.
        Garnetix.showToast(message != null ? message : Garnetix.getStr(R.string.error_on_phone_checking));
    }

    public interface CaptchaListener {
        void captchaSuccess();
        void captchaFailure();
    }
}
