/*
 * Holds app-wide constant values in nested objects: local asset page URLs, debug and release home
 * URLs, a labelled list of selectable home addresses, include and exclude host lists, debug
 * switches and preference-style key strings.
 */
package com.brabezo.nscreen.android.config

object Const {
    object App {
        val defalutLocalUrl = "file:///android_asset/tester.html"
        val localSpeakingUrl = "file:///android_asset/topical_speaking_tester.html"
        val localPlayListUrl = "file:///android_asset/playlist_tester.html"

        val homeUrlDebug = "https://learning.vendor.example/"
        val homeUrlRelease = "https://learning.vendor.example/"

        /**
         * Each HomeAddr is built from a label and then a URL; the entries whose label is a row of
         * dashes have an empty URL and only separate groups in the list.
         */
        val homeUrls = arrayListOf(
                HomeAddr("DEV", "https://learning.devhost.example/"),
                HomeAddr("April DEV", "https://learning-ns.devhost.example/"),

                HomeAddr("STAGE", "https://learning.stagehost.example/"),
                HomeAddr("REAL", "https://learning.vendor.example/"),


                HomeAddr("-------------------------", ""),
                HomeAddr("april STAGE", "https://learning-ns.devhost.example/"),
                HomeAddr("aprilREAL", "https://aprillearning.vendor.example/"),

                HomeAddr("-------------------------", ""),
                HomeAddr("devuser", "http://203.0.113.40:1024"),

                HomeAddr("-------------------------", ""),

                HomeAddr("IL9407 Home", "https://il.devhost.example/home.html"),
                HomeAddr("IL Home", "https://il.vendor.example/home.html"),
                HomeAddr("ILTest Home", "https://iltest.vendor.example/home.html"),
                HomeAddr("Partner Home", "http://www.partner.example/home.html")
        )

        /**
         * Keyed by the strings "include" and "exclude"; the exclude entries begin with a dot, so
         * they read as domain suffixes, while the include entries are full host names under those
         * same domains.
         */
        val goBackUrl = hashMapOf<String, ArrayList<String>>(
                "include" to arrayListOf("account.vendor.example", "account.devhost.example", "account.stagehost.example"),
                "exclude" to arrayListOf(".vendor.example", ".devhost.example", ".stagehost.example")
        )
        val subWindowByActivityRequestId = 111
    }

    object Debug {
        /**
         * These switches are vals inside an object, so changing one needs a rebuild rather than a
         * runtime toggle.
         */
        val logFromJavascript = false
        val logFromNative = false
        val useClearCache = true
        val showWebToolbar = true
    }

    object Keys {
        /**
         * Each key string equals its own property name.
         */
        val webRemoteDebuggingEnabled = "webRemoteDebuggingEnabled"
        val homeUrl = "homeUrl"
    }

}
