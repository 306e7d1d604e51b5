/*
 * Second login step: shows the phone passed from the number screen, takes a password and signs in,
 * or branches to password recovery. onActivityCreated reads the phone and its parts from the
 * arguments. A sign-in click posts the digits-only phone and the password, and a successful JSON
 * answer goes to LoginActivity.authenticate. The recovery link forwards the phone and its parts to
 * ConfirmMessageFragment. Only the title changes on resume, so the toolbar style set by the
 * earlier screen stays.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationPasswordFragment extends ChildFragment implements View.OnClickListener {

    private View view;
    private EditText password;
    private Toolbar toolbar;
    /**
     * The full phone as received under the "phone" argument; it is reduced to digits only when a
     * request is built.
     */
    private String login;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_authorization_password, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard is shown on entry and hidden again in onPause, the same pairing the number
        // screen uses.
        Garnetix.showKeyboard(getActivity());
        password = (EditText) view.findViewById(R.id.password);
        view.findViewById(R.id.sign_in_button).setOnClickListener(this);
        view.findViewById(R.id.remind_password).setOnClickListener(this);
        login = getArguments().getString("phone");
        // The heading shows the number rebuilt from its country code and national part, not the
        // raw phone string.
        String phoneNumber = FormatUtils.getUIPhoneNumber(
                getArguments().getString("country_code"),
                getArguments().getString("phone_number_without_code"));
        ((TextView) view.findViewById(R.id.phone_number)).setText(phoneNumber);
        password.requestFocus();
    }

    private HttpResponseListener createAuthResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {

                JSON json = new JSON(answer);

                // Success depends on the nested error having no message; when a message is present
                // it is shown as a toast and authenticate is not called.
                JSON error = new JSON(json.getString("error"));

                if (error.getString("message") == null) {
                    getContext().authenticate(json);
                } else {
                    Garnetix.showToast(error.getString("message"));
                }
            }

            @Override
            public void onError(String message, int code) {
                // Falls back to a local error string when no message is supplied.
                Garnetix.showToast(message != null ? message : getString(R.string.error_autorization));
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Both checks run on every click, but the ids differ, so at most one action fires.
        if (view.getId() == R.id.sign_in_button) {
            singIn();
        }

        if (view.getId() == R.id.remind_password) {
            showRemindFragment();
        }
    }

    private void singIn() {
        executeLoginQuery();
    }

    @Override
    public void onPause() {
        super.onPause();
        Garnetix.hideKeyboard(getContext());
    }

    private void showRemindFragment() {
        Bundle bundle = new Bundle();
        // The phone forwarded to the recovery screen drops its first character, while the country
        // code and national number are passed on unchanged.
        login = login.substring(1);
        bundle.putString("phone", login);
        bundle.putString("country_code", getArguments().getString("country_code"));
        bundle.putString("phone_number_without_code", getArguments().getString("phone_number_without_code"));
        getContext().setFragmentWithoutTransition(new ConfirmMessageFragment(), bundle, true);
    }

    private void executeLoginQuery() {
        // The password is sent exactly as typed, with no trimming or local length check.
        new MultiPartQuery(
                Queries.authorization(),
                getContext(),
                createAuthResponse(),
                POST.authParams(FormatUtils.getDigitPhone(login), password.getText().toString()),
                Garnetix.getStr(R.string.logging_in)).execute();
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }
}
