/*
 * Shows a payment page in a WebView and reports its outcome to a Callback found through
 * FragmentUtil. newInstance stores the URL in the arguments. onActivityCreated configures the
 * WebView and then hands the URL to the presenter, which passes it back through updateView to be
 * loaded. Each navigation is checked: a URL containing "success" but not "failure" reports
 * success, and any URL containing "failure" reports failure. In both cases the fragment pops
 * itself, but only when a callback exists. The presenter lives from onCreate to onDestroy, and the
 * WebView is created per view and destroyed in onDestroyView.
 */
package net.garnetix.fragment.multientry.prepayment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.util.FragmentUtil;

public class PrepaymentFragment extends BaseMvpFragment implements PrepaymentMvpView {

    private WebView mWebView;

    private PrepaymentPresenter<PrepaymentMvpView> mPresenter;

    private static final String ARGUMENT_URL = "ARGUMENT_URL";

    /**
     * The URL goes into the arguments Bundle, so it is still available if the fragment is
     * recreated.
     */
    public static PrepaymentFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_URL, url);
        PrepaymentFragment instance = new PrepaymentFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getContext is null while the fragment is detached, hence the guard before blanking the
        // title.
        if (getContext()!=null)
            getContext().setCurrentTitle("");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new PrepaymentPresenter<>();
        mPresenter.onAttach(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         mWebView = new WebView(getContext());
         return mWebView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView.computeScroll();
        mWebView.setWebViewClient(createPay());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setUp();
    }

    private WebViewClient createPay(){
        return new WebViewClient() {
            // Every branch returns false, so the WebView keeps loading the page itself. For
            // example, ".../pay/success" reports success, while ".../success?r=failure" takes the
            // failure branch. Without a callback, nothing is reported and the fragment stays open.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("success") && !url.contains("failure")) {
                    PrepaymentFragment.Callback callback = callback();
                    if (callback!=null) {
                        callback.onSuccessPay();
                        PrepaymentFragment.this.popBackStack();
                    }
                    return false;
                }
                if (url.contains("failure")) {
                    PrepaymentFragment.Callback callback = callback();
                    if (callback!=null) {
                        callback.onFailurePay();
                        PrepaymentFragment.this.popBackStack();
                    }
                    return false;
                }
                return false;
            }
        };
    }

    /**
     * With no arguments or an empty URL, the presenter is never called and the WebView stays
     * blank.
     */
    private void setUp() {
        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString(ARGUMENT_URL);
            if (!TextUtils.isEmpty(url)) {
                mPresenter.init(url);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWebView.destroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void updateView(String url) {
        // Empty URLs are ignored rather than loaded.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Nullable
    private Callback callback() {
        return FragmentUtil.getCallback(this, Callback.class);
    }

    public interface Callback {
        void onSuccessPay();
        void onFailurePay();
    }
}
