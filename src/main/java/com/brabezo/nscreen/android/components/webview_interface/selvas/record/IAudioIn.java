package com.brabezo.nscreen.android.components.webview_interface.selvas.record;

public interface IAudioIn {
	/**
	 *
	 * @return index of buffer
     */
	int getBuf();
	/**
	 * Returns a copy of the next queued frame, or null when the ring is empty.
	 */
	short[] getBuffer();
	int Start();
	int Stop();
}
