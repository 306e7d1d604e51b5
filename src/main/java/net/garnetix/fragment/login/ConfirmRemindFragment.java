/*
 * Confirms the code sent during password recovery. The phone to show and the phone to check both
 * come from the fragment arguments. Continue sends a non-empty code to the key-check query with
 * the purpose "recovery", and the fragment itself receives the reply. When data.check equals "1",
 * it switches to ChangePasswordFragment and passes the accepted code and the phone along. Retry
 * asks again through PhoneChecker with the type "recovery".
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.util.PhoneChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmRemindFragment extends ChildFragment
        implements View.OnClickListener, HttpResponseListener, CaptchaFragment.CaptchaListener {

    private View fragmentView;

    private EditText codeField;

    /**
     * Keeps the submitted code until the reply arrives, so the exact checked value is forwarded to
     * the password change screen.
     */
    private String key;
    private String phone;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.confirmation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_confirm_remind, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // "uiphone" is already formatted for display, unlike "phone", which is the value sent to
        // the server.
        String phoneNumber = getArguments().getString("uiphone");

        String codeSent = getString(R.string.sent_code_message, phoneNumber);
        ((TextView) fragmentView.findViewById(R.id.phone_hint)).setText(Html.fromHtml(codeSent));

        fragmentView.findViewById(R.id.retry_sent_code).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_continue).setOnClickListener(this);
        codeField = (EditText) fragmentView.findViewById(R.id.code_text);

        phone = getArguments().getString("phone");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry_sent_code) {
            PhoneChecker checker = new PhoneChecker(getContext(), getChildFragmentManager());
            checker.setType("recovery");
            // Reads the phone directly from the arguments rather than from the field. This
            // fragment is also passed as the captcha listener.
            checker.checkPhone(getArguments().getString("phone"), null, this);
        }

        // An empty code field makes continue do nothing, and no request is sent.
        if (v.getId() == R.id.btn_continue
                && !codeField.getText().toString().equals("")) {
            key = codeField.getText().toString();
            new MultiPartQuery(Queries.checkKey(), getContext(), this,
                    POST.checkKeyParam(phone, "recovery", key),
                    Garnetix.getStr(R.string.validating_phone))
                    .execute();
        }
    }

    @Override
    public void onAnswerReceived(JSONObject answer) throws JSONException {
        JSON json = new JSON(answer);
        // Only the string "1" in data.check counts as a match. Anything else shows a fixed toast
        // and keeps the user on this screen.
        if (json.getJSONObject("data").getString("check").equals("1")) {
            Bundle bundle = new Bundle();
            // ChangePasswordFragment receives the code under "confirm_code" and the phone under
            // "phone".
            bundle.putString("confirm_code", key);
            bundle.putString("phone", phone);
            getContext().setFragmentWithoutTransition(new ChangePasswordFragment(), bundle, true);
        } else
            Garnetix.showToast("Неправильный код");
    }

    @Override
    public void onError(String error, int errorCode) {
        if (error != null) {
            Garnetix.showToast(error);
        }
    }

    @Override
    public void captchaSuccess() {
        // A successful captcha on retry returns to the previous screen through the activity's back
        // handling.
        getContext().onBackPressed();
    }

    @Override
    public void captchaFailure() {

    }
}
