/*
 * Only Exception subclasses are caught, so Errors still propagate to the caller.
 */
package app.util.api

import com.data.model.ApiResult

/**
 * Runs a request; an exception it throws becomes ApiResult.Error.
 */
suspend fun <T> requestData(request: suspend () -> ApiResult<T>): ApiResult<T> =
    try {
        request()
    } catch (e: Exception) {
        ApiResult.Error(e)
    }
