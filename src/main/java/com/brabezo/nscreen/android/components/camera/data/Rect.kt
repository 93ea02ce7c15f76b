/*
 * An integer rectangle given by its top-left corner and its size.
 */
package com.brabezo.nscreen.android.components.camera.data

data class Rect(val x: Int, val y: Int, val width: Int, val height: Int)
