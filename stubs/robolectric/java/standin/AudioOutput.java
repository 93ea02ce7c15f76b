/*
 * A Visualizer hears only the MediaPlayers registered after install is called. Without that call
 * every session is silent, and so is session 0, which on the platform captures the whole output
 * mix.
 */
package standin;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the audio output and its effects hardware: a Visualizer on a player's audio session
 * hears the samples of the file that player plays, around its position, and its capture listener
 * fires at the rate the app asked for while the player plays. Waveform, FFT and peak/RMS come
 * from those samples.
 */
@Implements(Visualizer.class)
public class AudioOutput extends ShadowVisualizer {
    private static final Map<Integer, MediaPlayer> SESSIONS = new ConcurrentHashMap<>();
    private static final int DEFAULT_CAPTURE_SIZE = 1024;

    @RealObject
    private Visualizer visualizer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable capture = this::capture;
    private int session;
    private Visualizer.OnDataCaptureListener listener;
    private int rate;
    private boolean waveform;
    private boolean fft;
    private String decodedPath;
    private short[] decoded;

    /** Every MediaPlayer made from now on plays on its own audio session. */
    public static void install() {
        SESSIONS.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> SESSIONS.put(player.getAudioSessionId(), player));
    }

    /**
     * This range is fixed here, whereas the platform reads it from the device.
     */
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, DEFAULT_CAPTURE_SIZE};
    }

    /**
     * This value is fixed at 20000 mHz here, whereas the platform reads it from the device.
     */
    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Implementation
    protected int native_setup(Object self, int session, int[] id, Parcel attributionSource) {
        this.session = session;
        return 0;
    }

    @Implementation
    @Override
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        this.listener = listener;
        this.rate = rate;
        this.waveform = waveform;
        this.fft = fft;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }

    @Implementation
    @Override
    protected int native_setEnabled(boolean enabled) {
        handler.removeCallbacks(capture);
        if (enabled && listener != null && rate > 0) handler.postDelayed(capture, 1_000_000L / rate);
        return super.native_setEnabled(enabled);
    }

    @Implementation
    @Override
    protected void native_release() {
        handler.removeCallbacks(capture);
    }

    private void capture() {
        handler.postDelayed(capture, 1_000_000L / rate);
        MediaPlayer player = SESSIONS.get(session);
        // No data is sent unless the session's player is playing. The platform instead keeps
        // calling back at the set rate while the visualizer is enabled, with silent data when
        // nothing plays.
        if (player == null || !player.isPlaying()) return;
        int size = captureSize();
        if (waveform) {
            byte[] data = new byte[size];
            visualizer.getWaveForm(data);
            listener.onWaveFormDataCapture(visualizer, data, visualizer.getSamplingRate());
        }
        if (fft) {
            byte[] data = new byte[size];
            visualizer.getFft(data);
            listener.onFftDataCapture(visualizer, data, visualizer.getSamplingRate());
        }
    }

    private int captureSize() {
        int size = native_getCaptureSize();
        return size > 0 ? size : DEFAULT_CAPTURE_SIZE;
    }

    /** size samples of the session's file centred on its player's position; silence when nothing plays. */
    private short[] heard(int size) {
        short[] window = new short[size];
        MediaPlayer player = SESSIONS.get(session);
        if (player == null || !player.isPlaying()) return window;
        String path = MediaFiles.pathOf(Shadow.<ShadowMediaPlayer>extract(player).getDataSource());
        if (!path.equals(decodedPath)) {
            try {
                decoded = MediaFiles.pcm(path);
            } catch (IOException e) {
                decoded = new short[0];
            }
            decodedPath = path;
        }
        int centre = (int) ((long) player.getCurrentPosition() * decoded.length / Math.max(1, player.getDuration()));
        for (int i = 0, j = centre - size / 2; i < size; i++, j++) {
            if (j >= 0 && j < decoded.length) window[i] = decoded[j];
        }
        return window;
    }

    /** Unsigned 8-bit samples, 128 being silence. */
    @Implementation
    @Override
    protected int native_getWaveForm(byte[] data) {
        short[] samples = heard(data.length);
        for (int i = 0; i < data.length; i++) data[i] = (byte) ((samples[i] >> 8) + 128);
        return 0;
    }

    /**
     * The spectrum of data.length samples as signed bytes: the real parts at 0 and half the rate
     * first, then real and imaginary parts of each bin between; a full-scale tone reaches 127.
     */
    @Implementation
    @Override
    protected int native_getFft(byte[] data) {
        int n = data.length;
        short[] samples = heard(n);
        double[] cos = new double[n];
        double[] sin = new double[n];
        for (int i = 0; i < n; i++) {
            cos[i] = Math.cos(2 * Math.PI * i / n);
            sin[i] = Math.sin(2 * Math.PI * i / n);
        }
        for (int k = 0; k <= n / 2; k++) {
            double re = 0;
            double im = 0;
            for (int j = 0; j < n; j++) {
                re += samples[j] * cos[(int) ((long) j * k % n)];
                im -= samples[j] * sin[(int) ((long) j * k % n)];
            }
            double scale = 127.0 * 2 / n / 32768;
            if (k == 0) data[0] = toByte(re * scale);
            else if (k == n / 2) data[1] = toByte(re * scale);
            else {
                data[2 * k] = toByte(re * scale);
                data[2 * k + 1] = toByte(im * scale);
            }
        }
        return 0;
    }

    private static byte toByte(double value) {
        return (byte) Math.max(-128, Math.min(127, Math.round(value)));
    }

    /** Peak and RMS in millibels of full scale, -9600 for silence. */
    @Implementation
    @Override
    protected int native_getPeakRms(Visualizer.MeasurementPeakRms measurement) {
        short[] samples = heard(captureSize());
        double peak = 0;
        double sum = 0;
        for (short sample : samples) {
            peak = Math.max(peak, Math.abs(sample / 32768.0));
            sum += (sample / 32768.0) * (sample / 32768.0);
        }
        measurement.mPeak = millibels(peak);
        measurement.mRms = millibels(Math.sqrt(sum / samples.length));
        return 0;
    }

    private static int millibels(double level) {
        return level <= 0 ? -9600 : (int) Math.max(-9600, Math.round(2000 * Math.log10(level)));
    }
}
