/*
 * Plays 16 kHz mono 16-bit PCM through one streaming AudioTrack. The sound can come from short or
 * byte arrays, from a ShortBuffer slice with progress events, or from a raw sample file. Each play
 * path stops the track if it is playing, starts it, and writes the samples with blocking writes,
 * keeping the volatile playOn flag at 1 while it works; isPlaying reads that flag. PlayStop,
 * called from another thread, clears the flag, which ends the chunked write loops in Play and
 * PlayFiles. DeAudioOut releases the track and sets it to null, and the play methods use it
 * without a null check, so no play call may follow.
 */
package com.brabezo.nscreen.android.components.webview_interface.selvas.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ShortBuffer;

public class AudioOut {

    private AudioTrack audioTrack = null;
    private int nSampleRate = 16000;
    private String sFilename = null;
    /**
     * 1 while a write is in progress. It is volatile so that a PlayStop on another thread is seen
     * by the write loops in Play and PlayFiles.
     */
    private volatile int playOn = 0;
    private Runnable doBackgroundThreadProcessing = new Runnable() {
        @Override
        public void run() {
            backgroundThreadProcessing();
        }
    };

    private AudioOut.PlayBackCallback mPlayBackCallback = null;

    public AudioOut() {
        // Mode 1 is AudioTrack.MODE_STREAM, so the track needs only the hardware minimum buffer
        // and each write blocks until its samples are queued.
        init(1);
    }

    public AudioOut(short[] pcm) {
        init(1);
    }

    public boolean isPlaying() {
        return playOn == 1 ? true : false;
    }

    private void init(int mode) {
        // Releasing any earlier track first means a repeated init never leaves a second AudioTrack
        // alive.
        deInit();
        int minSize = AudioTrack.getMinBufferSize(nSampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize,
                mode);
    }

    private void deInit() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public int DeAudioOut() {
        deInit();
        return 0;
    }

    /**
     * With nMode 1 the file plays on a new thread and this returns at once. With 0 it plays on the
     * caller's thread and returns when done. Any other value plays nothing.
     */
    public void PlayFile(String sFilename, int nMode) {
        this.sFilename = sFilename;
        if (nMode == 1) {
            (new Thread(null, doBackgroundThreadProcessing, "Background")).start();
        }

        if (nMode == 0) {
            PlayFiles();
        }
    }

    private void backgroundThreadProcessing() {
        PlayFiles();
    }

    public void setVolume(float gain) {
        if (audioTrack != null) {
            audioTrack.setStereoVolume(gain, gain);
        }
    }

    public void PlayBuffer(ShortBuffer pcm) {
        if (pcm == null)
            return;

        playOn = 1;

        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.stop();
        audioTrack.play();
        audioTrack.setStereoVolume(1.0f, 1.0f);
        // Writes pcm.limit() samples counted from the start of the backing array, without regard
        // to the buffer's position. The buffer must be array-backed for array() to work.
        audioTrack.write(pcm.array(), 0, pcm.limit());
        // The write blocks only until the samples are queued, so playOn drops back to 0 while the
        // tail may still be sounding.
        playOn = 0;
        audioTrack.setStereoVolume(1.0f, 1.0f);
    }

