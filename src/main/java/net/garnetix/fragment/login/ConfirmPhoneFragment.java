/*
 * Confirms a phone number during sign-up: the registration details arrive in the fragment
 * arguments, the screen shows the number the code was sent to, and the user types the code.
 * Pressing finish sends the code to the key-check query with the purpose "registration". Only when
 * that reply's data.check equals "1" does a second request register the account, and its reply
 * goes to the login activity's authenticate. Retry re-runs the phone registration check with this
 * fragment as the captcha listener. The arguments must be set before onActivityCreated, and
 * fragmentView must already come from onCreateView.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.PhoneChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPhoneFragment extends ChildFragment implements View.OnClickListener, CaptchaFragment.CaptchaListener {

    private View fragmentView;
    private EditText codeEditText;

    /**
     * Holds the code as it was when finish was pressed, so the nested registration request sends
     * the same code that the check accepted.
     */
    private String key;
    private String name;
    private String phone;
    private String email;
    private String password;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.confirmation));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login_confirm, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Name, password, phone and email are kept in fields because the click handlers and the
        // registration request use them long after this method returns.
        name = getArguments().getString("name");
        password = getArguments().getString("password");
        phone = getArguments().getString("phone");
        email = getArguments().getString("email");

        // Country code and bare number are used only to build the display form of the phone in the
        // hint text.
        String countryCode = getArguments().getString("country_code");
        String withoutCountryCode = getArguments().getString("phone_number_without_code");
        codeEditText = (EditText) fragmentView.findViewById(R.id.code_text);
        setupTextWatcher();
        // Focus goes to the code field so the user can type at once.
        codeEditText.requestFocus();

        String message = getString(R.string.sent_code_message, FormatUtils.getUIPhoneNumber(countryCode, withoutCountryCode));
        TextView phoneHint = (TextView) fragmentView.findViewById(R.id.phone_hint);
        // The hint resource is treated as HTML, so markup in the translated string is rendered
        // rather than shown as text.
        phoneHint.setText(Html.fromHtml(message));

        fragmentView.findViewById(R.id.finish_registration_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.retry_code_button).setOnClickListener(this);
    }

    private void setupTextWatcher() {
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The finish button is enabled only once the code has at least four characters.
                // For example, typing a fourth digit enables it, and deleting back to three
                // disables it again.
                fragmentView.findViewById(R.id.finish_registration_button)
                    .setEnabled(s.length() > 3);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The two ids are checked independently, but a view has one id, so at most one branch runs
        // per click.
        if (v.getId() == R.id.retry_code_button) {
            // This fragment is passed as the captcha listener, so captchaSuccess below is where a
            // successful retry ends.
            new PhoneChecker(getContext(), getChildFragmentManager())
                .checkPhoneRegistration(phone, name, password, null, this);
        }
        if (v.getId() == R.id.finish_registration_button) {
            key = codeEditText.getText().toString();

            // The check uses the phone from the arguments and the purpose "registration". Its
            // reply is handled by checkKeyCallback.
            new MultiPartQuery(Queries.checkKey(), getContext(), checkKeyCallback(),
                    POST.checkKeyParam(phone, "registration", key),
                    Garnetix.getStr(R.string.validating_phone))
                    .execute();
        }
    }

    private HttpResponseListener checkKeyCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSON json = new JSON(answer);
                // The reply must hold a "data" object whose "check" string equals "1". Any other
                // value shows a fixed toast and registers nothing.
                if (json.getJSONObject("data").getString("check").equals("1")) {
                    new MultiPartQuery(Queries.registration(), getContext(), registerCallback(),
                            POST.registrationParams(phone, email, name, key, password),
                            Garnetix.getStr(R.string.signing_up))
                            .execute();
                } else
                    Garnetix.showToast("Неправильный код");
            }

            @Override
            public void onError(String error, int code) {
                // Null error messages are dropped, so a failure without a message gives the user
                // no feedback.
                if (error != null) {
                    Garnetix.showToast(error);
                }
            }
        };
    }

    private HttpResponseListener registerCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSON json = new JSON(answer);
                // The whole registration reply is wrapped and passed to the activity, which
                // decides how to sign the user in.
                getContext().authenticate(json);
            }

            @Override
            public void onError(String error, int code) {
                if (error != null) {
                    Garnetix.showToast(error);
                }
            }
        };
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard that the focused code field may have opened, so it does not stay
        // up over the next screen.
        Garnetix.hideKeyboard(getActivity());
    }

    @Override
    public void captchaSuccess() {
        // After a successful captcha the fragment leaves this screen through the activity's normal
        // back handling.
        getContext().onBackPressed();
    }

    @Override
    public void captchaFailure() {

    }
}
