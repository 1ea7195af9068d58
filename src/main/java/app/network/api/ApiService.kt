/*
 * Declares the server endpoints as suspend calls. Retrofit makes them throw on network failure or
 * on a non-2xx status, and otherwise returns an ApiResponse of a code, a message and nullable
 * data. SMS and login calls send form fields, while feedback and status updates send a JSON body
 * through Gson.
 */
package app.network.api

import com.data.model.FeedbackRequest
import com.data.model.LoginData
import com.data.model.StatusInfo
import com.data.model.StatusRequest
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/**
 * Keeps Map<String, Any> parameters free of Java wildcard types, so Retrofit sees the exact Map
 * types it inspects.
 */
@JvmSuppressWildcards
interface ApiService {

    @GET("api/agreement/all")
    suspend fun agreementAll(): ApiResponse<List<AgreementItem?>>

    /**
     * Each map entry becomes one form field, and Retrofit rejects a null value in a field map with
     * an IllegalArgumentException.
     */
    @FormUrlEncoded
    @POST("api/login/token")
    suspend fun loginToken(@FieldMap params: Map<String, Any?>, @Header("reqimei") reqimei: String): ApiResponse<TokenData>

    /**
     * Every entry of headers is sent as a request header, using its toString value; LoginActivity
     * passes appSource and reqimei.
     */
    @FormUrlEncoded
    @POST("api/sms/send")
    suspend fun getSms(@HeaderMap headers: Map<String, Any>, @Field("phone") phone: String, @Field("from") from: String): ApiResponse<Any>

    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(@Field("phone") phone: String, @Field("code") code: String, @HeaderMap headers: Map<String, Any>): ApiResponse<LoginData>

    @POST("api/feedback")
    suspend fun feedback(@Body body: FeedbackRequest): ApiResponse<String>

    @POST("api/status/update")
    suspend fun updateStatus(@Body body: StatusRequest): ApiResponse<StatusInfo>
}

class ApiResponse<T>(val code: Int, val message: String?, val data: T?)

class AgreementItem(val protocolType: Int, val protocolUrl: String?)

class TokenData(val token: String?)
