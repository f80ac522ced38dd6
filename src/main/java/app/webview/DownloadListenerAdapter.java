/*
 * Turns each WebView download start into a task carrying the URL, user agent, content disposition,
 * MIME type and length, and hands that task to the owner's dispatcher.
 */
package app.webview;

import android.webkit.DownloadListener;

public final class DownloadListenerAdapter implements DownloadListener {
    public final WebViewHostApi owner;

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String contentType, long contentLength) {
        this.owner.dispatcher.dispatch(new DownloadStartTask(this, url, userAgent, contentDisposition, contentType, contentLength));
    }

    public DownloadListenerAdapter(WebViewHostApi owner) {
        this.owner = owner;
    }

}
