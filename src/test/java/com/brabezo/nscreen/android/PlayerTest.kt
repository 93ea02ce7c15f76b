/*
 * Tests PlayerPlugin through the bridge for its three wrapper kinds: MediaPlayer, ExoPlayer and
 * VideoView. Helpers look up a wrapper by player id and reach the MediaPlayer behind it, so checks
 * can use Robolectric's shadow state for playing, speed and volume. Audio comes from wavFile,
 * whose tone and silence sections drive the meter listener's amplitude readings. Listeners are
 * registered before load and keep answering under their ids with final false, so replies are
 * counted with answers() or awaited by index. Error cases check that a failed command is answered
 * exactly once with its code.
 */
package com.brabezo.nscreen.android

import android.media.MediaPlayer
import android.view.ViewGroup
import com.brabezo.nscreen.android.components.webview_interface.player.PlayerPlugin
import com.brabezo.nscreen.android.components.webview_interface.player.PlayerWrapper
import com.brabezo.nscreen.android.components.webview_interface.player.PlayerWrapperExoPlayer
import com.brabezo.nscreen.android.components.webview_interface.player.PlayerWrapperMediaPlayer
import com.brabezo.nscreen.android.components.webview_interface.player.PlayerWrapperVideoView
import com.brabezo.nscreen.android.components.webview_interface.player.VisualizeComputer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The wrapper is looked up through the plugin by player id; the result is null once the player
     * has been removed.
     */
    private fun Page.player(id: String) = (manager.findPlugin("PlayerPlugin") as PlayerPlugin).findPlayerWrapper(id)

    /**
     * Each wrapper holds its MediaPlayer differently; the ExoPlayer wrapper's is read by
     * reflection from the field named "player".
     */
    private fun mediaPlayerOf(wrapper: PlayerWrapper): MediaPlayer = when (wrapper) {
        is PlayerWrapperMediaPlayer -> wrapper.media!!.mediaPlayer!!
        is PlayerWrapperExoPlayer -> ReflectionHelpers.getField(wrapper.exoPlayer, "player")
        else -> (wrapper as PlayerWrapperVideoView).player!!
    }

    private fun playsAudio(type: String) {
        val page = Page()
        // The file lasts 2 s and is loud only for its first second, so the meter reads high at the
        // start and near zero after seeking to 1.5 s.
        val audio = wavFile(2.0, loudSeconds = 1.0)
        // p is a JSON member that gets spliced into each params object.
        val p = """"playerId":"a""""
        assertEquals(true, page.answer(page.call("PlayerPlugin", "addPlayerView", """{$p,"playerType":"$type"}""")).success)
        val seek = page.call("PlayerPlugin", "setSeekListener", "{$p}")
        val complete = page.call("PlayerPlugin", "setPlayCompleteListener", "{$p}")
        val meter = page.call("PlayerPlugin", "setMeterListener", "{$p}")
        val loaded = page.answer(page.call("PlayerPlugin", "load", """{$p,"src":"${audio.path}"}"""))
        // Durations are reported in seconds: the 2 s file gives 2.0.
        assertEquals(2.0, loaded["duration"]!!.asDouble(), 0.001)
        assertEquals(0.0, loaded["currentTime"]!!.asDouble(), 0.001)

        val wrapper = page.player("a")!!
        assertTrue(page.answer(page.call("PlayerPlugin", "play", "{$p}")).success)
        page.run(100)
        assertTrue(mediaPlayerOf(wrapper).isPlaying)
        // While the tone plays, the meter's amp is above 0.05.
        assertTrue(page.answer(meter)["amp"]!!.asDouble() > 0.05)
        page.answer(page.call("PlayerPlugin", "setPlaybackRate", """{$p,"playbackRate":1.5}"""))
        assertEquals(1.5f, mediaPlayerOf(wrapper).playbackParams.speed)
        // A negative volume is clamped to 0.
        page.answer(page.call("PlayerPlugin", "setVolume", """{$p,"volume":-0.3}"""))
        assertEquals(0f, shadowOf(mediaPlayerOf(wrapper)).leftVolume)

        page.answer(page.call("PlayerPlugin", "setCurrentTime", """{$p,"currentTime":1.5}"""))
        page.run(300)
        // The seek listener reports a currentTime of at least 1.5 and stays open, since final is
        // false.
        assertTrue(page.answers(seek).any { it["currentTime"]!!.asDouble() >= 1.5 && !it.final })
        // After seeking to 1.5 s the audio is silent, so the latest amp falls below 0.001.
        assertTrue(page.answers(meter).last()["amp"]!!.asDouble() < 0.001)

        page.answer(page.call("PlayerPlugin", "pause", "{$p}"))
        page.run(100)
        assertFalse(mediaPlayerOf(wrapper).isPlaying)
        page.answer(page.call("PlayerPlugin", "playAtStart", "{$p}"))
        // 2500 ms covers the whole 2 s from the start, so the completion listener fires.
        page.run(2500)
        assertFalse(page.answer(complete).final)
        // getMediaDuration works from the path alone, without any player.
        assertEquals(2.0, page.answer(page.call("PlayerPlugin", "getMediaDuration", """{"src":"${audio.path}"}"""))["duration"]!!.asDouble(), 0.001)
        page.answer(page.call("PlayerPlugin", "removePlayerView", "{$p}"))
        assertNull(page.player("a"))
    }

    @Test
    fun mediaPlayerPlaysLoadedAudio() = playsAudio("MEDIAPLAYER")

    @Test
    fun exoPlayerPlaysLoadedAudio() = playsAudio("exoplayer")

    @Test
    fun videoViewFollowsItsRectAndControls() {
        val page = Page()
        // Rect values are in dp and are multiplied by the density: x = 10 becomes translationX 10
        // × density, and height 90 becomes (90 × density).toInt() pixels.
        val density = page.activity.resources.displayMetrics.density
        val p = """"playerId":"v""""
        page.answer(page.call("PlayerPlugin", "addPlayerView", """{$p,"x":10,"y":20,"width":160,"height":90}"""))
        val wrapper = page.player("v") as PlayerWrapperVideoView
        val view = wrapper.containerView
        assertEquals(10 * density, view.translationX)
        assertEquals((90 * density).toInt(), view.layoutParams.height)
        // A VideoView can load a WAV file, and it reports its 3 s duration as well.
        assertEquals(3.0, page.answer(page.call("PlayerPlugin", "load", """{$p,"src":"${wavFile(3.0).path}"}"""))["duration"]!!.asDouble(), 0.001)
        page.answer(page.call("PlayerPlugin", "play", "{$p}"))
        page.run(100)
        assertTrue(wrapper.videoView.isPlaying)

        page.answer(page.call("PlayerPlugin", "setRect", """{$p,"x":30,"y":40,"width":80,"height":60}"""))
        assertEquals(40 * density, view.translationY)
        assertEquals((80 * density).toInt(), view.layoutParams.width)
        page.answer(page.call("PlayerPlugin", "pause", "{$p}"))
        // The paused position is kept so the test can check that hiding and showing the view
        // leaves it unchanged.
        val position = wrapper.videoView.currentPosition
        page.answer(page.call("PlayerPlugin", "setViewVisibility", """{$p,"show":false}"""))
        page.run()
        assertFalse(view.isEnabled)
        // A hidden container is disabled and moved to index 0 of its parent, behind the other
        // children.
        assertEquals(0, (view.parent as ViewGroup).indexOfChild(view))
        page.answer(page.call("PlayerPlugin", "setViewVisibility", """{$p,"show":true}"""))
        page.run()
        assertTrue(position > 0 && position == wrapper.videoView.currentPosition)
        page.answer(page.call("PlayerPlugin", "setControlsVisiblity", """{$p,"show":true}"""))
        assertTrue(wrapper.controls != null)
        // show must be a boolean; a string gives ERR_PARAMS.
        assertEquals("ERR_PARAMS", page.answer(page.call("PlayerPlugin", "setControlsVisiblity", """{$p,"show":"yes"}"""))["code"]!!.asString())
        page.answer(page.call("PlayerPlugin", "addPlayerView", """{"playerId":"a"}"""))
        // A player added without a type rejects setRect with ERR_UNKNOWN, unlike the view player
        // v.
        assertEquals("ERR_UNKNOWN", page.answer(page.call("PlayerPlugin", "setRect", """{"playerId":"a","x":1,"y":2,"width":3,"height":4}"""))["code"]!!.asString())
        page.answer(page.call("PlayerPlugin", "removePlayerView", "{$p}"))
        page.run()
        // Removing the player detaches its container from the view tree.
        assertNull(view.parent)
    }

    @Test
    fun badCallsAreAnsweredOnceWithTheirError() {
        val page = Page()
        // For each command, an unknown id gives one ERR_NO_PLAYER answer; the run() and the count
        // confirm that listener commands do not stay open afterwards.
        for (command in listOf("play", "pause", "setSeekListener", "removeMeterListener", "setRect")) {
            val id = page.call("PlayerPlugin", command, """{"playerId":"none"}""")
            assertEquals("ERR_NO_PLAYER", page.answer(id)["code"]!!.asString())
            page.run()
            assertEquals(1, page.answers(id).size)
        }
        page.answer(page.call("PlayerPlugin", "addPlayerView", """{"playerId":"a"}"""))
        // On player a, which has nothing loaded, setCurrentTime gives ERR_PARAMS and play gives
        // ERR_UNKNOWN.
        assertEquals("ERR_PARAMS", page.answer(page.call("PlayerPlugin", "setCurrentTime", """{"playerId":"a","currentTime":5}"""))["code"]!!.asString())
        assertEquals("ERR_UNKNOWN", page.answer(page.call("PlayerPlugin", "play", """{"playerId":"a"}"""))["code"]!!.asString())
        // An unrecognised playerType gives ERR_NOT_SUPPORTED.
        assertEquals("ERR_NOT_SUPPORTED", page.answer(page.call("PlayerPlugin", "addPlayerView", """{"playerId":"b","playerType":"SONIC"}"""))["code"]!!.asString())
        assertEquals("ERR_UNKNOWN", page.answer(page.call("PlayerPlugin", "load", """{"playerId":"a","src":"/no/such.wav"}"""))["code"]!!.asString())
        assertEquals("ERR_UNKNOWN", page.answer(page.call("PlayerPlugin", "getMediaDuration", """{"src":"/no/such.wav"}"""))["code"]!!.asString())
    }

    @Test
    fun aNewLoadReleasesTheMediaStillLoading() {
        val page = Page()
        val players = mutableListOf<MediaPlayer>()
        // Each MediaPlayer is recorded as it is created, so players[0] belongs to the first load
        // and players[1] to the second.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val p = """"playerId":"a""""
        page.answer(page.call("PlayerPlugin", "addPlayerView", """{$p,"playerType":"MEDIAPLAYER"}"""))
        // The first load is not awaited, so the second load arrives while the first is still
        // preparing.
        page.call("PlayerPlugin", "load", """{$p,"src":"${wavFile(0.5).path}"}""")
        val load = page.call("PlayerPlugin", "load", """{$p,"src":"${wavFile(1.0).path}"}""")
        assertEquals(1.0, page.answer(load)["duration"]!!.asDouble(), 0.001)
        // The first MediaPlayer has reached END, meaning it was released rather than left behind.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertEquals(players[1], mediaPlayerOf(page.player("a")!!))
    }

    @Test
    fun amplitudeReadsLittleEndianSamples() {
        // Read as little-endian, the bytes give 0x4000 = 16384 and 0xC000 = -16384, each half of
        // 32768 in size, so the expected amp is 0.5.
        assertEquals(0.5, VisualizeComputer.computeAmp(byteArrayOf(0x00, 0x40, 0x00, 0xC0.toByte())), 1e-9)
    }

    @Test
    fun loadAnswersOnceAndANewListenerReplacesTheOld() {
        val page = Page()
        val p = """"playerId":"a""""
        page.answer(page.call("PlayerPlugin", "addPlayerView", "{$p}"))
        val first = page.call("PlayerPlugin", "setPlayCompleteListener", "{$p}")
        // The second registration replaces the first, so the first id is never answered.
        val second = page.call("PlayerPlugin", "setPlayCompleteListener", "{$p}")
        val load = page.call("PlayerPlugin", "load", """{$p,"src":"${wavFile(0.5).path}"}""")
        page.answer(load)
        page.answer(page.call("PlayerPlugin", "play", "{$p}"))
        page.run(800)
        // This waits for the second listener's first completion; the replay below adds a second
        // one.
        page.answer(second)
        page.answer(page.call("PlayerPlugin", "playAtStart", "{$p}"))
        page.run(800)
        assertEquals(2, page.answers(second).size)
        assertEquals(0, page.answers(first).size)
        // load answers only once, even after the media plays through twice.
        assertEquals(1, page.answers(load).size)
        page.answer(page.call("PlayerPlugin", "removePlayCompleteListener", "{$p}"))
        page.answer(page.call("PlayerPlugin", "playAtStart", "{$p}"))
        page.run(800)
        // After the listener is removed, a further play-through adds no answer.
        assertEquals(2, page.answers(second).size)
    }
}
