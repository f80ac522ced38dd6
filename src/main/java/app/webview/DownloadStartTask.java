/*
 * Checks that Dart still knows the listener, then sends the six download fields over the
 * onDownloadStart pigeon channel; Dart's reply is read by a DartReplyReader of kind 29 and passed
 * to a MapperFunction of kind 0.
 */
package app.webview;

import app.bridge.InstanceManagerHolder;
import app.readonly.PigeonListUtils;
import messagechannel.BasicMessageChannel;

/**
 * Sends a WebView download start to Dart as [listener, url, userAgent, contentDisposition,
 * mimetype, contentLength]. A listener Dart does not know is dropped, like the other callbacks.
 */
public final class DownloadStartTask implements Runnable {
    public final DownloadListenerAdapter listener;
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimetype;
    /**
     * Boxed to a Long when it is put into the argument array.
     */
    public final long contentLength;

    public DownloadStartTask(DownloadListenerAdapter listener, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.listener = listener;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        this.contentLength = contentLength;
    }

    @Override
    public void run() {
        InstanceManagerHolder registrar = listener.owner.registrar;
        if (!registrar.instanceManager.containsInstance(listener)) {
            return;
        }
        // Kind 29 is used for both the channel name and the reply reader, so a connection error
        // names the same channel the message was sent on.
        new BasicMessageChannel(registrar.messenger, DartReplyReader.channelName(29), registrar.codec(), null)
                .send(PigeonListUtils.toList(new Object[]{listener, url, userAgent, contentDisposition, mimetype, contentLength}),
                        new DartReplyReader(29, new MapperFunction(0)));
    }
}
