// Stand-in for androidx.datastore's actor Message (store library piece).
package store;

public interface StoreMessage {
}
