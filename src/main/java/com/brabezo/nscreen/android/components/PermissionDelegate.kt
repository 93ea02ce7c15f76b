package com.brabezo.nscreen.android.components

/**
 * Asks the user for the given permissions; the outcome goes to resultHandler.
 */
interface PermissionDelegate {
    fun needPermissions(permissions: Array<String>, resultHandler: PermissionResultHandler)
}
