/*
 * Sends navigations started in a popup WebView back to the view that opened it, letting the
 * owner's current WebViewClient decide first.
 */
package app.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class RedirectingWebViewClient extends WebViewClient {
    public final WebView webView;
    public final ChromeClientDelegate owner;

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Reads viewClient on each call, so a later replacement of the client takes effect.
    WebViewClient activeClient = this.owner.viewClient;
    WebView activeWebView = this.webView;
        if (!activeClient.shouldOverrideUrlLoading(activeWebView, request)) {
            activeWebView.loadUrl(request.getUrl().toString());
        }
        // Always returns true, so the popup itself never loads the URL.
        return true;
    }

    public RedirectingWebViewClient(ChromeClientDelegate owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

}
