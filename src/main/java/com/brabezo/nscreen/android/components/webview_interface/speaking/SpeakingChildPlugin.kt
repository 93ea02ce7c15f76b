package com.brabezo.nscreen.android.components.webview_interface.speaking

import android.content.Context
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.JSPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams

/**
 * The plugin of the speaking page in SpeakingFragment: gives the page its studyParams, passes its
 * state reports to stateListener and delivers the opener's events to it.
 */
class SpeakingChildPlugin(context: Context, manager: JSInterfaceManager) : JSPlugin(context, manager) {

    override val id: String = "SpeakingChildPlugin"

    var studyParams: Map<String, Any>? = null
    var stateListener: SpeakingFragment.StateListner? = null
    @get:Synchronized @set:Synchronized
    var eventListenerCallbackId: String? = null

    override fun deinitPlugin() {
        super.deinitPlugin()
        eventListenerCallbackId = null
    }

    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        when (command) {
            "getStudyParams" -> studyParams?.let { manager.callJavascriptNormalCallback(callbackId, it, true) }
                ?: manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
            "notifyState" -> {
                stateListener?.notifyState(params)
                manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
            }
            // The id stays open: every later event is sent to it.
            "setEventListener" -> eventListenerCallbackId = callbackId
        }
    }

    fun notifyEventToChildWebView(params: Map<String, Any>) {
        val callbackId = eventListenerCallbackId ?: return
        manager.callJavascriptNormalCallback(callbackId, params, true, false)
    }
}
