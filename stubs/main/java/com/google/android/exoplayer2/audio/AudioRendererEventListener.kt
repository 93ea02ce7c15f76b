/* Stand-in for ExoPlayer 2's AudioRendererEventListener (see ExoPlayer.kt). */
package com.google.android.exoplayer2.audio

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.decoder.DecoderCounters

/**
 * Callbacks for an audio renderer's life, from enabling through session, decoder set-up, format
 * change and underrun to disabling; none has a body here, so every implementer overrides all six.
 */
interface AudioRendererEventListener {
    fun onAudioEnabled(counters: DecoderCounters?)
    fun onAudioSessionId(audioSessionId: Int)
    fun onAudioDecoderInitialized(decoderName: String?, initializedTimestampMs: Long, initializationDurationMs: Long)
    fun onAudioInputFormatChanged(format: Format?)
    fun onAudioTrackUnderrun(bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long)
    fun onAudioDisabled(counters: DecoderCounters?)
}
