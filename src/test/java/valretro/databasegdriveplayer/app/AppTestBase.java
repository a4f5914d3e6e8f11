/*
 * Base for the Robolectric tests. Before each test it takes a reflective snapshot of every field
 * declared on Config, and after the test it writes those values back. This lets tests change
 * Config freely without leaking into one another. It also points Config.host at loopback port 1,
 * where nothing listens, so a fetch fails at once unless a test starts ConfigServer.
 */
package valretro.databasegdriveplayer.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Keeps Config as it was for each test and points its host at a closed loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Keyed by the Field itself, and filled again before every test.
     */
    private final Map<Field, Object> config = new HashMap<>();

    @Before
    public void saveConfig() throws Exception {
        for (Field field : Config.class.getDeclaredFields()) {
            // The value is read with a null receiver, so this needs every declared Config field to
            // be static and reachable from this package.
            config.put(field, field.get(null));
        }
        Config.host = "http://127.0.0.1:1/app_web";
    }

    @After
    public void restoreConfig() throws Exception {
        for (Map.Entry<Field, Object> entry : config.entrySet()) {
            // This writes back host too, so a port set by ConfigServer.start never outlives its
            // test.
            entry.getKey().set(null, entry.getValue());
        }
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static void offline() {
        // A null active network makes Extras.isConnected return false.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /** MainActivity started offline, so that it fetches nothing, then handed a "true" config. */
    static MainActivity configured(String openExternalUrlOnly) throws Exception {
        offline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onPostExecute is called directly on the main thread, skipping the network. The allowed
        // external URLs are joined by "<=>" with a blank entry in the middle. One entry is a bare
        // host and the other is a full URL with a path.
        activity.new fetchJsonData().onPostExecute(new JSONObject().put("status", "true")
                .put("app_url", "https://example.com/").put("app_domain", "example.com")
                .put("app_allowed_external_urls", "a.org<=> <=>https://b.net/path")
                .put("app_open_external_url_only", openExternalUrlOnly).toString());
        return activity;
    }
}
