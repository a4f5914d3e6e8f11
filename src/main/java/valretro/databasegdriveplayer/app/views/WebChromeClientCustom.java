/*
 * Connects a page's file inputs and load progress to the host activity. Each picker request stores
 * its callback in a public field and then starts an activity for a result. The callback must stay
 * in that field until the activity result answers it. A new request made before then overwrites
 * the pending one.
 */
package valretro.databasegdriveplayer.app.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import valretro.databasegdriveplayer.app.MainActivity;

/**
 * Opens a file picker for a page's file input and moves the activity's progress bar. The chosen
 * file comes back through MainActivity.onActivityResult, which answers and clears the callback.
 */
public class WebChromeClientCustom extends WebChromeClient {
    public ValueCallback<Uri[]> uploadMessage;
    public ValueCallback<Uri> mUploadMessage;
    Activity activity;

    public WebChromeClientCustom(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The callback is stored before the picker starts so that the result handler can find it.
        uploadMessage = filePathCallback;
        try {
            // 100: the request code MainActivity.onActivityResult waits for on Lollipop and newer
            activity.startActivityForResult(fileChooserParams.createIntent(), 100);
        } catch (ActivityNotFoundException e) {
            // Returning false means this callback will not be invoked, so the field is cleared
            // rather than left holding it.
            uploadMessage = null;
            return false;
        }
        return true;
    }

    /**
     * Called by name by the WebView before Lollipop.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Only one pre-Lollipop callback is kept, and a second call before the result arrives
        // replaces it.
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // 1: the request code used before Lollipop
        activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Goes through the static MainActivity.getInstance() rather than the activity given to the
        // constructor. WebTest checks that progress 42 shows as 42 on loader_progress.
        MainActivity.getInstance().loader_progress.setProgress(newProgress);
    }
}
