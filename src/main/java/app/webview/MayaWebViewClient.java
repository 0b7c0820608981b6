/*
 * Drives the WebView's page events for MainActivity. At page start and again at page finish it
 * injects a style that hides some page elements and marks the document as the Android app.
 * Main-frame network errors and 5xx responses switch to the activity's offline overlay. A crashed
 * renderer is replaced with a new WebView, and navigation to non-internal addresses is passed to
 * openExternalUri. It reads and replaces the activity's public rootFrame and webView fields
 * directly.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import xyz.fennozo.maya.MainActivity;

public final class MayaWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MayaWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Uygulama stilini ekle: belirli sayfa öğelerini gizler ve belgeyi
        // data-uygulama="android" ile işaretler.
        view.evaluateJavascript("(function(){if(document.getElementById('mayaUygulamaStil'))return;var s=document.createElement('style');s.id='mayaUygulamaStil';s.textContent='#mayaGoogle,.my-ya,#mayaIndir,.mx-uygulamalar{display:none!important}';(document.head||document.documentElement).appendChild(s);document.documentElement.setAttribute('data-uygulama','android');})();",
                null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Sayfa yüklendikten sonra stili tekrar uygula (zaten varsa atlanır).
        view.evaluateJavascript("(function(){if(document.getElementById('mayaUygulamaStil'))return;var s=document.createElement('style');s.id='mayaUygulamaStil';s.textContent='#mayaGoogle,.my-ya,#mayaIndir,.mx-uygulamalar{display:none!important}';(document.head||document.documentElement).appendChild(s);document.documentElement.setAttribute('data-uygulama','android');})();",
                null);

        // Çerezleri diske yaz.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        // Yalnız ana belgenin hatası. Alt öğeler (görsel, betik) yüzünden
        // çevrimdışı sayfası çıkmamalı.
        if (request.isForMainFrame()) MainActivity.showOfflineView(activity);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        // Sunucu hataları (5xx) da ağ hatası gibi aynı çevrimdışı görünümle
        // (tekrar dene dahil) sunulur.
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
            // Example: a 404 main-frame response leaves the server's page on screen, while a 503
            // shows the overlay; further errors are ignored while it is already showing.
            MainActivity.showOfflineView(activity);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // WebView işlemi çöktü: eski WebView'ı bırak, yenisini kur ve
        // açılış adresini yükle. true: uygulama kapanmaz.
        activity.rootFrame.removeView(activity.webView);
        // The view is detached before destroy() so rootFrame never holds a destroyed WebView.
        activity.webView.destroy();
        // setupWebView builds a new WebView, stores it in activity.webView and inserts it at index
        // 0, so an offline overlay, if one is showing, stays on top.
        activity.setupWebView();

        activity.webView.loadUrl(MainActivity.getHomeUrl());

        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();

        // İç adresler ve "about:" içeride yüklenir; diğerleri dış uygulamaya
        // (tarayıcıya) devredilir.
        if (MainActivity.isInternalUri(uri) || "about".equals(uri.getScheme())) return false;
        // Example: a tel: link returns true, so the WebView stays on its page, and openExternalUri
        // then drops it; an http address on the site's own host is not internal, because the
        // scheme differs, so it goes to the browser.
        activity.openExternalUri(uri);
        return true;
    }
}
