/*
 * Collects a first name, last name, optional email and password for the phone number passed in the
 * arguments, then moves on to ConfirmPhoneFragment. Pressing the registration button validates the
 * fields and, only when every check passes, opens SmsAcceptDialog for that phone. A result with
 * request code 777 calls PhoneChecker to check the registration. Its success callback, a
 * CAPTCHA_SUCCESS result and captchaSuccess all lead to showConfirmFragment, which reads the field
 * values again. The view fields are bound in onActivityCreated, so every later method needs that
 * to have run first.
 */
package net.garnetix.fragment.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.dialog.CaptchaDialog;
import net.garnetix.dialog.SmsAcceptDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.PhoneChecker;

public class RegistrationFragment extends ChildFragment implements View.OnClickListener,
        CaptchaFragment.CaptchaListener {
    private TextInputLayout lastNameField;
    private TextInputLayout nameField;
    private TextInputLayout passwordField;
    private View fragmentView;
    private CheckBox accept;
    private String phone;
    private TextInputLayout emailField;

    @Override
    public LoginActivity getContext() {
        // The cast throws if the host is any activity other than LoginActivity; once detached,
        // getActivity returns null and so does this.
        return (LoginActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again each time this fragment comes back to
        // the foreground.
        getContext().setCurrentTitle(Garnetix.getStr(R.string.account_registration));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_login_registration, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The phone is kept for the SMS dialog, the PhoneChecker call and the confirm screen;
        // getArguments must be non-null here or this line throws.
        phone = getArguments().getString("phone");
        nameField = fragmentView.findViewById(R.id.name_field);
        lastNameField = fragmentView.findViewById(R.id.last_name_field);
        emailField = fragmentView.findViewById(R.id.email_field);
        passwordField = fragmentView.findViewById(R.id.password_field);

        nameField.requestFocus();
        Garnetix.showKeyboard(getContext());

        // The agreement text is HTML built from a string resource, with the string looked up for
        // the accent colour resource passed in as its format argument.
        fragmentView.findViewById(R.id.agreement_text).setOnClickListener(this);
        ((TextView) fragmentView.findViewById(R.id.agreement_text)).setText(Html.fromHtml(Garnetix.getStr(R.string.i_accept_conditions, Garnetix.getStr(R.color.theme_accent_2))));
        fragmentView.findViewById(R.id.registration_button).setOnClickListener(this);
    }

    private void register() {
        // Sends the stored phone, the combined name and the raw password text. The lambda moves on
        // to the confirm screen, and this fragment is also handed over; it implements
        // CaptchaListener, whose captchaSuccess does the same.
        new PhoneChecker(getContext(), getChildFragmentManager()).checkPhoneRegistration(phone, createName(), passwordField.getEditText().getText().toString(), () -> {
            showConfirmFragment();
        },this);
    }

    private boolean testEmail() {
        String s = emailField.getEditText().getText().toString();
        // matches() needs the whole text to fit the pattern, not just a part of it.
        if (!FormatUtils.EMAIL_ADDRESS_PATTERN.matcher(s).matches()) {
            showError(Garnetix.getStr(R.string.error_incorrect_email_input), emailField);
            return false;
        }
        // Clears an error left from an earlier failed attempt once the email is valid.
        emailField.setErrorEnabled(false);
        return true;
    }

    private void showError(String errorMessage, TextInputLayout targetField) {
        targetField.setError(errorMessage);
        targetField.setErrorEnabled(true);
    }

    private void showDialog() {
        // Nothing is opened while any field fails; the failing field already shows its error.
        if (!testInputData()) return;
        SmsAcceptDialog dialog = new SmsAcceptDialog();
        Bundle b = new Bundle();
        b.putString("phone", phone);
        dialog.setArguments(b);
        dialog.show(getChildFragmentManager(), SmsAcceptDialog.class.getSimpleName());
    }

    /**
     * Email is optional: it is checked only when non-empty, so an empty email passes and is later
     * sent as an empty string. Checks run in the order email, name, last name, password and stop
     * at the first failure, so fields after it keep their previous error state.
     */
    private boolean testInputData() {
        if (!emailField.getEditText().getText().toString().isEmpty()) {
            if (!testEmail()) return false;
        }
        if (!testName()) return false;
        if (!testLastName()) return false;
        if (!testPassword()) return false;

        return true;
    }

    private boolean testName() {
        if (nameField.getEditText().getText().toString().isEmpty()) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), nameField);
            return false;
        }
        nameField.setErrorEnabled(false);
        return true;
    }

    /**
     * Empty text gets the generic empty-field error; otherwise fewer than 6 characters fails with
     * a fixed minimum-length message. For example, length 5 fails and length 6 passes.
     */
    private boolean testPassword() {
        if (passwordField.getEditText().getText().toString().isEmpty()) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), passwordField);
            return false;
        }
        if (passwordField.getEditText().getText().toString().length() < 6) {
            showError("Минимальная длина 6 символов", passwordField);
            return false;
        }
        passwordField.setErrorEnabled(false);
        return true;
    }

    private boolean testLastName() {
        if (lastNameField.getEditText().getText().toString().isEmpty()) {
            showError(Garnetix.getStr(R.string.error_field_must_not_be_empty), lastNameField);
            return false;
        }
        lastNameField.setErrorEnabled(false);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These are two separate ifs matched on requestCode alone; resultCode and data are not
        // read.
        if (requestCode == CaptchaDialog.CAPTCHA_SUCCESS) {
            showConfirmFragment();
        }

        if (requestCode == 777) {
            register();
        }
    }

    private void showConfirmFragment() {
        // Values are read from the fields at call time, so edits made after validation are carried
        // over. country_code and phone_number_without_code are passed through from this fragment's
        // own arguments.
        Bundle b = new Bundle();
        b.putString("phone", phone);
        b.putString("name", createName());
        b.putString("email", emailField.getEditText().getText().toString());
        b.putString("password", passwordField.getEditText().getText().toString());
        b.putString("country_code", getArguments().getString("country_code"));
        b.putString("phone_number_without_code", getArguments().getString("phone_number_without_code"));
        getContext().setFragment(new ConfirmPhoneFragment(), b, true);
    }

    /**
     * Joins first and last name with one space and leaves the space out when the last name is
     * empty. Name X with last name Y gives "X Y", and name X alone gives "X".
     */
    private String createName() {
        String name = nameField.getEditText().getText().toString();
        if (!lastNameField.getEditText().getText().toString().isEmpty()) {
            name += " " + lastNameField.getEditText().getText().toString();
        }
        return name;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the showKeyboard call made in onActivityCreated.
        Garnetix.hideKeyboard(getContext());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.registration_button) {
            showDialog();
        }
    }

    @Override
    public void captchaSuccess() {
        showConfirmFragment();
    }

    @Override
    public void captchaFailure() {

    }
}
