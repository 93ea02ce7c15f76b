/*
 * Bridges string commands from web page script to native media players, each held as a
 * PlayerWrapper keyed by a playerId string. execute routes a command name to a handler. Most
 * handlers read their arguments from the params map, post to the web view's queue, look the
 * wrapper up in players, act on it, and answer through manager.callJavascriptNormalCallback: an
 * empty map with true on success, or a ResultParams error with false. addPlayerView must come
 * first for an id, since the other per-player commands need a listed wrapper. removePlayerView and
 * plugin init or deinit release wrappers through clearSelf, and the listener commands store the
 * caller's callbackId on the wrapper instead of replying.
 */
package com.brabezo.nscreen.android.components.webview_interface.player

import android.content.Context
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.brabezo.nscreen.android.R
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.JSPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.util.ViewUtil
import com.brabezo.nscreen.android.util.parseBoolean
import com.brabezo.nscreen.android.util.parseDouble
import com.brabezo.nscreen.android.util.parseInt
import com.brabezo.nscreen.android.util.parseString
import java.io.File

/**
 * 미디어 플레이어 관련 함수 집합을 제공합니다.
 */
class PlayerPlugin: JSPlugin {

    override val id: String = "PlayerPlugin"

    constructor(context: Context, manager: JSInterfaceManager) : super(context, manager)

    companion object {
        // Tag for the URI debug logs, taken from the class's simple name.
        val LOG_TAG = PlayerPlugin::class.java.simpleName
    }

    /**
     * Live wrappers, at most one per id because addPlayerWrapper drops duplicates. Additions and
     * removals happen inside runnables posted to the web view, while addPlayerView, setRect and
     * setViewVisibility look ids up directly on the thread that called execute.
     */
    var players: ArrayList<PlayerWrapper> = arrayListOf()

    private fun clearPlayerWrappers() {
        // Posted to the web view's queue so teardown runs on the same thread as the posted
        // handlers that add and remove wrappers. Every listed wrapper is released through
        // clearSelf before the list is emptied.
        this.manager.webView.post {
            for (x in this.players) {
                x.clearSelf()
            }
            this.players.clear()
        }
    }

    override fun initPlugin() {
        super.initPlugin()
        // Starting the plugin drops any wrappers still listed, so their ids can be used again by
        // addPlayerView.
        this.clearPlayerWrappers()
    }

    override fun deinitPlugin() {
        super.deinitPlugin()
        // Clearing is posted, so it runs only after UI runnables that are already queued.
        this.clearPlayerWrappers()
    }

