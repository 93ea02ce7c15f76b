package standin;

import android.graphics.Color;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the recorder device: unlike Robolectric's MediaRecorder, it leaves the recording
 * behind at the output path, in the MediaFiles container (what the microphone heard, with its
 * MIME type, duration and video size), and reports the loudest sample since the last ask as the
 * maximum amplitude. The camera has no image, so a video holds one placeholder frame: solid dark
 * grey at the recorded size.
 */
@Implements(MediaRecorder.class)
public class Recorder extends ShadowMediaRecorder {
    private long startNanos;
    private int ampPosition;

    /** As a device does, prepare opens the output file, and fails when it cannot. */
    @Implementation
    protected void prepare() {
        try {
            if (getOutputPath() != null) new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.prepare();
    }

    @Implementation
    protected void start() {
        super.start();
        startNanos = System.nanoTime();
        ampPosition = 0;
    }

    private int heardSamples() {
        return (int) ((System.nanoTime() - startNanos) * Microphone.SAMPLE_RATE / 1_000_000_000L);
    }

    @Implementation
    protected int getMaxAmplitude() {
        int now = heardSamples();
        int max = 0;
        for (short sample : Microphone.heard(ampPosition, Math.max(0, now - ampPosition))) max = Math.max(max, Math.abs(sample));
        ampPosition = now;
        return max;
    }

    @Implementation
    protected void stop() {
        super.stop();
        short[] pcm = Microphone.heard(0, heardSamples());
        boolean video = getVideoSource() >= 0 && getVideoWidth() > 0;
        String mime = (video ? "video/" : "audio/") + MediaFiles.mimeSubtype(getOutputFormat());
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(MediaFiles.containerHeader(mime, pcm.length * 1000L / Microphone.SAMPLE_RATE,
                    video ? getVideoWidth() : 0, video ? getVideoHeight() : 0, Color.DKGRAY));
            out.write(bytes.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
