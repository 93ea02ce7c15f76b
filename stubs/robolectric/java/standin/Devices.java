package standin;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Puts the device stand-ins in place for one run: the cameras, the media decoder, the audio output
 * and a microphone that hears the raw resource snd1 ("She doesn't like salad").
 */
public class Devices {
    public static void install(Context context) throws IOException {
        Cameras.install();
        MediaFiles.install();
        AudioOutput.install();
        int speech = context.getResources().getIdentifier("snd1", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(speech)) {
            byte[] bytes = in.readAllBytes();
            short[] pcm = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            Microphone.feed(pcm);
        }
    }
}
