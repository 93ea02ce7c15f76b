package com.selvy.stt.MediaLib;

import de.sciss.jump3r.Main;
import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the speech vendor's MP3 helper, on jump3r (de.sciss:jump3r): MP3 to 16-bit PCM and
 * 16-bit PCM to MP3.
 */
public class Mp3util {
    private int channels = 1;
    private int sampleRate = 16000;
    private int bitRate = 32;
    private int mode = LameEncoder.CHANNEL_MODE_MONO;
    private int quality = LameEncoder.QUALITY_HIGH;

    /**
     * Decodes MP3 bytes to PCM samples, interleaved when the stream has several channels.
     */
    public short[] a(byte[] mp3) throws IOException {
        File in = File.createTempFile("mp3util", ".mp3");
        File out = File.createTempFile("mp3util", ".wav");
        try {
            Files.write(in.toPath(), mp3);
            if (new Main().run(new String[]{"--silent", "--decode", in.getAbsolutePath(), out.getAbsolutePath()}) != 0) {
                throw new IOException("MP3 decoding failed");
            }
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // RIFF header, then chunks: skip to the "data" chunk.
            int position = 12;
            while (position + 8 <= wav.limit()) {
                int size = wav.getInt(position + 4);
                if (wav.get(position) == 'd' && wav.get(position + 1) == 'a' && wav.get(position + 2) == 't' && wav.get(position + 3) == 'a') {
                    short[] samples = new short[Math.min(size, wav.limit() - position - 8) / 2];
                    wav.position(position + 8);
                    wav.asShortBuffer().get(samples);
                    return samples;
                }
                position += 8 + size;
            }
            throw new IOException("No PCM data in the decoded stream");
        } finally {
            in.delete();
            out.delete();
        }
    }

    /**
     * Sets the encoder: channels, sample rate (Hz), bit rate (kbps), LAME channel mode, LAME
     * quality (0 best to 9).
     */
    public void a(int channels, int sampleRate, int bitRate, int mode, int quality) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        this.mode = mode;
        this.quality = quality;
    }

    /**
     * Encodes little-endian PCM into out and returns the number of bytes written; what does not
     * fit in out is dropped.
     */
    public int a(short[] pcm, byte[] out) {
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false), bitRate, mode, quality, false);
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        int written = 0;
        int offset = 0;
        while (offset < bytes.capacity()) {
            int length = Math.min(encoder.getPCMBufferSize(), bytes.capacity() - offset);
            written = append(buffer, encoder.encodeBuffer(bytes.array(), offset, length, buffer), out, written);
            offset += length;
        }
        written = append(buffer, encoder.encodeFinish(buffer), out, written);
        encoder.close();
        return written;
    }

    private static int append(byte[] source, int length, byte[] out, int written) {
        int count = Math.max(0, Math.min(length, out.length - written));
        System.arraycopy(source, 0, out, written, count);
        return written + count;
    }
}