    /**
     * Dispatches by exact, case-sensitive command name. A name not in the table matches no branch
     * and gets no callback at all.
     */
    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        Log.i("JWH","getCommand is ${callbackId} || ${command} || $params")
        when (command) {
            // 임베드뷰인 플레이어뷰와의 연동
            "addPlayerView" -> this.addPlayerView(callbackId, params)
            "removePlayerView" -> this.removePlayerView(callbackId, params)
            // 플레이 동작 제어
            "load" -> this.load(callbackId, params)
            "play" -> this.play(callbackId, params)
            "playAtStart" -> this.playAtStart(callbackId, params)
            "pause" -> this.pause(callbackId, params)
            "setControlsVisiblity" -> this.setControlsVisiblity(callbackId, params)
            // 플레이 이벤트 리스너
            "setSeekListener" -> this.setSeekListener(callbackId, params)
            "removeSeekListener" -> this.removeSeekListener(callbackId, params)
            "setMeterListener" -> this.setMeterListener(callbackId, params)
            "removeMeterListener" -> this.removeMeterListener(callbackId, params)
            "setPlayCompleteListener" -> this.setPlayCompleteListener(callbackId, params)
            "removePlayCompleteListener" -> this.removePlayCompleteListener(callbackId, params)
            // 플레이어 설정 조작
            "setCurrentTime" -> this.setCurrentTime(callbackId, params)
            "setVolume" -> this.setVolume(callbackId, params)
            "setPlaybackRate" -> this.setPlaybackRate(callbackId, params)
            "getMediaDuration" -> this.getMediaDuration(callbackId, params)
            // 오버레이뷰인 플레이어 뷰에 관한 제어
            "setViewVisibility" -> this.setViewVisibility(callbackId, params)
            "setRect" -> this.setRect(callbackId, params)
        }
    }

    /**
     * 파라메타에서 playerId 를 필요로 하는 동작은 이 명령어를 통해서 playerId 를 필수적으로 받아야 한다.
     */
    private fun findPlayerId(callbackId: String, params: Map<String, Any>): String? {
        // Returns the id only when the key is present. The value is cast with as, so a non-String
        // id throws ClassCastException out of the calling handler instead of reaching the error
        // callback.
        params["playerId"]?.let { return it as String }
        // A missing playerId is answered with ERR_NO_PLAYER here, so callers just return on null
        // without replying again.
        this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_NO_PLAYER, false)
        return null
    }

    /**
     * 파라메타에서 playerId 를 필요로 하는 동작은 이 명령어를 통해서 플레이어를 필수적으로 받아야 한다.
     */
    private fun findPlayerWrapper(callbackId: String, params: Map<String, Any>): PlayerWrapper? {
        // The labeled return leaves this method with the found wrapper. Falling through covers
        // both a missing key and an id with no listed wrapper, and both get ERR_NO_PLAYER, so
        // handlers using this overload send nothing more on null.
        params["playerId"]?.let { findPlayerWrapper(it as String)?.let { return@findPlayerWrapper it } }
        this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_NO_PLAYER, false)
        return null
    }

    fun addPlayerWrapper(wrapper: PlayerWrapper) {
        for (x in this.players) {
            // Keeps the first wrapper registered for an id. A later one with the same id is not
            // added, and clearSelf is not called on it.
            if (x.id == wrapper.id) return
        }
        this.players.add(wrapper)
    }

    fun removePlayerWrapper(wrapper: PlayerWrapper) {
        for (x in this.players) {
            if (x.id == wrapper.id) {
                // Removes the listed instance that matches by id, which may be a different object
                // than the argument, and then clears that instance. Returning right away stops the
                // for loop over a list that was just modified, which would otherwise raise
                // ConcurrentModificationException.
                this.players.remove(x)
                x.clearSelf()
                return
            }
        }
    }

    /**
     * Linear scan that returns the first match. It returns null without any callback, so callers
     * of this overload must answer errors themselves.
     */
    fun findPlayerWrapper(playerId: String): PlayerWrapper? {
        for (x in this.players) {
            if (x.id == playerId) return x
        }
        return null
    }

    /**
     * {
     *  src : "오디오 소스"
     * }
     */
    fun getMediaDuration(callbackId: String, params: Map<String, Any>) {
        // params parse
        var mediaUri: Uri? = null
        params["src"]?.let {
            val playSource = it as String
            var uri = Uri.parse(playSource)
            if (uri.scheme == null || uri.scheme.isNullOrEmpty() || uri.scheme.length < 1) {
                // not url maybe
                if (playSource.startsWith("/")) {
                    uri = Uri.fromFile(File(playSource))
                }
            }
            mediaUri = uri
            Log.d(LOG_TAG, "Play Uri : $mediaUri")
        }
        // A missing src leaves mediaUri null and is answered with ERR_PARAMS before anything is
        // posted.
        if (mediaUri == null) {
            this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
            return
        }
        // ui work
        val tmpUri = mediaUri!!
        this.manager.webView.post {
            var duration: Int = -1
            // get tmp player
            try {
                val mmr = MediaMetadataRetriever()
                mmr.setDataSource(this.context, tmpUri)
                // METADATA_KEY_DURATION is a millisecond string. parseInt(-1) turns a null or
                // unparsable value into -1, which sends control to the MediaPlayer fallback.
                val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                mmr.release()
                duration = durationStr.parseInt(-1)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // This fallback runs when the retriever threw or gave no usable value:
            // MediaPlayer.create prepares the source only to read its duration. If create returns
            // null, the resulting NullPointerException is caught and duration stays -1.
            if (duration < 0) {
                try {
                    val player = MediaPlayer.create(this.context, tmpUri)
                    duration = player.duration
                    player.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (duration >= 0) {
                // Milliseconds are sent as seconds, so 83500 becomes 83.5. Zero counts as a valid
                // length.
                this.manager.callJavascriptNormalCallback(callbackId, mapOf(
                            Pair("duration", duration * 0.001)
                        ),
                    true)
                return@post
            }
            // Reached only when neither probe produced a non-negative length.
            this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
        }
    }

    /**
     * {
     *  playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun addPlayerView(callbackId: String, params: Map<String, Any>) {
        // Returns early when playerId is absent, because findPlayerId has already sent
        // ERR_NO_PLAYER.
        val playerId = this.findPlayerId(callbackId, params) ?: return
        // An id already in use is reported as success and nothing new is built, so repeating
        // addPlayerView with the same id changes nothing.
        if (this.findPlayerWrapper(playerId) != null) {
            // 이미 존재하는 플레이어
            manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
            return
        }
        val dimen = manager.findDimensionParams(params)
        // Dimension parameters decide the wrapper kind. With dimensions, a video view wrapper is
        // built and placed through a scroll follower; without them, a wrapper with no follower is
        // chosen by playerType.
        val showPlayer = dimen != null
        var playerTypeStr = "MEDIAPLAYER"
        try {
            params["audioType"]?.let {
                playerTypeStr = it.parseString("MEDIAPLAYER")
            }
            // playerType is read after audioType, so when both are given playerType wins. An
            // exception from parsing is printed and swallowed, keeping the value set so far, which
            // starts as MEDIAPLAYER.
            params["playerType"]?.let {
                playerTypeStr = it.parseString("MEDIAPLAYER")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // ui work
        this.manager.webView.post {
            // playerViewContainer
            val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with attachToRoot false, so the container is not added to parentView here;
            // only the video branch places a view, through addScrollFollowerView.
            val playerViewContainer = inflater.inflate(R.layout.player_view_container, this.parentView, false) as PlayerViewContainer
            playerViewContainer.setBackgroundColor(Color.BLACK)
            if (showPlayer) {
                // create a player
                val videoPlayer =
                    PlayerWrapperVideoView(
                        this.context,
                        this.manager,
                        playerId,
                        playerViewContainer
                    )
                this.addPlayerWrapper(videoPlayer)
                // The returned follower is stored on the wrapper, and setRect reshapes the view
                // through it later. The last argument, showPlayer.not(), is false in this branch.
                videoPlayer.scrollFollower = this.manager.addScrollFollowerView(
                    videoPlayer.containerView,
                    this.parentView,
                    dimen!!.convertedRect,
                    showPlayer.not()
                )
            } else {
                // create a player
                when (playerTypeStr.toUpperCase()) {
                    "MEDIAPLAYER" -> {
                        // playerTypeStr is upper-cased for the match, so 'mediaplayer' or
                        // 'ExoPlayer' in any letter case selects its wrapper.
                        val player = PlayerWrapperMediaPlayer(
                            this.context,
                            this.manager,
                            playerId,
                            playerViewContainer
                        )
                        this.addPlayerWrapper(player)
                    }
                    "EXOPLAYER" -> {
                        val player = PlayerWrapperExoPlayer(
                            this.context,
                            this.manager,
                            playerId,
                            playerViewContainer
                        )
                        this.addPlayerWrapper(player)
                    }
                    else -> {
                        // Any other type is rejected with ERR_NOT_SUPPORTED. The container
                        // inflated above is then left unused, and nothing is listed.
                        this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_NOT_SUPPORTED, false)
                        return@post
                    }
                }
            }
            // Success is sent only after the wrapper is listed, so a command sent after this
            // callback can find the id.
            this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
        }
    }

    /**
     * applyOnlyPosition defaults to false and execute never passes it, so script calls apply the
     * full rect. The flag is forwarded both to the parameter parsing and to resetRect.
     */
    fun setRect(callbackId: String, params: Map<String, Any>, applyOnlyPosition: Boolean = false) {
        val playerId = this.findPlayerId(callbackId, params) ?: return
        // The trailing elvis fires only when the lookup returns null, because this let block
        // always yields a non-null value: either post's result, or Unit through return@let.
        findPlayerWrapper(playerId)?.let { player ->
            val dimen = manager.findDimensionParams(
                params,
                applyOnlyPosition = applyOnlyPosition
            )
            // Missing or unparsable dimensions give ERR_PARAMS, and the view is not touched.
            if (dimen == null) {
                this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
                return@let
            }
            this.manager.webView.post {
                // resetRect receives the manager's scroll offset as read when the runnable runs,
                // not when the command arrived.
                player.scrollFollower?.let {
                    // 설정 적용
                    it.resetRect(
                        dimen,
                        applyOnlyPosition,
                        this.manager.currentScrollOffset.x,
                        this.manager.currentScrollOffset.y
                    )
                    // resolver
                    this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                    return@post
                } ?: run {
                    // Wrappers made without dimensions have no scrollFollower and end here with
                    // ERR_UNKNOWN.
                    this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                }
            }
        } ?: this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_NO_PLAYER, false)
    }

    private fun setViewVisibility(callbackId: String, params: Map<String, Any>) {
        val playerId = this.findPlayerId(callbackId, params) ?: return
        // Uses the lookup that sends no callback, so an unknown id ends up in the ERR_PARAMS
        // branch below rather than ERR_NO_PLAYER.
        val player = findPlayerWrapper(playerId)
        var isVisibility: Boolean? = null
        try {
            params["show"]?.let {
                // An exception from parsing is printed and leaves isVisibility null, which is
                // treated like a missing show value.
                isVisibility = it.parseBoolean(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (player != null && isVisibility != null) {
            this.setViewVisibility(player.containerView, isVisibility!!)
            // Success is sent right away, while the view change itself runs later on the view's
            // own queue.
            this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
        } else {
            this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
        }
    }

    private fun setViewVisibility(view: View?, isVisibility: Boolean) {
        // A null containerView does nothing. Showing means enabling the view and moving it with
        // ViewUtil.bringToFront; hiding means disabling it and moving it with ViewUtil.sendToBack.
        // The View visibility property itself is left untouched.
        view?.let { v ->
            v.post {
                v.isEnabled = isVisibility
                if (isVisibility) {
                    ViewUtil.bringToFront(v)
                    v.invalidate()
                } else {
                    ViewUtil.sendToBack(v)
                    v.invalidate()
                }
            }
        }
    }

    fun removePlayerView(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let {
                // Runs inside the posted runnable, so removal is ordered after commands already
                // queued for the same player; removePlayerWrapper also calls clearSelf on the
                // listed wrapper.
                this.removePlayerWrapper(it)
            }
            this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
        }
    }

    /**
     * {
     *  src : "오디오 소스",
     *  playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun load(callbackId: String, params: Map<String, Any>) {
        // playerId is checked before src, so a call missing both is answered with ERR_NO_PLAYER.
        val playerId = this.findPlayerId(callbackId, params) ?: return
        // params parse
        var mediaUri: Uri? = null
        params["src"]?.let {
            val playSource = it as String
            var uri = Uri.parse(playSource)
            // Same path handling as getMediaDuration: a schemeless source starting with '/'
            // becomes a file Uri, and anything else is kept as parsed.
            if (uri.scheme == null || uri.scheme.isNullOrEmpty() || uri.scheme.length < 1) {
                // not url maybe
                if (playSource.startsWith("/")) {
                    uri = Uri.fromFile(File(playSource))
                }
            }
            mediaUri = uri
            Log.d(LOG_TAG, "Play Uri : $mediaUri")
        }
        if (mediaUri == null) {
            this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
            return
        }
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(playerId)?.let {
                // The callbackId is passed to the wrapper's load. This handler replies itself only
                // when the id is not listed, and then with ERR_PARAMS.
                it.load(callbackId, mediaUri!!)
                return@post
            }
            this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
        }
    }

    /**
     * {
     *     "show" : true/false,
     *     "playerId": "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun setControlsVisiblity(callbackId: String, params: Map<String, Any>) {
        // params parse
        var showControls: Boolean? = null
        params["show"]?.let {
            try {
                // show must already be a Boolean. A value of another type, such as the string
                // "true", fails the cast, is printed, and leads to ERR_PARAMS.
                showControls = it as Boolean
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        showControls?.let {
            // ui work
            this.manager.webView.post({
                // find cur playerWrapper
                this.findPlayerWrapper(callbackId, params)?.let({
                    it.setControlsVisibility(showControls!!)
                    this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                    return@post
                })
            })
            // Returning here limits the ERR_PARAMS line below to a missing or invalid show value.
            // A missing player is reported by findPlayerWrapper inside the runnable.
            return

        }
        this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
    }

    /**
     * {
     *  playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun play(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                // A wrapper reporting isPlayable() false gets ERR_UNKNOWN, and play is not called.
                if (it.isPlayable() == false) {
                    this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                    return@post
                }
                it.play()
                this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                return@post
            })
        }
    }

    /**
     * {
     *  playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun playAtStart(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                if (it.isPlayable() == false) {
                    this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                    return@post
                }
                // Same guard as play, after which playAtStart is delegated to the wrapper.
                it.playAtStart()
                this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                return@post
            })
        }
    }

    /**
     * {
     *  playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun pause(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                // pause has no playability check and is answered with success whenever the wrapper
                // exists.
                it.pause()
                this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                return@post
            })
        }
    }

    /**
     * {
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun setSeekListener(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                // Nothing is answered now. The callbackId is kept on the wrapper, replacing any
                // earlier one, so each wrapper holds at most one seek listener id.
                it.seekListenerCallbackId = callbackId
                return@post
            })
        }
    }

    /**
     * {
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun removeSeekListener(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                // Clearing the id detaches the stored listener id, and the remove call gets its
                // own success reply.
                it.seekListenerCallbackId = null
                this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                return@post
            })
        }
    }

    /**
     * {
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun setMeterListener(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                // As with seek, the meter listener id is stored without a reply, and a new call
                // replaces the old id.
                it.meterListenerCallbackId = callbackId
                return@post
            })
        }
    }

    /**
     * {
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun removeMeterListener(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                it.meterListenerCallbackId = null
                this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                return@post
            })
        }
    }

    /**
     * {
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun setPlayCompleteListener(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                // Stores the completion listener id without a reply, and registering again
                // overwrites it.
                it.playCompleteEventCallbackId = callbackId
                return@post
            })
        }
    }

    /**
     * {
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun removePlayCompleteListener(callbackId: String, params: Map<String, Any>) {
        // ui work
        this.manager.webView.post {
            // find cur playerWrapper
            this.findPlayerWrapper(callbackId, params)?.let({
                it.playCompleteEventCallbackId = null
                this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                return@post
            })
        }
    }

    /**
     * {
     *     "currentTime" : 현재 시간(초) 단위,
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun setCurrentTime(callbackId: String, params: Map<String, Any>) {
        // params parse
        var currentTime: Double? = null
        params["currentTime"]?.let {
            try {
                // Only a Double instance passes. A value of another type, such as an Int, fails
                // the cast, is printed, and is answered with ERR_PARAMS.
                currentTime = it as Double
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        currentTime?.let {
            // ui work
            this.manager.webView.post {
                this.findPlayerWrapper(callbackId, params)?.let({
                    // The time in seconds is passed to seekTo unconverted.
                    it.seekTo(currentTime!!)
                    this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                    return@post
                })
            }
            return
        }
        this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
    }

    /**
     * {
     *     "volume" : 볼륨(음수가 들어올 경우 0 으로 처리한다)
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun setVolume(callbackId: String, params: Map<String, Any>) {
        // params parse
        var volume: Double? = null
        params["volume"]?.let {
            try {
                // Unlike the strict as-Double casts in setCurrentTime and setPlaybackRate,
                // conversion here is left to parseDouble.
                volume = it.parseDouble()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        volume?.let({
            // A negative volume is clamped to 0.0 (for example -0.4 becomes 0.0) by reassigning
            // volume, which the posted runnable reads later. No upper bound is applied here.
            if (it < 0.0) {
                volume = 0.0
            }
            // ui work
            this.manager.webView.post {
                this.findPlayerWrapper(callbackId, params)?.let({
                    it.setVolume(volume!!)
                    this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                    return@post
                })
            }
            return
        })
        this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
    }

    /**
     * {
     *     "playbackRate" : 재생 속도,
     *     playerId: "고유 아이디로 값을 고유하게 지정하세요."
     * }
     */
    fun setPlaybackRate(callbackId: String, params: Map<String, Any>) {
        // params parse
        var playbackRate: Double? = null
        params["playbackRate"]?.let {
            try {
                // Strict Double cast, as in setCurrentTime, so other value types lead to
                // ERR_PARAMS.
                playbackRate = it as Double
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        playbackRate?.let({
            // ui work
            this.manager.webView.post {
                this.findPlayerWrapper(callbackId, params)?.let({
                    // Wrappers reporting isPlaybackRateUsable() false get ERR_NOT_SUPPORTED, and
                    // setPlaybackRate is not called on them.
                    if (it.isPlaybackRateUsable()) {
                        it.setPlaybackRate(playbackRate!!)
                        this.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                    } else {
                        this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_NOT_SUPPORTED, false)
                    }
                    return@post
                })
            }
            return
        })
        this.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
    }

}
