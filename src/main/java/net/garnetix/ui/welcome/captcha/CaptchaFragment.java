/*
 * Shows a captcha image whose URL comes from the fragment arguments and collects the user's
 * answer. The answer is appended to a callback URL that is handed to the presenter for submission.
 * The presenter is created and attached in onCreate and told to init in onActivityCreated, after
 * onCreateView has bound the views. It is detached in onDestroy. When the presenter reports
 * success, this fragment is replaced by the confirmation screen, which receives the phone and code
 * from the same arguments.
 */
package net.garnetix.ui.welcome.captcha;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.welcome.confirmation.ConfirmationFragment;

public class CaptchaFragment extends BaseMvpFragment implements CaptchaMvpView {

    /**
     * Bundle keys set by newInstance: phone and code are only forwarded to the confirmation
     * screen, captcha is the image source, and callback is the base URL for submission.
     */
    private static final String ARGUMENT_PHONE = "ARGUMENT_PHONE";
    private static final String ARGUMENT_CODE = "ARGUMENT_CODE";
    private static final String ARGUMENT_CAPTCHA = "ARGUMENT_CAPTCHA";
    private static final String ARGUMENT_CALLBACK = "ARGUMENT_CALLBACK";

    AppCompatEditText mEditText;
    ImageView mCaptchaImageView;

    private CaptchaPresenter<CaptchaMvpView> mPresenter;

    /**
     * Values go into a Bundle through setArguments rather than into fields, so the framework can
     * restore them when it recreates the fragment.
     */
    public static CaptchaFragment newInstance(String phone, String code, String captcha, String callback) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_PHONE, phone);
        args.putString(ARGUMENT_CODE, code);
        args.putString(ARGUMENT_CAPTCHA, captcha);
        args.putString(ARGUMENT_CALLBACK, callback);
        CaptchaFragment fragment = new CaptchaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getContext casts getActivity, so it is null while the fragment is detached, and the
        // toolbar and keyboard calls are skipped then.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.confirmation));
            showKeyboard();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new CaptchaPresenter<>();
        mPresenter.onAttach(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_captcha, container, false);
        bindView(view);
        setUp();
        return view;
    }

    private void bindView(View view) {
        mEditText = (AppCompatEditText) view.findViewById(R.id.et_code);
        mCaptchaImageView = (ImageView) view.findViewById(R.id.iv_captcha);
        // With callback "…?id=5" and input " ab12 ", the URL sent is "…?id=5&captcha=AB12",
        // because the input is trimmed and upper-cased. Nothing is sent if the arguments or the
        // callback are missing.
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> {
            Bundle args = getArguments();
            if (args != null && mEditText.getText() != null) {
                String callbackUrl = args.getString(CaptchaFragment.ARGUMENT_CALLBACK);
                String captcha = mEditText.getText().toString().trim().toUpperCase();
                if (callbackUrl != null) {
                    String url = callbackUrl + "&captcha=" + captcha;
                    mPresenter.onContinueClick(url);
                }
            }
        });
        // A tap on the image goes through the presenter back to updateView, which reloads the
        // captcha from the same URL.
        view.findViewById(R.id.iv_captcha).setOnClickListener(v -> {
            mPresenter.onCaptchaClick();
        });
    }

    private void setUp() {
        mEditText.requestFocus();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init leads to updateView, which writes into mCaptchaImageView, so it must run after
        // onCreateView has bound the views.
        mPresenter.init();
    }

    @Override
    public void updateView() {
        updateCaptcha();
    }

    /**
     * A missing or empty captcha string leaves the image view as it is.
     */
    private void updateCaptcha() {
        Bundle args = getArguments();
        if (args != null) {
            String captcha = args.getString(ARGUMENT_CAPTCHA);
            if (!TextUtils.isEmpty(captcha)) {
                // Disk and memory caching are both off, so each reload requests the image again
                // instead of reusing the earlier one.
                Glide.with(this)
                        .load(captcha)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .into(mCaptchaImageView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with onAttach in onCreate; results that arrive after this are dropped by the
        // presenter's isViewAttached checks.
        mPresenter.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Narrows the return type so callers can use LoginActivity methods; this assumes the host
     * activity is a LoginActivity.
     */
    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    @Override
    public void openConfirmationFragment() {
        if (getContext() != null) {
            Bundle args = getArguments();
            if (args != null) {
                String phone = args.getString(ARGUMENT_PHONE);
                String code = args.getString(ARGUMENT_CODE);
                // Phone and code are passed through unchanged; the captcha answer is not
                // forwarded.
                getContext().setFragmentWithoutTransition(ConfirmationFragment.newInstance(phone, code), null, true);
            }
        }
    }
}
