package com.brabezo.nscreen.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start (not a test): mvn test -Dtest=AppStart -Dcalls=FILE. Starts MainActivity, plays
 * the page's part with each line of FILE ("PluginId command {json params}", or "wait MS") and
 * prints every script the app sends to its pages, in order.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val page = Page()
        val calls = File(System.getProperty("calls") ?: error("give the page calls with -Dcalls=FILE")).readLines()
        for (line in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val parts = line.split(Regex("\\s+"), limit = 3)
            if (parts[0] == "wait") {
                page.run(parts[1].toLong())
            } else {
                println("> $line")
                page.call(parts[0], parts[1], parts.getOrElse(2) { "{}" })
                page.run(300)
            }
            page.newScripts().forEach { println(it) }
        }
        page.run(500)
        page.newScripts().forEach { println(it) }
    }
}
