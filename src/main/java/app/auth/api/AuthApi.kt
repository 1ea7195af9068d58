/*
 * Sends four remote requests (status update, feedback, login and SMS code) through a service from
 * ApiClient(2), turning each response into ApiResult. Each private method treats code 200 as
 * Success with the response data and wraps anything else as Error holding an IOException built
 * from the response message. Each public suspend method hands its private counterpart to
 * requestData, and the class keeps no state between calls.
 */
package app.auth.api

import app.network.api.ApiClient
import app.util.api.requestData
import com.data.model.ApiResult
import com.data.model.FeedbackRequest
import com.data.model.LoginData
import com.data.model.StatusInfo
import com.data.model.StatusRequest

import java.io.IOException

class AuthApi {

    private suspend fun updateStatu(body: StatusRequest): ApiResult<StatusInfo?> {
        // A new client and service are built on every call, so nothing is reused across requests.
        val resp = ApiClient(2).apiService()
            .updateStatus(body)
        if (resp.code == 200) return ApiResult.Success(resp.data)

        // The error text is the fixed prefix followed directly by the server message.
        return ApiResult.Error(IOException("Failed to ${resp.message}"))
    }

    suspend fun getUpdateStatu(body: StatusRequest) =
        requestData {
            updateStatu(body)
        }

    private suspend fun requestFeedback(body: FeedbackRequest): ApiResult<String?> {
        val resp = ApiClient(2).apiService()
            .feedback(body)
        if (resp.code == 200) return ApiResult.Success(resp.data)

        return ApiResult.Error(IOException("Failed to get feedback${resp.message}"))
    }

    suspend fun feedback(bean: FeedbackRequest) =
        requestData {
            requestFeedback(bean)
        }

    private suspend fun requestLogin(
        headers: MutableMap<String, Any>,
        phone: String,
        code: String
    ): ApiResult<LoginData?> {
        val resp = ApiClient(2).apiService()
            .login(phone, code, headers)
        if (resp.code == 200) return ApiResult.Success(resp.data)

        // Login errors carry only the server message, converted with toString().
        return ApiResult.Error(IOException(resp.message.toString()))
    }

    private suspend fun requestSMS(
        headers: MutableMap<String, Any>,
        phone: String,
        from: String
    ): ApiResult<Any?> {
        val resp = ApiClient(2).apiService()
            .getSms(headers, phone, from)
        // Null data becomes an empty string, so a successful SMS request never yields
        // Success(null).
        if (resp.code == 200) return ApiResult.Success(resp.data ?: "")

        return ApiResult.Error(IOException(resp.message.toString()))
    }

    suspend fun getSMS(headers: MutableMap<String, Any>, phone: String, from: String) =
        requestData {
            requestSMS(headers, phone, from)
        }

    /**
     * The map is forwarded as request headers; the service's login takes phone and code before
     * headers, while getSms takes headers first.
     */
    suspend fun login(map: MutableMap<String, Any>, phone: String, code: String) =
        requestData {
            requestLogin(map, phone, code)
        }
}
