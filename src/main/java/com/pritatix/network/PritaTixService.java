/*
 * Declares the app's REST API for Retrofit. Each method maps to one HTTP call, and the synchronous
 * ones block until they return the JSON-parsed body. The spice requests in this package wrap these
 * methods so they run on RoboSpice worker threads. @Path values fill URL segments and @Query
 * values go into the query string. @Field values form a url-encoded body on methods marked
 * @FormUrlEncoded, while @Part values become multipart sections.
 */
package com.pritatix.network;

import com.pritatix.model.networkResult.AddCommentResult;
import com.pritatix.model.networkResult.AddPeopleResult;
import com.pritatix.model.networkResult.ApiResult;
import com.pritatix.model.networkResult.CreateGroupResult;
import com.pritatix.model.networkResult.CreatePhotoResult;
import com.pritatix.model.networkResult.DeleteCommentResult;
import com.pritatix.model.networkResult.DeletePeopleResult;
import com.pritatix.model.networkResult.EventLogResult;
import com.pritatix.model.networkResult.ForgotPasswordResult;
import com.pritatix.model.networkResult.GetGroupsResult;
import com.pritatix.model.networkResult.GetProfileResult;
import com.pritatix.model.networkResult.GroupInfoResult;
import com.pritatix.model.networkResult.LoginResult;
import com.pritatix.model.networkResult.MatchContactsResult;
import com.pritatix.model.networkResult.VerifyResult;

import retrofit.Callback;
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
import retrofit.mime.TypedString;

/**
 * Registered with the spice service in PritatixSpiceService.onCreate, and each request reaches it
 * through getService().
 */
public interface PritaTixService {

    /**
     * Expects either the phone pair or the email and password pair. LoginRequest sets one pair and
     * leaves the other null.
     */
    @POST("/users/login")
    @FormUrlEncoded
    LoginResult login(@Field("country_code") String countryCode, @Field("phone_no") String phoneNumber, @Field("email") String email, @Field("password") String password);

    @POST("/users/signup")
    @FormUrlEncoded
    ApiResult signUp(@Field("country_code") String countryCode, @Field("phone_no") String phoneNo);

    @POST("/users/resend_sms")
    @FormUrlEncoded
    ApiResult resendSMS(@Field("country_code") String countryCode, @Field("phone_no") String phoneNumber);

    /**
     * Confirms a phone number with the code sent to it. The same country code and phone pair
     * identify the user.
     */
    @POST("/users/verify")
    @FormUrlEncoded
    VerifyResult verify(@Field("country_code") String countryCode, @Field("phone_no") String phoneNumber, @Field("confirmation_code") String confirmationCode);

    /**
     * Despite its name, this calls /users/reset_password. The method named resetPassword calls a
     * different path.
     */
    @POST("/users/reset_password")
    @FormUrlEncoded
    ForgotPasswordResult forgotPassword(@Field("email") String email, @Field("country_code") String countryCode, @Field("phone_no") String phoneNo);

    /**
     * Sets a new password by phone, proven by a confirmation code. It is sent as a url-encoded
     * PUT.
     */
    @PUT("/users/change_password_by_phone")
    @FormUrlEncoded
    ApiResult resetPassword(@Field("country_code") String countryCode, @Field("phone_no") String phoneNumber, @Field("password") String password, @Field("confirmation_code") String confirmationCode);

    @GET("/users")
    GetProfileResult getProfile();

    @GET("/get_groups")
    GetGroupsResult getGroups();

    /**
     * Multipart, so each text value is its own TypedString part and the photo is a file part.
     */
    @Multipart
    @PUT("/users")
    UpdateUserResult updateUser(@Part("photo") TypedFile photo, @Part("method") TypedString method, @Part("name") TypedString name, @Part("email") TypedString email, @Part("notification") TypedString notification);

    /**
     * shortCodeJoin is sent as an int. AddPeopleRequest passes 1 or 0 and always sends "android"
     * for device_type.
     */
    @FormUrlEncoded
    @POST("/groups/{group_id}/people")
    AddPeopleResult addPeople(@Path("group_id") String groupId, @Field("user_id") String userId, @Field("phone") String phone, @Field("raw_phone") String rawPhone, @Field("email") String email, @Field("receipt") String receipt, @Field("device_type") String deviceType, @Field("short_code_join") int shortCodeJoin);

    /**
     * Every list argument is one form string. The server splits it.
     */
    @FormUrlEncoded
    @POST("/groups")
    CreateGroupResult createGroup(@Field("name") String name, @Field("users") String users, @Field("unregistered_users_phone_nos") String phones, @Field("unregistered_users_emails") String emails, @Field("raw_unregistered_users_phone_nos") String rawPhones, @Field("uuid") String uuid, @Field("type") String type);

    /**
     * Multipart upload. Numbers such as latitude, pending count and the selfie and flash flags are
     * sent as TypedString parts, so callers format them as text first.
     */
    @Multipart
    @POST("/groups/{group_id}/photos")
    CreatePhotoResult createPhoto(@Path("group_id") String groupId, @Part("uuid") TypedString uuid, @Part("latitude") TypedString latitude, @Part("longitude") TypedString longitude, @Part("date_taken") TypedString dateTaken, @Part("photo") TypedFile photo, @Part("method") TypedString method, @Part("pending_count") TypedString pendingCount, @Part("is_selfie") TypedString isSelfie, @Part("is_flash_light") TypedString isFlashLight);

