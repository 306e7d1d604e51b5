/*
 * Shows the welcome login screen and, once the presenter has fetched the allowed login types,
 * builds one button per received social type at runtime. Clicks go to the presenter, which calls
 * back into this view to start the matching sign-in flow. Google and VK results return through
 * onActivityResult under their request codes, while Facebook results go through the shared
 * CallbackManager to the callback registered on a hidden LoginButton. Tokens or user data are then
 * handed to the presenter, which ends by opening the phone screen or asking the hosting
 * LoginActivity to authenticate. The presenter is attached in onCreate and detached in onDestroy.
 */
package net.garnetix.ui.welcome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.fragment.login.AuthorizationFragment;
import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.VKLoginActivity;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.welcome.phone.PhoneFragment;

import timber.log.Timber;

public class WelcomeFragment extends BaseMvpFragment implements WelcomeMvpView {

    /**
     * Social type keys matched against the strings in the login-types list; any other string is
     * ignored by setSocialTypes.
     */
    private static final String VK = "vk";
    private static final String FACEBOOK = "facebook";
    private static final String GOOGLE = "google";

    // VK
    private final static int RC_SIGN_IN_VK = 1008;
    /**
     * Request codes let onActivityResult tell the Google result (1007) from the VK result (1008),
     * so the two must differ.
     */
    private static final int RC_SIGN_IN_GOOGLE = 1007;

    private WelcomePresenter<WelcomeMvpView> mPresenter;
    /**
     * Kept hidden; the visible Facebook button triggers it through performClick, so it exists only
     * after addBtnFacebook has run.
     */
    LoginButton mFacebookLoginButton;
    /**
     * Created in onCreate before any view is built, because setupFacebook registers its callback
     * with it and onActivityResult forwards every result to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Assigned only in setupGoogle, which runs only when a google type was received and an
     * activity was present.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Root view kept so showContent and hideContent can toggle the whole screen at once.
     */
    private View fragmentView;

    private LinearLayout socialTypesContainer;
    private TextView tvSocialTitle;
    private TextView tvDivider;
    private TextView btnPhone;

