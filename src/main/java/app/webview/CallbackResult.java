package app.webview;

public final class CallbackResult {
    public final Object value;
    public final Object successValue;
    public final Throwable error;
    public final boolean cancelled;

    /**
     * An i5.c_2 value sets cancelled, and successValue is then null. Otherwise successValue is the
     * value itself.
     */
    public CallbackResult(Object value) {
        this.value = value;
        this.cancelled = value instanceof i5.c_2;
        this.successValue = this.cancelled ? null : value;
        this.error = i5.d_2.a(value);
    }

}
