// Stand-in for androidx.datastore's InitializerApi (store library piece).
package store;

public interface InitScope {
}
