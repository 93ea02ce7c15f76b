/*
 * Drives SpeakingPlugin through a Page's plugin manager the way page scripts would. The first test
 * checks that initView opens a child WebView fragment laid out from a dp rect. It also checks that
 * the child's SpeakingChildPlugin and the parent plugin pass states and events to each other's
 * listeners. The second test checks that missing parameters are rejected with ERR_PARAMS and that
 * calls made before a view exists are rejected with ERR_UNKNOWN.
 */
package com.brabezo.nscreen.android

import com.brabezo.nscreen.android.components.webview_interface.speaking.SpeakingPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeakingTest {
    /**
     * Builds the studyParams member of a request body, without surrounding braces, with comId as
     * uploadParam.com_id.
     */
    private fun study(comId: String) =
        """"studyParams":{"meta":{},"downloadURL":"d","uploadURL":"u","uploadParam":{"com_id":"$comId"},"componentInfo":{}}"""

    @Test
    fun speakingViewOpensAChildPageThatTalksBothWays() {
        val page = Page()
        val plugin = page.manager.findPlugin("SpeakingPlugin") as SpeakingPlugin
        val density = page.activity.resources.displayMetrics.density
        // The listener call is kept so its later answers can be read once the child reports a
        // state.
        val state = page.call("SpeakingPlugin", "setStateListener")
        assertTrue(page.answer(page.call("SpeakingPlugin", "initView", """{"x":10,"y":20,"width":300,"height":200,"show":true,${study("c1")}}""")).success)
        page.run()
        val container = plugin.webViewContainer!!
        val child = plugin.speakingWebViewFragment!!
        // The container is added within the same view hierarchy as the manager's fragment.
        assertEquals(page.manager.fragment.view!!.rootView, container.rootView)
        // Positions are in dp: y of 20 becomes a translationY of 20 times the display density.
        assertEquals(20 * density, container.translationY)
        // The requested size reaches the child page through the HTML loaded into its WebView.
        assertTrue(shadowOf(child.webView).lastLoadDataWithBaseURL.data.contains("width=300,height=200"))

        // The child reads back the studyParams given to initView, here com_id c1.
        assertEquals("c1", page.answer(page.call("SpeakingChildPlugin", "getStudyParams"))["uploadParam"]!!.asObject().getString("com_id", null))
        page.call("SpeakingChildPlugin", "notifyState", """{"state":"recording"}""")
        assertEquals("recording", page.answer(state)["state"]!!.asString())

        val events = page.call("SpeakingChildPlugin", "setEventListener")
        page.answer(page.call("SpeakingPlugin", "notifyEvent", """{"event":"next","data":{"n":1}}"""))
        assertEquals(1, page.answer(events)["data"]!!.asObject().getInt("n", 0))
        page.answer(page.call("SpeakingPlugin", "uploadStudyData", """{"score":3}"""))
        // uploadStudyData on the parent is forwarded to the child's event listener as its second
        // answer, named uploadStudyData, with the same data.
        assertEquals("uploadStudyData", page.answer(events, 2)["event"]!!.asString())
        assertEquals(3, page.answer(events, 2)["data"]!!.asObject().getInt("score", 0))

        page.answer(page.call("SpeakingPlugin", "setRect", """{"x":30,"y":40,"width":100,"height":50}"""))
        // setRect moves the container by density-scaled dp but sets the child frame's width to the
        // given 100 as is.
        assertEquals(40 * density, container.translationY)
        assertEquals(100, child.webFrame.width)
        page.answer(page.call("SpeakingPlugin", "setPosition", """{"x":5,"y":6}"""))
        assertEquals(5 * density, container.translationX)
        // setPosition only moves the view; the frame keeps the 100 by 50 size from setRect.
        assertEquals(100 to 50, child.webFrame.width to child.webFrame.height)
        page.answer(page.call("SpeakingPlugin", "setViewVisibility", """{"show":false}"""))
        page.run()
        assertFalse(container.isEnabled)
        // Hiding the view disables the container and also sends the child a third event whose data
        // is false.
        assertFalse(page.answer(events, 3)["data"]!!.asBoolean())

        page.answer(page.call("SpeakingPlugin", "close"))
        page.run()
        // close detaches the container from its parent and removes the child fragment.
        assertNull(container.parent)
        assertFalse(child.isAdded)
    }

    @Test
    fun initViewNeedsARectAndAComIdAndTheOthersAView() {
        val page = Page()
        val rect = """"x":0,"y":0,"width":10,"height":10"""
        // Three rejected bodies: an empty com_id, studyParams without uploadParam, and no rect at
        // all.
        for (params in listOf("{$rect,${study("")}}", """{$rect,"studyParams":{"meta":{}}}""", "{${study("c1")}}")) {
            assertEquals("ERR_PARAMS", page.answer(page.call("SpeakingPlugin", "initView", params))["code"]!!.asString())
        }
        // Before any view exists, setRect and notifyEvent fail with ERR_UNKNOWN rather than
        // ERR_PARAMS.
        assertEquals("ERR_UNKNOWN", page.answer(page.call("SpeakingPlugin", "setRect", "{$rect}"))["code"]!!.asString())
        assertEquals("ERR_UNKNOWN", page.answer(page.call("SpeakingPlugin", "notifyEvent", """{"event":"next"}"""))["code"]!!.asString())
        page.answer(page.call("SpeakingPlugin", "initView", "{$rect,${study("c1")}}"))
        assertEquals("ERR_PARAMS", page.answer(page.call("SpeakingPlugin", "notifyEvent", """{"data":{}}"""))["code"]!!.asString())
        assertEquals("ERR_PARAMS", page.answer(page.call("SpeakingPlugin", "setViewVisibility"))["code"]!!.asString())
        val plugin = page.manager.findPlugin("SpeakingPlugin") as SpeakingPlugin
        val first = plugin.webViewContainer!!
        // A second initView replaces the first view: the earlier container is detached and the
        // child now sees c2.
        page.answer(page.call("SpeakingPlugin", "initView", "{$rect,${study("c2")}}"))
        page.run()
        assertNull(first.parent)
        assertEquals("c2", page.answer(page.call("SpeakingChildPlugin", "getStudyParams"))["uploadParam"]!!.asObject().getString("com_id", null))
    }
}
