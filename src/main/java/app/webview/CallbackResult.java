package app.webview;

import kotlin.Result;
import result.PigeonResult;

public final class CallbackResult {
    public final Object value;
    public final Object successValue;
    public final Throwable error;
    public final boolean cancelled;

    /**
     * A Result.Failure value sets cancelled, and successValue is then null. Otherwise successValue is the
     * value itself.
     */
    public CallbackResult(Object value) {
        this.value = value;
        this.cancelled = value instanceof Result.Failure;
        this.successValue = this.cancelled ? null : value;
        this.error = PigeonResult.unwrap(value);
    }

}
