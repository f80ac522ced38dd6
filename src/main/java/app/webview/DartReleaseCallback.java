package app.webview;

import android.util.Log;

import kotlin.jvm.functions.Function1;
import result.PigeonResult;
import kotlin.Result;
import kotlin.Unit;

/**
 * Completion callback for asking Dart to drop its strong reference to an instance.
 */
public final class DartReleaseCallback implements Function1 {
    public final long identifier;

    public DartReleaseCallback(long identifier) {
        this.identifier = identifier;
    }

    @Override
    public final Object invoke(Object response) {
        PigeonResult result = (PigeonResult) response;
        // Failure is only logged. The result is always Unit, so the error never reaches the
        // caller.
        if (result.result instanceof Result.Failure) {
            Log.e(
                    "PigeonProxyApiRegistrar",
                    "Failed to remove Dart strong reference with identifier: " + identifier);
        }
        return Unit.INSTANCE;
    }
}
