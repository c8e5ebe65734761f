/*
 * Declares the backend's HTTP endpoints as Retrofit methods, and Retrofit generates the
 * implementation at runtime. Each method returns a cold RxJava2 Observable that sends the request
 * on the subscribing thread and emits the body parsed by Gson, into either UserWrapper or a raw
 * JsonObject. Paths have no leading slash, so they resolve beneath the base URL's path. Calls that
 * need a session pass the token as the Authorization header value exactly as given, so any prefix
 * the server expects must already be in the string.
 */
package com.app.gdca.network

import com.app.gdca.model.UserWrapper
import com.google.gson.JsonObject
import io.reactivex.Observable
import java.util.ArrayList
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiInterface {

    /**
     * Only profileImage travels in the multipart body; every text field, including the password,
     * goes into the URL query string, and the Int ids are written as decimal text. The unnamed
     * Part works because a MultipartBody.Part carries its own form name.
     */
    @POST("auth/guestsignup")
    @Multipart
    fun guestSignUp(
            @Query("name") name: String,
            @Query("email") email: String,
            @Query("password") password: String,
            @Query("otp_verifiy_id") otp_verifiy_id: String,
            @Query("device_id") device_id: String,
            @Query("phone") phone: String,
            @Query("country_id") country_id: Int,
            @Query("region_id") region_id: Int,
            @Query("address") address: String,
            @Query("description") description: String,
            @Part profileImage: MultipartBody.Part,
            @Query("device_type") device_type: String
    ): Observable<UserWrapper>


    /**
     * Unlike guestSignUp, every field here is a multipart part, and each RequestBody keeps the
     * media type its caller gave it. All five file parts are non-null, so a caller with no file
     * for one of them must still supply a part.
     */
    @POST("auth/signup")
    @Multipart
    fun userSignUp(
            @Part("email") email: RequestBody,
            @Part("password") password: RequestBody,
            @Part("device_id") device_id: RequestBody,
            @Part("otp_verifiy_id") otp_verifiy_id: RequestBody,
            @Part("parent_user_id") parent_user_id: RequestBody,
            @Part("name") name: RequestBody,
            @Part("company") company: RequestBody,
            @Part("address") address: RequestBody,
            @Part("phone") phone: RequestBody,
            @Part("description") description: RequestBody,
            @Part profileImage: MultipartBody.Part,
            @Part cardImage: MultipartBody.Part,
            @Part referenceImage: MultipartBody.Part,
            @Part companyRefrenceImage: MultipartBody.Part,
            @Part applicationImage: MultipartBody.Part,
            @Part("product_info") productInfo: RequestBody,
            @Part("country_id") country_id: RequestBody,
            @Part("region_id") region_id: RequestBody

    ): Observable<JsonObject>

    /**
     * Sends no body: the new password, its confirmation and the reset token all travel in the
     * query string.
     */
    @POST("auth/resetpassword")
    fun resetPassword(
            @Query("email") email: String,
            @Query("password") password: String,
            @Query("password_confirmation") password_confirmation: String,
            @Query("token") token: String,
            @Query("device_id") device_id: String,
            @Query("device_type") device_type: String
    ): Observable<UserWrapper>


    /**
     * The password is the only Field and so the only value in the form-encoded body. Retrofit
     * rejects a FormUrlEncoded method that has no Field, so it can't be moved to the query while
     * the annotation stays.
     */
    @POST("auth/login")
    @FormUrlEncoded
    fun userLogin(
            @Query("email") email: String,
            @Field("password") password: String,
            @Query("device_id") device_id: String,
            @Query("device_type") device_type: String
    ): Observable<UserWrapper>

    @GET("countrylists")
    fun getCountryLists(): Observable<JsonObject>

    @POST("auth/logout")
    fun logoutUser(
            @Header("Authorization") authToken: String,
            @Query("device_id") device_id: String
    ): Observable<JsonObject>

    /**
     * The token goes in the query string rather than in the Authorization header used by the other
     * token-bearing calls.
     */
    @POST("auth/refresh")
    fun refreshToken(
            @Query("token") authToken: String
    ): Observable<JsonObject>

    @POST("auth/confirmuser")
    fun forgotPassword(
            @Query("email") email: String,
            @Query("phone") phone: String
    ): Observable<JsonObject>

    /**
     * Like the other GET lists here, it sends only the Authorization header and returns an untyped
     * JsonObject.
     */
    @GET("graylists")
    fun getGrayList(
            @Header("Authorization") authToken: String
    ): Observable<JsonObject>


    /**
     * The Int ids are sent as decimal text, so user_id 12 and post_id 40 become
     * user_id=12&post_id=40, alongside the status string.
     */
    @POST("changepoststatus")
    fun changePostStatus(@Header("Authorization") auth_token: String,
                         @Query("user_id") user_id: Int,
                         @Query("post_id") post_id: Int,
                         @Query("status") status: String
    ): Observable<JsonObject>


    @GET("productdetails")
    fun getProductsAttributes(
            @Header("Authorization") auth_token: String
    ): Observable<JsonObject>


    /**
     * Retrofit repeats attribute_id once per list element, so ["3", "7"] becomes
     * attribute_id=3&attribute_id=7, and an empty list adds nothing. All four image parts are
     * non-null and required on every call.
     */
    @POST("addpost")
    @Multipart
    fun addPost(

            @Header("Authorization") auth_token: String,
            @Query("user_id") user_id: Int,
            @Query("product_id") product_id: Int,
            @Query("demand_or_supply") demand_or_supply: String,
            @Query("description") description: String,
            @Query("min_price") min_price: String,
            @Query("max_price") max_price: String,
            @Query("attribute_id") listOfattributes: ArrayList<String>,
            @Query("status") status: String,
            @Part image1: MultipartBody.Part,
            @Part image2: MultipartBody.Part,
            @Part image3: MultipartBody.Part,
            @Part image4: MultipartBody.Part
    ): Observable<JsonObject>

    /**
     * Unlike most calls here, user_id is a String, so it is sent exactly as the caller formats it.
     */
    @POST("changepassword")
    fun changePassword(@Header("Authorization") auth_token: String, @Query("old_password") old_password: String, @Query("new_password") new_password: String, @Query("user_id") user_id: String
    ): Observable<JsonObject>

    /**
     * Both plan_id and nonce are passed as query parameters on a POST with no body.
     */
    @POST("customersubscription")
    fun customerSubscription(
            @Header("Authorization") auth_token: String,
            @Query("plan_id") plan_id: String,
            @Query("nonce") nonce: String
    ): Observable<JsonObject>

    @POST("cancelsubscription")
    fun cancelSubscription(
            @Header("Authorization") auth_token: String
    ): Observable<JsonObject>


    @POST("favouritepost")
    fun favouritePost(
            @Header("Authorization") auth_token: String,
            @Query("user_id") user_id: String,
            @Query("post_id") post_id: String,
            @Query("update_status") update_status: String
    ): Observable<JsonObject>

    /**
     * Like the other paged lists, it POSTs with no body and carries the window as offset and limit
     * query numbers, for example offset=20&limit=10.
     */
    @POST("allpost")
    fun getAllPosts(
            @Header("Authorization") auth_token: String,
            @Query("user_id") user_id: String,
            @Query("offset") offset: Int,
            @Query("limit") limit: Int
    ): Observable<JsonObject>

    @POST("mypostings")
    fun listMyPostings(
            @Header("Authorization") auth_token: String,
            @Query("user_id") user_id: String,
            @Query("offset") offset: Int,
            @Query("limit") limit: Int
    ): Observable<JsonObject>


    @POST("favouritelists")
    fun listFavouritePosts(
            @Header("Authorization") auth_token: String,
            @Query("user_id") user_id: String,
            @Query("offset") offset: Int,
            @Query("limit") limit: Int
    ): Observable<JsonObject>


    /**
     * This is the only method with a JSON body. GsonConverterFactory serializes the JsonObject,
     * and the static Content-Type header replaces the media type the converter would otherwise
     * attach.
     */
    @Headers("Content-Type: application/json")
    @POST("searchpost")
    fun searchPost(
            @Header("Authorization") authToken: String,
            @Body jsonObject: JsonObject
    ): Observable<JsonObject>

    /**
     * searchkey is URL-encoded into the query string, so spaces and symbols in the search text are
     * escaped.
     */
    @POST("searchmember")
    fun getSearchMembersList(
            @Header("Authorization") authToken: String,
            @Query("offset") offset: Int,
            @Query("limit") limit: Int,
            @Query("searchkey") searchkey: String
    ): Observable<JsonObject>

    @POST("teaminvitation")
    fun inviteTeamMember(
            @Header("Authorization") authToken: String,
            @Query("invited_by_user") invited_by_user: Int,
            @Query("email") email: String
    ): Observable<JsonObject>


    @POST("teamlists")
    fun getTeamMembers(
            @Header("Authorization") authToken: String,
            @Query("user_id") user_id: Int,
            @Query("offset") offset: Int,
            @Query("limit") limit: Int
    ): Observable<JsonObject>


    @POST("teamdelete")
    fun deleteTeamMember(
            @Header("Authorization") authToken: String,
            @Query("email") email: String
    ): Observable<JsonObject>

    @POST("memberlists")
    fun getMembersList(
            @Header("Authorization") authToken: String,
            @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Observable<JsonObject>


    /**
     * Sends no Authorization header and parses the reply as a UserWrapper, as the signup, reset
     * and login calls do.
     */
    @POST("checkmember")
    fun checkTeamMember(
            @Query("email") email: String
    ): Observable<UserWrapper>


    @GET("videolists")
    fun getTutorials(
            @Header("Authorization") authToken: String
    ): Observable<JsonObject>


    @GET("customerdetail")
    fun getSubscriptionDetail(
            @Header("Authorization") auth_token: String
    ): Observable<JsonObject>

    @GET("getplan")
    fun getSubscriptionPlans(
            @Header("Authorization") auth_token: String
    ): Observable<JsonObject>


    @GET("users")
    fun getChatUsers(
            @Header("Authorization") auth_token: String
    ): Observable<JsonObject>

    /**
     * POSTs with no body; user_id and conversation_type are sent as decimal query values.
     */
    @POST("conversation")
    fun getConversationId(
            @Header("Authorization") auth_token: String
            , @Query("user_id") user_id: Int
            , @Query("conversation_type") conversation_type: Int
    ): Observable<JsonObject>

    /**
     * The Int id is written as decimal text in place of {conversation_id}, so 42 requests
     * conversation/42 relative to the base URL.
     */
    @GET("conversation/{conversation_id}")
    fun getChatMessages(
            @Header("Authorization") auth_token: String
            , @Path("conversation_id") conversation_id: Int
    ): Observable<JsonObject>

    /**
     * The message text goes in the query string, not the multipart body. The file part is
     * non-null, so even a text-only message must send some part.
     */
    @Multipart
    @POST("send-message")
    fun sendChatMessage(
            @Header("Authorization") auth_token: String
            , @Query("conversation_id") conversation_id: Int
            , @Query("text") message: String
            , @Part file: MultipartBody.Part
    ): Observable<JsonObject>


    @POST("notificationpreference")
    fun setNotificationPreference(
            @Header("Authorization") auth_token: String
            , @Query("user_id") user_id: Int
            , @Query("push_notification_service") push_notification_service: String
            , @Query("email_notification_service") email_notification_service: String
    ): Observable<JsonObject>


    /**
     * The path placeholder is named id while the parameter is conversation_id; the Path
     * annotation's name, not the Kotlin name, must match the placeholder.
     */
    @GET("check-new-message/{id}")
    fun getSocialChatUnreadCount(@Header("Authorization") auth_token: String
                                 , @Path("id") conversation_id: Int

    ): Observable<JsonObject>


    /**
     * All three ids are Ints sent as decimal query values, and approval_type is passed through as
     * given.
     */
    @POST("approvalrequest")

    fun acceptRejectApproval(@Header("Authorization") auth_token: String,
                         @Query("user_product_id") user_product_id: Int,
                         @Query("approved_by_user") approved_by_user: Int,
                         @Query("user_id") user_id: Int,
                         @Query("approval_type") approval_type: String
    ): Observable<JsonObject>



    @POST("userapproval")
    fun getUserApprovalList(
            @Header("Authorization") authToken: String,
            @Query("user_id") user_id: Int, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Observable<JsonObject>

    /**
     * userID is a String substituted into the path after URL-encoding, so characters such as
     * spaces are escaped rather than changing the path.
     */
    @GET("userdetails/{userID}")
     fun getOtherUserDetail(
        @Header("Authorization") authToken: String,
        @Path("userID") userID: String
):Observable<UserWrapper>


    /**
     * A GET that carries only the Authorization header, with the reply left as an untyped
     * JsonObject.
     */
    @GET("createToken")
    fun getBraintreeToken(@Header("Authorization") authToken: String): Observable<JsonObject>

}
