/*
 * Builds the two Retrofit service proxies, one per server base URL, inside a lazily created
 * singleton. Both clients get the same timeouts, two interceptors and a cookie jar. Both also
 * share one Gson setup, so an endpoint behaves the same whichever service declares it. Callers
 * reach the proxies only through the getters, and the first getInstance call does all the setup.
 */
package net.garnetix.data.network;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import net.garnetix.Garnetix;
import net.garnetix.data.network.interceptor.AuthInterceptor;
import net.garnetix.data.network.interceptor.UserAgentInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public final class RetrofitManager {

    /**
     * Measured in seconds, and used for both connect and read timeouts.
     */
    private static final int TIME_OUT = 15;
    private static RetrofitManager INSTANCE;

    /**
     * Creates the manager on the first call and reuses it afterwards. There is no lock around the
     * null check.
     */
    public static RetrofitManager getInstance() {
        if (INSTANCE == null) INSTANCE = new RetrofitManager();
        return INSTANCE;
    }

    private final BeautyService mBeautyService;
    private final AuthService mAuthService;

    public AuthService getAuthService() {
        return mAuthService;
    }

    public BeautyService getBeautyService() {
        return mBeautyService;
    }

    /**
     * Builds the beauty and auth Retrofit instances separately, each with its own OkHttpClient and
     * Gson from the provider methods. Both base URLs pass through Garnetix.serverUrl first.
     */
    private RetrofitManager() {
        final Retrofit beautyRetrofit = new Retrofit.Builder()
                .baseUrl(Garnetix.serverUrl("https://beauty.service.example/api/"))
                .client(provideOkHttpClient(provideHttpLoggingInterceptor()))
                .addConverterFactory(GsonConverterFactory.create(provideGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        final Retrofit authRetrofit = new Retrofit.Builder()
                .baseUrl(Garnetix.serverUrl("https://auth.service.example/api/"))
                .client(provideOkHttpClient(provideHttpLoggingInterceptor()))
                .addConverterFactory(GsonConverterFactory.create(provideGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        // Creates the proxies once. Every later getter call returns these same objects.
        this.mBeautyService = beautyRetrofit.create(BeautyService.class);
        this.mAuthService = authRetrofit.create(AuthService.class);

    }

    /**
     * Application interceptors run in the order they are added, so AuthInterceptor sees each
     * request before UserAgentInterceptor. A new CookieStorage is created for each client.
     */
    private OkHttpClient provideOkHttpClient(HttpLoggingInterceptor interceptor) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
        client.readTimeout(TIME_OUT, TimeUnit.SECONDS);
        client.addInterceptor(new AuthInterceptor());
        client.addInterceptor(new UserAgentInterceptor());
        client.cookieJar(new CookieStorage());
        return client.build();
    }

    private HttpLoggingInterceptor provideHttpLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Timber.d(message));
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        return logging;
    }

    private Gson provideGson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }
}
