/*
 * Exposes radio controls to the web layer as Capacitor methods that send start and stop intents to
 * RadioService. start passes a stream URL straight through. playErtu first fetches a video's
 * metadata JSON on a worker thread, pulls out the HLS playlist URL, and sends that with a Referer
 * extra. stop sends the stop action, and status reads the service's static playing flag, so
 * playback state is kept by the service, not by the plugin.
 */
package app.alrerex.radiomasr;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Capacitor bridge to the native foreground radio player ({@link RadioService}).
 */
@CapacitorPlugin(name = "Radio")
public class RadioPlugin extends Plugin {

    /**
     * Starts a given stream URL. The promise resolves once the service has been asked to start,
     * not when audio begins; use status to check actual playback.
     */
    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url");
        // When no name is given, the default becomes the notification title.
        String name = call.getString("name", "إذاعات مصر");
        if (url == null || url.isEmpty()) { call.reject("url required"); return; }
        Intent i = new Intent(getContext(), RadioService.class)
                .setAction(RadioService.ACTION_START)
                .putExtra("url", url).putExtra("name", name);
        try {
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground, which onStartCommand does on every start path.
            if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(i);
            else getContext().startService(i);
            JSObject r = new JSObject(); r.put("started", true); call.resolve(r);
        } catch (Exception e) {
            call.reject("could not start radio: " + e);
        }
    }

    /** Resolves the station's Dailymotion HLS stream on a background thread
     *  and plays it in the foreground service. */
    @PluginMethod
    public void playErtu(PluginCall call) {
        String dm = call.getString("dm");
        String name = call.getString("name", "إذاعة");
        if (dm == null || dm.isEmpty()) { call.reject("dm required"); return; }
        // The HTTP lookup runs off the main thread because Android rejects network I/O on the UI
        // thread; the call is resolved or rejected from this worker thread.
        new Thread(() -> {
            try {
                String hls = resolveDailymotion(dm);
                Intent i = new Intent(getContext(), RadioService.class)
                        .setAction(RadioService.ACTION_START)
                        .putExtra("url", hls).putExtra("name", name)
                        .putExtra("referer", "https://www.maspero.eg/stream");
                if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(i);
                else getContext().startService(i);
                JSObject r = new JSObject(); r.put("started", true); call.resolve(r);
            } catch (Exception e) {
                call.reject("تعذّر جلب البث الرسمي: " + e.getMessage());
            }
        }).start();
    }

    /**
     * The same user agent string is set on the service's HLS requests, so the lookup and playback
     * send matching headers.
     */
    private static final String UA =
        "Mozilla/5.0 (Linux; Android 13; SM-A525F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /** Dailymotion player metadata for the video id -> its HLS master URL. */
    private String resolveDailymotion(String vid) throws Exception {
        // The host can be overridden through the radio.metadata system property; the embedder
        // query value is URL-encoded.
        String api = System.getProperty("radio.metadata", "https://www.dailymotion.com") + "/player/metadata/video/" + vid
                   + "?embedder=" + URLEncoder.encode("https://www.maspero.eg", "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(api).openConnection();
        // Connect and read each time out after 12 seconds, and the worker thread then rejects the
        // call.
        c.setConnectTimeout(12000); c.setReadTimeout(12000);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Referer", "https://www.maspero.eg/stream");
        c.setRequestProperty("Origin", "https://www.maspero.eg");
        c.setRequestProperty("Accept", "application/json");
        StringBuilder sb = new StringBuilder();
        // The connection is disconnected even when reading throws, such as on a non-2xx response.
        try {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String l; while ((l = r.readLine()) != null) sb.append(l);
            }
        } finally { c.disconnect(); }
        JSONObject j = new JSONObject(sb.toString());
        // Takes the first entry of the "auto" quality list; a missing key or an empty array throws
        // a JSONException, which rejects the call.
        String u = j.getJSONObject("qualities").getJSONArray("auto")
                    .getJSONObject(0).getString("url");
        // Requiring ".m3u8" means RadioService always routes this URL to its ExoPlayer HLS path.
        if (u == null || !u.contains(".m3u8")) throw new Exception("no live address in the station response");
        return u;
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            Intent i = new Intent(getContext(), RadioService.class)
                    .setAction(RadioService.ACTION_STOP);
            // A plain startService is enough here because a stop never calls startForeground. The
            // call resolves with stopped=true even if delivery throws.
            getContext().startService(i);
        } catch (Exception ignored) {}
        JSObject r = new JSObject(); r.put("stopped", true); call.resolve(r);
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Reports true only after the player has prepared or reached READY, and false while
        // buffering, after any error, or once the service is destroyed.
        JSObject r = new JSObject(); r.put("playing", RadioService.isPlaying()); call.resolve(r);
    }
}
