/*
 * Robolectric tests of MainActivity once it holds a working config. Each test builds the activity
 * with AppTestBase.configured and takes the WebViewClient or WebChromeClient it installed. It
 * calls their callbacks directly with hand-made requests. It then checks what the WebView shadow
 * loaded, which intents the activity started, and which view is visible. A nested shadow supplies
 * FileChooserParams.parseResult for the file-picker test.
 */
package valretro.databasegdriveplayer.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import valretro.databasegdriveplayer.app.views.WebChromeClientCustom;

public class WebTest extends AppTestBase {

    /**
     * A minimal request: always GET, never a redirect, with a gesture and no headers. Only the URL
     * and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The client is read back from the shadow, so this fails if the activity installed some other
     * WebViewClient type.
     */
    static MainActivity.WebViewClientCustom client(MainActivity activity) {
        return (MainActivity.WebViewClientCustom) shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * The WebView setup must be the same whether canCacheResource is "1" or "0".
     */
    @Test
    public void trueConfigSetsUpAndLoadsTheSite() throws Exception {
        for (String cache : new String[]{"1", "0"}) {
            Config.canCacheResource = cache;
            MainActivity activity = configured("1");
            ShadowWebView webView = shadowOf(activity.webView);
            assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
            assertTrue(activity.webView.getSettings().getDomStorageEnabled());
            assertSame(activity.mWebChromeClient, webView.getWebChromeClient());
            assertEquals("https://example.com/", webView.getLastLoadedUrl());
        }
    }

    @Test
    public void linksOutsideAllowedHostsOpenExternally() throws Exception {
        MainActivity activity = configured("1");
        MainActivity.WebViewClientCustom client = client(activity);
        String[] urls = {"https://example.com/a", "https://m.example.com/", "http://a.org/x", "https://www.b.net/",
                "https://badexample.com/", "https://other.com/", "mailto:me@example.com"};
        for (int i = 0; i < urls.length; i++) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, urls[i]));
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(urls[i], true)));
            // Both overloads ran for each URL, so two intents are popped. Either both carry the
            // URL or neither exists.
            for (int form = 0; form < 2; form++) {
                Intent external = shadowOf(activity).getNextStartedActivity();
                assertEquals(i < 4 ? null : urls[i], external == null ? null : external.getDataString());
            }
        }
        assertEquals("https://www.b.net/", shadowOf(activity.webView).getLastLoadedUrl());
        // A sub-frame request is never redirected or opened outside: false lets the WebView load
        // it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://other.com/f", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With app_open_external_url_only "0", even other.com is loaded in the WebView and no
        // intent is started.
        activity = configured("0");
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "https://other.com/"));
        assertEquals("https://other.com/", shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resourcesAreFetchedOnceThenServedFromDisk() throws Exception {
        MainActivity activity = configured("1");
        HttpServer server = ConfigServer.start();
        String url = Config.host + "?key=css";
        // The first request hits ConfigServer and is stored. The server is then stopped, so the
        // second answer, with its application/json type and the same bytes, can only come from the
        // disk cache.
        WebResourceResponse first = client(activity).shouldInterceptRequest(activity.webView, request(url, false));
        server.stop(0);
        WebResourceResponse second = client(activity).shouldInterceptRequest(activity.webView, url);
        assertEquals("application/json", second.getMimeType());
        byte[] body = first.getData().readAllBytes();
        assertTrue(new String(body, "UTF-8").contains("css"));
        assertArrayEquals(body, second.getData().readAllBytes());

        // With canCacheResource "0" the client returns null and leaves the cache folder's file
        // list unchanged.
        Config.canCacheResource = "0";
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "webview_cache");
        String[] stored = cache.list();
        assertNull(client(activity).shouldInterceptRequest(activity.webView, url + "2"));
        assertArrayEquals(stored, cache.list());
    }

    @Test
    public void mainFrameErrorsAloneShowTheErrorView() throws Exception {
        MainActivity activity = configured("1");
        MainActivity.WebViewClientCustom client = client(activity);
        String url = "https://example.com/";
        String generic = activity.getString(R.string.other_error_text);

        // A failed sub-resource such as an image does not replace the page with the error view.
        client.onReceivedError(activity.webView, request(url + "logo.png", false), null);
        client.onPageFinished(activity.webView, url);
        assertTrue(Start.shown(activity.webView));

        // A main-frame failure shows the error view with the generic text once the page finishes.
        client.onReceivedError(activity.webView, request(url, true), null);
        client.onPageFinished(activity.webView, url);
        assertTrue(Start.shown(activity.errorView));
        assertEquals(generic, activity.errorTxt.getText().toString());

        // onPageStarted clears the earlier failure, so the next finish shows the WebView again.
        client.onPageStarted(activity.webView, url, null);
        client.onPageFinished(activity.webView, url);
        assertTrue(Start.shown(activity.webView));

        // The older overload, which takes an error code and a URL, also counts as a page failure.
        client.onReceivedError(activity.webView, -2, "offline", url);
        client.onPageFinished(activity.webView, url);
        assertTrue(Start.shown(activity.errorView));
    }

    @Test
    public void refreshReloadsALoadedPage() throws Exception {
        // The online network info is saved before configured() goes offline. It is then put back
        // so that the refresh sees a connection and reloads the loaded page instead of showing
        // no_internet_text.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        MainActivity activity = configured("1");
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        AppTest.refresh(activity);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    /**
     * Back first goes back in the WebView's history and keeps the activity. When there is no
     * history left, it finishes the activity.
     */
    @Test
    public void backGoesBackThenFinishes() throws Exception {
        MainActivity activity = configured("1");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(activity.webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    /** Robolectric has no WebView provider to parse a picker's result: this does its part. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with an intent gives a one-element array of its data. A cancel gives
            // null, which the picker test expects to reach the page.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * The first round picks a file and the second cancels. Each time request code 100 is used and
     * uploadMessage is cleared once onActivityResult answers it.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = ShadowFileChooserParams.class)
    public void fileInputOpensPickerAndGetsTheChosenFile() throws Exception {
        MainActivity activity = configured("1");
        WebChromeClientCustom chrome = activity.mWebChromeClient;
        Uri[][] delivered = new Uri[2][];
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return picker; }
        };
        Uri file = Uri.parse("content://files/1");
        // pick is a copy of i that the lambda can capture, so each round's result lands in its own
        // slot.
        for (int i = 0; i < 2; i++) {
            int pick = i;
            assertTrue(chrome.onShowFileChooser(activity.webView, uris -> delivered[pick] = uris, params));
            assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            activity.onActivityResult(100, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, i == 0 ? new Intent().setData(file) : null);
            assertNull(chrome.uploadMessage);
        }
        assertArrayEquals(new Uri[]{file}, delivered[0]);
        assertNull(delivered[1]);
    }

    /**
     * Progress given to the chrome client goes straight to loader_progress.
     */
    @Test
    public void progressMovesTheBar() throws Exception {
        MainActivity activity = configured("1");
        activity.mWebChromeClient.onProgressChanged(activity.webView, 42);
        assertEquals(42, activity.loader_progress.getProgress());
    }
}
