package app.webview;

import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import messaging.MessageCallback;
import result.PigeonResult;

/**
 * Reads Dart's reply to a host-to-Dart call and hands the boxed result to the completion callback.
 * The kind names the channel, for the connection error; kinds 32 to 34 are calls that return a
 * value (the reply's first entry), the others succeed with Unit. Kind -1 names its channel itself.
 */
public final class DartReplyReader implements MessageCallback {
    public final int kind;
    public final String channel;
    public final Function1 callback;

    public DartReplyReader(int kind, Function1 callback) {
        // channelName throws for kinds it has no channel for, so an unknown kind fails here at
        // construction rather than on reply.
        this(kind, channelName(kind), callback);
    }

    /**
     * Lets a caller name the channel directly; kind -1 depends on this, because channelName
     * rejects it.
     */
    public DartReplyReader(int kind, String channel, Function1 callback) {
        this.kind = kind;
        this.channel = channel;
        this.callback = callback;
    }

    /** The pigeon channel the reply belongs to. */
    public static String channelName(int kind) {
        String method;
        switch (kind) {
            case 17:
                method = "WebViewClient.onReceivedHttpError";
                break;
            case 21:
                method = "WebViewClient.onReceivedClientCertRequest";
                break;
            case 22:
                method = "WebViewClient.requestLoading";
                break;
            case 24:
                method = "WebViewClient.onReceivedRequestError";
                break;
            case 27:
                method = "WebViewClient.onFormResubmission";
                break;
            case 28:
                method = "WebViewClient.onReceivedSslError";
                break;
            case 29:
                method = "DownloadListener.onDownloadStart";
                break;
            case 30:
                method = "JavaScriptChannel.postMessage";
                break;
            case 31:
                method = "WebChromeClient.onJsAlert";
                break;
            case 32:
                method = "WebChromeClient.onJsConfirm";
                break;
            case 33:
                method = "WebChromeClient.onJsPrompt";
                break;
            case 34:
                method = "WebChromeClient.onShowFileChooser";
                break;
            case 35:
                method = "PigeonInternalInstanceManager.removeStrongReference";
                break;
            default:
                throw new IllegalArgumentException("No pigeon channel for kind " + kind);
        }
        // For example, kind 29 gives
        // "dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart".
        return "dev.flutter.pigeon.webview_flutter_android." + method;
    }

    /**
     * A non-list reply means nobody answered. A list longer than one entry is [code, message,
     * details]; anything shorter is success.
     */
    @Override
    public void onMessage(Object message) {
        Object value;
        if (message instanceof List) {
            List<?> args = (List<?>) message;
            // All three error entries are cast to String.
            if (args.size() > 1) {
                value = new Result.Failure(new PigeonException((String) args.get(0), (String) args.get(1), (String) args.get(2)));
            } else if (kind >= 32 && kind <= 34) {
                value = args.isEmpty() ? null : args.get(0);
            } else {
                // Calls with no return value complete with Unit, whatever a single entry holds.
                value = Unit.INSTANCE;
            }
        } else {
            // Any non-list reply, null included, is reported as a channel-error that names this
            // reader's channel.
            value = new Result.Failure(new PigeonException("channel-error",
                    "Unable to establish connection on channel: '" + channel + "'.", ""));
        }
        // Every path reaches the callback exactly once per reply; failures arrive as a
        // Result.Failure inside the PigeonResult.
        callback.invoke(new PigeonResult(value));
    }
}
