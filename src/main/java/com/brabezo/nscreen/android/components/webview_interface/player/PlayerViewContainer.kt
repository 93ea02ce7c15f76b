package com.brabezo.nscreen.android.components.webview_interface.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The view a player draws into; root of layout player_view_container.
 */
class PlayerViewContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
