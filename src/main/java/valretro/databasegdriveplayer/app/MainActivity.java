/*
 * Hosts one WebView whose start URL and link rules come from a JSON reply fetched from Config.host
 * with the purchase key. fetchJsonData runs that request off the main thread, then configures the
 * WebView, fills the allowed-host list and loads app_url, or shows the server's message.
 * WebViewClientCustom decides for each link whether to load it in the WebView or hand it to
 * another app, and switches between the loader, page and error views through showLoader,
 * hideLoader and showError using the shared errorOccurred flag. Swipe-to-refresh reloads or
 * refetches, the back key walks WebView history, and onActivityResult returns file picks to the
 * chrome client.
 */
package valretro.databasegdriveplayer.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

import valretro.databasegdriveplayer.app.views.WebChromeClientCustom;

public class MainActivity extends AppCompatActivity {
    Context context = this;
    public ProgressBar loader_progress;
    ViewStub loaderView;
    WebView webView;
    WebChromeClientCustom mWebChromeClient;
    SwipeRefreshLayout swipeContainer;
    LinearLayout errorView;
    TextView errorTxt;
    Activity activity = this;
    /**
     * Static reference set in onCreate and returned by getInstance; it points at the most recently
     * created activity and is null before the first onCreate.
     */
    private static MainActivity instance = null ;
    /**
     * Set by either onReceivedError overload, cleared by onPageStarted, and read by onPageFinished
     * to choose between hideLoader and showError.
     */
    boolean errorOccurred = false;
    /**
     * "1" limits in-app navigation to hosts in allowedExternalURLs; any other value lets every
     * link stay in the WebView. Stays "1" until a successful reply overwrites it from
     * app_open_external_url_only.
     */
    String appOpenExternalUrlOnly = "1";
    /**
     * Holds app_domain plus each non-blank entry of app_allowed_external_urls; entries may be bare
     * hosts or full URLs, and hostOf normalizes them when links are checked.
     */
    List<String> allowedExternalURLs = new ArrayList<>();


