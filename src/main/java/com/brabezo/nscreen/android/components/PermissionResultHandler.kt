package com.brabezo.nscreen.android.components

/**
 * Receives the outcome of PermissionDelegate.needPermissions. isAllGranted is set before
 * onPermissionResult runs.
 */
abstract class PermissionResultHandler {
    var isAllGranted: Boolean = false

    abstract fun onPermissionResult()
}
