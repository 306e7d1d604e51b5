/*
 * Runs a VK OAuth sign-in inside a WebView and reports the outcome to the calling activity through
 * setResult. The WebView client watches each navigation: a URL containing the denial marker
 * cancels, and the app-scheme redirect is parsed for a code or a token. A code finishes at once
 * with the code. A token loads a session page; because isAuthPerformed is now set, onPageFinished
 * injects script that passes the page HTML to the JavaScript bridge, which returns the text of the
 * first pre element as user data. Every result path uses the shared resultIntent, so
 * vk_need_confirm goes out with whichever result is set.
 */
package net.garnetix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garnetix.Garnetix;
import net.garnetix.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class VKLoginActivity extends Activity {

    /**
     * Set when the redirect arrives; before that, onPageFinished leaves pages alone, and after it
     * each finished page is scraped.
     */
    private boolean isAuthPerformed = false;

    /**
     * Shared by every setResult call, so extras added in one step stay on the later result.
     */
    Intent resultIntent = new Intent();

    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_login);

        webView = (WebView) findViewById(R.id.web_view);

        webView.setVisibility(View.VISIBLE);

        // JavaScript is needed both by the login page and by the javascript: URL injected in
        // onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new OAuthWebViewClient());
        // The name must match the HtmlViewer object that the injected script calls.
        webView.addJavascriptInterface(new OAuthJavascriptInterface(this), "HtmlViewer");

        loadUrl();
    }

    private void loadUrl() {
        try {
            webView.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_VK_CLIENT_ID&display=mobile&redirect_uri=https://auth.service.example/social/vk/?device=1&scope=email,offline&response_type=code&v=5.92");
        }
        catch (Exception e) {
            // If loading throws, the caller gets RESULT_CANCELED instead of a blank screen.
            cancel();
        }
    }

    private class OAuthWebViewClient extends WebViewClient {

        private static final String REDIRECT_URL = "garnetix://auth";
        private static final String CANCEL_REQUEST = "user_denied";

        /**
         * Both overloads go through handleUrl: this one on older API levels, the request-based one
         * on N and later.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @RequiresApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        /**
         * Returns true only for the app redirect, so every other page keeps loading in the
         * WebView.
         */
        private boolean handleUrl(String url) {
            if (url != null && url.contains(CANCEL_REQUEST)) {
                cancel();
            }

            if (url != null && url.startsWith(REDIRECT_URL)) {

                Uri uri = Uri.parse(url.replace("#", "?"));

                String code = uri.getQueryParameter("code");
                String token = uri.getQueryParameter("token");

                isAuthPerformed = true;

                // True whenever a code is present, even if a token is also present.
                resultIntent.putExtra("vk_need_confirm", code != null);

                // A token takes precedence over a code; the result is set later by showHTML.
                if (token != null) {
                    webView.loadUrl(Garnetix.serverUrl("https://auth.service.example/api/user/session/"));
                }
                else if (code != null) {
                    resultIntent.putExtra("vk_code", code);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                else {
                    // A redirect with neither parameter ends as cancelled.
                    cancel();
                }

                // The redirect is handled here, so the WebView does not load the redirect URL itself.
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isAuthPerformed) {
                // Hides the raw session response while its HTML is read out.
                webView.setVisibility(View.INVISIBLE);
                webView.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        }
    }

    private class OAuthJavascriptInterface {
        private Context context;

        OAuthJavascriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // Runs on a WebView background thread, not the UI thread. If there is no pre element,
            // it returns without a result and the activity stays open.
            Document doc = Jsoup.parse(html);
            Element preElement = doc.getElementsByTag("pre").first();
            if (preElement == null) return;

            String jsonData = preElement.text();
            resultIntent.putExtra("vk_user_data", jsonData);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Used both for the user's denial and for load failures.
     */
    private void cancel() {
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Detaching from the parent and clearing child views come before destroy; exceptions from
        // these steps, such as a missing parent, are ignored.
        webView.destroyDrawingCache();
        webView.stopLoading();
        webView.clearCache(false);
        webView.clearHistory();
        try {
            ((ViewGroup) webView.getParent()).removeView(webView);
        } catch (Exception err) {
            // ignore
        }
        try {
            webView.removeAllViews();
        } catch (Exception err) {
            // ignore
        }
        webView.destroy();
        System.gc();
        super.onDestroy();
    }
}