    /**
     * Arguments bundle is empty; nothing is read back from it.
     */
    public static WelcomeFragment newInstance() {
        Bundle args = new Bundle();
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaching here, before onCreateView, lets getLoginTypes there call hideContent on this
        // view.
        mPresenter = new WelcomePresenter<>();
        mPresenter.onAttach(this);
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            // getContext is overridden to return the hosting LoginActivity, so the toolbar call
            // goes to that activity.
            getContext().hideToolbar();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_welcome, container, false);
        bindView(fragView);
        fragmentView = fragView;
        // Issued each time the view is created, passing the checked country code as locale,
        // "android" as platform, the OS release string and the app id; the presenter hides content
        // until a response or error arrives.
        mPresenter.getLoginTypes(Preferences.getInstance().getCheckedCountryCode(),
                "android", Build.VERSION.RELEASE, Garnetix.getAppId());
        return fragView;
    }

    private void bindView(View view) {
        view.findViewById(R.id.tv_term_of_use)
                .setOnClickListener(v -> mPresenter.onTermsOfUseClick());

        // Phone button visibility is left to the layout until showBtnPhone is called.
        btnPhone = (TextView) view.findViewById(R.id.btn_phone);
        btnPhone.setOnClickListener(v -> mPresenter.onPhoneClick());
        tvSocialTitle = (TextView) view.findViewById(R.id.tv_social_title);
        tvDivider = (TextView) view.findViewById(R.id.tv_divider);
        socialTypesContainer = (LinearLayout) view.findViewById(R.id.social_types_container);
    }

    @Override
    public void setSocialTypes(List<String> socialTypes) {
        // A null or empty list changes nothing, so the social title and divider keep their layout
        // visibility.
        if (socialTypes == null || socialTypes.size() == 0) {
            return;
        }
        tvSocialTitle.setVisibility(View.VISIBLE);
        // Buttons are appended in list order and a repeated type adds a second button; for example
        // ["google","vk"] puts Google above VK.
        for (String type : socialTypes) {
            switch (type) {
                case VK:
                    addBtnVk();
                    break;
                case GOOGLE:
                    addBtnGoogle();
                    break;
                case FACEBOOK:
                    addBtnFacebook();
                    break;
            }
        }
        // The divider appears only when the phone button is visible and a non-empty list was
        // received, which relies on the presenter calling showBtnPhone before setSocialTypes.
        if (btnPhone.getVisibility() == View.VISIBLE) {
            tvDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showContent() {
        fragmentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideContent() {
        fragmentView.setVisibility(View.GONE);
    }

    @Override
    public void showBtnPhone() {
        btnPhone.setVisibility(View.VISIBLE);
    }

    private void addBtnVk() {
        TextView vkBtn = new TextView(getContext());
        // Full width and fixed button height, with extra-large side margins, a medium top margin
        // and none at the bottom.
        LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dimenToInt(R.dimen.button_height));
        layPar.setMargins(dimenToInt(R.dimen.spacing_extra_large), dimenToInt(R.dimen.spacing_medium),
                dimenToInt(R.dimen.spacing_extra_large), 0);
        vkBtn.setLayoutParams(layPar);
        vkBtn.setBackgroundResource(R.drawable.bgr_vk_welcome);
        vkBtn.setGravity(Gravity.CENTER);
        vkBtn.setText(getString(R.string.welcome_vk_label));
        vkBtn.setTextSize(16f);
        vkBtn.setTextColor(Color.WHITE);
        vkBtn.setTypeface(vkBtn.getTypeface(), Typeface.BOLD);
        vkBtn.setOnClickListener(v -> mPresenter.onVkClick());
        socialTypesContainer.addView(vkBtn);
    }

    private void addBtnGoogle() {
        TextView vkBtn = new TextView(getContext());
        LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dimenToInt(R.dimen.button_height));
        layPar.setMargins(dimenToInt(R.dimen.spacing_extra_large), dimenToInt(R.dimen.spacing_medium),
                dimenToInt(R.dimen.spacing_extra_large), 0);
        vkBtn.setLayoutParams(layPar);
        vkBtn.setBackgroundResource(R.drawable.bgr_google_welcome);
        vkBtn.setGravity(Gravity.CENTER);
        vkBtn.setText(getString(R.string.welcome_google_label));
        vkBtn.setTextSize(16f);
        vkBtn.setTextColor(Color.WHITE);
        vkBtn.setTypeface(vkBtn.getTypeface(), Typeface.BOLD);
        vkBtn.setOnClickListener(v -> mPresenter.onGoogleClick());
        socialTypesContainer.addView(vkBtn);
        // The Google client is built only together with its button, which is the path that leads
        // to openGoogleAuthDialog.
        setupGoogle();
    }

    private void addBtnFacebook() {
        // This frame holds both the styled button and the hidden LoginButton so they take a single
        // slot in the container.
        FrameLayout externalContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        externalContainer.setLayoutParams(frameLayout);

        TextView vkBtn = new TextView(getContext());
        LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dimenToInt(R.dimen.button_height));
        layPar.setMargins(dimenToInt(R.dimen.spacing_extra_large), dimenToInt(R.dimen.spacing_medium),
                dimenToInt(R.dimen.spacing_extra_large), 0);
        vkBtn.setLayoutParams(layPar);
        vkBtn.setBackgroundResource(R.drawable.bgr_fb_welcome);
        vkBtn.setGravity(Gravity.CENTER);
        vkBtn.setText(getString(R.string.welcome_fb_label));
        vkBtn.setTextSize(16f);
        vkBtn.setTextColor(Color.WHITE);
        vkBtn.setTypeface(vkBtn.getTypeface(), Typeface.BOLD);
        vkBtn.setOnClickListener(v -> mPresenter.onFacebookClick());
        // The SDK button stays GONE; it exists so performClick can start the Facebook login with
        // the callback and permissions set in setupFacebook.
        mFacebookLoginButton = new LoginButton(getContext());
        LinearLayout.LayoutParams facebookButtonLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimenToInt(R.dimen.button_height));
        facebookButtonLp.setMargins(dimenToInt(R.dimen.spacing_normal), dimenToInt(R.dimen.spacing_normal),
                dimenToInt(R.dimen.spacing_normal), 0);
        mFacebookLoginButton.setLayoutParams(facebookButtonLp);
        mFacebookLoginButton.setVisibility(View.GONE);
        externalContainer.addView(vkBtn);
        externalContainer.addView(mFacebookLoginButton);
        socialTypesContainer.addView(externalContainer);
        // Must run after mFacebookLoginButton is assigned above, since setupFacebook configures
        // that instance.
        setupFacebook();
    }

    private int dimenToInt(@DimenRes int dimenRes) {
        // getDimension returns pixels as a float and the cast truncates, so 47.9 becomes 47.
        return (int) getResources().getDimension(dimenRes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching lets the presenter's isViewAttached checks drop results that arrive after this
        // fragment is gone.
        mPresenter.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google result is parsed whatever the resultCode; a cancelled sign-in surfaces as an
        // ApiException in handleSignInResult.
        if (requestCode == RC_SIGN_IN_GOOGLE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        // VK data is read only on RESULT_OK.
        if (requestCode == RC_SIGN_IN_VK && resultCode == Activity.RESULT_OK) {
            handleVKLoginResult(data);
        }
        // Every result is also passed to the Facebook callback manager, which dispatches the
        // Facebook login outcome to the callback from setupFacebook.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which is only logged, leaving
            // the user on this screen.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                // Sends the ID token requested in setupGoogle under the google type.
                mPresenter.sendSocialTokenToServer(account.getIdToken(), GOOGLE);
            }
        } catch (ApiException e) {
            Timber.e(e);
        }
    }

    private void handleVKLoginResult(Intent data) {
        // Extras set by VKLoginActivity: when confirmation is needed the code goes to the phone
        // screen, otherwise the raw user JSON is parsed by the presenter.
        if (data.getBooleanExtra("vk_need_confirm", false)) {
            mPresenter.sendConfirmationCodeToServer(data.getStringExtra("vk_code"));
        } else {
            mPresenter.handleUserResponseData(data.getStringExtra("vk_user_data"));
        }
    }

    @Override
    public void openVkAuthDialog() {
        startVkServiceActivity();
    }

    @Override
    public void openOldAuthorization() {
        // getContext is null once the fragment is detached from its activity, in which case
        // navigation is skipped.
        if (getContext() != null) {
            getContext().setFragmentWithoutTransition(new AuthorizationFragment(), null, true);
        }
    }

    @Override
    public void openTermsOfUse() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the terms-of-use page in whichever app handles VIEW for this address.
        intent.setData(Uri.parse("https://booking-service.example/pages/terms_of_use"));
        startActivity(intent);
    }

    @Override
    public void openGoogleAuthDialog() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE);
    }

    @Override
    public void openFacebookAuthDialog() {
        // Simulates a tap on the hidden LoginButton, which starts the Facebook login.
        mFacebookLoginButton.performClick();
    }

    /**
     * Casts, so the fragment must be hosted by a LoginActivity; returns null while detached.
     */
    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    private void startVkServiceActivity() {
        startActivityForResult(
                new Intent(getContext(), VKLoginActivity.class),
                RC_SIGN_IN_VK);
    }

    @Override
    public void openGarnetixActivity(JSON json) {
        if (getContext() != null) {
            getContext().authenticate(json);
        }
    }

    private void setupFacebook() {
        // Binding the button to this fragment makes the login result arrive in this fragment's
        // onActivityResult, which forwards it to mCallbackManager.
        mFacebookLoginButton.setFragment(this);
        mFacebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        mFacebookLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token is sent under the facebook type; a cancel does nothing
                // and errors are only logged.
                mPresenter.sendSocialTokenToServer(loginResult.getAccessToken().getToken(),
                        FACEBOOK);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Timber.e(error);
            }
        });
    }

    private void setupGoogle() {
        // Without an activity the client stays null.
        if (getActivity() == null) {
            return;
        }
        // Requesting an ID token with the client id from Garnetix.getRequestIdToken makes the
        // returned account carry the token that handleSignInResult forwards.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Garnetix.getRequestIdToken())
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    @Override
    public void openPhoneFragment(String code) {
        if (getContext() != null) {
            // The code comes from the server response or from VK confirmation and is handed to the
            // phone screen.
            getContext().setFragmentWithoutTransition(PhoneFragment.newInstance(code), null, true);
        }
    }
}
