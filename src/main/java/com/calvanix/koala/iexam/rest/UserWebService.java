/*
 * Declares the Retrofit calls for accounts: registration, password login, logon by an external
 * account type, password change and reset, logout, profile updates, file upload, feedback and
 * action logs. Calls that act on a logged-in session put the access token in the URL path.
 * Registration, login and reset are keyed by username instead, and logonAs by type and openid,
 * because no token exists yet.
 */
package com.calvanix.koala.iexam.rest;

import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface UserWebService
{
    @FormUrlEncoded
    @POST("/user/{username}")
    public WebServiceResult register(@Path("username") String username, @Field("password") String password, @Field("realname") String realname, @Field("telephone") String telephone, @Field("email") String mail);

    /**
     * The password travels as a query parameter of a GET, not in a form body.
     */
    @GET("/user/{username}")
    public WebServiceResult login(@Path("username") String username, @Query("password") String password);

    /**
     * The type number picks the logon route in the path, and the profile values go in the query
     * string.
     */
    @GET("/user/logonas/{type}")
    public WebServiceResult logonAs(@Path("type") int type, @Query("openid") String openid, @Query("nickname") String nickname, @Query("gender") String gender, @Query("district") String district, @Query("occupation") String occupation, @Query("portrait") String portrait);

    @FormUrlEncoded
    @PUT("/user/passwd/{token}")
    public WebServiceResult changePassword(@Path("token") String accessToken, @Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

    /**
     * Logout is a DELETE on the token's own resource.
     */
    @DELETE("/user/{token}")
    public WebServiceResult logout(@Path("token") String accessToken);

    /**
     * Multipart request: the TypedFile gives both the bytes and the content type of the part named
     * file.
     */
    @Multipart
    @POST("/user/upload/{token}")
    public WebServiceResult uploadFile(@Path("token") String accessToken, @Part("file") TypedFile portrait);

    /**
     * Changes one profile field per call, naming the field and its new value as two form fields.
     */
    @FormUrlEncoded
    @PUT("/user/info/{token}")
    public WebServiceResult updateInfo(@Path("token") String accessToken, @Field("field") String fieldName, @Field("value") String fieldValue);

    @FormUrlEncoded
    @POST("/user/feedback/{token}")
    public WebServiceResult submitFeedback(@Path("token") String accessToken, @Field("feedback") String feedback);

    @FormUrlEncoded
    @POST("/user/action_log/{token}")
    public WebServiceResult saveActionLog(@Path("token") String accessToken, @Field("time") String strTime, @Field("action") String strAction, @Field("details") String details);

    /**
     * Reset takes two steps: this GET starts a reset for the username, and resetPwd below then
     * sends the verification code along with the new password.
     */
    @GET("/user/resetpwd/{username}")
    public WebServiceResult requestResetPwd(@Path("username") String username);

    @FormUrlEncoded
    @POST("/user/resetpwd/{username}")
    public WebServiceResult resetPwd(@Path("username") String username, @Field("verifyCode") String verifyCode, @Field("newPassword") String newPassword);
}
