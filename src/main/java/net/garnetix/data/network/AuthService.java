/*
 * Declares the Retrofit contract for the auth server: phone checks, activation, social tokens,
 * captcha, mobile codes, device tokens and login types. Each method returns an RxJava type, so a
 * request starts only when it is subscribed. Most methods send the token as the Authorization
 * header. The device token and login types calls have no token argument, and methods marked @Url
 * take their target from the caller rather than from a fixed path.
 */
package net.garnetix.data.network;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import net.garnetix.data.model.CheckNumberResponse;
import net.garnetix.data.model.EmptyResponse;
import net.garnetix.data.model.LoginTypesResponse;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.data.model.UserResponse;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface AuthService {

    /**
     * Sends number and type as form-encoded body fields, together with the Authorization header.
     */
    @FormUrlEncoded
    @POST("check/number/")
    Single<CheckNumberResponse> doCheckPhoneNumberApiCall(
            @Header("Authorization") String token,
            @Field("number") String number,
            @Field("type") String type);

    @FormUrlEncoded
    @POST("social/activation/")
    Single<UserResponse> doUserActivationApiCall(
            @Header("Authorization") String token,
            @Field("number") String number,
            @Field("key") String key,
            @Field("code") String code);

    @GET
    Observable<MobileCodeResponse> getMobileCodeApiCall(
            @Header("Authorization") String token,
            @Url String user_phone);

    /**
     * The captchaCode argument is likewise the whole request URL. The response body is mapped to
     * the empty model.
     */
    @GET
    Single<EmptyResponse> doSendCaptchaCodeApiCall(
            @Header("Authorization") String token,
            @Url String captchaCode);

    /**
     * The social_name value is substituted into the path, and access_token is added as a query
     * parameter.
     */
    @GET("social/{social_name}/")
    Single<UserResponse> addSocialTokenApiCall(
            @Header("Authorization") String token,
            @Path("social_name") String social_name,
            @Query("access_token") String access_token);

    /**
     * Posts each map entry as a form field to the URL the caller gives. This method takes no
     * Authorization header parameter.
     */
    @FormUrlEncoded
    @POST
    Completable doSendDeviceTokenApiCall(
            @Url String url,
            @FieldMap Map<String, String> params);

    /**
     * All four values go into the query string, and no Authorization header is sent.
     */
    @GET("login/types/")
    Single<LoginTypesResponse> getLoginTypes(
            @Query("country") String country,
            @Query("source") String source,
            @Query("version") String version,
            @Query("app") String app);
}
