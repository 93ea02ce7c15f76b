package standin;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.Uri;

import com.selvy.stt.MediaLib.Mp3util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the media decoder: MediaPlayer and MediaMetadataRetriever learn a file's duration
 * and type from its content: the Recorder's container, a WAV file or an MP3 stream. A recorded
 * video's frame is the placeholder the Recorder left in it.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaFiles extends ShadowMediaMetadataRetriever {
    private static final String CONTAINER = "STANDIN-MEDIA ";
    /** The key under which probe gives a recorded video's frame colour. */
    private static final int FRAME_COLOUR = -1;
    private String path;

    /** Lets every MediaPlayer prepare a readable media file, with its real duration. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            Map<Integer, String> info = probe(pathOf(dataSource));
            return info == null ? null : new ShadowMediaPlayer.MediaInfo(
                    Integer.parseInt(info.get(MediaMetadataRetriever.METADATA_KEY_DURATION)), 0);
        });
    }

    /** Keeps the playback parameters a player is given, which Robolectric leaves null. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        /** A start during a seek plays from where the seek lands, as the real player does. */
        @Override
        public void doStart() {
            if (getPendingSeek() < 0) super.doStart();
        }
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        path = pathOf(dataSource);
    }

    /** A recorded video's solid frame, fitted within dstWidth x dstHeight; null for a file with none. */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight, MediaMetadataRetriever.BitmapParams params) {
        Map<Integer, String> info = probe(path);
        if (info == null || !info.containsKey(FRAME_COLOUR)) return null;
        int width = Integer.parseInt(info.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(info.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        double scale = Math.min((double) dstWidth / width, (double) dstHeight / height);
        Bitmap frame = Bitmap.createBitmap((int) Math.max(1, Math.round(width * scale)), (int) Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Integer.parseUnsignedInt(info.get(FRAME_COLOUR), 16));
        return frame;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        if (value != null) return value;
        Map<Integer, String> info = probe(path);
        return info == null ? null : info.get(keyCode);
    }

    static String pathOf(DataSource dataSource) {
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        return source.startsWith("file:") ? Uri.parse(source).getPath() : source;
    }

    static String mimeSubtype(int outputFormat) {
        switch (outputFormat) {
            case MediaRecorder.OutputFormat.THREE_GPP: return "3gpp";
            case MediaRecorder.OutputFormat.AAC_ADTS: return "aac";
            case MediaRecorder.OutputFormat.AMR_NB: return "amr";
            default: return "mp4";
        }
    }

    /** A video's header also holds its placeholder frame: one solid colour (ARGB, hex) at its size. */
    static byte[] containerHeader(String mime, long durationMs, int width, int height, int frameColour) {
        return (CONTAINER + mime + " " + durationMs + " " + width + " " + height + " " + Integer.toHexString(frameColour) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** Duration, MIME type and video size read from the file; null when it is no media we know. */
    static Map<Integer, String> probe(String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
        Map<Integer, String> info = new HashMap<>();
        String head = new String(data, 0, Math.min(data.length, 200), StandardCharsets.US_ASCII);
        if (head.startsWith(CONTAINER) && head.contains("\n")) {
            String[] fields = head.substring(CONTAINER.length(), head.indexOf('\n')).split(" ");
            info.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, fields[0]);
            info.put(MediaMetadataRetriever.METADATA_KEY_DURATION, fields[1]);
            if (!fields[2].equals("0")) {
                info.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, fields[2]);
                info.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, fields[3]);
                info.put(FRAME_COLOUR, fields[4]);
            }
            return info;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (head.startsWith("RIFF") && head.startsWith("WAVE", 8)) {
            int position = wavData(data);
            if (position < 0) return null;
            info.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
            info.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(buffer.getInt(position + 4) * 1000L / buffer.getInt(28)));
            return info;
        }
        long durationMs = mp3DurationMs(data);
        if (durationMs < 0) return null;
        info.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        info.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return info;
    }

    /** Where a WAV file's "data" chunk starts; -1 when it has none. */
    static int wavData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int position = 12; position + 8 <= data.length; position += 8 + buffer.getInt(position + 4)) {
            if (new String(data, position, 4, StandardCharsets.US_ASCII).equals("data")) return position;
        }
        return -1;
    }

    /** The 16-bit samples a device would play from the file: a recording, a WAV file or an MP3 stream. */
    static short[] pcm(String path) throws IOException {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        String head = new String(data, 0, Math.min(data.length, 200), StandardCharsets.US_ASCII);
        int start = head.startsWith(CONTAINER) ? head.indexOf('\n') + 1 : head.startsWith("RIFF") ? wavData(data) + 8 : -1;
        if (start < 0) return new Mp3util().a(data);
        short[] pcm = new short[(data.length - start) / 2];
        ByteBuffer.wrap(data, start, pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return pcm;
    }

    private static final int[][] MP3_BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},  // MPEG-1 layer III
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};     // MPEG-2/2.5 layer III
    private static final int[] MP3_SAMPLE_RATES = {44100, 48000, 32000};

    /** Walks the MPEG layer III frames after any ID3v2 tag; -1 when there are none. */
    static long mp3DurationMs(byte[] data) {
        int position = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            position = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        long samples = 0;
        int sampleRate = 0;
        while (position + 4 <= data.length) {
            int header = ByteBuffer.wrap(data, position, 4).getInt();
            int version = (header >> 19) & 3;      // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int bitrateIndex = (header >> 12) & 15;
            int rateIndex = (header >> 10) & 3;
            if ((header >>> 21) != 0x7ff || version == 1 || ((header >> 17) & 3) != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                position++;
                continue;
            }
            boolean mpeg1 = version == 3;
            sampleRate = MP3_SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int frameSamples = mpeg1 ? 1152 : 576;
            int length = frameSamples / 8 * MP3_BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000 / sampleRate + ((header >> 9) & 1);
            samples += frameSamples;
            position += length;
        }
        return sampleRate == 0 ? -1 : samples * 1000 / sampleRate;
    }
}
