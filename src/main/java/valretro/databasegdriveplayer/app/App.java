/*
 * When Config.canCacheResource is "1", sets up the shared WebView cache interceptor at process
 * start, before any activity loads pages through WebViewCacheInterceptorInst.
 */
package valretro.databasegdriveplayer.app;

import android.app.Application;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        if (Config.canCacheResource.contentEquals("1")) {
            WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
            WebViewCacheInterceptorInst.getInstance().init(builder);
        }
    }
}
