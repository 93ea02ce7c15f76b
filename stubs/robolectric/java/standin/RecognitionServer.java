/*
 * Each connection gets its own Session, attached in onOpen and read by both onMessage handlers.
 * Text messages split at the first colon into command and payload: init_voice must come first, and
 * req_set_command with payload 0 must come before set_text. A binary MP3 message is decoded only
 * after set_text has stored words; otherwise the session's audio is set back to null. r_result
 * then calls result, which finds the voiced 320-sample frames, divides them among the words, and
 * maps the mean word score to a letter through grade.
 */
package standin;

import com.google.gson.Gson;
import com.selvy.stt.MediaLib.Mp3util;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the speech recognition server, speaking EduServerClient's protocol over TLS with the
 * self-signed certificate in stubs/recognition-server.p12 (the one res/raw/crt holds). It
 * answers r_result with a result built from what it was sent: the set_text words, split over the
 * voiced part of the decoded MP3 audio and scored by its loudness. A step out of order or with a
 * malformed payload gets its _fail reply (steps without one get "error:").
 */
public class RecognitionServer extends WebSocketServer {

    private static class Session {
        boolean initialised, commandSet;
        String voicePath, grade = "A 15B 35C 35D 15|", params;
        String[] words;
        short[] audio;
    }

    public RecognitionServer(int port) throws Exception {
        super(new InetSocketAddress(port));
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("user.dir") + "/stubs/recognition-server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        int colon = message.indexOf(':');
        String command = colon < 0 ? message : message.substring(0, colon);
        String payload = colon < 0 ? "" : message.substring(colon + 1);
        switch (command) {
            case "init_voice":
                session.initialised = true;
                conn.send("init_voice_ok");
                break;
            case "set_voice_path":
                boolean pathOk = session.initialised && !payload.isEmpty();
                if (pathOk) session.voicePath = payload;
                conn.send(pathOk ? "set_voice_path_ok:" : "set_voice_path_fail:");
                break;
            case "set_grade":
                boolean gradeOk = session.initialised && payload.matches("([A-Z] ?\\d+)+\\|");
                if (gradeOk) session.grade = payload;
                conn.send(gradeOk ? "set_grade_ok:" : "set_grade_fail:");
                break;
            case "req_set_command":
                session.commandSet = session.initialised && payload.equals("0");
                conn.send(session.commandSet ? "req_set_command_ok:" : "req_set_command_fail:");
                break;
            case "set_text":
                int tab = payload.indexOf('\t');
                String text = tab < 0 ? "" : payload.substring(tab + 1).replace(';', ' ').trim();
                boolean textOk = session.commandSet && payload.matches("[01]\\|V\\d+L\\d+T\\d+P\\d+\t.*") && !text.isEmpty();
                if (textOk) {
                    session.params = payload.substring(2, tab);
                    session.words = text.split("\\s+");
                }
                conn.send("set_text_return:" + (textOk ? 1 : 0));
                break;
            case "r_result":
                if (session.words == null || session.audio == null) {
                    conn.send("error:r_result before set_text and audio");
                } else {
                    conn.send("r_result_return:" + new Gson().toJson(result(session)));
                }
                break;
            default:
                conn.send("error:unknown command " + command);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Session session = conn.getAttachment();
        byte[] mp3 = new byte[message.remaining()];
        message.get(mp3);
        try {
            session.audio = session.words == null ? null : new Mp3util().a(mp3);
        } catch (Exception e) {
            session.audio = null;
        }
        conn.send("frame_proc_return:" + (session.audio != null && session.audio.length > 0 ? 1 : 0));
    }

    /**
     * 20 ms frames louder than a tenth of the loudest count as voiced; the words share the voiced
     * span equally, each scored 0-100 by its loudness against the loudest word.
     */
    static Map<String, Object> result(Session session) {
        short[] audio = session.audio;
        int frame = 320;
        int frames = Math.max(1, audio.length / frame);
        double[] rms = new double[frames];
        double loudest = 1;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * frame; i < Math.min(audio.length, (f + 1) * frame); i++) sum += (double) audio[i] * audio[i];
            rms[f] = Math.sqrt(sum / frame);
            loudest = Math.max(loudest, rms[f]);
        }
        int first = 0, last = frames - 1;
        while (first < last && rms[first] < loudest / 10) first++;
        while (last > first && rms[last] < loudest / 10) last--;
        double noise = 1, speech = 0;
        for (int f = 0; f < frames; f++) {
            if (f < first || f > last) noise = Math.max(noise, rms[f]); else speech += rms[f] / (last - first + 1);
        }
        String[] words = session.words;
        int[] scores = new int[words.length];
        int[][] positions = new int[words.length][];
        double[] levels = new double[words.length];
        double loudestWord = 1;
        int span = last - first + 1;
        for (int w = 0; w < words.length; w++) {
            int from = first + span * w / words.length, to = Math.max(from, first + span * (w + 1) / words.length - 1);
            for (int f = from; f <= to; f++) levels[w] += rms[f] / (to - from + 1);
            loudestWord = Math.max(loudestWord, levels[w]);
            positions[w] = new int[]{from * frame, (to + 1) * frame};
        }
        int total = 0;
        for (int w = 0; w < words.length; w++) {
            scores[w] = (int) Math.round(100 * levels[w] / loudestWord);
            total += scores[w];
        }
        total /= words.length;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("szInputText", String.join(" ", words));
        result.put("result_cnt", 1);
        result.put("result_string", new String[]{String.join(" ", words)});
        result.put("score_grade", grade(session.grade, total));
        result.put("total_score", total);
        result.put("word_cnt", words.length);
        result.put("word", words);
        result.put("word_score", scores);
        result.put("word_position", positions);
        result.put("bEPD", 1);
        result.put("EPD_position", new int[]{first * frame, (last + 1) * frame});
        result.put("EPD_sample_cnt", audio.length);
        result.put("nSNR", (int) Math.round(20 * Math.log10(Math.max(speech, 1) / noise)));
        result.put("wpm", (int) Math.round(words.length * 60.0 * 16000 / (span * frame)));
        return result;
    }

    /**
     * The grade text gives each letter's share of the score range from the top, e.g. "A 15B 35C
     * 35D 15|": A from 85, B from 50, C from 15, D below.
     */
    static String grade(String grades, int score) {
        int floor = 100;
        String letter = "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Z]) ?(\\d+)").matcher(grades);
        while (m.find()) {
            letter = m.group(1);
            floor -= Integer.parseInt(m.group(2));
            if (score >= floor) break;
        }
        return letter;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
