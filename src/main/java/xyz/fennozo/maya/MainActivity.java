/*
 * Hosts a single full-screen WebView inside a FrameLayout and ties its life to the activity.
 * onCreate keeps the screen on, sets the cutout mode, builds rootFrame, hides the system bars,
 * calls setupWebView, then restores saved state or loads the home address. The public fields
 * rootFrame, webView and offlineView are shared with the helper classes: MayaWebViewClient shows
 * the offline overlay and rebuilds the WebView, RetryClickListener removes the overlay, and the
 * back callback reaches handleBackPress. isInternalUri decides which addresses stay in the
 * WebView; all others go through openExternalUri.
 */
package xyz.fennozo.maya;

import app.webview.BackCallbackHelper;
import app.webview.BackNavigationCallback;
import app.webview.DisplayCutoutHelper;
import app.webview.DownloadStartListener;
import app.webview.MayaWebViewClient;
import app.webview.RetryClickListener;
import app.webview.WindowInsetsHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends Activity {
    public FrameLayout rootFrame;
    public WebView webView;
    /**
     * Non-null exactly while the offline overlay is attached; showOfflineView, handleBackPress and
     * RetryClickListener all use it as that flag.
     */
    public LinearLayout offlineView;

    /**
     * uptimeMillis of the last back press that showed the exit toast; it starts at 0, so the first
     * such press never finishes the activity.
     */
    public long lastBackPressTime;

    /**
     * Builds the overlay entirely in code, puts it above the WebView in rootFrame and hides the
     * WebView; MayaWebViewClient calls it on main-frame failures.
     */
    public static void showOfflineView(MainActivity activity) {
        if (activity.offlineView != null) return; // already showing

        // Same color as the app background
        int backgroundColor = 0xFF7CC7F2;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(backgroundColor);
        // A clickable overlay consumes touches, so taps on its empty areas stop there.
        layout.setClickable(true);
        int padding = activity.dpToPx(24);
        layout.setPadding(padding, padding, padding, padding);

        // Character
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.karakter);
        layout.addView(icon, new LinearLayout.LayoutParams(
                activity.dpToPx(120), activity.dpToPx(120)));

        // Title
        TextView title = new TextView(activity);
        title.setText(R.string.baglanti_yok);
        title.setTextColor(0xFF14213D);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, activity.dpToPx(12), 0, activity.dpToPx(6));
        layout.addView(title);

        // Message
        TextView message = new TextView(activity);
        message.setText(R.string.baglanti_yazi);
        message.setTextColor(0xFF46557A);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setGravity(Gravity.CENTER);
        layout.addView(message);

        // Retry button
        Button retry = new Button(activity);
        retry.setText(R.string.tekrar_dene);
        retry.setAllCaps(false);
        retry.setTextColor(0xFFFFFFFF);
        retry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFFFF4FA3);
        btnBg.setCornerRadius(activity.dpToPx(28));
        retry.setBackground(btnBg);
        retry.setPadding(activity.dpToPx(28), 0, activity.dpToPx(28), 0);

        retry.setOnClickListener(new RetryClickListener(activity));

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, activity.dpToPx(56));
        btnParams.topMargin = activity.dpToPx(20);
        layout.addView(retry, btnParams);

        activity.offlineView = layout;
        activity.rootFrame.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // INVISIBLE only hides the WebView: it stays in rootFrame with its page, so a retry can
        // reload from its current address.
        activity.webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the device language at call time: tr gives the bare address, while any other language,
     * such as en or de, gets ?lang=en appended.
     */
    public static String getHomeUrl() {
        StringBuilder url = new StringBuilder("https://webapp.example/app");
        String lang = Locale.getDefault().getLanguage();
        if (!"tr".equals(lang)) url.append("?lang=en");
        return url.toString();
    }

    public static boolean isInternalUri(Uri uri) {
        if (uri == null) return false;
        Uri base = Uri.parse("https://webapp.example");
        String host = uri.getHost();
        return base.getScheme().equals(uri.getScheme())
                && host != null
                && (host.equals(base.getHost()) || host.equals("www." + base.getHost()))
                && base.getPort() == uri.getPort();
    }

    // Safe handoff: https/http/mailto only. Never run arbitrary schemes
    public final void openExternalUri(Uri uri) {
        // Unlisted schemes such as tel: or intent: return silently, with no toast.
        String scheme = uri.getScheme();
        if (!("https".equals(scheme) || "http".equals(scheme) || "mailto".equals(scheme))) {
            return;
        }
        try {
            // CATEGORY_BROWSABLE limits the target to activities that accept links from browsers;
            // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.tarayici_yok, Toast.LENGTH_SHORT).show();
        }
    }

    public final int dpToPx(int dp) {
        // Scales by screen density and rounds: at density 2.75, 24 dp gives 66 px and 120 dp gives
        // 330 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Keeps the screen on as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Draw into the display cutout area: always on Android 11+, short edges before
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            DisplayCutoutHelper.setCutoutMode(attrs, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            // setAttributes() is the call that applies the changed mode to the window.
            window.setAttributes(attrs);
        }

        // Same background color as the WebView
        rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(0xFF7CC7F2);
        // rootFrame must be assigned before setupWebView, which adds the WebView to it.
        setContentView(rootFrame);

        hideSystemBars();

        setupWebView();

        // Restore the saved WebView state if there is one; otherwise (or if
        // restoring fails) load the home page
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(getHomeUrl());
        }

        // On API 33+ back arrives through this callback, and older versions call onBackPressed;
        // both end in handleBackPress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(),
                    new BackNavigationCallback(this));
        }
    }

    /**
     * Called from onCreate and after a renderer crash. Each call creates a new WebView, overwrites
     * the webView field and configures it from scratch, because settings and the third-party
     * cookie choice belong to the individual WebView.
     */
    public final void setupWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(0xFF7CC7F2);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Let web video/audio autoplay if needed
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Strict mixed content
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // File and content access disabled
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        // No new window
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Zoom is disabled
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);

        // Append the app suffix to the default user agent
        settings.setUserAgentString(settings.getUserAgentString() + " MayaApp/1.0.0 (Android)");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Only first-party cookies
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        // Remote WebView debugging disabled
        WebView.setWebContentsDebuggingEnabled(false);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setDownloadListener(new DownloadStartListener(this));
        webView.setWebViewClient(new MayaWebViewClient(this));

        // WebView goes to the bottom of rootFrame, below any overlay
        rootFrame.addView(webView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onBackPressed() {
        handleBackPress();
    }

    /**
     * Order matters: with an offline overlay showing, back exits at once; otherwise page history
     * goes back; only then does the double-press rule apply. Example: a press at uptime 10,000 ms
     * sends Escape and shows the toast. A press at 11,500 ms (1,500 < 2,000) finishes. A press at
     * 12,500 ms instead starts a new window.
     */
    public final void handleBackPress() {
        if (offlineView != null) {
            finish();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastBackPressTime < 2000L) {
            finish();
        } else {
            lastBackPressTime = now;
            // Send an Escape key press to the page
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
            // Both the down and up events are sent so the page receives a complete key press.
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
            Toast.makeText(this, R.string.cikmak_icin, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved WebView state is restored in onCreate
        webView.saveState(outState);
    }

    @Override
    public final void onDestroy() {
        // Release WebView on screen destroy, no leak
        if (webView != null) {
            rootFrame.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pauses the WebView's processing while the activity is in the background; onResume undoes
        // it.
        webView.onPause();
        // Cookies are written to disk here as well as after each page load, so they survive if the
        // process is killed while paused.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can come back, for example after a swipe or a dialog, so hiding is applied
        // again whenever the window regains focus.
        if (hasFocus) hideSystemBars();
    }

    // Hide systembars
    public final void hideSystemBars() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content is laid out behind the system bars instead of inside them.
            WindowInsetsHelper.disableDecorFit(window);
            WindowInsetsController controller = window.getInsetsController();
            // When there is no controller, the bars are left as they are.
            if (controller != null) {
                WindowInsetsHelper.setBarsBehavior(controller);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // Android 10 and lower: immersive sticky
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public static final int DEFAULT = 0;
}
