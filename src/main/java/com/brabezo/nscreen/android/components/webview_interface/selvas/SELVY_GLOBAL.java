/*
 * Holds shared audio constants: a zero dB shift and two bytes per 16-bit sample.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas;

public interface SELVY_GLOBAL {
    int DBSHIFT_VALUE = 0;
    int SHORT_TO_BYTE = (Short.SIZE / 8); // byte 2byte
}
