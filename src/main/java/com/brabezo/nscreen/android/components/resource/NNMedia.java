/*
 * Plays one media item with Android's MediaPlayer as an NNResource and reports its state through a
 * Status value and listener callbacks. load() and stop() both build a new player through init(),
 * which prepares it synchronously and sets the status through the prepared callback it is given.
 * play, pause and seek calls then act on that player and update the status. MediaPlayer callbacks
 * feed completion, error and seek-done events back into the status, and a one-shot seek action
 * chains work after a seek. A message loop on SeekHandler reports progress while playing, and an
 * optional Visualizer on the player's audio session reports an FFT-based energy value.
 */
package com.brabezo.nscreen.android.components.resource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brabezo.nscreen.android.components.PermissionResultHandler;
import com.brabezo.nscreen.android.components.webview_interface.player.PlayerWrapper;
import com.brabezo.nscreen.android.components.webview_interface.player.VisualizeComputer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NNMedia extends NNResource implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener
{
    /**
     * Receives the energy value computed from each FFT capture, but only while the player is
     * playing.
     */
    public interface VisualizeListener {
        void onVisualize(NNMedia media, float voiceAverage);
    }

    /**
     * Delay in milliseconds between progress reports from the seek watcher loop.
     */
    private static final int UPDATE_SEEK_INTERVAL = 20;
    private static final int MSG_UPDATE_SEEK = 1;

    private static final String LOG_TAG = NNMedia.class.getSimpleName();
    /**
     * Stream type set on every player that init() builds.
     */
    public static final int DEFAULT_STREAM = AudioManager.STREAM_MUSIC;

    public static final float MAX_VOLUME = 1.0f;
    public static final float MIN_VOLUME = 0f;

    private static float globalPlaySpeed = 1f;
    public static void setGlobalPlaySpeed(float speed) {
        globalPlaySpeed = speed;
    }
    public static float getGlobalPlaySpeed() {
        return globalPlaySpeed;
    }

    /**
     * None means no usable player; it is set on release and on error, and isLoaded() treats any
     * other value as loaded. StoppedAtEnd comes from playback completion, and Stopped comes from a
     * stop() rebuild.
     */
    public enum Status {
        None,
        Prepared,
        Playing,
        Paused,
        StoppedAtEnd,
        Stopped,
    }

    public interface StatusChangeListener {
        void onSeekChange(NNMedia media, float precent);
        void onStatusChange(NNMedia media, Status status);
    }
    private List<StatusChangeListener> statusChangeListeners = new ArrayList<>();
    private VisualizeListener visualizeListener;
    public List<StatusChangeListener> getStatusChangeListeners() {
        return statusChangeListeners;
    }
    /**
     * Replaces every registered listener with this one.
     */
    public void setStatusChangeListener(StatusChangeListener statusChangeListener) {
        statusChangeListeners.clear();
        if (!statusChangeListeners.contains(statusChangeListener))
            statusChangeListeners.add(statusChangeListener);
    }
    public void addStatusChangeListener(StatusChangeListener statusChangeListener) {
        if (!statusChangeListeners.contains(statusChangeListener)) {
            statusChangeListeners.add(statusChangeListener);
        }
    }
    public void removeStatusChangeListener(StatusChangeListener statusChangeListener) {
        if (statusChangeListeners.contains(statusChangeListener)) {
            statusChangeListeners.remove(statusChangeListener);
        }
    }

    public VisualizeListener getVisualizeListener() {
        return visualizeListener;
    }
    public void setVisualizeListener(VisualizeListener visualizeListener) {
        this.visualizeListener = visualizeListener;
    }

    private Status status = Status.None;
    public Status getStatus() {
        return status;
    }

    /**
     * Listeners hear only real changes, so setting the current status again notifies nobody. The
     * method is package-private so that StopRunnable can set Stopped.
     */
    final void setStatus(Status status) {
        if (getStatus() != status) {
            this.status = status;
            for (StatusChangeListener listener : getStatusChangeListeners()) {
                listener.onStatusChange(this, status);
            }
        }
    }

    /**
     * Set by onCompletion while paused. The next play() consumes it and reports StoppedAtEnd
     * instead of starting the player.
     */
    boolean mediaCompletedOnPausedStatus;
    /**
     * One-shot action that onSeekComplete runs and then clears. playAtStart and pauseAndGotoStart
     * use it to act only after seekTo has finished.
     */
    private Runnable onSeekComplete;

    private Runnable getOnSeekComplete() {
        return onSeekComplete;
    }

    private void setOnSeekComplete(Runnable onSeekComplete) {
        this.onSeekComplete = onSeekComplete;
    }

    private MediaPlayer player;
    public MediaPlayer getMediaPlayer() {
        return player;
    }

    private void setMediaPlayer(MediaPlayer player) {
        this.player = player;
    }

    /**
     * init() and play() read this flag to decide whether to create the visualizer or release it.
     */
    private boolean visualizerEnabled;
    public boolean isVisualizerEnabled() { return visualizerEnabled; }
    public void setVisualizerEnabled(boolean visualizerEnabled) {
        this.visualizerEnabled = visualizerEnabled;
    }


    private Visualizer visualizer;
    private void enableVisualizer() {
        if (visualizer == null) {
            return;
        }
        if (!visualizer.getEnabled()) {
            visualizer.setEnabled(true);
        }
    }
    private void disableVisualizer() {
        if (visualizer == null) {
            return;
        }
        if (visualizer.getEnabled()) {
            visualizer.setEnabled(false);
        }
    }
    private void releaseVisualizer() {
        if (visualizer == null) {
            return;
        }

        disableVisualizer();

        visualizer.release();
        visualizer = null;
    }

    /**
     * Any existing visualizer is released before a new one is built. If the permission check
     * fails, the method returns at once, and the permission callback calls it again once all
     * permissions are granted.
     */
    private void initVisualizer() {
        releaseVisualizer();

        // 퍼미션 체크
        if (!PlayerWrapper.Companion.checkPermission(getContext(), false, new PermissionResultHandler() {
            @Override
            public void onPermissionResult() {
                if (isAllGranted()) {
                    NNMedia.this.initVisualizer();
                }
            }
        })) {
            return;
        }

        if (getMediaPlayer() != null) {
            int sessionId = getMediaPlayer().getAudioSessionId();
            Log.d(LOG_TAG, "Set Visualizer for sessionId : " + sessionId);
            // The range array holds the minimum and maximum capture sizes, and index 1, the
            // largest, is used below.
            if (Visualizer.getCaptureSizeRange().length < 2) {
                return;
            }

            // ensure mediaPlayer prepared before this code
            visualizer = new Visualizer(sessionId);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
            Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }
                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    // Captures that arrive with no player, while the player is not playing, or
                    // with no data are dropped. Exceptions are printed rather than thrown, so a
                    // bad frame does not escape the capture callback.
                    try {
                        if (NNMedia.this.getMediaPlayer() == null) {
                            return;
                        }
                        if (!NNMedia.this.getMediaPlayer().isPlaying()) {
                            return;
                        }
                        if (fft.length < 1) {
                            return;
                        }
                        if (visualizeListener != null) {
                            float voice = (float) VisualizeComputer.INSTANCE.computeEnergyRatio(fft, false);
                            visualizeListener.onVisualize(NNMedia.this, voice);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Waveform capture is off and FFT capture is on, at half the maximum capture rate.
            visualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2, false, true);

            enableVisualizer();
        }
    }
    /**
     * Only logs the peak and RMS levels. It relies on the PEAK_RMS mode set in initVisualizer and
     * does nothing unless a visualizer exists and is enabled.
     */
    void measureVisualizer() {
        if (visualizer == null) {
            return;
        }
        if (visualizer.getEnabled()) {
            Visualizer.MeasurementPeakRms measurementPeakRms = new Visualizer.MeasurementPeakRms();
            visualizer.getMeasurementPeakRms(measurementPeakRms);
            Log.d(LOG_TAG, "measurementPeakRms.mPeak : " + measurementPeakRms.mPeak);
            Log.d(LOG_TAG, "measurementPeakRms.mRms : " + measurementPeakRms.mRms);
        }
    }


    /**
     * Stored volume, kept between MIN_VOLUME and MAX_VOLUME by setVolume and applied to each new
     * player in init().
     */
    float volume = 1f;
    /**
     * Stored rate; play() applies it again after each start().
     */
    float playbackRate = 1f;

    /**
     * The value is always stored, but it reaches the player only on API 23 or later and only while
     * the player is playing. Otherwise play() applies it after start().
     */
    public void setPlaybackRate(Float playbackRate) {
        this.playbackRate = playbackRate;
        if (Build.VERSION.SDK_INT >= 23 && getMediaPlayer() != null) {
            if (player.isPlaying()) {
                PlaybackParams playbackParams = new PlaybackParams();
                playbackParams.setSpeed(this.playbackRate);
                player.setPlaybackParams(playbackParams);
            }
        }
    }
    public Float getPlaybackRate() {
        return playbackRate;
    }

    /**
     * When true, play() starts the SeekHandler loop, which reports progress every
     * UPDATE_SEEK_INTERVAL milliseconds.
     */
    private boolean seekWatchingEnabled = false;
    public boolean isSeekWatchingEnabled() {
        return seekWatchingEnabled;
    }

    public void setSeekWatchingEnabled(boolean seekWatchingEnabled) {
        this.seekWatchingEnabled = seekWatchingEnabled;
    }

    @SuppressLint("HandlerLeak")
    public NNMedia(Context context) {
        super(context);
    }

    @Override
    public void load() {
        // onLoad fires only from the prepared callback, together with the Prepared status.
        dispatchOnLoadStart();

        init(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setStatus(Status.Prepared);
                dispatchOnLoad();
            }
        });
    }

    /**
     * Builds a fresh player every time. init installs its own prepared listener, so this class's
     * onPrepared is not registered here. Any failure releases the new player, logs and dispatches
     * onError without changing status.
     */
    private void init(final MediaPlayer.OnPreparedListener onPreparedListener) {

        // A new player starts with no pending completion carried over from the previous one.
        mediaCompletedOnPausedStatus = false;
        setMediaPlayer(new MediaPlayer());
        try {

            Uri uri = getPathResolver().getPathByUri();
            if (uri != null) {

                Log.d(LOG_TAG, "Media Scheme : " + uri.getScheme() + ", Uri : " + uri.toString());

                // The File built from the Uri string only feeds the log line below.
                File mediaFile = new File(uri.toString());

                Log.d(LOG_TAG, "Media file info : exists ? " + mediaFile.exists() + ", length : " + mediaFile.length());
            }

            player.setDataSource(getContext(), getPathResolver().getPathByUri());
            player.setAudioStreamType(DEFAULT_STREAM);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    onPreparedListener.onPrepared(mp);
                }
            });

            player.setOnBufferingUpdateListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);

            // The stored volume carries over to the new player.
            player.setVolume(volume, volume);

            // prepare() blocks until the player is ready. The visualizer needs a prepared player,
            // so it is set up after this call.
            player.prepare();

            if (visualizerEnabled) {
                initVisualizer();
            } else {
                releaseVisualizer();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(LOG_TAG, "PrepareFailed for : " + getPathResolver().getPathByUri());
            player.release();
            setMediaPlayer(null);
            dispatchOnError();
        }
    }

    /**
     * Mutes the player, then plays from position 0: straight away when it is already at 0,
     * otherwise from the seek callback. play() restores the stored volume through
     * setVolume(getVolume()), so the mute lasts only until playback starts.
     */
    public void playAtStart() {

        if (getMediaPlayer() == null) {
            return;
        }
        getMediaPlayer().setVolume(MIN_VOLUME, MIN_VOLUME);

        if (getMediaPlayer().getCurrentPosition() != 0) {
            setOnSeekComplete(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            });
            getMediaPlayer().seekTo(0);
        } else {
            play();
        }

    }

    public void play() {

        if (getMediaPlayer() == null) {
            return;
        }

        // A completion that happened during pause is reported now as StoppedAtEnd, and the player
        // is not started.
        if (mediaCompletedOnPausedStatus) {
            mediaCompletedOnPausedStatus = false;
            setStatus(Status.StoppedAtEnd);
            return;
        }

        getMediaPlayer().start();

        // Rate and volume are applied after start(); this also undoes the mute from playAtStart.
        setPlaybackRate(playbackRate);
        setVolume(getVolume());
        setStatus(Status.Playing);
        if (seekWatchingEnabled)
            startSeekWatcher(0);

        // A visualizer is created on the first play when the feature is enabled and none exists
        // yet. It is released if the feature has been turned off.
        if (visualizerEnabled && visualizer == null) {
            initVisualizer();
        } else if (!visualizerEnabled) {
            releaseVisualizer();
        }
    }

    /**
     * The status becomes Paused even when the player was not playing.
     */
    public void pause() {

        if (getMediaPlayer() == null) {
            return;
        }

        if (getMediaPlayer().isPlaying()) {
            getMediaPlayer().pause();
        }
        setStatus(Status.Paused);
    }

    /**
     * The status turns Prepared only once the seek to 0 completes, through the one-shot seek
     * action. Until then it keeps its old value.
     */
    public void pauseAndGotoStart() {

        if (getMediaPlayer() == null) {
            return;
        }

        if (getStatus() != Status.Playing) {
            getMediaPlayer().start();
        }
        getMediaPlayer().pause();
        setOnSeekComplete(new Runnable() {
            @Override
            public void run() {
                setStatus(Status.Prepared);
            }
        });
        getMediaPlayer().seekTo(0);
    }

    /**
     * Tears down the player, which sets the status to None, then builds a new player on the same
     * source. The status becomes Stopped from that player's prepared callback. If the rebuild
     * fails, the player stays null and later calls do nothing.
     */
    public void stop() {

        if (getMediaPlayer() == null) {
            return;
        }

        release();
        init(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setStatus(Status.Stopped);
            }
        });
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Out-of-range values are clamped; for example, 1.5 becomes 1.0 and -0.2 becomes 0. The value
     * is kept even when there is no player.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (this.volume > MAX_VOLUME) {
            this.volume = MAX_VOLUME;
        }
        if (this.volume < MIN_VOLUME) {
            this.volume = MIN_VOLUME;
        }

        if (getMediaPlayer() != null) {
            getMediaPlayer().setVolume(this.volume, this.volume);
        }
    }

    /**
     * Any pending onSeekComplete action runs when this seek completes.
     */
    public void seek(int pos) {

        if (getMediaPlayer() == null) {
            return;
        }

        getMediaPlayer().seekTo(pos);
    }

    /**
     * Returns 0 when there is no player.
     */
    public int getDuration() {
        if (getMediaPlayer() == null) {
            return 0;
        }
        return getMediaPlayer().getDuration();
    }

    public int getCurrentPosition() {
        if (getMediaPlayer() == null) {
            return 0;
        }
        return getMediaPlayer().getCurrentPosition();
    }

    @Override
    public boolean isLoaded() {
        return getStatus() != Status.None;
    }

    /**
     * The status goes to None first, so listeners hear the change. Every MediaPlayer listener is
     * then detached before stop, reset and release, so none of them calls back into this object
     * afterwards.
     */
    private void release() {

        if (player == null) {
            return;
        }

        setStatus(Status.None);

        player.setOnPreparedListener(null);
        player.setOnBufferingUpdateListener(null);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.setOnSeekCompleteListener(null);
        player.setDisplay(null);

        player.stop();
        player.reset();
        player.release();

        releaseVisualizer();

        player = null;
    }

    @Override
    public void clear() {

        // Status listeners are dropped only when a player existed; with no player they stay
        // registered.
        dispatchOnClearStart();

        if (getMediaPlayer() == null) {
            dispatchOnClear();
            return;
        }

        release();

        dispatchOnClear();
        statusChangeListeners.clear();
    }

    /* MediaPlayer Listener 구현 */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "Media Prepared : " + player.getVideoHeight() + "," + player.getVideoWidth());
        setStatus(Status.Prepared);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(LOG_TAG, "Media BUFF : " + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOG_TAG, "Media Complete, current Status : " + getStatus());

        // 일시정지 상태에서 재생완료 이벤트가 발생하면 다음 재생 시점에 처리
        if (getStatus() != Status.Paused) {
            setStatus(Status.StoppedAtEnd);
        } else {
            mediaCompletedOnPausedStatus = true;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion as well, which then moves the status
        // from None to StoppedAtEnd. Listeners are notified of both changes.
        setStatus(Status.None);
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(LOG_TAG, "Seek Complete");
        // The action runs first and is cleared afterwards, so it fires once for the seekTo that
        // set it.
        if (getOnSeekComplete() != null) {
            this.getOnSeekComplete().run();
            setOnSeekComplete(null);
        }
    }

    /* SeekWatcher Loop 구현 */
    private void startSeekWatcher(int delay) {
        // The message is obtained before removeMessages, so only updates queued earlier are
        // dropped and exactly one update stays pending.
        Message message = Message.obtain(handler, MSG_UPDATE_SEEK);
        handler.removeMessages(MSG_UPDATE_SEEK);
        handler.sendMessageDelayed(message, delay);
    }

    /**
     * Runs the progress loop. Each update reports position divided by duration to the listeners
     * and queues itself again while the status is Playing and watching is on. Once either
     * condition stops holding, the loop ends until play() starts it again.
     */
    @SuppressLint("HandlerLeak")
    class SeekHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UPDATE_SEEK: {
                    if (getMediaPlayer() == null) {
                        break;
                    }
                    if (getStatus() != Status.Playing) {
                        break;
                    }

                    MediaPlayer mp = getMediaPlayer();
                    float position = mp.getCurrentPosition();
                    float duration = mp.getDuration();
                    // Float division gives a fraction from 0 to 1; for example, 30000 of 120000 ms
                    // gives 0.25. A duration of 0 gives NaN or infinity.
                    float percent = position / duration;

                    for (StatusChangeListener listener : getStatusChangeListeners()) {
                        listener.onSeekChange(NNMedia.this, percent);
                    }

                    if (seekWatchingEnabled) {
                        startSeekWatcher(UPDATE_SEEK_INTERVAL);
                    }

                    break;
                }
            }

        }
    }

    /**
     * Built during field initialization with the no-argument Handler constructor, so it runs on
     * the Looper of the thread that creates this NNMedia.
     */
    SeekHandler handler = new SeekHandler();
}
