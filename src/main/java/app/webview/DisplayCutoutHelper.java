/*
 * Writes a display cutout mode into window layout params; its only caller checks for API 28 first.
 */
package app.webview;

import android.view.WindowManager;

// Ekran kesiği (cutout) modu — Android 9 (API 28) ve üzeri.
public abstract class DisplayCutoutHelper {
    public static void setCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
