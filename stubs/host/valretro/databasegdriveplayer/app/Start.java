/*
 * The start command's host part: runs the app on Robolectric (the Android host here) against the
 * config server's stand-in, and prints what the screen shows once the config fetch is over.
 */
package valretro.databasegdriveplayer.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches SplashActivity from the launcher intent and follows the intent it starts. */
    public static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("valretro.databasegdriveplayer.app");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Runs the main looper until done holds, as the background fetch posts its result to it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void run() throws Exception {
        HttpServer server = ConfigServer.start();
        MainActivity activity = launch();
        waitFor(() -> shown(activity.errorView) || activity.webView.getUrl() != null);
        System.out.println("config asked of " + Config.host + "\nweb view visible: " + shown(activity.webView)
                + "\nloader visible: " + shown(activity.findViewById(R.id.loader))
                + "\nerror view visible: " + shown(activity.errorView) + "\nerror text: " + activity.errorTxt.getText()
                + "\nloaded URL: " + activity.webView.getUrl());
        server.stop(0);
    }
}
