/*
 * Shows a web page whose address comes from the "link" argument. The host toolbar is hidden while
 * this is resumed and shown again on pause, and links followed inside the page open in the same
 * WebView.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garnetix.R;

public class SimpleWebViewFragment extends ChildFragment {
    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_web_view, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebView webView = (WebView) fragmentView.findViewById(R.id.web_view);

        webView.computeScroll();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Returning true after loading the URL here keeps every navigation inside this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Requires arguments that contain "link".
        webView.loadUrl(getArguments().getString("link"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().getToolbar().setVisibility(View.VISIBLE);
    }
}
