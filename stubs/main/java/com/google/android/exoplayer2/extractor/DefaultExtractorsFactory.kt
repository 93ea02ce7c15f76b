/* Stand-in for ExoPlayer 2's DefaultExtractorsFactory (see ExoPlayer.kt). */
package com.google.android.exoplayer2.extractor

class DefaultExtractorsFactory
