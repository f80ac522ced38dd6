// Stand-in for androidx.datastore's actor Message (store library piece): a read (no transform) or an update,
// answered with the data after it was handled.
package store;

import kotlin.jvm.functions.Function1;

public class StoreMessage {
    public final Function1<Object, Object> transform;
    public Object result;

    public StoreMessage(Function1<Object, Object> transform) {
        this.transform = transform;
    }
}
