/*
 * Records microphone audio through a singleton that collects short frames from AudioIn and reports
 * progress to a caller's Handler. setCallback stores the Handler and attaches the audio callback,
 * so it must come before Record_Start. Record_Start stops any running capture and starts a new
 * one, whose onStart clears the kept frames. When a Handler is set, the first non-empty frame only
 * signals M_RECORD_START; later frames are forwarded as M_RECORD_BUFFER and kept until
 * TIME_OUT_COUNT frames stop capture with M_RECORD_TIME_OUT. getBuffer joins the kept frames
 * afterwards.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas;

import android.os.Handler;
import android.os.Message;

import com.brabezo.nscreen.android.components.webview_interface.selvas.record.AudioIn;
import com.brabezo.nscreen.android.components.webview_interface.selvas.util.ALOG;

import java.util.ArrayList;

public class Selvy_Edu_Record_Time {

    private static final int TIME_COUNT_UNIT_PER_MS = 50;//ms
    /**
     * The default of 200 matches 10 s at 50 ms per unit; setTimeOut replaces it.
     */
    private static int TIME_OUT_COUNT = 200;//(10s/TIME_COUNT_UNIT_PER_MS)*1000
    private static final int TIME_SILENCE = 800;
    private static int TIME_OUT = TIME_OUT_COUNT * TIME_SILENCE;
    private static int TIME_MS_PER_S = 1000;

    public interface RETURN_VALUES {

        int FAIL = -1;
        int SUCCESS = 1;
    }

    public interface MESSAGE_VALUES {

        int M_RECORD_END = 1000;
        int M_RECORD_BUFFER = 1002;
        int M_RECORD_TIME_OUT = 1003;
        int M_RECORD_START = 1100;
    }
    public static Selvy_Edu_Record_Time mInstance = new Selvy_Edu_Record_Time();
    /**
     * Kept frames stay here until the next onStart clears them, so getBuffer still works after
     * recording stops.
     */
    private static ArrayList mRecordBuffer = new ArrayList<short[]>();
    private static boolean m_audioin_isfirstframe = false;
    private static AudioIn m_audioin = new AudioIn();
    private static Handler m_handler_foruser = null;


    // Audio input callback
    private boolean mRunning = false;
    private AudioIn.AudioInUSEcallback m_audioin_cb = new AudioIn.AudioInUSEcallback() {

        @Override
        public void onStart() {

            ALOG.d("[EDU]onStart");

            // Re-armed so the first frame of this capture is treated as the start signal again.
            m_audioin_isfirstframe = true;

            mRunning = true;

            mRecordBuffer.clear();

        }

        @Override
        public void onStop() {

            ALOG.d("[EDU]onStop");

            Message message = new Message();
            message.what = MESSAGE_VALUES.M_RECORD_END;
            m_handler_foruser.sendMessage(message);

            mRunning = false;

        }

        @Override
        public void onGetBuffer(short[] wavBuffer) {

            if (null != wavBuffer && 0 < wavBuffer.length) {

                // The first frame is not stored; it only tells the Handler that audio has begun.
                if (m_audioin_isfirstframe && null != m_handler_foruser) {

                    m_audioin_isfirstframe = false;

                    Message message = new Message();
                    message.what = MESSAGE_VALUES.M_RECORD_START;
                    m_handler_foruser.sendMessage(message);

                }
                else {
                    // 제한 시간을 넘으면 녹음을 멈추고 타임아웃을 알린다.
                    if(mRecordBuffer.size()>=TIME_OUT_COUNT){
                        // The frame that reaches the limit is sent with the timeout message but
                        // not stored, so the kept count stays at TIME_OUT_COUNT.
                        m_audioin.Stop();
                        Message message = new Message();
                        message.what = MESSAGE_VALUES.M_RECORD_TIME_OUT;
                        message.obj = wavBuffer;
                        m_handler_foruser.sendMessage(message);
                        return;
                    }

                    if (null != m_handler_foruser) {

                        Message message = new Message();
                        message.what = MESSAGE_VALUES.M_RECORD_BUFFER;
                        message.obj = wavBuffer;

                        m_handler_foruser.sendMessage(message);

                    }

                    // Frames are kept even when no Handler is set.
                    mRecordBuffer.add(wavBuffer);

                }

            }

            return;

        }
    };

    private Selvy_Edu_Record_Time() {
        super();
    }

    public static Selvy_Edu_Record_Time getInstalce() {

        return mInstance;

    }

    public int Record_Start() {

        ALOG.d("[EDU]Record_Start");

        m_audioin_isfirstframe = true;
        // Stopping first lets Record_Start be called while a capture is still running.
        m_audioin.Stop();
        ALOG.d("[EDU]Record_Start true");
        return m_audioin.Start();

    }


    public int Record_Stop() {

        ALOG.d("[EDU]Record_Stop");

        int result = -1;

        result = m_audioin.Stop();

        mRunning = false;

        return result;

    }

    public short[]  getBuffer()
    {
        // Sizes the result as 800 samples per kept frame; for example, 3 kept frames give 2400
        // shorts, filled in capture order.
        int size = mRecordBuffer.size()*800;
        short[] buffer = new short[size];
        int total = 0;
        for(Object temp : mRecordBuffer){
            short[] sBuf = (short[])temp;
            short[] sTemp = sBuf.clone();
            for(int n=0;n<sTemp.length;n++){
                buffer[total++] = sTemp[n];

            }

        }
        return buffer;
    }

    public int setCallback(Handler callback) {

        ALOG.d("[EDU]RegisterCallback");
        m_handler_foruser = callback;

        m_audioin.setAudioInUSEcallback(m_audioin_cb);

        return RETURN_VALUES.SUCCESS;
    }


    public void setTimeOut(int sec){
        // Uses integer milliseconds: 10 s gives 10*1000/50 = 200 frames and 3 s gives 60. The
        // field is static, so the new limit applies to every later recording.
        TIME_OUT_COUNT = sec*TIME_MS_PER_S/TIME_COUNT_UNIT_PER_MS;
    }
}
