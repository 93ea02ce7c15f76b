/* Stand-in for ExoPlayer 2's media sources (see ExoPlayer.kt). */
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource

/**
 * Only the uri is kept and the other arguments are ignored, unlike ExoPlayer, which loads media
 * through the factories and reports to the listener.
 */
class ExtractorMediaSource(val uri: Uri?, dataSourceFactory: DataSource.Factory, extractorsFactory: DefaultExtractorsFactory,
                           eventHandler: Handler?, eventListener: Any?) : MediaSource

class TrackGroupArray
