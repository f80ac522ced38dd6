package app.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.messaging.ChannelHandler;
import app.readonly.PigeonListUtils;
import app.webview.CookieManagerHandler;
import app.webview.DartReleaseCallback;
import app.webview.ErrorToast;
import app.webview.FileChooserMode;
import app.webview.InstanceManager;
import app.webview.DartReplyReader;
import app.webview.PigeonHandler;
import app.webview.WebViewHostApi;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import messagechannel.BasicMessageChannel;
import messagechannel.MessageCodec;
import messaging.MessageCallback;
import result.PigeonResult;
import messenger.BinaryMessenger;
import messenger.StandardMessageCodec;

/**
 * The WebView plugin's registrar: the instance manager, the messenger and the codec every pigeon
 * channel uses, and the main-thread runner the callbacks to Dart go through.
 */
public final class InstanceManagerHolder {
    public final InstanceManager instanceManager;
    public final BinaryMessenger messenger;
    /**
     * Bound to the main looper, so posted tasks run on the main thread whatever thread built this
     * registrar.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final InstanceCodec codec = new InstanceCodec();
    /**
     * Every channel name is this prefix plus Class.method, e.g. the prefix followed by
     * CookieManager.setCookie.
     */
    static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";

    /** The registrar of the engine registered last, for the embedding that hands native objects to Dart. */
    public static volatile InstanceManagerHolder instance;

    public InstanceManagerHolder(BinaryMessenger messenger) {
        this.messenger = messenger;
        this.instanceManager = new InstanceManager();
    }

    /**
     * Registers the plugin on the engine: one pigeon channel per host call,
     * dev.flutter.pigeon.webview_flutter_android.<Class>.<method>.
     */
    public static InstanceManagerHolder register(BinaryMessenger messenger) {
        InstanceManagerHolder registrar = new InstanceManagerHolder(messenger);
        WebViewHostApi api = new WebViewHostApi(registrar);
        registrar.handle("CookieManager.instance", new CookieManagerHandler(api, 0));
        registrar.handle("CookieManager.setCookie", new CookieManagerHandler(api, 1));
        registrar.handle("CookieManager.removeAllCookies", new CookieManagerHandler(api, 2));
        registrar.handle("CookieManager.setAcceptThirdPartyCookies", new CookieManagerHandler(api, 3));
        registrar.handle("CookieManager.getCookies", new CookieManagerHandler(api, 4));
        registrar.handle("WebStorage.instance", new PigeonHandler(2, api));
        registrar.handle("WebViewClient.pigeon_defaultConstructor", new PigeonHandler(9, api));
        registrar.handle("WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading", new ErrorToast(1));
        registrar.handle("WebViewFeature.isFeatureSupported", new ErrorToast(0));
        // Published only after every handler is set, so a reader of instance sees a fully
        // registered plugin. A later register replaces it.
        instance = registrar;
        return registrar;
    }

    private void handle(String method, ChannelHandler handler) {
        // All channels share the one codec, so instances are written and read as identifiers on
        // every call.
        new BasicMessageChannel(messenger, PREFIX + method, codec, null).setMessageHandler(handler);
    }

    /** Sends to Dart on the plugin channel named by method, with the codec that turns instances into identifiers. */
    public void send(String method, Object message, MessageCallback reply) {
        new BasicMessageChannel(messenger, PREFIX + method, codec, null).send(message, reply);
    }

    /**
     * Forgets a native instance the embedding is done with and asks Dart to drop its strong
     * reference to it; a failure is only logged (DartReleaseCallback).
     */
    public void release(long identifier) {
        // Removed here before Dart is told, so the identifier no longer resolves while the message
        // is in flight.
        instanceManager.remove(identifier);
        send("PigeonInternalInstanceManager.removeStrongReference", PigeonListUtils.toList(new Object[]{identifier}),
                new DartReplyReader(35, new DartReleaseCallback(identifier)));
    }

