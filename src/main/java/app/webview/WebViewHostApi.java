package app.webview;

import app.bridge.InstanceManagerHolder;

/**
 * The per-class pigeon API object: it reaches the registrar, which also runs the callbacks that
 * must go to Dart on the main thread.
 */
public final class WebViewHostApi {
    public final InstanceManagerHolder registrar;
    public final InstanceManagerHolder dispatcher;

    public WebViewHostApi(InstanceManagerHolder registrar) {
        this.registrar = registrar;
        // The same object fills both fields; the dispatcher name marks its use for main-thread
        // scheduling.
        this.dispatcher = registrar;
    }
}
