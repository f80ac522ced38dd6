// Stand-in for androidx.datastore's Data snapshot (store library piece).
package store;

public class StoreData {
    public final Object value;

    public StoreData(Object value) {
        this.value = value;
    }
}
