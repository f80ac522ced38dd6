package app.webview;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;
import result.PigeonResult;

public final class ValueCallbackAdapter implements ValueCallback {
    public final int kind;
    public final Function1 callback;

    /**
     * Kind 0 expects a Boolean and every other kind a String. A value of the other type throws
     * ClassCastException. The value is wrapped in PigeonResult before it is forwarded.
     */
    @Override
    public final void onReceiveValue(Object raw) {
        Object fromJsResult = null;
        switch (this.kind) {
            case 0:
                // Cast to Function1, the type the constructor takes (ReplyCallback, ResultForwarder...):
                // the narrower cast threw inside WebView's callback, so Dart never got its reply.
                Function1 callback = (Function1) this.callback;
                fromJsResult = (Boolean)raw;
                u5.p_2.a(1, callback);
                callback.invoke(new PigeonResult(fromJsResult));
                break;
            default:
                callback = (Function1) this.callback;
                fromJsResult = (String)raw;
                u5.p_2.a(1, callback);
                callback.invoke(new PigeonResult(fromJsResult));
                break;
        }
    }

    public ValueCallbackAdapter(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

}
