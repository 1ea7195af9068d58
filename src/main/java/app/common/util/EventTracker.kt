/*
 * Forwards analytics events to MobclickAgent with the AppState context, through one shared
 * instance from getInstance. EventValues builds a one-entry map holding the install channel, which
 * can be passed to trackEventValue.
 */
package app.common.util

import com.core.app.AppState
import com.umeng.analytics.MobclickAgent

/**
 * Analytics events, sent through Umeng.
 */
class EventTracker private constructor() {

    fun trackEvent(eventId: String, label: String) {
        MobclickAgent.onEvent(AppState.context, eventId, label)
    }

    fun trackEventValue(eventId: String, values: Map<String, Any>) {
        MobclickAgent.onEventObject(AppState.context, eventId, values)
    }

    companion object {
        private val instance = EventTracker()

        fun getInstance() = instance
    }
}

object EventValues {
    fun getEventValue(): Map<String, Any> = mapOf("channel" to ChannelHelper.getChannel(AppState.context))
}
