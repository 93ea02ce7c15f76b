/*
 * A static helper that sends audio bytes to one shared AudioOut instance. play passes the bytes
 * through unchanged. playMP3 first hands the bytes to Mp3util, turns the returned 16-bit samples
 * into a little-endian byte array, and plays that. Both methods log and swallow exceptions, so
 * callers get no signal of failure.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas;

import com.brabezo.nscreen.android.components.webview_interface.selvas.play.AudioOut;
import com.brabezo.nscreen.android.components.webview_interface.selvas.util.ALOG;
import com.selvy.stt.MediaLib.Mp3util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioPlay {
    /**
     * Created once when the class loads and shared by both methods.
     */
    static AudioOut mAudioOut = new AudioOut();

    public static void play(byte[] data) {
        // A null array is skipped without logging.
        if (data != null) {
            try {
                mAudioOut.PlayBuffer(data);
            } catch (Exception e) {
                ALOG.e("[EDU]Exception : "+e.toString());
                e.printStackTrace();
            }
        }
    }
    
    public static void playMP3(byte[] data) {
        
        short[] tempBuffer = null;
        byte[] buffer = null;
        
        try {
            Mp3util mp3Util = new Mp3util();
            tempBuffer = mp3Util.a(data);
            
            // Two bytes per sample, so 3 samples give a 6-byte buffer.
            buffer = ByteBuffer.allocate(tempBuffer.length * 2).order(ByteOrder.LITTLE_ENDIAN).array();
            // write each 16-bit sample as little-endian bytes
            int j = 0;
            for (int i = 0; i < tempBuffer.length; i++, j += 2) {
                // Sample 0x1234 becomes the bytes 0x34 then 0x12; -2 becomes 0xFE then 0xFF,
                // because each cast keeps only the low eight bits.
                buffer[j] = (byte) (tempBuffer[i] & 0xFF);
                buffer[j + 1] = (byte) ((tempBuffer[i] >>> 8));
            }
            if (data != null) {
                mAudioOut.PlayBuffer(buffer);
            } 
        } catch (Exception e) {
            ALOG.e("[EDU]Exception : "+e.toString());
            e.printStackTrace();
        }
    }
}
