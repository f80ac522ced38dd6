// Stand-in for androidx.datastore's SingleProcessDataStore (store library piece).
package store;

import resume.Resumable;

public class SingleStore {
    public static Object handle(SingleStore store, StoreMessage message, Resumable continuation) {
        throw new UnsupportedOperationException("Player, coroutine and flow pieces, and the small DownloadStore roles");
    }
}
