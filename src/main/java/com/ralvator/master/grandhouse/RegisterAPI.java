/*
 * Declares the form posts the app sends with Retrofit 1. Each method names its form fields and
 * takes a Callback that receives the raw Response, so callers read and parse the body themselves.
 * Calls return at once, and the callback runs later on the main thread. Every path is "/", so
 * which script answers depends only on the endpoint of the RestAdapter that created the proxy.
 */
package com.ralvator.master.grandhouse;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The PHP backend. Every endpoint given to setEndpoint is a whole script's address, so each
 * method posts its form to that address.
 */
public interface RegisterAPI {
    /**
     * RegActivity uses this call and reads the first line of the reply as a status word such as
     * SUCCESS or EXISTS.
     */
    @FormUrlEncoded
    @POST("/")
    void insertUser(@Field("name") String name, @Field("phone") String phone, @Field("password") String password,
                    @Field("regid") String regid, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void check_updation(@Field("version") String version, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void logon_user(@Field("phone") String phone, @Field("password") String password, @Field("regid") String regid,
                    Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void get_p_id(@Field("user_id") String user_id, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void fcm_php(@Field("user") String user, @Field("type") String type, @Field("message") String message,
                 Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void selct_firms(@Field("firm_id") String firm_id, @Field("user_id") String user_id, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void getwdata(@Field("user_id") String user_id, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void getwalletdatanew(@Field("user_id") String user_id, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void phone_no_validation(@Field("phone_code") String phone_code, Callback<Response> callback);

    /**
     * A JSONArray field is sent as the text of its toString, so the server receives all the ids as
     * one JSON string in a single field.
     */
    @FormUrlEncoded
    @POST("/")
    void selct_all_firms(@Field("firm_ids") JSONArray firm_ids, @Field("user_id") String user_id, @Field("p_id") String p_id,
                         Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void get_all_firms(@Field("user_id") String user_id, @Field("flag") String flag, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/")
    void s_status(@Field("user_id") String user_id, @Field("status") String status, @Field("message") String message,
                  Callback<Response> callback);

    /**
     * The amount and pin are sent as plain strings; this interface checks neither their format nor
     * their range.
     */
    @FormUrlEncoded
    @POST("/")
    void frds_transaction(@Field("to_phone") String to_phone, @Field("my_phone") String my_phone,
                          @Field("amount") String amount, @Field("pin") String pin, Callback<Response> callback);

    /**
     * Sends the same three fields, user, type and message, as fcm_php.
     */
    @FormUrlEncoded
    @POST("/")
    void insertModel(@Field("user") String user, @Field("type") String type, @Field("message") String message,
                     Callback<Response> callback);
}
