/*
 * Robolectric tests of the start-up path and the screen states. They cover the launcher to
 * SplashActivity to MainActivity, splash timing, status-bar icons, loader styles, and the error
 * view fed either by the config fetch or by connectivity. Time is moved by idling the paused main
 * looper. The fetch tests depend on AppTestBase pointing Config.host at a closed port, and on
 * Start.launch and Start.waitFor to follow the splash and wait for the background result.
 */
package valretro.databasegdriveplayer.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class AppTest extends AppTestBase {

    /**
     * Calls the SwipeRefreshLayout's private listener through reflection, as a swipe gesture
     * would, so a test can trigger a refresh without touch events.
     */
    static void refresh(MainActivity activity) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.swipeContainer, "mListener").onRefresh();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call uses up one started
     * activity; if none was started this throws a NullPointerException.
     */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * With the default Config the splash starts MainActivity and finishes during setup, with no
     * looper time advanced.
     */
    @Test
    public void launcherStartsSplashThenMain() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("valretro.databasegdriveplayer.app");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertEquals(MainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
    }

    /**
     * With displaySplash set to "1", the splash button must open an https link in an ACTION_VIEW
     * intent before the timed hand-off to MainActivity.
     */
    @Test
    public void splashShowsForItsTimeoutAndLinksToTheSite() {
        Config.displaySplash = "1";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.actionBtnAppilix).performClick();
        Intent site = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https", site.getData().getScheme());

        // With the default timeout nothing has started after 1800 ms, and MainActivity has started
        // by 2000 ms, so the delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());

        // A timeout that is not a number gives no wait: MainActivity is already started when setup
        // returns.
        Config.splashTimeout = "soon";
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(splash));
        assertTrue(splash.isFinishing());
    }

    /**
     * Offline, so MainActivity fetches nothing. For dark set to true and then false, both activity
     * types must set the light-status-bar bit exactly when dark is true.
     */
    @Test
    public void statusBarIconsFollowConfig() {
        offline();
        for (boolean dark : new boolean[]{true, false}) {
            Config.isDarkStatusBarIcon = dark;
            for (Class<? extends Activity> type : new Class[]{SplashActivity.class, MainActivity.class}) {
                int flags = Robolectric.buildActivity(type).setup().get().getWindow().getDecorView().getSystemUiVisibility();
                assertEquals(dark, (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
            }
        }
    }

    @Test
    public void loaderFollowsStyleAndProgressSetting() {
        String[] styles = {"loader_none", "loader_circle", "loader_shimmer", "other"};
        // The unknown style "other" expects the shimmer layout, so any unrecognised loaderStyle
        // falls back to shimmer.
        int[] layouts = {R.layout.loader_none, R.layout.loader_circle, R.layout.loader_shimmer, R.layout.loader_shimmer};
        offline();
        for (int i = 0; i < styles.length; i++) {
            // none holds only for the loader_none row, and progress alternates. Rows 0 and 2 (none
            // and shimmer) run with displayProgress "1"; rows 1 and 3 run with "0".
            boolean none = i == 0, progress = i % 2 == 0;
            Config.loaderStyle = styles[i];
            Config.displayProgress = progress ? "1" : "0";
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(layouts[i], activity.loaderView.getLayoutResource());
            int color = activity.getColor(R.color.progressBGColor);
            // With progress on, layer 0 of the bar's drawable carries an SRC_IN filter of
            // progressBGColor; with it off, that layer has no filter.
            assertEquals(progress ? new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) : null,
                    ((LayerDrawable) activity.loader_progress.getProgressDrawable()).getDrawable(0).getColorFilter());

            View loader = activity.findViewById(R.id.loader);
            activity.hideLoader();
            assertTrue(Start.shown(activity.webView));
            // After hideLoader only the WebView may be visible. The loader view is checked only
            // for styles other than loader_none.
            assertFalse(!none && Start.shown(loader) || Start.shown(activity.loader_progress) || Start.shown(activity.errorView));
            // showLoader shows the loader, except for loader_none, which leaves the WebView
            // visible instead. The progress bar shows exactly when displayProgress is "1".
            activity.showLoader();
            assertTrue(none || Start.shown(loader));
            assertEquals(none, Start.shown(activity.webView));
            assertEquals(progress, Start.shown(activity.loader_progress));
            // showError shows the error view and hides the WebView, the progress bar and the
            // loader.
            activity.showError("x");
            assertTrue(Start.shown(activity.errorView));
            assertFalse(!none && Start.shown(loader) || Start.shown(activity.webView) || Start.shown(activity.loader_progress));
        }
    }

    /**
     * The first fetch goes to the closed loopback port, fails, and shows other_error_text.
     */
    @Test
    public void fetchedRepliesReachTheErrorView() throws Exception {
        MainActivity activity = Start.launch();
        Start.waitFor(() -> Start.shown(activity.errorView));
        String generic = activity.getString(R.string.other_error_text);
        assertEquals(generic, activity.errorTxt.getText().toString());

        // without a loaded page, refresh fetches the config again, now from the stand-in
        HttpServer server = ConfigServer.start();
        try {
            // No page has loaded, so the refresh fetches the config again, this time from
            // ConfigServer. The server's msg, which names the key sent in the query, replaces the
            // generic text.
            refresh(activity);
            Start.waitFor(() -> !generic.contentEquals(activity.errorTxt.getText()));
            assertEquals("The purchase key YOUR_PURCHASE_KEY is not valid.", activity.errorTxt.getText().toString());
        } finally {
            server.stop(0);
        }
        // A status that is neither "true" nor "false" falls back to the generic error text.
        activity.new fetchJsonData().onPostExecute("{\"status\":\"maybe\"}");
        assertEquals(generic, activity.errorTxt.getText().toString());
    }

    @Test
    public void offlineShowsNoInternetAtStartAndOnRefresh() {
        offline();
        MainActivity activity = Start.launch();
        String noInternet = activity.getString(R.string.no_internet_text);
        assertEquals(noInternet, activity.errorTxt.getText().toString());
        // The text is blanked first, so the assert below proves that the refresh itself rewrote
        // no_internet_text instead of the start-up text staying in place.
        activity.showError("");
        refresh(activity);
        assertEquals(noInternet, activity.errorTxt.getText().toString());
    }
}
