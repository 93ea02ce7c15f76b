package com.brabezo.nscreen.android.components.webview_interface.selvas.data;

public class EduParam {
    public int v_profile = 7;  // voice profile
    public int level = 1;  // grading level
    public int tm_limit = 30;  // speaking time limit
    public int pause_th = 500; // pause threshold

    /**
     * Re-assigns the same defaults as the field initializers, so any change must be made in both
     * places.
     */
    public EduParam() {
        v_profile = 7;
        level = 1;
        tm_limit = 30;
        pause_th = 500;
    }
}
