/*
 * Connects a JavaScript page to a native speaking view: a FrameLayout container that follows the
 * host web view's scrolling and hosts a SpeakingFragment. execute sends each command string to a
 * private handler, and most handlers answer through manager.callJavascriptNormalCallback. initView
 * builds the container, scroll follower and fragment together; setRect and setPosition move them;
 * setViewVisibility shows or hides them; close and deinitPlugin tear them down through
 * destroyView. The three nullable view fields are set together in initView and cleared together in
 * destroyView, so the handlers treat a null fragment as "no view open". Events go down to the
 * child page through the fragment, and fragment state comes back through notifyState to the
 * callback saved by setStateListener.
 */
package com.brabezo.nscreen.android.components.webview_interface.speaking

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.brabezo.nscreen.android.MainActivity
import com.brabezo.nscreen.android.R
import com.brabezo.nscreen.android.components.WebViewScrollFollower
import com.brabezo.nscreen.android.components.camera.data.Rect
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.JSPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.config.Const
import com.brabezo.nscreen.android.util.ViewUtil
import com.brabezo.nscreen.android.util.parseString

class SpeakingPlugin(context: Context, manager: JSInterfaceManager): JSPlugin(context, manager) {
    companion object {
        val LOG_TAG: String = "SpeakingPlugin"
    }

    override val id: String = "SpeakingPlugin"

    /**
     * The cast requires the plugin to be built with a MainActivity context; any other Context
     * throws ClassCastException at construction.
     */
    var mainActivity: MainActivity = context as MainActivity
    var webViewContainer: FrameLayout? = null
    var webViewScrollFollower: WebViewScrollFollower? = null
    var speakingWebViewFragment: SpeakingFragment? = null
    /**
     * Holds the callbackId of the last setStateListener call, which is reused for every later
     * state notification; null means nobody is listening.
     */
    var stateListenerId: String? = null

    override fun initPlugin() {
        super.initPlugin()
    }

