/*
 * Handles a page's request to open a new window by creating a child WebView whose navigations are
 * redirected into the opening view, but only once a WebViewClient has been set.
 */
package app.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ChromeClientDelegate extends WebChromeClient {
    public WebViewClient viewClient;

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebViewClient delegateClient = this.viewClient;
        if (delegateClient == null) {
            return false;
        }
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new RedirectingWebViewClient(this, view));
        ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
        // The child WebView must be placed in the transport before the message is sent.
        resultMsg.sendToTarget();
        return true;
    }

}
