package app.webview;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

public final class ValueCallbackAdapter implements ValueCallback {
    public final int kind;
    public final Function1 callback;

    /**
     * Kind 0 expects a Boolean and every other kind a String. A value of the other type throws
     * ClassCastException. The value is wrapped in i5.d_2 before it is forwarded.
     */
    @Override
    public final void onReceiveValue(Object raw) {
        Object fromJsResult = null;
        switch (this.kind) {
            case 0:
                Function1 callback = (ResultCallback) this.callback;
                fromJsResult = (Boolean)raw;
                u5.p_2.a(1, callback);
                callback.invoke(new i5.d_2(fromJsResult));
                break;
            default:
                callback = (ResultCallback) this.callback;
                fromJsResult = (String)raw;
                u5.p_2.a(1, callback);
                callback.invoke(new i5.d_2(fromJsResult));
                break;
        }
    }

    public ValueCallbackAdapter(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

}