    override fun deinitPlugin() {
        super.deinitPlugin()

        // Clearing the listener first means notifyState runnables that are already queued find
        // null and send nothing.
        stateListenerId = null

        destroyView()
    }

    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        // An unknown command matches no branch and gets no callback at all.
        when(command) {
            "initView" -> initView(callbackId, params)
            "close" -> close(callbackId, params)
            "setStateListener" -> setStateListener(callbackId, params)
            "removeStateListener" -> removeStateListener(callbackId, params)
            "setViewVisibility" -> setViewVisibility(callbackId, params)
            "setPosition" -> setPosition(callbackId, params)
            "setRect" -> setRect(callbackId, params)
            "uploadStudyData" -> uploadStudyData(callbackId, params)
            "notifyEvent" -> notifyEventToChildWebView(callbackId, params)
        }
    }

    /**
     * Forwards the whole params map unchanged as the "data" of an "uploadStudyData" event and
     * reports success as soon as it is handed to the fragment; with no open view the caller gets
     * ERR_UNKNOWN.
     */
    private fun uploadStudyData(callbackId: String, params: Map<String, Any>) {
        val speakingWebViewFragment: SpeakingFragment? = this.speakingWebViewFragment
        if(speakingWebViewFragment != null) {
            val eventParam: MutableMap<String, Any> = mutableMapOf()
            eventParam["event"] = "uploadStudyData"
            eventParam["data"] = params

            speakingWebViewFragment.notifyEventToChildWebView(eventParam)

            manager.callJavascriptNormalCallback(callbackId, emptyMap<String, Any>(), true)
        } else {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
        }
    }

    private fun notifyEventToChildWebView(callbackId: String, params: Map<String, Any>) {
        val speakingWebViewFragment: SpeakingFragment? = this.speakingWebViewFragment
        if(speakingWebViewFragment != null) {
            // A missing or non-String event gives ERR_PARAMS. The data is optional:
            // {"event":"pause","data":5} is forwarded as {"event":"pause","data":{}} because
            // non-map data is replaced by the empty map.
            if (params["event"] != null && params["event"] is String) {
                val event = params["event"] as String
                var data: Map<String, Any> = emptyMap()
                if (params["data"] != null && params["data"] is Map<*, *>) {
                    data = params["data"] as Map<String, Any>
                }

                speakingWebViewFragment.notifyEventToChildWebView(
                    mutableMapOf(
                        "event" to event,
                        "data" to data
                    )
                )

                manager.callJavascriptNormalCallback(
                    callbackId,
                    emptyMap<String, Any>(),
                    true
                )
            } else {
                manager.callJavascriptNormalCallback(
                    callbackId,
                    ResultParams.ERR_PARAMS,
                    false
                )
            }
        } else {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
        }
    }

    private fun initView(callbackId: String, params: Map<String, Any>) {
        // Both the dimensions and the study parameters are parsed before anything is posted, so
        // bad input is rejected at once without touching the current view.
        val dimensionParams: JSInterfaceManager.WebViewDimensionInfo? = manager.findDimensionParams(params)
        var show: Boolean = false

        var studyParams: Map<String, Any>? = null
        // The parsing order matters: studyParams is assigned before "show" is read. So a
        // non-Boolean "show" throws after studyParams is set, is caught here, and the view is
        // still created, hidden, with show left false.
        try {
            // studyParams is accepted only when all required fields and a non-empty com_id are present
            val tempStudyParams = params["studyParams"]
            if(tempStudyParams != null && tempStudyParams is Map<*, *>
                && tempStudyParams["meta"] != null && tempStudyParams["downloadURL"] != null
                && tempStudyParams["uploadURL"] != null
                && tempStudyParams["uploadParam"] != null && tempStudyParams["componentInfo"] != null) {
                val uploadParam = tempStudyParams["uploadParam"]
                if (uploadParam is Map<*, *> && uploadParam["com_id"] != null) {
                    if (uploadParam["com_id"]!!.parseString().length > 0) {
                        studyParams = tempStudyParams as Map<String, Any>
                    }
                }
            }

            if(params["show"] != null) {
                show = params["show"] as Boolean
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // When either value is missing the caller gets ERR_PARAMS and any view that is already
        // open stays as it was.
        if(dimensionParams == null || studyParams == null) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
        } else {
            // All view work runs on the web view's thread, and the success callback is sent only
            // after the fragment has been added.
            manager.webView.post {
                // A view from an earlier initView that was not closed goes first.
                destroyView()
                val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The container is inflated against parentView so it gets the right layout params,
                // but it is not attached here; addScrollFollowerView receives the container, the
                // parent and the converted rect.
                webViewContainer = layoutInflater.inflate(
                    R.layout.plugin_speaking_view,
                    this.parentView,
                    false
                ) as FrameLayout
                webViewScrollFollower = manager.addScrollFollowerView(
                    webViewContainer!!,
                    this.parentView,
                    dimensionParams.convertedRect
                )
                // The visibility change is itself posted to the container, so it takes effect
                // after the view has been added.
                setViewVisibility(webViewContainer, show)

                speakingWebViewFragment = SpeakingFragment()
                // The fragment takes both rects: viewFrame gets the converted rect and webFrame
                // gets the raw rect from the page.
                speakingWebViewFragment!!.dataFileName = "topical_speaking.html"
                speakingWebViewFragment!!.dataFileHistoryUrl = Const.App.localSpeakingUrl
                speakingWebViewFragment!!.viewFrame = dimensionParams.convertedRect
                speakingWebViewFragment!!.webFrame = dimensionParams.rect
                // The non-null assertion holds because the null case was already answered with
                // ERR_PARAMS before posting.
                speakingWebViewFragment!!.studyParams = studyParams!!
                // Routes the fragment's state reports to notifyState, which passes them on to the
                // registered JavaScript listener.
                speakingWebViewFragment!!.stateListner = (object : SpeakingFragment.StateListner() {
                    override fun notifyState(params: Map<String, Any>) {
                        this@SpeakingPlugin.notifyState(params)
                    }
                })

                mainActivity.addFragment(
                    R.id.speakingWebViewContainer,
                    speakingWebViewFragment!!,
                    false
                )

                webViewContainer!!.requestLayout()

                manager.callJavascriptNormalCallback(callbackId, emptyMap<String, Any>(), true)
            }
        }
    }

    /**
     * The fields are copied into locals and nulled before teardown runs. An asynchronous teardown
     * therefore removes only the old fragment, follower and container, even if a new initView
     * assigns fresh ones before the posted runnable executes.
     */
    private fun destroyView(isAsync: Boolean = false) {
        val mainActivity = this.mainActivity
        val speakingWebViewFragment: SpeakingFragment? = this.speakingWebViewFragment
        val webViewScrollFollower: WebViewScrollFollower? = this.webViewScrollFollower
        val webViewContainer: FrameLayout? = this.webViewContainer

        this.speakingWebViewFragment = null
        this.webViewScrollFollower = null
        this.webViewContainer = null

        val destroy = Runnable {
            if (speakingWebViewFragment != null) {
                mainActivity.removeFragment(speakingWebViewFragment)
            }

            if (webViewScrollFollower != null) {
                manager.removeScrollFollower(webViewScrollFollower)
            }

            ViewUtil.removeFromParentView(webViewContainer)
        }
        // close passes true so removal is queued on the web view's thread. deinitPlugin and
        // initView run it at once; initView is already on that thread.
        if(isAsync) {
            manager.webView.post(destroy)
        } else {
            destroy.run()
        }
    }

    /**
     * Success is reported right away, before the queued teardown runs, and also when no view was
     * open.
     */
    private fun close(callbackId: String, params: Map<String, Any>) {
        destroyView(true)

        manager.callJavascriptNormalCallback(callbackId, emptyMap<String, Any>(), true)
    }

    /**
     * When fromCaller is true, the visibility and event are applied but no callback is sent. All
     * shown calls use the default false.
     */
    private fun setViewVisibility(callbackId: String, params: Map<String, Any>, fromCaller: Boolean = false) {
        if(params["show"] == null) {
            manager.callJavascriptNormalCallback(
                callbackId,
                ResultParams.ERR_PARAMS,
                false
            )
        } else {
            // The fragment's page is also told about the change through an "onVisibilityChange"
            // event whose data is the Boolean.
            val show: Boolean = params["show"] as Boolean
            setViewVisibility(webViewContainer, show)
            val speakingWebViewFragment = this.speakingWebViewFragment
            if (speakingWebViewFragment != null) {
                speakingWebViewFragment.notifyEventToChildWebView(
                    mutableMapOf(
                        "event" to "onVisibilityChange",
                        "data" to show
                    )
                )
            }

            if (fromCaller == false) {
                manager.callJavascriptNormalCallback(
                    callbackId,
                    emptyMap<String, Any>(),
                    true
                )
            }
        }
    }

    /**
     * The view is hidden without changing its visibility: show enables it and brings it to the
     * front, and hide disables it and sends it behind its siblings. A null view is ignored.
     */
    private fun setViewVisibility(view: View?, show: Boolean) {
        if(view != null) {
            view.post {
                view.isEnabled = show
                if(show) {
                    ViewUtil.bringToFront(view)
                } else {
                    ViewUtil.sendToBack(view)
                }

                view.invalidate()
            }
        }
    }

    /**
     * Same path as setRect, but only the x and y of the new rect are applied.
     */
    private fun setPosition(callbackId: String, params: Map<String, Any>) {
        setRect(callbackId, params, true)
    }

    private fun setRect(callbackId: String, params: Map<String, Any>, onlyPosition: Boolean = false) {
        // Invalid dimensions are rejected with ERR_PARAMS before posting; the open-view check
        // happens later, on the web view's thread.
        val dimensionParams: JSInterfaceManager.WebViewDimensionInfo? = manager.findDimensionParams(params, null,  null, onlyPosition)
        if(dimensionParams == null) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
        } else {
            manager.webView.post {
                val speakingWebViewFragment: SpeakingFragment? = this.speakingWebViewFragment
                val webViewScrollFollower: WebViewScrollFollower? = this.webViewScrollFollower
                // The check runs inside the posted block, so a view closed after the request was
                // queued gives ERR_UNKNOWN.
                if(webViewContainer == null || webViewScrollFollower == null || speakingWebViewFragment == null) {
                    manager.callJavascriptNormalCallback(
                        callbackId,
                        ResultParams.ERR_UNKNOWN,
                        false
                    )
                } else {
                    // The current scroll offset is passed so the follower places the view
                    // correctly relative to how far the page has already scrolled.
                    webViewScrollFollower.resetRect(
                        dimensionParams,
                        onlyPosition,
                        manager.currentScrollOffset.x,
                        manager.currentScrollOffset.y
                    )

                    // Position-only updates keep the old size. For example, a viewFrame of
                    // (0,0,300,200) with a new converted rect at x=50, y=80 becomes
                    // (50,80,300,200), and webFrame is handled the same way.
                    if (onlyPosition) {
                        speakingWebViewFragment.viewFrame = Rect(
                            dimensionParams.convertedRect.x,
                            dimensionParams.convertedRect.y,
                            speakingWebViewFragment.viewFrame.width,
                            speakingWebViewFragment.viewFrame.height
                        )
                        speakingWebViewFragment.webFrame = com.brabezo.nscreen.android.components.camera.data.Rect(
                            dimensionParams.rect.x,
                            dimensionParams.rect.y,
                            speakingWebViewFragment.webFrame.width,
                            speakingWebViewFragment.webFrame.height
                        )
                    } else {
                        speakingWebViewFragment.viewFrame = dimensionParams.convertedRect
                        speakingWebViewFragment.webFrame = dimensionParams.rect
                    }

                    webViewContainer!!.requestLayout()

                    manager.callJavascriptNormalCallback(callbackId, emptyMap<String, Any>(), true)
                }
            }
        }
    }

    /**
     * Stores the callbackId without replying; that callback is answered later, once per state
     * report, by notifyState.
     */
    private fun setStateListener(callbackId: String, params: Map<String, Any>) {
        stateListenerId = callbackId
    }
    private fun removeStateListener(callbackId: String, params: Map<String, Any>) {
        stateListenerId = null

        manager.callJavascriptNormalCallback(callbackId, emptyMap<String, Any>(), true)
    }

    /**
     * The listener id is read when the posted block runs on jsHandler, not when notifyState is
     * called, so a removeStateListener that lands in between drops the notification.
     */
    private fun notifyState(params: Map<String, Any>) {
        manager.jsHandler.post {
            val stateListenerId = stateListenerId
            if(stateListenerId != null) {
                manager.callJavascriptNormalCallback(
                    stateListenerId,
                    params,
                    true,
                    false
                )
            }
        }
    }
}
