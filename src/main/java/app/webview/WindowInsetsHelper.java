/*
 * Wraps two API 30 window calls: letting content draw behind the system bars, and making hidden
 * bars reappear only temporarily when the user swipes from an edge.
 */
package app.webview;

import android.view.Window;
import android.view.WindowInsetsController;

// API 30+ pencere iç kenar yardımcıları; çağıran (hideSystemBars) yalnız
// SDK >= R iken buraya dallanır.
public abstract class WindowInsetsHelper {
    public static void disableDecorFit(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
