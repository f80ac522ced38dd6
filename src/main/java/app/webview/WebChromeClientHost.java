package app.webview;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.readonly.PigeonListUtils;
import kotlin.jvm.functions.Function1;
import messagechannel.BasicMessageChannel;

/**
 * The WebChromeClient Dart creates. New-window requests are redirected through
 * ChromeClientDelegate; JS dialogs and the file chooser are sent to Dart, whose reply answers them
 * through ResultForwarder. A client Dart does not know sends nothing and leaves the dialog to the
 * WebView (false).
 */
public class WebChromeClientHost extends ChromeClientDelegate {
    /**
     * Never assigned here; reading it only forces class initialisation.
     */
    public static int initMarker;
    public final WebViewHostApi api;
    /** What onShowFileChooser returns: true when this client takes the chooser and answers it. */
    public boolean returnValueForOnShowFileChooser;

    public WebChromeClientHost(WebViewHostApi api) {
        this.api = api;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The kinds 31 to 34 pick the channel and decide whether DartReplyReader takes a value
        // from Dart's reply.
        return send(31, new Object[]{this, view, url, message}, new JsResultCallback(this, result, 1));
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return send(32, new Object[]{this, view, url, message}, new JsResultCallback(this, result, 0));
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return send(33, new Object[]{this, view, url, message, defaultValue}, new PromptCallback(0, this, result));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        boolean taken = returnValueForOnShowFileChooser;
        // The flag is read once before sending. True is returned only when Dart knows this client
        // and the flag is set; otherwise the WebView keeps the chooser.
        return send(34, new Object[]{this, view, params}, new FileChooserCallback(this, taken, callback)) && taken;
    }

    private boolean send(int kind, Object[] args, Function1 callback) {
        // Checked on every call, since Dart may have dropped this client; the callback is then
        // never invoked.
        if (!api.registrar.instanceManager.containsInstance(this)) {
            return false;
        }
        new BasicMessageChannel(api.registrar.messenger, DartReplyReader.channelName(kind), api.registrar.codec(), null)
                .send(PigeonListUtils.toList(args), new DartReplyReader(kind, new ResultForwarder(0, callback)));
        // True only means the message went out; the dialog is answered later, when Dart replies.
        return true;
    }
}
