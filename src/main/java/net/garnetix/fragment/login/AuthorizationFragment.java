/*
 * Collects a phone number, asks the server whether it is registered, and sends the user either to
 * the password screen or to registration. The PhoneField length listener enables the continue
 * button only while the entered length is valid, so a check is sent only for a number of
 * acceptable length. A click posts the digits-only phone through MultiPartQuery. The response
 * listener reads the registration flag and passes the phone, selected country code and national
 * number to the next fragment in a Bundle. All access to the host activity goes through
 * getContext, which casts it to LoginActivity.
 */
package net.garnetix.fragment.login;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.FormatUtils;
import net.garnetix.view.PhoneField;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationFragment extends Fragment implements View.OnClickListener {
    private Button buttonContinue;
    private PhoneField login;
    private View view;
    private Toolbar toolbar;

    @Override
    public void onResume() {
        super.onResume();
        setToolbar();
    }

    private void setToolbar() {
        // The toolbar belongs to the host activity, so it is made visible before it is styled.
        getContext().showToolbar();
        toolbar = getContext().getToolbar();
        toolbar.setTitle(R.string.phone);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login_auth, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up from the root that onCreateView kept in the view field.
        login = (PhoneField) view.findViewById(R.id.phone_input);
        login.setLengthListener(createLengthListener());
        login.requestFocus();
        login.hideLabel(true);
        Garnetix.showKeyboard(getActivity());
        buttonContinue = (Button) view.findViewById(R.id.btn_continue);
        buttonContinue.setOnClickListener(this);
    }

    /**
     * Ties the continue button's enabled state to PhoneField's own length validation, so the
     * button tracks every valid or invalid report.
     */
    private PhoneField.ValidationLengthListener createLengthListener() {
        return new PhoneField.ValidationLengthListener() {
            @Override
            public void onValidLength() {
                buttonContinue.setEnabled(true);
            }

            @Override
            public void onInvalidLength() {
                buttonContinue.setEnabled(false);
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            checkUser();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Garnetix.hideKeyboard(getContext());
    }

    /**
     * Only the digits of the formatted phone go to the server; the last argument is the progress
     * text shown while the request runs.
     */
    private void checkUser() {
        new MultiPartQuery(
                Queries.userCheck(),
                getContext(),
                createCheckListener(),
                POST.checkParams(FormatUtils.getDigitPhone(login.getPhone())),
                Garnetix.getStr(R.string.phone_checking)).execute();
    }

    private HttpResponseListener createCheckListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // A registration value of "0" in data sends the user to registration; any other
                // value leads to the password step.
                if (new JSON(answer.getJSONObject("data")).getString("registration").equals("0")) {
                    register();
                } else {
                    // The chosen country is persisted in Preferences before leaving this screen.
                    Preferences.getInstance().setCheckedCountry(login.getCheckedCountryCode());
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", login.getPhone());
                    bundle.putString("country_code", login.getCheckedCountryCode());
                    bundle.putString("phone_number_without_code", login.getPhoneWithoutCode());
                    getContext().setFragmentWithoutTransition(new AuthorizationPasswordFragment(), bundle, true);
                }
            }

            @Override
            public void onError(String message, int code) {
                // Error code 22 also leads to registration, and the message toast is shown for
                // every error code, including 22.
                if (code == 22) {
                    register();
                }
                Garnetix.showToast(message);
            }
        };
    }

    /**
     * Builds the same three arguments as the password branch, so either next screen receives the
     * phone, country code and national number.
     */
    private void register() {
        Bundle bundle = new Bundle();
        bundle.putString("phone", login.getPhone());
        bundle.putString("country_code", login.getCheckedCountryCode());
        bundle.putString("phone_number_without_code", login.getPhoneWithoutCode());
        getContext().setFragmentWithoutTransition(new RegistrationFragment(), bundle, true);
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }
}
