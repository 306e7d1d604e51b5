package net.garnetix.data.network.interceptor;

import android.os.Build;

import java.io.IOException;

import net.garnetix.Garnetix;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the app's User-Agent with every Retrofit call, in the form MultiPartQuery uses for the
 * other requests: "<app version>: <system http agent>", e.g. "5 (1.10): Dalvik/2.1.0 (Linux; U;
 * Android 9; Pixel 3 Build/PQ3A)". Where the system gives no agent, the Android release and the
 * device model stand in for it.
 */
public class UserAgentInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already set, so exactly one is sent.
        Request request = chain.request().newBuilder()
                .header("User-Agent", buildUserAgent())
                .build();
        return chain.proceed(request);
    }

    private static String buildUserAgent() {
        String agent = System.getProperty("http.agent");
        if (agent == null || agent.isEmpty()) {
            // The model text is not checked here; asciiOnly below cleans it.
            agent = "Android " + Build.VERSION.RELEASE + "; " + Garnetix.getModel();
        }
        return asciiOnly(Garnetix.getAppVersion() + ": " + agent);
    }

    /**
     * OkHttp refuses header values with characters outside printable ASCII; a device model can
     * hold such characters, so they are replaced with '?'.
     */
    private static String asciiOnly(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // e.g. a model "Téléphone" becomes "T?l?phone"; tab and DEL are replaced too.
            builder.append(c >= 0x20 && c < 0x7f ? c : '?');
        }
        return builder.toString();
    }
}
