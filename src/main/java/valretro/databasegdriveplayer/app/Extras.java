/*
 * Static helpers shared by the activities, with no state of their own. One sets the status-bar
 * icon shade from Config. One reports whether any network is up. The last makes a blocking HTTP
 * GET, so it has to run off the main thread.
 */
package valretro.databasegdriveplayer.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Extras {

    /**
     * Dark status-bar icons when Config.isDarkStatusBarIcon is true, light ones when false.
     */
    public static void updateStatusBar(Activity activity) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so on older versions the
        // bar is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            // The current flags are read first and only the one bit is toggled, which keeps any
            // other system UI flags already set on the decor view.
            int flags = decorView.getSystemUiVisibility();
            if (Config.isDarkStatusBarIcon) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and AppTestBase.offline
        // relies on that to make the app see itself as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Plain HTTP GET. Returns the reply body as text, or null when the request fails, which the
     * caller's JSON parsing turns into the generic error.
     */
    public static String executeGet(String targetURL) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(targetURL).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            // getInputStream throws for an HTTP error status (400 and above), so such replies also
            // land in the catch and give null instead of the error body.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                response.write(buffer, 0, n);
            }
            is.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return response.toString("UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
