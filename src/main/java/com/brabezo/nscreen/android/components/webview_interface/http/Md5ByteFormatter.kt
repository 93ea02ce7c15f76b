package com.brabezo.nscreen.android.components.webview_interface.http

// Formats a byte as two lowercase hex digits.
internal object Md5ByteFormatter : (Byte) -> String by {byte -> String.format("%02x", byte)}
