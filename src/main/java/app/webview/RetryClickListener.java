/*
 * Handles the retry tap on the offline overlay by removing the overlay, showing the WebView again
 * and reloading a page chosen from its current address.
 */
package app.webview;

import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import xyz.fennozo.maya.MainActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LinearLayout offlineView = activity.offlineView;
        if (offlineView != null) {
            activity.rootFrame.removeView(offlineView);
            // Clearing the field lets showOfflineView build a new overlay on the next failure,
            // since it returns early while the field is set.
            activity.offlineView = null;
        }
        activity.webView.setVisibility(View.VISIBLE);
        // Geçerli iç adresi yeniden yükle; boş ya da iç adres değilse
        // açılış adresine dön.
        String startUrl = activity.webView.getUrl();
        if (startUrl == null || !MainActivity.isInternalUri(Uri.parse(startUrl))) {
            // Example: if the very first load failed, getUrl() can be null, so the home address is
            // loaded instead.
            startUrl = MainActivity.getHomeUrl();
        }
        activity.webView.loadUrl(startUrl);
    }
}
