/*
 * Sends feedback in the view model's scope and posts one message for each submission. On success
 * it posts the server's text, or 提交成功 when that text is null. On error it posts the exception
 * message, or 提交失败.
 */
package com.presentation.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.api.AuthApi
import com.data.model.ApiResult
import com.data.model.FeedbackRequest
import kotlinx.coroutines.launch

class FeedbackViewModel : ViewModel() {

    /** The message to show once a submission has an answer. */
    val submitResult = MutableLiveData<String>()

    fun submitFeedback(request: FeedbackRequest) {
        viewModelScope.launch {
            // viewModelScope launches on the main dispatcher, so setting value here is allowed.
            submitResult.value = when (val result = AuthApi().feedback(request)) {
                is ApiResult.Success -> result.data ?: "提交成功"
                is ApiResult.Error -> result.exception.message ?: "提交失败"
            }
        }
    }
}
