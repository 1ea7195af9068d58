/*
 * Plain holders for the feedback, status and login calls. Every field defaults to null or zero, so
 * a field left unset simply stays empty.
 */
package com.data.model

class FeedbackRequest {
    var appSource: String? = null
    var appVersion: String? = null
    var deviceId: String? = null
    var content: String? = null
    var contactInformation: String? = null
    var feedbackType: Int = 0
}

class StatusRequest(var appSource: String? = null, var deviceId: String? = null, var status: Int = 0)

class StatusInfo(val deviceId: String? = null, val status: Int = 0, val updateTime: Long = 0)

class LoginData(val token: String? = null, val phone: String? = null)
