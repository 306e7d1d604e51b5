/*
 * OkHttp interceptor that, when a token is stored, rewrites each outgoing request's URL to carry
 * the device language and the token as query parameters, then passes the request on down the
 * chain.
 */
package net.garnetix.data.network.interceptor;

import java.io.IOException;
import java.util.Locale;

import net.garnetix.preferences.Preferences;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Адд токен
 *
 */
public class AuthInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        String token = Preferences.getInstance().getToken();
        String language = Locale.getDefault().getLanguage();

        // Without a token the request goes on unchanged, so no lang parameter is added either;
        // with one, a URL ending in ?a=1 becomes ?a=1&lang=en&token=<token>.
        if (token != null) {
            HttpUrl url = request.url().newBuilder()
                    .addQueryParameter("lang", language)
                    .addQueryParameter("token", token).build();
            request = request.newBuilder().url(url).build();
        }

        return chain.proceed(request);
    }
}
