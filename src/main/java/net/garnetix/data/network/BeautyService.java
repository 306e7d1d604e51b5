/*
 * Declares the Retrofit contract for the beauty server: app state notices and user bonuses,
 * balance, discounts, operations, company and user info. Each call carries the token as the
 * Authorization header and returns an RxJava type, so a request starts only when it is subscribed.
 * Completable methods report only success or failure, and Single methods map the JSON body to a
 * response model.
 */
package net.garnetix.data.network;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Map;

import net.garnetix.data.model.CompanyInfoResponse;
import net.garnetix.data.model.OperationResponse;
import net.garnetix.data.model.UserBalanceResponse;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.data.model.UserDiscountResponse;
import net.garnetix.data.model.UserInfoResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface BeautyService {

    /**
     * The response body is not parsed, and only success or failure reaches the subscriber.
     */
    @GET("app/background/")
    Completable doAppInBackgroundApiCall(
            @Header("Authorization") String token);

    @GET("app/active/")
    Completable doAppInForegroundApiCall(
            @Header("Authorization") String token);


    @GET("user/bonuses/")
    Single<UserBonusesResponse> getUserBonusesApiCall(@Header("Authorization") String token);

    /**
     * Each queryMap entry is added to the query string as a parameter, using the caller's keys.
     */
    @GET("user/bonus_operations/")
    Single<OperationResponse> getBonusOperationsApiCall(@Header("Authorization") String token, @QueryMap Map<String, String> queryMap);

    @GET("user/balance/")
    Single<UserBalanceResponse> getUserBalanceApiCall(@Header("Authorization") String token);

    @GET("user/balance_operations/")
    Single<OperationResponse> getBalanceOperationsApiCall(@Header("Authorization") String token, @QueryMap Map<String, String> queryMap);

    @GET("user/discount/")
    Single<UserDiscountResponse> getUserDiscountsApiCall(@Header("Authorization") String token);

    /**
     * Posts company_id as a form field to the URL the caller gives, even though the method name
     * says get.
     */
    @FormUrlEncoded
    @POST
    Single<CompanyInfoResponse> getCompanyInfoApiCall(
            @Header("Authorization") String token,
            @Url String url,
            @Field("company_id") String companyId);

    @GET("user/info/")
    Single<UserInfoResponse> getUserInfoApiCall(@Header("Authorization") String token);
}
