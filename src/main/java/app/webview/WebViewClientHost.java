/*
 * Each WebViewClient callback wraps this client, the view and the event's arguments in a task and
 * hands it to the api's dispatcher. The task's kind number selects which event it reports.
 * shouldOverrideUrlLoading is the only callback that returns a value, and it returns the flag
 * field without waiting for the task.
 */
package app.webview;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.InstanceManagerHolder;
import app.channel2.CallbackRunnable;
import kotlin.collections.CollectionsKt;

/**
 * The WebViewClient Dart creates. Each event is handed to the registrar's dispatcher, which sends
 * it to Dart on the main thread.
 */
public class WebViewClientHost extends WebViewClient {
    public static int initMarker;
    public final WebViewHostApi api;
    /**
     * Returned as it stands when shouldOverrideUrlLoading is called; the dispatched task does not
     * set it.
     */
    public boolean returnValueForShouldOverrideUrlLoading;

    public WebViewClientHost(WebViewHostApi api) {
        this.api = api;
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // Client-certificate requests and URL loading go through CallbackTask, with kinds 0 and 1.
        // The other events use CallbackRunnable, whose kinds are numbered separately.
        api.dispatcher.dispatch(new CallbackTask(this, view, request, 0));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        api.dispatcher.dispatch(new CallbackTask(this, view, request, 1));
        return returnValueForShouldOverrideUrlLoading;
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        api.dispatcher.dispatch(new CallbackRunnable(this, view, dontResend, resend, 1));
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        api.dispatcher.dispatch(new CallbackRunnable(this, view, handler, error, 2));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        api.dispatcher.dispatch(new CallbackRunnable(this, view, request, error, 3));
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        api.dispatcher.dispatch(() -> {
            InstanceManagerHolder registrar = api.registrar;
            // A client with no identifier in the instance manager sends nothing.
            if (!registrar.instanceManager.containsInstance(this)) {
                return;
            }
            // This event names its method directly instead of using a kind, and its reply goes to
            // ErrorToast kind 2.
            registrar.send("WebViewClient.doUpdateVisitedHistory", CollectionsKt.listOf(this, view, url, isReload), new ErrorToast(2));
        });
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        api.dispatcher.dispatch(new CallbackRunnable(this, view, request, response, 4));
    }
}
