/*
 * Lets the user set a new password after recovery and then signs them in. A save click checks the
 * two fields locally, then posts the confirmation code, phone and new password built by
 * restoreParams. A successful answer goes to LoginActivity.authenticate, and the back stack is
 * cleared. The confirm_code and phone arguments must be supplied by the screen that opens this
 * one.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends ChildFragment implements View.OnClickListener {
    private EditText newPassword, repeatPassword;
    private View view;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.new_password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_password, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newPassword = (EditText) view.findViewById(R.id.new_password);
        repeatPassword = (EditText) view.findViewById(R.id.repeat_password);
        ((Button) view.findViewById(R.id.save_password)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_password) {
            // The local checks run before any request: fewer than six characters is refused
            // ("abcde" fails, "abcdef" passes), and then the repeat must match exactly.
            if (newPassword.getText().toString().length() < 6) {
                Garnetix.showToast("Минимальная длина 6 символов");
                return;
            }
            if (!repeatPassword.getText().toString().equals(newPassword.getText().toString())) {
                Garnetix.showToast("Пароли не соответствуют");
                return;
            }
            // The request reaches the server only after both local checks have passed.
            new MultiPartQuery(Queries.passwordRecovery(), getContext(), savePhone, restoreParams(), "Обработка").execute();
        }
    }

    private final HttpResponseListener savePhone = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject answer) throws JSONException {
            JSON json = new JSON(answer);
            ((LoginActivity) getContext()).authenticate(json);
            // Clearing after authenticate removes the whole recovery chain, so back cannot return
            // to these screens.
            getContext().clearBackStack();
        }

        @Override
        public void onError(String message, int code) {
            // An error without a message is ignored and nothing is shown.
            if (message != null) {
                Garnetix.showToast(message);
            }
        }
    };

    /**
     * Builds the multipart body with fields key, number and password; the values come from the
     * arguments and from the password field at click time.
     */
    public HttpEntity restoreParams() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("key", getArguments().getString("confirm_code"));
        builder.addTextBody("number", getArguments().getString("phone"));
        builder.addTextBody("password", newPassword.getText().toString());
        return builder.build();
    }
}
