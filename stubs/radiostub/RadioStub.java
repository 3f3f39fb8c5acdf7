/*
 * One HttpServer on a free port answers every path through a single handler. Unlike a real live
 * station, every segment is the same prebuilt buffer of silent frames. The playlist window moves
 * only with wall-clock time since construction. close must be called to stop the server.
 */
package radiostub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for Dailymotion's player-metadata service and the station's live HLS server, on
 * 127.0.0.1. It knows the video ids it is given, each live (true) or on demand (false): the
 * metadata of a live id points at a live .m3u8 playlist of its own, that of an on-demand id at
 * an .mp4 file, and an unknown id gets 404. The live playlist is a sliding window of generated
 * ADTS AAC segments; playlists and segments are refused without the Maspero Referer and Origin.
 */
public class RadioStub implements AutoCloseable {
    static final int SEGMENT_SECONDS = 2, WINDOW = 3, FRAMES = SEGMENT_SECONDS * 44100 / 1024;
    static final byte[] SEGMENT = segment();
    private final HttpServer server;
    private final Map<String, Boolean> videos;
    private final long started = System.currentTimeMillis();

    public RadioStub(Map<String, Boolean> videos) throws IOException {
        this.videos = videos;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String last = path[path.length - 1];
        if (path.length == 5 && path[1].equals("player") && videos.containsKey(last)) {
            String url = base() + (videos.get(last) ? "/live/" + last + ".m3u8" : "/video/" + last + ".mp4");
            send(ex, 200, "application/json",
                    ("{\"qualities\":{\"auto\":[{\"type\":\"video\",\"url\":\"" + url + "\"}]}}").getBytes(StandardCharsets.UTF_8));
        } else if (path.length < 3 || !path[1].equals("live") || !videos.getOrDefault(path[2].replace(".m3u8", ""), false)) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (!String.valueOf(ex.getRequestHeaders().getFirst("Referer")).startsWith("https://www.maspero.eg")
                || !"https://www.maspero.eg".equals(ex.getRequestHeaders().getFirst("Origin"))) {
            send(ex, 403, "text/plain", new byte[0]);
        } else if (last.endsWith(".m3u8")) {
            long first = (System.currentTimeMillis() - started) / 1000 / SEGMENT_SECONDS;
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long n = first; n < first + WINDOW; n++) {
                m3u8.append("#EXTINF:" + SEGMENT_SECONDS + ".0,\n").append(last.replace(".m3u8", "")).append('/').append(n).append(".aac\n");
            }
            send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "audio/aac", SEGMENT);
        }
    }

    /** ADTS frames: AAC LC, 44.1 kHz, stereo, each with a short silent payload. */
    private static byte[] segment() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 7 + 6;
        for (int i = 0; i < FRAMES; i++) {
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | length >> 11),
                    (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
            out.writeBytes(new byte[] {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C});
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    @Override public void close() { server.stop(0); }
}
