// Stand-in for androidx.datastore's DataMigrationInitializer (store library piece): applies each migration (a
// function from the stored data to the migrated data; one with nothing to do hands the data back) in turn and
// stores the result through the initializer API.
package migrations;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import resume.Resumable;
import store.InitScope;

public final class Migrations {
    private Migrations() {
    }

    @SuppressWarnings("unchecked")
    public static Object run(List<?> migrations, InitScope api, Resumable continuation) {
        Object data = api.getData();
        for (Object migration : migrations) {
            // Unlike DataStore, nothing asks shouldMigrate first and no cleanUp runs afterwards.
            data = ((Function1<Object, Object>) migration).invoke(data);
        }
        api.setData(data);
        return Unit.INSTANCE;
    }
}
