/*
 * Registers a back callback at default priority on the given dispatcher, so system back on API 33+
 * reaches the activity's own back handling.
 */
package app.webview;

import android.window.OnBackInvokedDispatcher;

// Geri tuşu geri çağrısı kaydı — Android 13 (API 33) ve üzeri.
// Yalnız Build.VERSION.SDK_INT >= 33 iken çağrılır.
public abstract class BackCallbackHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackNavigationCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
