/*
 * Shows the phone-number step of the login flow and forwards a valid number to a presenter that
 * checks it with the server. The fragment creates and attaches its own PhonePresenter in onCreate,
 * binds the PhoneView and continue button in onCreateView, asks the presenter for dialing codes in
 * onActivityCreated, and detaches it in onDestroy. The presenter calls back through PhoneMvpView
 * to fill the code list or to replace this fragment with a captcha or confirmation screen. Both of
 * those screens receive the code given to newInstance.
 */
package net.garnetix.ui.welcome.phone;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.data.model.MobileCode;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.custom.view.PhoneView;
import net.garnetix.ui.welcome.captcha.CaptchaFragment;
import net.garnetix.ui.welcome.confirmation.ConfirmationFragment;

public class PhoneFragment extends BaseMvpFragment implements PhoneMvpView {

    private static final String ARGUMENT_CODE = "ARGUMENT_CODE";

    PhoneView mPhoneView;

    private PhonePresenter<PhoneMvpView> mPresenter;

    /**
     * The code is kept in the arguments bundle rather than a field, so it survives the fragment
     * being recreated; it is read back only when leaving for the next screen.
     */
    public static PhoneFragment newInstance(String code) {
        Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_CODE, code);
        PhoneFragment fragment = new PhoneFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getContext is overridden below to cast the activity, so it is null whenever the fragment
        // is not attached.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.phone));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaching here, before onCreateView, means the presenter already exists by the time the
        // click listener can first fire.
        mPresenter = new PhonePresenter<>();
        mPresenter.onAttach(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_phone, container, false);
        bindView(view);
        setUp();
        return view;
    }

    private void bindView(View view) {
        mPhoneView = view.findViewById(R.id.view_phone);

        view.findViewById(R.id.btn_continue).setOnClickListener(v -> {
            // Input that fails validate is dropped here, and no request is made.
            if (mPhoneView.validate())
                mPresenter.onContinueClick(mPhoneView.getPhoneNumber());
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    private void setUp() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has bound mPhoneView, which updateView needs if the presenter
        // loads codes.
        mPresenter.init();
    }

    /// MVP
    @Override
    public void updateView(List<MobileCode> mobileCodes) {
        mPhoneView.setCodes(mobileCodes);
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    @Override
    public void openConfirmationFragment(String phoneNumber) {
        if (getContext() != null) {
            Bundle arguments = getArguments();
            // Without arguments nothing is opened, and the user stays on this screen.
            if (arguments != null) {
                String code = arguments.getString(ARGUMENT_CODE);
                getContext().setFragmentWithoutTransition(ConfirmationFragment.newInstance(phoneNumber, code), null, true);
            }
        }
    }

    @Override
    public void openCaptchaFragment(String captchaUrl, String callback) {
        if (getContext() != null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                String code = arguments.getString(ARGUMENT_CODE);
                // The presenter passes only captcha data, so the number is read again from the
                // view.
                String phoneNumber = mPhoneView.getPhoneNumber();
                getContext().setFragmentWithoutTransition(CaptchaFragment.newInstance(phoneNumber, code, captchaUrl, callback), null, true);
            }
        }
    }
}
