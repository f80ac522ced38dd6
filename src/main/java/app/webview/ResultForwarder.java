package app.webview;

import kotlin.jvm.functions.Function1;

public final class ResultForwarder implements Function1 {
    public final int kind;

    /**
     * Kind 0 wraps the result in a CallbackResult for the stored callback. Other kinds print
     * "(this Collection)" for the target itself, so a self-containing collection does not recurse.
     */
    @Override
    public final Object invoke(Object raw) {
        switch (this.kind) {
            case 0:
                Function1 callback = (Function1) this.target;
                i5.d_2 result = (i5.d_2) raw;
                callback.invoke(new CallbackResult(result.i));
                return i5.g_2.a;
            default:
                return raw == ((j5.d_2) this.target) ? "(this Collection)" : String.valueOf(raw);
        }
    }

    public final Object target;

    public ResultForwarder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

}
