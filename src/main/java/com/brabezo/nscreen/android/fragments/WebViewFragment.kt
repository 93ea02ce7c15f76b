package com.brabezo.nscreen.android.fragments

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import com.brabezo.nscreen.android.R
import com.brabezo.nscreen.android.config.Const
import com.brabezo.nscreen.android.util.PreferencesUtil

/**
 * The app's window. Without a url it opens the home page: the one saved under Keys.homeUrl, else
 * homeUrlRelease. With Debug.showWebToolbar the first window shows a bar that picks and saves
 * one of App.homeUrls.
 */
class WebViewFragment : CDWebViewFragment() {

    override fun initView() {
        super.initView()
        if (Const.Debug.showWebToolbar && windowId == 0) initToolbar(view!!)
    }

    override fun goHome() {
        webView?.loadUrl(url ?: PreferencesUtil.getString(activity, Const.Keys.homeUrl, null) ?: Const.App.homeUrlRelease)
    }

    private fun initToolbar(view: View) {
        val homes = Const.App.homeUrls.filter { it.url.isNotEmpty() }
        val spinner = view.findViewById<Spinner>(R.id.homeUrlSpinner)
        spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, homes.map { it.name })
        view.findViewById<Button>(R.id.homeUrlGoButton).setOnClickListener {
            val home = homes[spinner.selectedItemPosition]
            PreferencesUtil.putString(activity, Const.Keys.homeUrl, home.url)
            webView?.loadUrl(home.url)
        }
        view.findViewById<View>(R.id.webToolbar).visibility = View.VISIBLE
    }
}
