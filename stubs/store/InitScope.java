// Stand-in for androidx.datastore's InitializerApi (store library piece): the data as stored, read and replaced
// while the store starts.
package store;

public interface InitScope {
    Object getData();

    void setData(Object data);
}
