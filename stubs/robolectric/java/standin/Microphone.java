package standin;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the microphone: each recording hears the fed 16 kHz mono PCM from its start, then
 * silence. AudioRecord reads are paced to real time, as a device's are.
 */
public class Microphone {
    public static final int SAMPLE_RATE = 16000;
    private static volatile short[] speech = new short[0];

    public static void feed(short[] pcm) {
        speech = pcm;
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            private long startNanos = -1;
            private int position = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                if (startNanos < 0) startNanos = System.nanoTime();
                long due = startNanos + (long) position * 1_000_000_000L / SAMPLE_RATE;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                System.arraycopy(heard(position, size), 0, data, offset, size);
                position += size;
                return size;
            }
        }));
    }

    /** The samples a recording hears from sample from, count long. */
    public static short[] heard(int from, int count) {
        short[] out = new short[count];
        short[] pcm = speech;
        if (from < pcm.length) System.arraycopy(pcm, from, out, 0, Math.min(count, pcm.length - from));
        return out;
    }
}
