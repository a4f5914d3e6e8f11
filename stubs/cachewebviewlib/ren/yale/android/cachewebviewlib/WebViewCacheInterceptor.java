/*
 * Stand-in for the resource-cache library, which no registry here serves: only the Builder
 * that App hands to WebViewCacheInterceptorInst.init. It keeps the cache under the app's cache
 * folder.
 */
package ren.yale.android.cachewebviewlib;

import android.content.Context;

import java.io.File;

public class WebViewCacheInterceptor {

    public static class Builder {
        final File cacheDir;

        public Builder(Context context) {
            cacheDir = new File(context.getCacheDir(), "webview_cache");
        }
    }
}