    /**
     * Gives an object Dart has not seen an identifier and sends it to Dart with the values Dart
     * reads from it. Returns false for a value that is no WebView-plugin type.
     */
    boolean announce(Object value) {
        String type;
        List<Object> fields = new ArrayList<>();
        if (value instanceof WebView) type = "WebView";
        else if (value instanceof WebSettings) type = "WebSettings";
        else if (value instanceof WebStorage) type = "WebStorage";
        else if (value instanceof WebViewClient) type = "WebViewClient";
        else if (value instanceof WebChromeClient) type = "WebChromeClient";
        else if (value instanceof X509Certificate) type = "X509Certificate";
        else if (value instanceof WebResourceRequest) {
            WebResourceRequest request = (WebResourceRequest) value;
            type = "WebResourceRequest";
            fields.addAll(Arrays.asList(request.getUrl().toString(), request.isForMainFrame(), request.isRedirect(),
                    request.hasGesture(), request.getMethod(), request.getRequestHeaders()));
        } else if (value instanceof WebResourceResponse) {
            type = "WebResourceResponse";
            // Sent as a long, like the other integer fields written to Dart.
            fields.add((long) ((WebResourceResponse) value).getStatusCode());
        } else if (value instanceof WebResourceError) {
            type = "WebResourceError";
            fields.add((long) ((WebResourceError) value).getErrorCode());
            // String.valueOf turns a null description into the text "null", not a null value.
            fields.add(String.valueOf(((WebResourceError) value).getDescription()));
        } else if (value instanceof SslError) {
            type = "SslError";
            fields.add(((SslError) value).getUrl());
            fields.add((long) ((SslError) value).getPrimaryError());
        } else if (value instanceof FileChooserParams) {
            FileChooserParams params = (FileChooserParams) value;
            int mode = params.getMode();
            type = "FileChooserParams";
            // A mode not listed here maps to UNKNOWN instead of failing.
            fields.addAll(Arrays.asList(params.isCaptureEnabled(), Arrays.asList(params.getAcceptTypes()),
                    mode == FileChooserParams.MODE_OPEN ? FileChooserMode.OPEN
                            : mode == FileChooserParams.MODE_OPEN_MULTIPLE ? FileChooserMode.OPEN_MULTIPLE
                            : mode == FileChooserParams.MODE_SAVE ? FileChooserMode.SAVE : FileChooserMode.UNKNOWN,
                    params.getFilenameHint()));
        } else if (value instanceof SslErrorHandler) type = "SslErrorHandler";
        else if (value instanceof ClientCertRequest) type = "ClientCertRequest";
        else if (value instanceof Message) type = "AndroidMessage";
        else return false;
        // Inserted at the front, so Dart reads the identifier first and then the fields above. It
        // is assigned here, which is what lets the codec find it after announce returns true.
        fields.add(0, instanceManager.addHostCreatedInstance(value));
        // Dart's reply is read by the first-commit parser where there is one (PigeonHandler kinds
        // 0-7); a failure is logged.
        int kind = Arrays.asList("WebSettings", "WebStorage", "", "WebView", "WebViewClient", "", "WebViewPoint",
                "X509Certificate").indexOf(type);
        Function1 logFailure = boxed -> {
            // unwrap yields the failure, or null when Dart's reply succeeded.
            Throwable error = PigeonResult.unwrap(((PigeonResult) boxed).result);
            if (error != null) reportError(error);
            return Unit.INSTANCE;
        };
        String method = type + ".pigeon_newInstance";
        send(method, fields, kind >= 0 ? new PigeonHandler(kind, logFailure) : new DartReplyReader(-1, PREFIX + method, logFailure));
        return true;
    }

    public MessageCodec codec() {
        return codec;
    }

    /** Runs the task on the main thread: at once when already there, otherwise posted. */
    public void dispatch(Runnable task) {
        // On the main thread the task runs at once. From any other thread it is queued behind the
        // work already posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void reportError(Throwable error) {
        Log.e("PigeonProxyApiRegistrar", error.getClass().getSimpleName() + ", Message: " + error.getMessage()
                + ", Stacktrace: " + Log.getStackTraceString(error));
    }

    /**
     * The standard codec plus two pigeon types: an instance travels as its identifier (type 128),
     * announced first with pigeon_newInstance when Dart has not seen it; a file chooser mode as its
     * code (type 129).
     */
    final class InstanceCodec extends StandardMessageCodec implements MessageCodec {
        @Override
        protected void writeValue(ByteArrayOutputStream out, Object value) {
            // A value that already has an identifier is sent by reference, even when it is also a
            // List, Map or String. This lookup comes before the plain-type checks. null never gets
            // an identifier.
            Long identifier = value == null ? null : instanceManager.getIdentifierForStrongReference(value);
            if (identifier != null) {
                out.write(128);
                super.writeValue(out, identifier);
            } else if (value instanceof FileChooserMode) {
                out.write(129);
                // Written as a long code, and read back in readValueOfType case 129.
                super.writeValue(out, (long) ((FileChooserMode) value).code);
            } else if (value == null || value instanceof Boolean || value instanceof Number || value instanceof CharSequence
                    || value instanceof byte[] || value instanceof List || value instanceof Map
                    || value instanceof JSONObject || value instanceof JSONArray) {
                // Plain codec values are written as they are and never announced.
                super.writeValue(out, value);
            } else if (announce(value)) {
                // A native object Dart has not seen yet is first announced with pigeon_newInstance.
                out.write(128);
                // Relies on announce having just registered the value, so this lookup finds its
                // new identifier.
                super.writeValue(out, instanceManager.getIdentifierForStrongReference(value));
            } else {
                // A type announce does not know goes unchanged to the standard codec.
                super.writeValue(out, value);
            }
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // type is a signed byte, so 128 arrives as -128. Masking with 0xff gives 128, which
            // the cases can match.
            switch (type & 0xff) {
                case 128:
                    return instanceManager.getInstance(((Number) readValue(buffer)).longValue());
                case 129: {
                    Object code = readValue(buffer);
                    // A null code reads back as null rather than as a mode.
                    if (code == null) {
                        return null;
                    }
                    for (FileChooserMode mode : FileChooserMode.values()) {
                        if (mode.code == ((Number) code).intValue()) {
                            return mode;
                        }
                    }
                    // A code that no mode has also gives null instead of throwing.
                    return null;
                }
                default:
                    return super.readValueOfType(type, buffer);
            }
        }
    }
}
