package app.alrerex.radiomasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J1: the app starts, its bridge holds the Radio plugin and serves the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Bridge bridge;

    @Before public void launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @Test public void startsWithRadioPluginAndServesThePage() throws Exception {
        assertNotNull(bridge.getPlugin("Radio"));
        WebView webView = bridge.getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        String page = new Scanner(bridge.getWebViewClient().shouldInterceptRequest(webView, request("https://localhost/"))
                .getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("nativePromise('Radio'"));
        assertTrue(page.contains("androidBridge"));
    }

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
