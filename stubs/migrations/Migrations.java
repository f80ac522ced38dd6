// Stand-in for androidx.datastore's DataMigrationInitializer (store library piece).
package migrations;

import java.util.List;

import resume.Resumable;
import store.InitScope;

public final class Migrations {
    private Migrations() {
    }

    public static Object run(List<?> migrations, InitScope api, Resumable continuation) {
        throw new UnsupportedOperationException("Player, coroutine and flow pieces, and the small DownloadStore roles");
    }
}
