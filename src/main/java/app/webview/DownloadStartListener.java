/*
 * Hands every WebView download to openExternalUri, ignoring the user agent, headers, type and
 * size.
 */
package app.webview;

import android.net.Uri;
import android.webkit.DownloadListener;

import xyz.fennozo.maya.MainActivity;

// İndirmeler uygulamada yapılmaz; adres dış uygulamaya (tarayıcıya) devredilir.
public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                 String contentDisposition, String mimeType,
                                 long contentLength) {
        // Addresses outside https, http and mailto, such as a blob: or data: download, are dropped
        // there without any feedback.
        activity.openExternalUri(Uri.parse(url));
    }
}