    public static MainActivity getInstance(){
        return instance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Extras.updateStatusBar(activity);
        setContentView(R.layout.activity_main);

        instance = this;

        swipeContainer = findViewById(R.id.swipeContainer);
        loader_progress = findViewById(R.id.loader_progress);

        // The drawable is mutated before tinting, so the color filter applies to this
        // ProgressBar's own copy rather than to shared drawable state.
        if (Config.displayProgress.contentEquals("1")) {
            Drawable progressDrawable = loader_progress.getProgressDrawable().mutate();
            progressDrawable.setColorFilter(ContextCompat.getColor(context, R.color.progressBGColor), PorterDuff.Mode.SRC_IN);
            loader_progress.setProgressDrawable(progressDrawable);
            loader_progress.setVisibility(View.VISIBLE);
        }
        else {
            loader_progress.setVisibility(View.GONE);
        }

        loaderView = findViewById(R.id.loader_layout);

        // The layout must be chosen before inflate(); any loaderStyle other than loader_none or
        // loader_circle falls back to the shimmer layout.
        if (Config.loaderStyle.contentEquals("loader_none")) {
            loaderView.setLayoutResource(R.layout.loader_none);
        }
        else if (Config.loaderStyle.contentEquals("loader_circle")) {
            loaderView.setLayoutResource(R.layout.loader_circle);

        }
        else {
            loaderView.setLayoutResource(R.layout.loader_shimmer);
        }

        // inflate() can run only once on a ViewStub; after it, setVisibility calls on loaderView
        // are passed on to the inflated layout.
        loaderView.inflate();

        errorView = findViewById(R.id.error);
        errorTxt = findViewById(R.id.errorTxt);
        webView = findViewById(R.id.webView);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Extras.isConnected(context)) {
                    showLoader();

                    // A WebView that already has a URL is simply reloaded; with no URL yet (first
                    // fetch failed or never ran) the config request is repeated instead.
                    if (webView != null && webView.getUrl() != null) {
                        webView.reload();
                    }
                    else {
                        (new fetchJsonData()).execute();
                    }
                }
                else {
                    showError(getString(R.string.no_internet_text));
                }
            }
        });

        // Offline at start, no request is made; the error view is shown and a swipe retries once a
        // connection exists.
        if (Extras.isConnected(this)) {
            (new fetchJsonData()).execute();
        }
        else {
            showError(getString(R.string.no_internet_text));
        }

    }

    /**
     * Stops the swipe spinner and hides the error view; unless loaderStyle is loader_none, the
     * WebView is swapped for the loader, otherwise the WebView keeps its current visibility.
     */
    public void showLoader() {
        swipeContainer.setRefreshing(false);
        errorView.setVisibility(View.GONE);

        if (!Config.loaderStyle.contentEquals("loader_none")) {
            loaderView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        if (Config.displayProgress.contentEquals("1")) {
            loader_progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onPageFinished when no main-frame error was recorded; makes the WebView the
     * visible view.
     */
    public void hideLoader()
    {
        swipeContainer.setRefreshing(false);
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        if (!Config.loaderStyle.contentEquals("loader_none")) {
            loaderView.setVisibility(View.GONE);
        }

        if (Config.displayProgress.contentEquals("1")) {
            loader_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows msg in the error view and hides the WebView and any loader, leaving swipe-to-refresh
     * as the way to retry.
     */
    public void showError(String msg) {
        swipeContainer.setRefreshing(false);
        errorView.setVisibility(View.VISIBLE);
        errorTxt.setText(msg);
        webView.setVisibility(View.GONE);

        if (!Config.loaderStyle.contentEquals("loader_none")) {
            loaderView.setVisibility(View.GONE);
        }

        if (Config.displayProgress.contentEquals("1")) {
            loader_progress.setVisibility(View.GONE);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and may touch views; only doInBackground
     * runs off it.
     */
    class fetchJsonData extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            showLoader();
        }

        protected String doInBackground(String... args) {
            // The key is appended as is, so with host H and key K the request is H?key=K.
            return Extras.executeGet(Config.host + "?key=" + Config.purchaseKey);
        }

        protected void onPostExecute(String result) {
            try {
                // Any exception here, from a null or non-JSON reply or a missing key, ends in the
                // catch below with the generic error text.
                JSONObject jsonObj = new JSONObject(result);
                String status = jsonObj.getString("status");
                // status is compared as text: "false" shows the server's msg, "true" sets up the
                // WebView, any other value shows the generic error.
                if (status.contentEquals("false")) {
                    showError(jsonObj.getString("msg"));
                } else if (status.contentEquals("true")) {
                    // The clients are created only after a successful reply, so mWebChromeClient
                    // stays null until then.
                    mWebChromeClient = new WebChromeClientCustom(activity);
                    WebViewClientCustom mWebViewClient = new WebViewClientCustom();
                    //WebSettings
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setWebChromeClient(mWebChromeClient);
                    webView.setWebViewClient(mWebViewClient);
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.setScrollbarFadingEnabled(false);
                    appOpenExternalUrlOnly = jsonObj.getString("app_open_external_url_only");
                    allowedExternalURLs.add(jsonObj.getString("app_domain"));
                    // Entries are separated by "<=>": "a.com<=> <=>b.com" yields "a.com", " " and
                    // "b.com", and the blank middle entry is skipped. Kept entries are not trimmed
                    // here; hostOf trims them.
                    for (String externalURL : jsonObj.getString("app_allowed_external_urls").split("<=>")) {
                        if (externalURL.trim().length() > 0) {
                            allowedExternalURLs.add(externalURL);
                        }
                    }
                    // The first page goes through the cache interceptor when caching is on, the
                    // same way in-app links are loaded in shouldOverrideUrlLoading.
                    if (Config.canCacheResource.contentEquals("1")) {
                        WebViewCacheInterceptorInst.getInstance().loadUrl(webView, jsonObj.getString("app_url"));
                    }
                    else {
                        webView.loadUrl(jsonObj.getString("app_url"));
                    }
                } else {
                    showError(getString(R.string.other_error_text));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                showError(getString(R.string.other_error_text));
            }
        }
    }

    class WebViewClientCustom extends WebViewClient {

        /**
         * Matching is case-insensitive and accepts the host itself or any subdomain: an allowed
         * "example.com" accepts "example.com" and "m.example.com" but not "badexample.com",
         * because the suffix check needs the leading dot. URLs without a host, such as mailto: or
         * tel:, return false and open outside.
         */
        public boolean canOpenLinkInApp(String url) {
            if (appOpenExternalUrlOnly.contentEquals("1")) {
                String urlHost = Uri.parse(url).getHost();
                if (urlHost == null) {
                    return false;
                }
                urlHost = urlHost.toLowerCase(Locale.ROOT);
                for (String domainName : allowedExternalURLs) {
                    String allowedHost = hostOf(domainName);
                    if (allowedHost != null && (urlHost.equals(allowedHost) || urlHost.endsWith("." + allowedHost))) {
                        return true;
                    }
                }

                return false;
            }
            else {
                return true;
            }
        }

        private String hostOf(String entry) {
            if (entry == null || entry.trim().isEmpty()) {
                return null;
            }
            String value = entry.trim();
            String host = Uri.parse(value).getHost();
            if (host == null) {
                host = Uri.parse("http://" + value).getHost();
            }
            return host == null || host.isEmpty() ? null : host.toLowerCase(Locale.ROOT);
        }

        /**
         * Embedded frames navigate on their own. For the main frame it returns true, so the
         * WebView never navigates there on its own. In-app links are loaded
         * explicitly, through the cache interceptor when caching is on. If no app can handle an
         * external link, the exception is ignored and the current page stays.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) {
                return false;
            }
            if (canOpenLinkInApp(request.getUrl().toString())) {
                if (Config.canCacheResource.contentEquals("1")) {
                    WebViewCacheInterceptorInst.getInstance().loadUrl(webView, request.getUrl().toString());
                }
                else {
                    webView.loadUrl(request.getUrl().toString());
                }
                // The loader shown here is hidden again by onPageFinished, or replaced by the
                // error view if a main-frame error was recorded.
                showLoader();
            }
            else {
                // Links that are not allowed are sent as ACTION_VIEW to another app; this WebView
                // does not navigate.
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(request.getUrl().toString())
                    ));
                } catch (Exception ignored) {
                }
            }

            return true;
        }

        /**
         * Older string overload with the same in-app or external decision, but with no main-frame
         * check, so it applies to every URL it receives.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (canOpenLinkInApp(url)) {
                if (Config.canCacheResource.contentEquals("1")) {
                    WebViewCacheInterceptorInst.getInstance().loadUrl(webView, url);
                }
                else {
                    webView.loadUrl(url);
                }
                showLoader();
            }
            else {
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                    ));
                } catch (Exception ignored) {
                }
            }

            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // With caching on, every resource request is offered to the interceptor and its
            // response is returned as is.
            if (Config.canCacheResource.contentEquals("1")) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }
            else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (Config.canCacheResource.contentEquals("1")) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
            }
            else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        /**
         * Clears the flag for each new page, so an error on an earlier page does not mark this one
         * as failed.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            errorOccurred = false;
        }

        /**
         * The flag set by onReceivedError for this page decides between the page and the error
         * view.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            if (!errorOccurred) {
                hideLoader();
            }
            else {
                showError(getString(R.string.other_error_text));
            }
        }

        /**
         * This older overload has no frame information, so every error it reports marks the page
         * as failed.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            errorOccurred = true;
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

            // Only main-frame errors count, so a failing image or iframe does not replace a loaded
            // page with the error view.
            if (req.isForMainFrame()) {
                errorOccurred = true;
            }
        }
    }

    /**
     * Back steps through WebView history and closes the activity only when there is none;
     * returning true consumes the key either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            else {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Two file-chooser paths by API level; the request codes 100 and 1 must match those used
        // when the picker was launched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // 100: file chooser request code used on Lollipop and newer
            if (requestCode == 100 && mWebChromeClient.uploadMessage != null) {
                mWebChromeClient.uploadMessage.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                // The callback is cleared after delivery so a later result is not passed to it
                // again.
                mWebChromeClient.uploadMessage = null;
            }
        }
        else {
            // 1: file chooser request code used before Lollipop
            if (requestCode == 1) {
                if (null == mWebChromeClient.mUploadMessage )
                    return;
                // A cancelled pick or a missing intent delivers null to the callback.
                Uri result = intent == null || resultCode != RESULT_OK ? null: intent.getData();
                mWebChromeClient.mUploadMessage.onReceiveValue(result);
                mWebChromeClient.mUploadMessage = null;
            }
        }

    }
}//main activity class
