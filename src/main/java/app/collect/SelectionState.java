package app.collect;

/**
 * The items currently selected for the queue.
 */
public class SelectionState {
    private final ItemList items;

    public SelectionState(ItemList items) {
        this.items = items;
    }

    /**
     * Returns the held list itself, so changes the caller makes show up here.
     */
    public ItemList getItems() {
        return items;
    }
}
