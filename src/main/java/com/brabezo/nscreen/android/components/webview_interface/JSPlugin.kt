package com.brabezo.nscreen.android.components.webview_interface

import android.content.Context
import android.view.ViewGroup

/**
 * A native plugin the page reaches through JSInterfaceManager by its id.
 */
abstract class JSPlugin(val context: Context, val manager: JSInterfaceManager) {

    abstract val id: String

    open var shouldCallRefreshOnNotifyClosedEvent = false

    /**
     * The layer over the web view that overlay views are added to.
     */
    val parentView: ViewGroup?
        get() = manager.fragment.overlayContainer

    abstract fun execute(callbackId: String, command: String, params: Map<String, Any>)

    open fun initPlugin() {}

    open fun deinitPlugin() {}

    open fun onPause() {}

    open fun onResume() {}
}
