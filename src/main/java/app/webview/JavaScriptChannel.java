/*
 * Exposes postMessage to page JavaScript and forwards each message, together with this channel, to
 * the owner's dispatcher as an indexed task.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import tasks.IndexedTask;

public final class JavaScriptChannel {
    public final WebViewHostApi owner;
    public final String token;

    @JavascriptInterface
    public void postMessage(String message) {
        this.owner.dispatcher.dispatch(new IndexedTask(12, this, message));
    }

    public JavaScriptChannel(String token, WebViewHostApi owner) {
        this.token = token;
        this.owner = owner;
    }

}
