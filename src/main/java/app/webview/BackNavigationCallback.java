/*
 * Forwards the API 33+ back callback to handleBackPress, the same path onBackPressed takes on
 * older versions.
 */
package app.webview;

import android.window.OnBackInvokedCallback;

import xyz.fennozo.maya.MainActivity;

public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBackPress();
    }
}
