// Stand-in for androidx.datastore's SingleProcessDataStore (store library piece): holds the data and handles the
// actor's messages; an update applies its transform, and every message gets the data as it then is.
package store;

import kotlin.Unit;
import resume.Resumable;

public class SingleStore {
    public Object data;

    public SingleStore(Object data) {
        this.data = data;
    }

    public static Object handle(SingleStore store, StoreMessage message, Resumable continuation) {
        if (message.transform != null) {
            // Unlike DataStore, the result stays in memory and is never written to a file.
            store.data = message.transform.invoke(store.data);
        }
        message.result = store.data;
        return Unit.INSTANCE;
    }
}
