/*
 * Kind 0 unwraps a PigeonResult into a CallbackResult and passes it to the target callback; other
 * kinds render one element of the target collection as text.
 */
package app.webview;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import result.PigeonResult;

public final class ResultForwarder implements Function1 {
    public final int kind;

    @Override
    public final Object invoke(Object raw) {
        switch (this.kind) {
            case 0:
                Function1 callback = (Function1) this.target;
                PigeonResult result = (PigeonResult) raw;
                callback.invoke(new CallbackResult(result.result));
                return Unit.INSTANCE;
            default:
                // Printing a placeholder for the collection itself stops it from rendering its own
                // contents recursively.
                return raw == ((AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(raw);
        }
    }

    public final Object target;

    public ResultForwarder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

}
