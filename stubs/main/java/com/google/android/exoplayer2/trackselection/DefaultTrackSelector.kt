/* Stand-in for ExoPlayer 2's track selection types (see ExoPlayer.kt). */
package com.google.android.exoplayer2.trackselection

class DefaultTrackSelector

class TrackSelectionArray
