/*
 * Runs MainActivity under Robolectric to check how it hosts its web view. The checks cover launch
 * settings and window flags, which links stay inside and which go to another app, the offline
 * overlay and its retry, rebuilding after a renderer crash, the back rule, state restore and
 * lifecycle forwarding. setUp swaps the shadow cookie manager for a counting one, moves the clock
 * forward and fully starts a fresh activity for each test. Helpers build fake requests and
 * responses, call the installed WebViewClient callbacks directly, then read results from the
 * WebView shadow, the application's started intents and ShadowToast.
 */
package xyz.fennozo.maya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.webview.BackNavigationCallback;
import app.webview.MayaWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An internal page address that shares scheme and host with the home address, so retry treats
     * it as internal and reloads it instead of going home.
     */
    private static final String PAGE = "https://webapp.example/app/oyun";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Counts flush() calls on the replacement cookie manager; tests zero it just before the step
     * they measure, because start-up may already have flushed.
     */
    private int flushes;
    /**
     * Kept so tests can recreate the activity or drive pause, resume, stop and destroy; after a
     * recreate, activity must be fetched again from controller.get().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Counts CookieManager.flush(), which Robolectric's cookie manager otherwise ignores.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void flush() {
                // The anonymous manager writes this test instance's counter, and setUp installs a
                // new one for each test, so counts never carry over between tests.
                flushes++;
            }
        });
        // A device's uptime is far past the 2 s of the back rule; Robolectric's starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        // setup() runs the activity through create, start and resume, so the home page is already
        // loaded before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Reads the client from whatever activity.webView holds now, so after a renderer rebuild it
     * returns the client on the new view.
     */
    private WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * A minimal GET request where only the address and main-frame flag vary; it reports no
     * redirect, a user gesture and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * True means the web view must not load the address itself, whether it was handed to another
     * app or dropped; false means it loads in place.
     */
    private boolean follow(String url) {
        return client().shouldOverrideUrlLoading(activity.webView, request(url, true));
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call checks only the next
     * launch; if nothing was started, the first assertion throws on a null intent.
     */
    private void assertOpenedOutside(String url) {
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private String lastLoaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Passes a null WebResourceError, so these tests rely on the main-frame error path not reading
     * the error object.
     */
    private void failMainFrame() {
        client().onReceivedError(activity.webView, request(PAGE, true), null);
    }

    /**
     * The mask is nonzero if any system bar is requested visible, so false means all of them are
     * hidden.
     */
    private boolean systemBarsVisible() {
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        return (visible & WindowInsets.Type.systemBars()) != 0;
    }

    @Test
    public void launchShowsFullScreenWebViewAtHome() {
        WebView webView = activity.webView;
        // The web view is child 0, so an overlay added later is drawn above it.
        assertSame(webView, activity.rootFrame.getChildAt(0));
        // Robolectric's device language is English.
        assertEquals("https://webapp.example/app?lang=en", lastLoaded());
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        assertNotEquals(0, attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, attrs.layoutInDisplayCutoutMode);
        assertFalse(systemBarsVisible());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertFalse(settings.supportMultipleWindows());
        assertFalse(settings.supportZoom());
        assertEquals(100, settings.getTextZoom());
        // The user agent keeps the platform default and only gains a suffix.
        assertTrue(settings.getUserAgentString().endsWith(" MayaApp/1.0.0 (Android)"));
        assertFalse(android.webkit.CookieManager.getInstance().acceptThirdPartyCookies(webView));
        assertTrue(client() instanceof MayaWebViewClient);
    }

    @Test
    @Config(qualifiers = "tr")
    public void homeAddressIsBareInTurkish() {
        // Compared with the English case, the Turkish locale leaves out the lang parameter
        // entirely.
        assertEquals("https://webapp.example/app", lastLoaded());
    }

    @Test
    public void internalLinksAndAboutStayInWebView() {
        assertFalse(follow("https://webapp.example/app/profil"));
        // The www subdomain and about:blank also stay in the web view, and nothing is started for
        // them.
        assertFalse(follow("https://www.webapp.example/"));
        assertFalse(follow("about:blank"));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void otherLinksGoToBrowser() {
        // A matching host alone is not enough: plain http on the same host and the same host on
        // port 8443 both go out, just like a foreign host or a mail link.
        for (String url : new String[] {"https://other.example/a", "mailto:destek@webapp.example",
                "http://webapp.example/app", "https://webapp.example:8443/app"}) {
            assertTrue(follow(url));
            assertOpenedOutside(url);
        }
    }

    @Test
    public void unlistedSchemesAreDroppedSilently() {
        // The client blocks the tel link but starts nothing and shows no toast.
        assertTrue(follow("tel:+905551112233"));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void linkWithNoAppToTakeItToasts() {
        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // activity then reports it with a toast.
        shadowOf(application).checkActivities(true);
        assertTrue(follow("https://other.example/a"));
        assertEquals(activity.getString(R.string.tarayici_yok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsGoToBrowser() {
        String url = "https://webapp.example/dosya/kitap.pdf";
        // A download takes the same outside-opening path as a followed link.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart(url, "agent", "attachment", "application/pdf", 1024);
        assertOpenedOutside(url);
    }

    @Test
    public void pageStyleIsInjectedAtStartAndFinish() {
        WebView webView = activity.webView;
        client().onPageStarted(webView, PAGE, null);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("s.id='mayaUygulamaStil'"));
        assertTrue(script.contains("setAttribute('data-uygulama','android')"));

        // Clearing the shadow's recorded script proves onPageFinished evaluates the style again,
        // rather than the value lingering from onPageStarted; resetting flushes makes the single
        // flush belong to onPageFinished.
        ReflectionHelpers.setField(shadowOf(webView), "lastEvaluatedJavascript", null);
        flushes = 0;
        client().onPageFinished(webView, PAGE);
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(1, flushes);
    }

    @Test
    public void mainFrameFailureShowsOfflineOverlayOnce() {
        failMainFrame();
        // The web view is hidden but kept, while the overlay becomes child 1, holding a title,
        // body text and, at index 3, the retry control.
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertSame(activity.offlineView, activity.rootFrame.getChildAt(1));
        assertEquals(activity.getString(R.string.baglanti_yok),
                ((TextView) activity.offlineView.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.baglanti_yazi),
                ((TextView) activity.offlineView.getChildAt(2)).getText().toString());
        assertEquals(activity.getString(R.string.tekrar_dene),
                ((TextView) activity.offlineView.getChildAt(3)).getText().toString());

        // A second failure reuses the existing overlay instead of stacking another one.
        failMainFrame();
        assertEquals(2, activity.rootFrame.getChildCount());
    }

    @Test
    public void onlyMainFrameErrorsAndServerErrorsShowOverlay() {
        WebView webView = activity.webView;
        // A failed subresource, a main-frame 404 and a subresource 503 all leave the page as it
        // is; only the main-frame 503 below raises the overlay.
        client().onReceivedError(webView, request(PAGE + "/resim.png", false), null);
        client().onReceivedHttpError(webView, request(PAGE, true), response(404));
        client().onReceivedHttpError(webView, request(PAGE + "/veri.json", false), response(503));
        assertNull(activity.offlineView);
        assertEquals(View.VISIBLE, webView.getVisibility());

        client().onReceivedHttpError(webView, request(PAGE, true), response(503));
        assertSame(activity.offlineView, activity.rootFrame.getChildAt(1));
    }

    /**
     * The headers are empty and the body stream is null; only the status code matters to the
     * client.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Hata", Map.of(), null);
    }

    @Test
    public void retryReloadsCurrentInternalAddress() {
        // The pushed entry becomes the web view's current address, which retry reloads.
        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        failMainFrame();
        // Clicking retry removes the overlay, leaves only the web view and makes it visible again
        // before reloading.
        activity.offlineView.getChildAt(3).performClick();
        assertNull(activity.offlineView);
        assertEquals(1, activity.rootFrame.getChildCount());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(PAGE, lastLoaded());
    }

    @Test
    public void retryFromOutsideAddressGoesHome() {
        // Because the current address is outside the app, retry loads the home address instead.
        shadowOf(activity.webView).pushEntryToHistory("https://other.example/a");
        failMainFrame();
        activity.offlineView.getChildAt(3).performClick();
        assertEquals(MainActivity.getHomeUrl(), lastLoaded());
    }

    @Test
    public void rendererCrashRebuildsWebViewBelowOverlay() {
        failMainFrame();
        WebView old = activity.webView;
        // Returning true tells WebView the app handled the crash. The old view is destroyed and a
        // new one is placed at index 0 under the existing overlay, then sent home.
        assertTrue(client().onRenderProcessGone(old, null));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNotEquals(old, activity.webView);
        assertEquals(2, activity.rootFrame.getChildCount());
        assertSame(activity.webView, activity.rootFrame.getChildAt(0));
        assertSame(activity.offlineView, activity.rootFrame.getChildAt(1));
        assertEquals(MainActivity.getHomeUrl(), lastLoaded());
    }

    @Test
    public void backWithOverlayFinishes() {
        failMainFrame();
        // While the overlay shows, back finishes at once and does not try page history.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInPageHistory() {
        // When the page has history, back goes back once and the activity stays.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        List<KeyEvent> keys = new ArrayList<>();
        // Swapping in a recording view captures the keys back sends to the page; the add result is
        // true, so the dispatch counts as handled.
        activity.webView = new WebView(activity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return keys.add(event);
            }
        };
        // The first press sends Escape down and up to the page and shows the exit hint.
        activity.onBackPressed();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_ESCAPE, keys.get(1).getKeyCode());
        assertEquals(activity.getString(R.string.cikmak_icin), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 2500 ms is past the 2 s window, so this press counts as a new first press: another hint,
        // no finish.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.cikmak_icin), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Only 1500 ms after the previous press, inside the 2 s window, so this press finishes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registeredBackCallbackHandlesBack() {
        // The manifest flag android:enableOnBackInvokedCallback is an API 33 attribute that
        // Debian's aapt cannot compile, so the test sets on the app what the flag would.
        application.getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // The activity is rebuilt after setting the flag, so it registers its callback with the
        // window's back dispatcher during creation.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The overlay is shown so that invoking the callback must finish, which proves it follows
        // the same back rule as onBackPressed.
        failMainFrame();
        OnBackInvokedCallback callback = activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        assertTrue(callback instanceof BackNavigationCallback);
        callback.onBackInvoked();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityRestoresWebViewState() {
        // The pushed address survives recreation through saved state: the new view reports it as
        // both its current and its last loaded URL.
        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        controller.recreate();
        activity = controller.get();
        assertEquals(PAGE, activity.webView.getUrl());
        assertEquals(PAGE, lastLoaded());
    }

    @Test
    public void lifecycleDrivesWebView() {
        WebView webView = activity.webView;
        flushes = 0;
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        // Pausing pauses the web view and flushes cookies exactly once.
        assertEquals(1, flushes);
        // The resume flag is already set from setup, so it is cleared first; otherwise the check
        // after resume would pass anyway.
        ReflectionHelpers.setField(shadowOf(webView), "onResumeCalled", false);
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // Regaining window focus hides the system bars again after they were shown.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertFalse(systemBarsVisible());

        // The original view was captured before teardown; destroy must destroy it and empty
        // rootFrame.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(0, activity.rootFrame.getChildCount());
    }
}
