/*
 * Stand-in for the resource-cache library, which no registry here serves, with the members the
 * app calls. An http(s) GET is fetched once and kept on disk with its content type, then served
 * from disk. Pages (text/html) are passed on as fetched and not kept, so a site's pages stay
 * live. Before init, and for what it does not cache, it returns null and the WebView loads the
 * request itself.
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst instance = new WebViewCacheInterceptorInst();
    private File cacheDir;

    public static WebViewCacheInterceptorInst getInstance() {
        return instance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        cacheDir = builder.cacheDir;
        cacheDir.mkdirs();
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        if (cacheDir == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return null;
        }
        try {
            String key = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
            File body = new File(cacheDir, key);
            File type = new File(cacheDir, key + ".type");
            // Once written, an entry here is served again with no expiry or size limit. The
            // library's own disk cache is instead bounded by the size set on its Builder.
            if (!body.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    String contentType = connection.getContentType() == null ? "application/octet-stream" : connection.getContentType();
                    byte[] data = read(connection.getInputStream());
                    if (contentType.startsWith("text/html")) {
                        return response(contentType, data);
                    }
                    write(type, contentType.getBytes("UTF-8"));
                    write(body, data);
                } finally {
                    connection.disconnect();
                }
            }
            return response(new String(read(new FileInputStream(type)), "UTF-8"), read(new FileInputStream(body)));
        } catch (Exception e) {
            return null;
        }
    }

    /** "text/css; charset=utf-8" gives mime type "text/css" and encoding "utf-8". */
    private static WebResourceResponse response(String contentType, byte[] data) {
        String[] parts = contentType.split(";\\s*charset=");
        return new WebResourceResponse(parts[0].split(";")[0].trim(), parts.length > 1 ? parts[1] : null, new ByteArrayInputStream(data));
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
