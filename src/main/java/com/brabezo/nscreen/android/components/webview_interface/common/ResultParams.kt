/*
 * Prebuilt error maps, each holding a code and a message, that the bridge sends as callback
 * parameters.
 */
package com.brabezo.nscreen.android.components.webview_interface.common

/**
 * Error answers sent to the page with isSuccess false.
 */
object ResultParams {
    /**
     * Sent, for example, when the page's parameter JSON cannot be parsed or findDimensionParams
     * rejects the dimensions.
     */
    val ERR_PARAMS = error("ERR_PARAMS", "Invalid or missing parameters")
    val ERR_UNKNOWN = error("ERR_UNKNOWN", "Unknown error")
    val ERR_NOT_SUPPORTED = error("ERR_NOT_SUPPORTED", "Not supported")
    val ERR_PERMISSION_DENIED = error("ERR_PERMISSION_DENIED", "Permission denied")
    val ERR_FILE_NOT_EXISTS = error("ERR_FILE_NOT_EXISTS", "File does not exist")
    val ERR_NO_PLAYER = error("ERR_NO_PLAYER", "No player with this playerId")
    val ERR_NO_CAMERA = error("ERR_NO_CAMERA", "Camera is not opened")

    /**
     * Each map is built once, when the object is initialised, and is then shared by every call
     * that sends it.
     */
    private fun error(code: String, message: String): Map<String, Any> = mapOf("code" to code, "message" to message)
}
