/*
 * Implements several unrelated callback interfaces in one class and picks its behaviour from the
 * kind fixed at construction. As a message handler it serves two host calls: one stores a
 * WebViewClient's override return value and the other reports whether a WebView feature is
 * supported. Each call replies with a one-element result list or a three-element error list. The
 * remaining methods cover player listener events, an insets pass-through, a focus-based view
 * matcher and an analytics collector factory.
 */
package app.webview;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewFeature;

import java.util.List;

import app.readonly.PigeonListUtils;
import app.helpers.ListHelpers;
import player.PlaybackException;

public final class ErrorToast implements messaging.MessageCallback, app.messaging.ChannelHandler, viewcompat.InsetsFunction, java.util.function.Function, messaging.ReleaseHandler, player.IterationFinishedEvent, views.ViewMatcher {
    public final int kind;

    /**
     * Always throws, with the requirement text as the message, so callers use it to reject a
     * failed requirement.
     */
    public static void fail(String requirement) {
        throw new IllegalArgumentException(requirement);
    }

    public final h4.a_2 d(Context context, g4.d_2 request) throws Exception {
        // Kinds 8 and 9 ignore the request and pass a fixed 22; every other kind builds from both
        // the context and the request.
        switch (this.kind) {
            case 8:
                return new y3.g0_2(context, 22);
            case 9:
                return new h4.d_2(context, 22);
            default:
                return new h4.c_2(context, request);
        }
    }

    @Override
    public final void onMessage(Object raw, app.calls.MethodCall reply) {
        switch (this.kind) {
            case 1: {
                // Throws NullPointerException on a null message before any cast.
                raw.getClass();
                List<Object> args = (List<Object>) raw;
                Object obj = args.get(0);
                // The casts of both arguments sit outside the try, so a wrongly typed argument
                // throws out of this method instead of being sent back as an error reply.
                WebViewClient instance = (WebViewClient) obj;
                obj = args.get(1);
                boolean isSynchronous = ((Boolean) obj).booleanValue();
                List<Object> wrapped;
                try {
                    if (!(instance instanceof WebViewClientHost)) {
                        throw new IllegalStateException("This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.");
                    }
                    ((WebViewClientHost) instance).returnValueForShouldOverrideUrlLoading = isSynchronous;
                    // A successful call replies with a one-element list holding null.
                    wrapped = ListHelpers.singletonListOf(null);
                }
                catch (Throwable exception) {
                    // Errors become a three-element list. A PigeonException gives its code,
                    // message and details; any other throwable gives its simple class name, its
                    // toString and a string with its cause and stack trace.
                    if (exception instanceof PigeonException) {
                        PigeonException error = (PigeonException) exception;
                        wrapped = PigeonListUtils.toList(new Object[]{error.code, error.message, error.details});
                    } else {
                        wrapped = PigeonListUtils.toList(new String[]{exception.getClass().getSimpleName(), exception.toString(), "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
                    }
                }
                reply.reply(wrapped);
                break;
            }
            default: {
                raw.getClass();
                List<Object> args = (List<Object>) raw;
                Object obj = args.get(0);
                String feature = (String) obj;
                List<Object> wrapped;
                try {
                    // Replies with a one-element list holding whether the named feature is
                    // supported.
                    wrapped = ListHelpers.singletonListOf(WebViewFeature.isFeatureSupported(feature));
                }
                catch (Throwable exception) {
                    if (exception instanceof PigeonException) {
                        PigeonException error = (PigeonException) exception;
                        wrapped = PigeonListUtils.toList(new Object[]{error.code, error.message, error.details});
                    } else {
                        wrapped = PigeonListUtils.toList(new String[]{exception.getClass().getSimpleName(), exception.toString(), "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
                    }
                }
                reply.reply(wrapped);
                break;
            }
        }
    }

    @Override
    public final void onMessage(Object raw) {
        // A list reply longer than one element is read as code, message and details at indices 0,
        // 1 and 2; any non-list reply yields a channel-error for the doUpdateVisitedHistory
        // channel.
        if (raw instanceof List) {
            List<Object> reply = (List<Object>) raw;
            if (reply.size() > 1) {
                String code = (String) reply.get(0);
                String message = (String) reply.get(1);
                String details = (String) reply.get(2);
                PigeonException error = new PigeonException(code, message, details);
            }
        } else {
            PigeonException error = new PigeonException("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'.", "");
        }
        // reading the static field makes sure WebViewClientHost is initialized
        int marker = WebViewClientHost.initMarker;
    }

    @Override
    public final void invoke(Object raw) {
        switch (this.kind) {
            case 5: {
                player.PlayerListener failureHandler = (player.PlayerListener) raw;
                player.PlayerTimeoutException cause = new player.PlayerTimeoutException("Player release timed out.");
                // The listener receives a PlaybackException built with the fixed values 2 and 1003
                // and a timeout cause.
                failureHandler.onPlayerError(new PlaybackException(2, cause, 1003));
                break;
            }
            // Kind 7 and the default only check that the argument is non-null by calling getClass.
            case 7: {
                ((player.PlayerListener) raw).getClass();
                break;
            }
            default:
                ((player.PlaybackMetrics) raw).getClass();
                break;
        }
    }

    @Override
    public final WindowInsetsCompat applyInsets(WindowInsetsCompat request) {
        // Passes the insets through unchanged.
        return request;
    }

    @Override
    public final boolean matchesAnyClass(View view) {
        // Matches a view only while it has focus.
        return view.hasFocus();
    }

    @Override
    public final void invoke(Object listener, player.FlagSet flags) {
        ((player.PlayerListener) listener).onEvents();
    }

    @Override
    public final Object apply(Object context) {
        // Builds a new AnalyticsCollector from the given Clock.
        return new player.AnalyticsCollector((player.Clock) context);
    }

    public ErrorToast(int kind) {
        this.kind = kind;
    }

    public ErrorToast(int kind, Object ignored) {
        // The second argument is ignored; only the kind is stored.
        this.kind = kind;
    }

}
