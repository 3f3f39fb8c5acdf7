/*
 * Drives the whole app under Robolectric by sending Radio plugin calls through the WebView's
 * JavaScript interface, as the page would, and checking the JSON answers and what RadioService
 * does. Robolectric only records service starts, so each test hands the started intent to
 * RadioService itself with deliver. call, deliver and settle share the bridge, the service
 * controller and the callback counter. settle drops the controller once the service has stopped
 * itself, so a test checks a stop by asserting that service is null. players collects every
 * MediaPlayer created, so tests can count restarts and check releases.
 */
package app.alrerex.radiomasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import radiostub.RadioStub;

/** The app as Android joins it: MainActivity's bridge, the Radio plugin and RadioService. */
@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {
    /**
     * Loopback URLs that only act as keys for the MediaInfo registered in launch. The shadow
     * MediaPlayer answers from those entries instead of fetching.
     */
    static final String A = "http://127.0.0.1:1/a.mp3", B = "http://127.0.0.1:1/b.mp3";
    Bridge bridge;
    /**
     * Null whenever no service is running: deliver creates it and settle clears it.
     */
    ServiceController<RadioService> service;
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first stream
     * started.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Incremented on each call so that every answer can be matched to its own request by callback
     * id.
     */
    int calls;

    @Before public void launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Gives the shadow WebView a provider package before the activity builds its bridge.
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(60000, 0) is a 60-second duration with no preparation delay. Registering the
        // same source again later replaces this entry, as the stream-end test does.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new MediaInfo(60000, 0));
    }

    /** Posts what native-bridge.js posts for Radio.method(options) and returns the answer. */
    String call(String method, String options) throws Exception {
        // For example, the third call builds "callbackId":"3", which is then searched for in the
        // evaluated JavaScript.
        String id = "\"callbackId\":\"" + ++calls + "\"";
        WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{" + id + ",\"pluginId\":\"Radio\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Up to 300 rounds with a 50 ms sleep each, so about 15 seconds pass before the test
        // fails.
        for (int i = 0; i < 300; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                // Plugin methods run on the looper of the CapacitorPlugins thread, so that queue
                // is idled explicitly on each round.
                if (l.getThread().getName().equals("CapacitorPlugins")) shadowOf(l).idle();
            }
            settle();
            // The bridge answers by evaluating JavaScript that carries the callback id. Only the
            // most recent script is examined.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) return js;
            // A real sleep, so that work on ordinary threads, such as network fetches, can
            // progress between rounds.
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to " + method);
    }

    /** Hands the next started service intent to RadioService, as Android does. */
    void deliver() {
        // The previous step must have started the service, or this assertion fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        // The service is created once and then reused, so a second start reaches the same running
        // instance.
        if (service == null) service = Robolectric.buildService(RadioService.class, intent).create();
        // Every command uses start id 1 with flags 0.
        service.withIntent(intent).startCommand(0, 1);
        settle();
    }

    /** Runs the main looper and destroys the service once it has stopped itself. */
    void settle() {
        // Advances the paused main looper by 100 ms of fake time and runs the tasks that fall due
        // in it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Calling destroy runs onDestroy after stopSelf, as the system would. Setting service to
        // null makes the next deliver create a fresh instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    boolean playing() throws Exception { return call("status", "{}").contains("\"playing\":true"); }

    /**
     * Valid only while service is non-null; otherwise it throws a NullPointerException.
     */
    Notification notification() { return shadowOf(service.get()).getLastForegroundNotification(); }

    @Test public void startsWithRadioPluginAndServesThePage() throws Exception {
        assertNotNull(bridge.getPlugin("Radio"));
        WebView webView = bridge.getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The \A delimiter makes the whole stream one token.
        String page = new Scanner(bridge.getWebViewClient().shouldInterceptRequest(webView, request("https://localhost/"))
                .getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("nativePromise('Radio'"));
        assertTrue(page.contains("androidBridge"));
    }

    @Test public void startPlaysDirectStationWithNotification() throws Exception {
        assertTrue(call("status", "{}").contains("\"playing\":false"));
        assertTrue(call("start", "{\"url\":\"" + A + "\",\"name\":\"Station A\"}").contains("\"started\":true"));
        deliver();
        assertTrue(playing());
        Notification n = notification();
        assertEquals(78, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("alrerex_radio", n.getChannelId());
        assertEquals("Station A", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("تعمل الآن", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, n.actions.length);
    }

    @Test public void startWithoutUrlIsRejected() throws Exception {
        assertTrue(call("start", "{\"name\":\"x\"}").contains("\"message\":\"url required\""));
        // The missing url is rejected before any service start, so no intent is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void streamEndOrErrorStopsTheService() throws Exception {
        // Re-registers A with a duration of -1. The service then stops itself within deliver, and
        // settle clears service.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new MediaInfo(-1, 0));
        call("start", "{\"url\":\"" + A + "\"}");
        deliver();
        assertNull(service);
        assertTrue(call("status", "{}").contains("\"playing\":false"));
        // Makes the player throw this IOException when it is given B as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new java.io.IOException("refused"));
        call("start", "{\"url\":\"" + B + "\"}");
        deliver();
        assertNull(service);
    }

    @Test public void stopByPluginNotificationOrMediaButton() throws Exception {
        call("start", "{\"url\":\"" + A + "\",\"name\":\"Station A\"}");
        deliver();
        // stop reaches the service as another started intent, hence the deliver after it.
        assertTrue(call("stop", "{}").contains("\"stopped\":true"));
        deliver();
        assertNull(service);
        // The first player ends in END, so it was released rather than only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(call("status", "{}").contains("\"playing\":false"));

        call("start", "{\"url\":\"" + A + "\"}");
        deliver();
        assertTrue(playing());
        // With no name given, the title is a fixed default rather than the URL.
        assertEquals("إذاعات مصر", notification().extras.getString(Notification.EXTRA_TITLE));
        // The single notification action sends a service intent, which deliver hands over like any
        // other.
        notification().actions[0].actionIntent.send();
        deliver();
        assertNull(service);

        call("start", "{\"url\":\"" + A + "\"}");
        deliver();
        // A media-button pause as the system delivers it (Robolectric's MediaController does not).
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "session"), "mCbStub"),
                "onPause", from(String.class, "system"), from(int.class, 0), from(int.class, 0));
        // No deliver is needed here: the pause acts inside the service, and settle sees it stop
        // itself.
        settle();
        assertNull(service);
    }

    @Test public void sameUrlRenamesAnotherUrlSwitches() throws Exception {
        call("start", "{\"url\":\"" + A + "\",\"name\":\"Station A\"}");
        deliver();
        call("start", "{\"url\":\"" + A + "\",\"name\":\"Renamed\"}");
        deliver();
        // Only one player exists, so restarting with the same URL changed the title without
        // recreating playback.
        assertEquals(1, players.size());
        assertEquals("Renamed", notification().extras.getString(Notification.EXTRA_TITLE));
        call("start", "{\"url\":\"" + B + "\",\"name\":\"Station B\"}");
        deliver();
        assertEquals(2, players.size());
        // Switching to another URL releases the old player as B starts.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(playing());
    }

    @Test public void playErtuPlaysTheOfficialStreamInExoPlayer() throws Exception {
        try (RadioStub stub = new RadioStub(Map.of("live", true, "vod", false))) {
            // Points the radio.metadata property at the stub, so the ERTU lookup reaches the local
            // server.
            System.setProperty("radio.metadata", stub.base());
            // ExoPlayer caches decoder lists, so the cache is cleared for the AAC codec added
            // below to be found.
            MediaCodecUtil.clearDecoderInfoCache();
            MediaFormat aac = new MediaFormat();
            aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder").setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
            // A fake decoder with 4096-byte input and output buffers that copies its input
            // unchanged, which is enough for ExoPlayer to play the stub's frames.
            ShadowMediaCodec.addDecoder("aac.decoder", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
            assertTrue(call("playErtu", "{\"dm\":\"live\",\"name\":\"ERTU\"}").contains("\"started\":true"));
            deliver();
            // ExoPlayer fetches and buffers on its own threads, so this polls for up to 200 × 50
            // ms, which is 10 seconds.
            for (int i = 0; i < 200 && !playing(); i++) Thread.sleep(50);
            assertTrue(playing());
            call("stop", "{}");
            deliver();
            assertTrue(call("playErtu", "{}").contains("dm required"));
            // An unknown id gets a 404 from the stub; an on-demand id yields an .mp4 address
            // rather than a live playlist.
            assertTrue(call("playErtu", "{\"dm\":\"nope\"}").contains("تعذّر جلب البث الرسمي: http"));
            assertTrue(call("playErtu", "{\"dm\":\"vod\"}").contains("تعذّر جلب البث الرسمي: no live address"));
        }
    }

    /**
     * A fixed GET request for the main frame with no headers.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