    /**
     * Same /events endpoint as eventLog, but scoped with a group_id query value.
     */
    @GET("/events")
    EventLogResult groupEventLog(@Query("group_id") String groupId, @Query("last_update") Long lastUpdate);

    /**
     * initialize is always in the query. last_update is omitted when null.
     */
    @GET("/events")
    EventLogResult eventLog(@Query("last_update") Long lastUpdate, @Query("initialize") boolean initialize);

    @FormUrlEncoded
    @POST("/analytics")
    ApiResult sendEvent(@Field("key") String key, @Field("value") String value);

    /**
     * Adds a comment to a photo. The photo id is in the path, and the message, group id and uuid2
     * are form fields.
     */
    @FormUrlEncoded
    @POST("/photos/{photo_id}/comments")
    AddCommentResult addComment(@Path("photo_id") String photoId, @Field("message") String message, @Field("group_id") String groupId, @Field("uuid2") String uuid2);

    /**
     * A DELETE has no form body here, so the group id goes as a query value.
     */
    @DELETE("/photos/{photo_id}/comments/{comment_id}")
    DeleteCommentResult deleteComment(@Path("photo_id") String photoId, @Path("comment_id") String commentId, @Query("group_id") String groupId);

    @FormUrlEncoded
    @POST("/groups/{group_id}/gif")
    ApiResult createGif(@Path("group_id") String groupId, @Field("photos") String photoIds);

    /**
     * Unstarring is a DELETE with the group id in the query. Starring below is a POST with it in
     * the form body.
     */
    @DELETE("/photos/{photo_id}/star")
    ApiResult unstarPhoto(@Path("photo_id") String photoId, @Query("group_id") String groupId);

    @FormUrlEncoded
    @POST("/photos/{photo_id}/star")
    ApiResult starPhoto(@Path("photo_id") String photoId, @Field("group_id") String groupId);

    @DELETE("/photos/{photo_id}")
    ApiResult deletePhoto(@Path("photo_id") String photoId, @Query("group_id") String groupId);

    /**
     * Registers a device token as a form-encoded PUT.
     */
    @FormUrlEncoded
    @PUT("/users/token")
    ApiResult updateToken(@Field("device_type") String deviceType, @Field("device_token") String deviceToken);

    /**
     * Logout is a GET, so both values travel in the query string.
     */
    @GET("/users/logout")
    ApiResult logout(@Query("device_type") String deviceType, @Query("device_token") String deviceToken);

    @GET("/groups/{group_id}")
    GroupInfoResult groupInfo(@Path("group_id") String groupId);

    /**
     * Removes a member. Any of user_id, phone or email may be given as query values.
     */
    @DELETE("/groups/{group_id}/people")
    DeletePeopleResult deletePeople(@Path("group_id") String groupId, @Query("user_id") String userId, @Query("phone") String phone, @Query("email") String email);

    /**
     * ResendInvitationRequest passes "android" as device_type.
     */
    @FormUrlEncoded
    @POST("/groups/{group_id}/invite")
    ApiResult resendInvitation(@Path("group_id") String groupId, @Field("email") String email, @Field("phone") String phone, @Field("device_type") String deviceType);

    @FormUrlEncoded
    @POST("/users/match")
    MatchContactsResult matchContacts(@Field("phone_nos") String phoneNos, @Field("raw_phone_nos") String rawPhoneNos, @Field("emails") String emails);

    /**
     * Tracking calls are GETs with all data in the query, and they return a plain ApiResult.
     */
    @GET("/track_survey")
    ApiResult trackSurvey(@Query("survey_name") String surveyName, @Query("sample_id") int sampleId, @Query("option_name") String optionName, @Query("action") String action);

    @GET("/track_app_notification")
    ApiResult trackAppNotification(@Query("notification_name") String notificationName, @Query("sample_id") int sampleId, @Query("action") String action);

    /**
     * Unlike the other methods, this returns void and takes a Callback. Retrofit runs it off the
     * calling thread and reports the result through the callback, so it needs no spice request.
     */
    @GET("/track_app_notification")
    void trackAppNotificationAsynchronous(@Query("notification_name") String notificationName, @Query("sample_id") int sampleId, @Query("action") String action, Callback<ApiResult> callback);

    @GET("/track_server_notification")
    ApiResult trackServerNotification(@Query("nsid") int nsid);

    @GET("/track_album_share")
    ApiResult trackAlbumShare(@Query("album_id") String albumId, @Query("type") String type);

    /**
     * The due date is a boxed Long form field. MuteGroupRequest always supplies a value.
     */
    @FormUrlEncoded
    @POST("/groups/{group_id}/mute")
    ApiResult muteGroup(@Path("group_id") String groupId, @Field("due_date") Long dueDate);

    /**
     * A bodyless POST. Only the group id in the path is sent.
     */
    @POST("/groups/{group_id}/unmute")
    ApiResult unmuteGroup(@Path("group_id") String groupId);

    @FormUrlEncoded
    @PUT("/groups/{group_id}")
    ApiResult updateGroupInfo(@Path("group_id") String groupId, @Field("name") String groupName);

    /**
     * A form-encoded POST that sends only the group id field. The order of its annotations has no
     * effect.
     */
    @POST("/photos/{photo_id}/clear_dot")
    @FormUrlEncoded
    ApiResult clearBlueDot(@Path("photo_id") String photoId, @Field("group_id") String groupId);

    /**
     * A bodyless POST that clears the dots for a whole group in one call.
     */
    @POST("/groups/{group_id}/clear_dots")
    ApiResult clearGroupBlueDots(@Path("group_id") String groupId);
}
