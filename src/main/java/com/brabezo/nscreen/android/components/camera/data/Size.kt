/*
 * An integer width and height pair, compared by value.
 */
package com.brabezo.nscreen.android.components.camera.data

data class Size(val width: Int, val height: Int)
