package app.webview;

import android.util.Log;

import app.calls.MethodCall;
import app.readonly.PigeonListUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.helpers.ListHelpers;
import result.PigeonResult;

/**
 * Completion of an asynchronous host method: replies [value] on success, or the error list
 * [code, message, details] on failure, exactly as the synchronous handlers do.
 */
public final class ReplyCallback implements Function1 {
    public final MethodCall reply;
    public final int kind;

    public ReplyCallback(MethodCall reply, int kind) {
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object boxed) {
        Object value = ((PigeonResult) boxed).result;
        Throwable error = PigeonResult.unwrap(value);
        if (error == null) {
            // Success is sent as a one-entry list.
            reply.reply(ListHelpers.singletonListOf(value));
        } else if (error instanceof PigeonException) {
            PigeonException pigeon = (PigeonException) error;
            // The code, message and details of a PigeonException go through unchanged.
            reply.reply(PigeonListUtils.listOf(pigeon.code, pigeon.message, pigeon.details));
        } else {
            // Any other throwable: the simple class name is the code, toString is the message, and
            // the cause plus stack trace become the details text.
            reply.reply(PigeonListUtils.listOf(error.getClass().getSimpleName(), error.toString(),
                    "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)));
        }
        return Unit.INSTANCE;
    }
}
