/*
 * Loads an HTML page from the app's assets into a web view fragment, with the page's viewport
 * resized to the web frame. It also connects a child plugin that gets the study parameters and the
 * state listener. Callers must set dataFileName, webFrame and studyParams before initView or
 * goHome run, because they are lateinit.
 */
package com.brabezo.nscreen.android.components.webview_interface.speaking

import android.content.Context
import com.brabezo.nscreen.android.components.camera.data.Rect
import com.brabezo.nscreen.android.fragments.CDWebViewFragment

class SpeakingFragment: CDWebViewFragment() {
    abstract class StateListner {
        abstract fun notifyState(params : Map<String, Any>)
    }

    lateinit var speakingSandboxPlugin: SpeakingChildPlugin

    /**
     * Both accessors are synchronized on the fragment, but initView copies the listener only once,
     * so a later change does not reach the plugin.
     */
    @set:Synchronized
    @get:Synchronized
    var stateListner : StateListner? = null
    var dataFileHistoryUrl: String? = null

    override var useUserGoBackButton: Boolean = false
    lateinit var dataFileName: String

    lateinit var viewFrame : Rect
    lateinit var webFrame : Rect
    lateinit var studyParams : Map<String, Any>


    override fun initView() {
        super.initView()

        if (view !== null)
        {
            // The cast throws if the lookup does not return a SpeakingChildPlugin.
            speakingSandboxPlugin = jsntifManager!!.findPlugin("SpeakingChildPlugin") as SpeakingChildPlugin
            speakingSandboxPlugin.studyParams = studyParams
            speakingSandboxPlugin.stateListener = stateListner
        }
    }

    fun notifyEventToChildWebView(params : Map<String, Any>)
    {
        // This throws if initView skipped the assignment because view was null.
        speakingSandboxPlugin.notifyEventToChildWebView(params)
    }

    override fun goHome() {
        var readAllData = LoadData(dataFileName)
        // Fit the page viewport to the web frame size
        readAllData = readAllData.replace("width=device-width,height=device-height", "width=${webFrame.width},height=${webFrame.height}")

        // Copying to a local val lets the null check smart-cast a mutable property.
        val historyUrl = dataFileHistoryUrl
        if (historyUrl != null) {
            webView!!.loadHtml(data = readAllData,
                baseUrl="file:///android_asset/", historyUrl=historyUrl)
        } else {
            webView!!.loadHtml(data = readAllData,
                baseUrl="file:///android_asset/")
        }
    }


    /**
     * Returns an empty string if the context is null or reading fails; bytes are decoded with the
     * platform default charset.
     */
    fun LoadData(inFile:String):String{
        var tContents = ""
        try {
            val context: Context? = getContext()

            if (context !== null) {
                val stream = context.assets.open(inFile)
                val size = stream.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                stream.close()
                tContents = String(buffer)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return tContents
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
