/*
 * Asks for the code sent to the user's phone, showing the number with a leading "+" in the prompt.
 * On continue, it passes the phone, the entered code and the code received from the captcha step
 * to the presenter. On success, the JSON built by the presenter goes to
 * LoginActivity.authenticate. The lifecycle matches the captcha screen: the presenter is attached
 * in onCreate and detached in onDestroy.
 */
package net.garnetix.ui.welcome.confirmation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.custom.HtmlTextView;
import net.garnetix.util.phoneformat.PhoneFormat;

public class ConfirmationFragment extends BaseMvpFragment implements ConfirmationMvpView {

    /**
     * Key strings equal those in CaptchaFragment, but they only index this fragment's own bundle
     * built by newInstance.
     */
    private static final String ARGUMENT_PHONE = "ARGUMENT_PHONE";
    private static final String ARGUMENT_CODE = "ARGUMENT_CODE";

    HtmlTextView mConfirmationTextView;
    AppCompatEditText mEditText;

    private ConfirmationPresenter<ConfirmationMvpView> mPresenter;

    /**
     * Obtained once when the fragment is constructed and used only to format the phone in setUp.
     */
    private PhoneFormat mPhoneFormat = PhoneFormat.getInstance();

    public static ConfirmationFragment newInstance(String phone, String code) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_PHONE, phone);
        args.putString(ARGUMENT_CODE, code);
        ConfirmationFragment fragment = new ConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.phone_confirmation));
            showKeyboard();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new ConfirmationPresenter<>();
        mPresenter.onAttach(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);
        bindView(view);
        setUp();
        return view;
    }

    private void bindView(View view) {
        mConfirmationTextView = (HtmlTextView) view.findViewById(R.id.tv_confirmation_title);
        mEditText = (AppCompatEditText) view.findViewById(R.id.et_code);
        // The entered code is trimmed but its case is kept; checking for an empty code is left to
        // the presenter.
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> {
            Bundle args = getArguments();
            if (args != null && mEditText.getText() != null) {
                String phone = args.getString(ConfirmationFragment.ARGUMENT_PHONE);
                String sentCode = args.getString(ConfirmationFragment.ARGUMENT_CODE);
                String enteredCode = mEditText.getText().toString().trim();
                mPresenter.onContinueClick(phone, enteredCode, sentCode);
            }
        });
    }

    /**
     * Builds the prompt from the formatted phone: if format returned "1 555 0100", the message
     * would get "+1 555 0100". Without arguments, neither the text nor the focus is set.
     */
    private void setUp() {
        Bundle args = getArguments();
        if (args != null) {
            String phone = args.getString(ARGUMENT_PHONE);
            phone = "+" + mPhoneFormat.format(phone);
            mConfirmationTextView.setHtmlText(getString(R.string.sent_code_message, phone));
            mEditText.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    /**
     * Does nothing while detached, since getContext is then null.
     */
    @Override
    public void openGarnetixActivity(JSON json) {
        if (getContext() != null) {
            getContext().authenticate(json);
        }
    }
}
