package app.webview;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.TypeIntrinsics;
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
                fromJsResult = (Boolean)raw;
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.callback, 1);
                this.callback.invoke(new PigeonResult(fromJsResult));
                break;
            default:
                fromJsResult = (String)raw;
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.callback, 1);
                this.callback.invoke(new PigeonResult(fromJsResult));
                break;
        }
    }

    public ValueCallbackAdapter(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

}
