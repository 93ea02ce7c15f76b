/* Stand-in for ExoPlayer 2's DecoderCounters (see ExoPlayer.kt). */
package com.google.android.exoplayer2.decoder

class DecoderCounters
