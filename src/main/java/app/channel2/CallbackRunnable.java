/*
 * Carries four untyped objects plus a selector, and on run() dispatches on that selector. Case 0
 * finishes a reply that a mode-0 ReplyChannel posted to the main looper. Cases 1 to 4 forward one
 * WebViewClient event each to Dart over a BasicMessageChannel, but only when the client host is
 * registered. The default case serves a diagnostics method call and hands its result to the
 * activity's UI thread. The object fields are read only inside run(), so what each must hold
 * depends entirely on taskType.
 */
package app.channel2;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.fenbenex.video_harbor.MainActivity;

import app.download2.DiagnosticsReporter;
import app.download2.DiagnosticsTask;

import messagechannel.BasicMessageChannel;

import app.webview.MapperFunction;
import app.webview.DartReplyReader;
import app.webview.PigeonException;
import app.webview.WebViewClientHost;
import app.webview.WebViewHostApi;

import kotlin.Result;

import kotlin.collections.CollectionsKt;

import calls.MethodCall;

import java.io.Serializable;
import java.util.Set;

/** Runs one of several deferred callbacks, chosen by {@code taskType}. */
public final class CallbackRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 to 4 pick fixed branches, and any other value falls to the
     * diagnostics branch.
     */
    public final int taskType;
    /**
     * The meaning and runtime type of these four slots differ per branch, and each branch casts
     * them, so a mismatched pairing throws ClassCastException inside run().
     */
    public final Object target;
    public final Object view;
    public final Object extra;
    public final Object extra2;

    /**
     * The selector is the last argument, after the four slots, in the same slot order as the
     * fields.
     */
    public CallbackRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.taskType = i;
        this.target = obj;
        this.view = obj2;
        this.extra = obj3;
        this.extra2 = obj4;
    }

    @Override
    public void run() {
        switch (this.taskType) {
            // target is the posting mode-0 ReplyChannel, and its callback is the channel it wraps,
            // so the error (code, message, details) is re-delivered on the main thread.
            case 0:
                ((ReplyChannel) ((ReplyChannel) this.target).callback).respond((String) this.view, (String) this.extra, this.extra2);
                return;
            case 1:
                WebViewClientHost webViewClientProxy = (WebViewClientHost) this.target;
                WebView webView = (WebView) this.view;
                Message message = (Message) this.extra;
                Message message2 = (Message) this.extra2;
                WebViewHostApi webViewProxy = webViewClientProxy.api;
                DartReplyReader networkCallback = new DartReplyReader(27, new MapperFunction(2));
                // Each getClass() call throws NullPointerException on a null argument, so a null
                // fails here before any message is built.
                webViewProxy.getClass();
                webView.getClass();
                message.getClass();
                message2.getClass();
                // Only a client known to the instance manager leads to a message; otherwise this
                // branch returns without sending anything.
                if (!webViewProxy.registrar.instanceManager.containsInstance(webViewClientProxy)) {
                    new PigeonException("missing-instance-error", "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.", "");
                    return;
                }
                // The channel name fixes which event the receiver sees, and the registrar's codec
                // encodes the listed objects.
                BasicMessageChannel basicMessageChannel2 = new BasicMessageChannel(webViewProxy.registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", webViewProxy.registrar.codec(), null);
                // The list order (client, view, both messages) is the order the arguments are sent
                // in; any reply goes to networkCallback.
                basicMessageChannel2.send(CollectionsKt.listOf(webViewClientProxy, webView, message, message2), networkCallback);
                return;
            // Same steps as case 1, for an SSL error; the handler is sent before the error object.
            case 2:
                WebViewClientHost webViewClientProxy2 = (WebViewClientHost) this.target;
                WebView webView2 = (WebView) this.view;
                SslErrorHandler sslErrorHandler = (SslErrorHandler) this.extra;
                SslError sslError = (SslError) this.extra2;
                WebViewHostApi webViewProxy2 = webViewClientProxy2.api;
                DartReplyReader networkCallback2 = new DartReplyReader(28, new MapperFunction(2));
                webViewProxy2.getClass();
                webView2.getClass();
                sslErrorHandler.getClass();
                sslError.getClass();
                if (!webViewProxy2.registrar.instanceManager.containsInstance(webViewClientProxy2)) {
                    new PigeonException("missing-instance-error", "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.", "");
                    return;
                }
                BasicMessageChannel basicMessageChannel4 = new BasicMessageChannel(webViewProxy2.registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", webViewProxy2.registrar.codec(), null);
                basicMessageChannel4.send(CollectionsKt.listOf(webViewClientProxy2, webView2, sslErrorHandler, sslError), networkCallback2);
                return;
            // Same steps, for a failed resource request with its WebResourceError.
            case 3:
                WebViewClientHost webViewClientProxy3 = (WebViewClientHost) this.target;
                WebView webView3 = (WebView) this.view;
                WebResourceRequest webResourceRequest = (WebResourceRequest) this.extra;
                WebResourceError webResourceError = (WebResourceError) this.extra2;
                WebViewHostApi webViewProxy3 = webViewClientProxy3.api;
                DartReplyReader networkCallback3 = new DartReplyReader(24, new MapperFunction(2));
                webViewProxy3.getClass();
                webView3.getClass();
                webResourceRequest.getClass();
                webResourceError.getClass();
                if (!webViewProxy3.registrar.instanceManager.containsInstance(webViewClientProxy3)) {
                    new PigeonException("missing-instance-error", "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.", "");
                    return;
                }
                BasicMessageChannel basicMessageChannel6 = new BasicMessageChannel(webViewProxy3.registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", webViewProxy3.registrar.codec(), null);
                basicMessageChannel6.send(CollectionsKt.listOf(webViewClientProxy3, webView3, webResourceRequest, webResourceError), networkCallback3);
                return;
            // Same steps, for an HTTP error, sending the request and its WebResourceResponse.
            case 4:
                WebViewClientHost webViewClientProxy4 = (WebViewClientHost) this.target;
                WebView webView4 = (WebView) this.view;
                WebResourceRequest webResourceRequest2 = (WebResourceRequest) this.extra;
                WebResourceResponse webResourceResponse = (WebResourceResponse) this.extra2;
                WebViewHostApi webViewProxy4 = webViewClientProxy4.api;
                DartReplyReader networkCallback4 = new DartReplyReader(17, new MapperFunction(2));
                webViewProxy4.getClass();
                webView4.getClass();
                webResourceRequest2.getClass();
                webResourceResponse.getClass();
                if (!webViewProxy4.registrar.instanceManager.containsInstance(webViewClientProxy4)) {
                    new PigeonException("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.", "");
                    return;
                }
                BasicMessageChannel basicMessageChannel8 = new BasicMessageChannel(webViewProxy4.registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", webViewProxy4.registrar.codec(), null);
                basicMessageChannel8.send(CollectionsKt.listOf(webViewClientProxy4, webView4, webResourceRequest2, webResourceResponse), networkCallback4);
                return;
            default:
                MainActivity activity = (MainActivity) this.target;
                MethodCall methodCall = (MethodCall) this.view;
                DiagnosticsReporter diagnosticsReporter = (DiagnosticsReporter) this.extra;
                ReplyChannel replyChannel = (ReplyChannel) this.extra2;
                Set handlers = MainActivity.allowedCommands;
                // Stays null for unrecognised methods and for "recordParse", so DiagnosticsTask
                // then receives null.
                Object obj = null;
                try {
                    String str = methodCall.method;
                    if (str.equals("settings")) {
                        obj = diagnosticsReporter.snapshot();
                    } else if (str.equals("recordParse")) {
                        // A missing url is recorded as "", and a missing duration as 0; the error
                        // text is passed on as given, even if null. For example, url "a" with
                        // duration 1500 records ("a", "parse", error, 1500L).
                        String str2 = (String) methodCall.argument("url");
                        if (str2 != null) {
                            String str3 = (String) methodCall.argument("error");
                            Number number = (Number) methodCall.argument("duration");
                            diagnosticsReporter.record(str2, "parse", str3, number != null ? number.longValue() : 0L);
                        } else {
                            String str32 = (String) methodCall.argument("error");
                            Number number2 = (Number) methodCall.argument("duration");
                            diagnosticsReporter.record("", "parse", str32, number2 != null ? number2.longValue() : 0L);
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable from argument casts, snapshot() or record() is wrapped, so the
                    // failure reaches DiagnosticsTask instead of escaping run().
                    obj = new Result.Failure(e);
                }
                // The work above runs on whatever thread runs this Runnable; only the result and
                // the reply channel are handed to the UI thread.
                activity.runOnUiThread(new DiagnosticsTask((Serializable) obj, replyChannel));

        }
    }
}
