/*
 * Records 16-bit mono PCM with an AudioRecord on a background thread and queues it as 50 ms frames
 * in a 100-slot ring buffer. Start resets the ring, starts recording, rebuilding the recorder if
 * it will not start, and launches ReadWave. ReadWave may first skip leading silence and a set
 * number of samples. It then reads frames, applies the static gain settings, posts a copy to the
 * optional callback on the main thread, and advances the write position under the object lock.
 * Consumers poll getBuf or getBuffer, which take the oldest frame under the same lock. Stop clears
 * rec_flag, waits for the thread, and releases the recorder, so the next Start builds a new one.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.brabezo.nscreen.android.components.webview_interface.selvas.util.ALOG;

import java.util.concurrent.Semaphore;

@SuppressWarnings("unused")
public class AudioIn implements IAudioIn {


    public static final int RECORD_SAMPLERATE = 16000;

    public static final int AudioBufferMinMSLEN = 500;
    public static final int fixedFrameMsLen = 50;
    /**
     * Static, so each constructor overwrites it and it holds the frame length of the most recently
     * built instance.
     */
    public static int AudioFrameSampleLen;

    /**
     * Audio source passed to every AudioRecord this object creates; the no-argument constructor
     * uses VOICE_RECOGNITION.
     */
    final int mRecmode;
    // ==========================================================
    public final int RECORDER_SAMPLERATE;
    public final int FrameSampleLen;// samples per 50 ms frame
    final int mBufferSizeShort;// recording buffer size in bytes, a multiple of the hardware minimum
    public boolean mIsRecording = false;
    public boolean mIsMuted = false;
    public int mElapsedSamplesRecording = 0;

    /**
     * These static settings are shared by all instances. ReadWave reads the first two once before
     * its loop and the gain pair on every frame.
     */
    protected static int m_frontSampleLengthToSkip = 0;
    /**
     * When 1, ReadWave discards 160-sample reads until one contains a non-zero sample; that read
     * is discarded as well.
     */
    protected static int m_skipFirstZeros = 0;
    /**
     * Bit shift applied to every sample: +1 doubles it and -2 divides it by four, so 1000 becomes
     * 250.
     */
    protected static int m_dBShifter = 0;
    protected static int m_dBMultiplier = 1;


    public int mElapsedSamplesWriting = 0;


    /**
     * The ring arrays are sized from this in the constructor, so changing it afterwards makes the
     * ring indices run past those arrays.
     */
    public int max_buf = 100;
    public AudioRecord audioRecord = null;
    public short[][] buffer = null; //short buffer[max_buf][FrameSampleLen];
    public int[] buffer_size = null; // int buffer_size[max_buf];
    /**
     * buf_wpos is the next slot to fill, buf_rpos the oldest unread slot, and buf_use the number
     * of unread slots.
     */
    public int buf_wpos = 0;
    public int buf_use = 0;
    public int buf_rpos = 0;
    /**
     * 1 while ReadWave runs; Stop polls it to know when the thread has left its loop.
     */
    public volatile int Thread_flag = 0;
    // USE OF AudioIn
    AudioInUSEcallback mAudioInUSEcallback = null;
    /**
     * Checks the callback at delivery time, so clearing it after a message was posted suppresses
     * that event.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mAudioInUSEcallback == null) return;

            switch (msg.what) {
                case callbackOnStart:
                    mAudioInUSEcallback.onStart();
                    break;
                case callbackOnStop:
                    mAudioInUSEcallback.onStop();
                    break;
                case callbackOnBuffer:
                    short[] shortBuffer_f = (short[]) msg.obj;
                    mAudioInUSEcallback.onGetBuffer(shortBuffer_f);
                    break;
            }
        }
    };

    public AudioIn() {
        this(RECORD_SAMPLERATE, MediaRecorder.AudioSource.VOICE_RECOGNITION);
    }

    public AudioIn(int sampleRate, int recmode) {
        mRecmode = recmode;
        RECORDER_SAMPLERATE = sampleRate;
        // Integer division drops fractions: 16000 Hz gives 16*50 = 800 samples, while 44100 Hz
        // gives 44*50 = 2200 rather than 2205.
        FrameSampleLen = (RECORDER_SAMPLERATE / 1000) * fixedFrameMsLen;
        AudioFrameSampleLen = FrameSampleLen;

        // Example: at 16000 Hz the target is 8000 samples, 16000 bytes. With hwRes 1280, the size
        // grows to 16640.
        int min_buf_len_sample = (RECORDER_SAMPLERATE / 1000) * AudioBufferMinMSLEN;
        int hwRes = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);//output is in bytes
        int buf_len_sample = hwRes;
        while (buf_len_sample < min_buf_len_sample * 2) buf_len_sample += hwRes;

        mBufferSizeShort = buf_len_sample;// = hwRes * n

        // A new object has no recorder yet, so this call does nothing here.
        releaseAudioRecord();
        audioRecord = new AudioRecord(mRecmode, // recording source
                RECORDER_SAMPLERATE, // sample rate
                AudioFormat.CHANNEL_CONFIGURATION_MONO, // mono channel configuration
                AudioFormat.ENCODING_PCM_16BIT,    //sample format, pcm data size = 16 bit(2 bytes)
                mBufferSizeShort);

        Log.d("SSR", audioRecord.toString());
        Log.d("SSR", audioRecord.getState() + "");

        // Construction fails with an exception when the recorder cannot initialise, for example
        // without record permission.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new AndroidRuntimeException("AudioIn INITIAL ERROR. Check Manifest Permission");
        }

        buffer = new short[max_buf][FrameSampleLen];
        buffer_size = new int[max_buf];

        mMutex = new Semaphore(0, true);
    }

    public void setAudioInUSEcallback(
            AudioInUSEcallback _callback) {
        mAudioInUSEcallback = _callback;
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
            }
            try {
                audioRecord.release();
            } catch (Exception e) {
            }
            audioRecord = null;
        }
    }

    private void onError(int errorCode) {
        switch (errorCode) {
            case AudioRecord.ERROR_INVALID_OPERATION: {
                ALOG.e("[EDU]Invalid operation on AudioRecord object");
            }
            break;
            case AudioRecord.ERROR_BAD_VALUE: {
                ALOG.e("[EDU]Invalid value returned from audio recorder");
            }
            break;
            default: {
                ALOG.e("[EDU]Invalid value returned from audio recorder: " + errorCode);
            }
        }
    }

    public int Start() {

        mIsMuted = false;
        mElapsedSamplesWriting = 0;
        mElapsedSamplesRecording = 0;

        buf_wpos = 0;
        buf_use = 0;
        buf_rpos = 0;
        // Set before the thread starts so that ReadWave's loops run.
        rec_flag = 1;
        try {
            if (audioRecord != null) {
                audioRecord.startRecording();
            }
            // startRecording can leave the recorder not recording without throwing, and after Stop
            // the recorder is null. Either way it is rebuilt once and started again.
            if (audioRecord == null || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e("AudioIn.start()", "recreate audioRecord");
                releaseAudioRecord();
                audioRecord = new AudioRecord(mRecmode, // recording source
                        RECORDER_SAMPLERATE, // sample rate
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, // mono channel configuration
                        AudioFormat.ENCODING_PCM_16BIT,    //sample format, pcm data size = 16 bit(2 bytes)
                        mBufferSizeShort);

                if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new AndroidRuntimeException("AudioIn INITIAL ERROR. Check Manifest Permission");
                }
                audioRecord.startRecording();
            }
        } catch (Exception ae) {
            ae.printStackTrace();
            // Any failure returns -1 before a reader thread is created.
            return -1;
        }

        thrw = new ReadWave();
        // Sets the Java priority; ReadWave.run also raises the Android thread priority to urgent
        // audio.
        thrw.setPriority(Thread.MAX_PRIORITY);
        thrw.start();
        if (mAudioInUSEcallback != null) mHandler.sendEmptyMessage(callbackOnStart);
        return 1;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseAudioRecord();
        super.finalize();
    }

    public int Stop() {
        int i = 0;
        rec_flag = 0;
        // Waits for the reader to notice rec_flag 0. After 101 sleeps of 10 ms, about one second,
        // it interrupts the thread, which breaks its sleep and ends the loop.
        while (Thread_flag == 1) {
            ++i;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }

            if (i > 100) {
                thrw.interrupt();
                break;
            }
        }

        try {
            releaseAudioRecord();
        } catch (IllegalStateException e) {
            return -1;
        }

        if (mAudioInUSEcallback != null) mHandler.sendEmptyMessage(callbackOnStop);
        return 1;
    }

    /**
     * Returns the index of the oldest frame, or -1 if none is unread. The caller reads buffer[idx]
     * and its sample count buffer_size[idx] directly, before the writer wraps around to that slot
     * again.
     */
    public synchronized int getBuf() {
        int rtn = -1;
        if (buf_use != 0) {
            rtn = buf_rpos;
            buf_rpos++;
            buf_use--;

            if (buf_rpos == max_buf) {
                buf_rpos = 0;
            }
        }
        return rtn;
    }

    public synchronized short[] getBuffer() {
        short[] rtnBuf = null;
        if (buf_use != 0) {
            int rtn = buf_rpos;

            buf_rpos++;
            buf_use--;

            if (buf_rpos == max_buf) {
                buf_rpos = 0;
            }
            // Copies the whole FrameSampleLen slot, even after a short read, and does not return
            // buffer_size, so the valid count is not passed back.
            rtnBuf = buffer[rtn].clone();
        }
        return rtnBuf;
    }


    public Semaphore mMutex;
    public volatile int rec_flag = 0;

    Thread thrw = null;

    class ReadWave extends Thread {
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Thread_flag = 1;
            int i;

            short[] temp;

            if (m_skipFirstZeros == 1) {
                boolean isAllZero = true;
                temp = new short[160];
                while (rec_flag == 1 && isAllZero) {
                    i = audioRecord.read(temp, 0, 160);
                    for (int k = 0; k < i; k++) {
                        if (temp[k] != 0) {
                            isAllZero = false;
                            break;
                        }
                    }
                }
            }

            // read may return fewer samples than asked, so it loops, subtracting each count until
            // the requested number has been discarded.
            if (m_frontSampleLengthToSkip > 0) {
                temp = new short[m_frontSampleLengthToSkip];
                int skippingLength = m_frontSampleLengthToSkip;
                while (rec_flag == 1 && skippingLength > 0) {
                    i = audioRecord.read(temp, 0, skippingLength);
                    skippingLength -= i;
                }
            }

            while (rec_flag == 1) {
                i = audioRecord.read(buffer[buf_wpos], 0, FrameSampleLen);

                // A negative count is an AudioRecord error code; it is logged and the loop ends.
                if (i < 0) {
                    AudioIn.this.onError(i);
                    break;
                }

                if (m_dBShifter != 0) {
                    if (m_dBShifter > 0) {
                        for (int pIn = 0; pIn < i; pIn++) {
                            // Shifting happens in int and is clamped to the short range, so with
                            // shift 1 a sample of 20000 becomes 40000 and then 32767.
                            buffer[buf_wpos][pIn] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[buf_wpos][pIn] << m_dBShifter));
                        }
                    } else {
                        for (int pIn = 0; pIn < i; pIn++) {
                            buffer[buf_wpos][pIn] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[buf_wpos][pIn] >> (-m_dBShifter)));
                        }
                    }
                }
                // The multiplier is applied after any shift and also clamped: 12000 times 3 is
                // 36000, stored as 32767.
                if (m_dBMultiplier != 1) {
                    for (int pIn = 0; pIn < i; pIn++) {
                        buffer[buf_wpos][pIn] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[buf_wpos][pIn] * m_dBMultiplier));
                    }
                }
                if (mAudioInUSEcallback != null)
                    mHandler.sendMessage(mHandler.obtainMessage(callbackOnBuffer, buffer[buf_wpos].clone()));

                // The ring's counters change under the same lock that getBuf and getBuffer take.
                synchronized (AudioIn.this) {
                    buffer_size[buf_wpos] = i;

                    buf_wpos++;
                    if (buf_wpos == max_buf) {
                        buf_wpos = 0;
                    }

                    buf_use++;
                    // When the writer laps the reader, buf_use reaches 101 and all counters reset
                    // to 0, discarding every unread frame, including the one just written.
                    if (buf_use > max_buf) {
                        buf_wpos = 0;
                        buf_use = 0;
                        buf_rpos = 0;
                    }
                }

                try {
                    // The 10 ms pause ends early if Stop interrupts the thread, and that interrupt
                    // ends recording.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }

            }

            // Reached on every exit from the loop, normal end, read error or interrupt, which lets
            // Stop stop waiting.
            Thread_flag = 0;
        }
    }

    /**
     * All three methods are called on the main thread through mHandler; onGetBuffer gets its own
     * copy of each frame.
     */
    public interface AudioInUSEcallback {
        public void onStart();

        public void onGetBuffer(short[] shortBuffer);

        public void onStop();
    }

    private static final int callbackOnStart = 1;
    private static final int callbackOnStop = 2;
    private static final int callbackOnBuffer = 3;

}