    public void PlayBuffer(short[] pcm) {
        if (pcm == null)
            return;

        playOn = 1;
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }
        audioTrack.setStereoVolume(1.0f, 1.0f);
        audioTrack.play();
        audioTrack.write(pcm, 0, pcm.length);
        playOn = 0;
        audioTrack.setStereoVolume(1.0f, 1.0f);
    }

    public void PlayBuffer(short[] pcm, float gain) {
        if (pcm == null)
            return;

        playOn = 1;
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.stop();
        }
        // Unlike the other overloads, the gain is not reset to 1.0 afterwards, so it stays in
        // effect until something else sets the volume.
        audioTrack.setStereoVolume(gain, gain);
        audioTrack.play();
        audioTrack.write(pcm, 0, pcm.length);
        playOn = 0;
    }

    public void PlayBuffer(byte[] pcm) {
        if (pcm == null)
            return;

        playOn = 1;
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.stop();

        audioTrack.setStereoVolume(1.0f, 1.0f);
        audioTrack.play();
        audioTrack.write(pcm, 0, pcm.length);
        playOn = 0;
        audioTrack.setStereoVolume(1.0f, 1.0f);
    }

    public void setPlayBackCallback(PlayBackCallback callback){
        mPlayBackCallback = callback;
    }
    /**
     * Plays str_length samples starting at offset. It blocks the caller until the loop ends and
     * reports start, progress and stop to both the argument callback and the stored one.
     */
    public void Play(final ShortBuffer pcm, int offset, int str_length, final PlayBackCallback playBackCallback) {
        if (pcm == null)
            return;

        // For example, with capacity 1200, offset 1000 and str_length 300, the sum 1300 is too
        // large, so the call logs and returns without touching the track.
        if (pcm.capacity() < offset + str_length) {
            Log.e("AudioOut", "Play pcm offset or length Error: pcm.length<(offset+length)");
            return;
        }
        // The duplicate shares the samples but has its own position, so moving it to offset leaves
        // the caller's buffer position unchanged.
        ShortBuffer pcmsub = pcm.duplicate();

        playOn = 1;
        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.stop();
        short[] spcm = new short[str_length];
        pcmsub.position(offset);
        pcmsub.get(spcm);

        short[] reducedBuf = reduceBuffer(spcm);
        // reduceBuffer returns its input, so the ratio is 1.0 and progress maps one to one. If the
        // buffer were halved, from 400 to 200, the ratio 2.0 would report a chunk at i=160 as
        // offset+320.
        final float reducedRatio = str_length / (float) reducedBuf.length;


        // Flushing discards samples still queued from an earlier write so that they do not play
        // before this clip.
        audioTrack.flush();
        audioTrack.play();
        final int EVENT_ON_START = 0;
        final int EVENT_ON_STOP = 1;
        final int EVENT_ON_BUFFER_WRITE = 2;
        // The handler is bound to the main looper, so callbacks run on the UI thread while the
        // write loop runs on the caller's thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EVENT_ON_START) {
                    if (playBackCallback != null) playBackCallback.onPlay();
                    if(mPlayBackCallback != null) mPlayBackCallback.onPlay();
                } else if (msg.what == EVENT_ON_STOP) {
                    if (playBackCallback != null) playBackCallback.onStop();
                    if(mPlayBackCallback != null) mPlayBackCallback.onStop();
                } else if (msg.what == EVENT_ON_BUFFER_WRITE) {
                    // Queued progress events that came after this one are dropped, so a busy main
                    // thread skips positions instead of replaying a backlog.
                    removeMessages(EVENT_ON_BUFFER_WRITE);
                    // Exceptions from each callback are swallowed separately, so a failure in one
                    // still lets the other run.
                    try {
                        if (playBackCallback != null)
                            playBackCallback.onAudioTrackWrite(msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                    try {
                        if (mPlayBackCallback != null) mPlayBackCallback.onAudioTrackWrite(msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                }
            }
        };


        handler.sendEmptyMessage(EVENT_ON_START);
        // write in chunks of 160 samples, reporting progress in original sample positions
        for (int i = 0; i < reducedBuf.length && playOn != 0; ) {


            // Example: with offset 1000 and str_length 400 the loop writes 160, 160 and 80 samples
            // and reports (1000,160), (1160,160) and (1320,80).
            int sublen = Math.min(160, reducedBuf.length - i);
            audioTrack.write(reducedBuf, i, sublen);
            handler.sendMessage(handler.obtainMessage(EVENT_ON_BUFFER_WRITE, offset + (int) (i * reducedRatio), (int) (sublen * reducedRatio)));
            i += sublen;
        }

        // Reached both after the last chunk and after PlayStop cleared playOn mid-loop.
        audioTrack.stop();
        audioTrack.setStereoVolume(1.0f, 1.0f);

        handler.sendEmptyMessage(EVENT_ON_STOP);
        playOn = 0;
    }


    private void PlayFiles() {
        int i;

        playOn = 1;

        File mfile = new File(sFilename);
        if (!mfile.exists()) {
            Log.e("AudioOut", "PlayFiles() file load error file not found=" + sFilename);
        }

        short[] bs = new short[2];
        // File length in bytes halved gives the sample count; a 10000-byte file gives 5000.
        int len = (int) (mfile.length() / 2); //16bit(2byte)
        short[] jns = new short[len + 50];
        byte[] in = new byte[len * 2 + 50];
        try {
            FileInputStream istr = new FileInputStream(mfile);
            BufferedInputStream bitr = new BufferedInputStream(istr);
            DataInputStream dnstr = new DataInputStream(bitr);
            // Rounds down to a multiple of 2048 so the write loop only sends whole chunks; 5000
            // becomes 4096, and the last 904 samples are not played.
            int len_use = len - len % 2048;
            dnstr.read(in);

            // little-endian bytes to 16-bit samples
            for (i = 0; i < len_use; i++) {
                // The second byte of each pair is the high byte: bytes 0x34, 0x12 give sample
                // 0x1234.
                bs[0] = (short) (in[i * 2 + 1] & 0xFF);
                bs[1] = (short) (in[i * 2] & 0xFF);
                jns[i] = (short) ((bs[0] << 8) + bs[1]);
            }
            dnstr.close();

            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                audioTrack.stop();
            audioTrack.play();
            int str_len = 0;
            int len_goal = len_use;
            // Writes 2048 samples per pass and ends early once PlayStop clears playOn.
            while (str_len < len_goal && playOn == 1) {
                audioTrack.write(jns, str_len, 2048);
                str_len += 2048;
                if (str_len == len_goal) {
                    break;
                }
            }
            audioTrack.setStereoVolume(1.0f, 1.0f);
        } catch (Throwable e) {
            Log.e("AudioOut", "PlayFiles() AudioTrack Playback Failed");
        }
        PlayStop();
    }


    /**
     * May be called from another thread; clearing playOn before stopping makes the write loops
     * exit after their current chunk.
     */
    public void PlayStop() {
        playOn = 0;
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.setStereoVolume(1.0f, 1.0f);
        }
    }

    private short[] reduceBuffer(short[] spcm) {
        return spcm;
    }

    /**
     * Package-private; Play posts onPlay, onAudioTrackWrite and onStop to it on the main thread,
     * in that order.
     */
    interface PlayBackCallback {
        void onPlay();

        void onStop();

        void onAudioTrackWrite(int offset, int length);
    }
}
