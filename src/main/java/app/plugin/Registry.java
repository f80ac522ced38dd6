package app.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Entries by key.
 */
public class Registry {
    public final Store store = new Store();

    public static class Store {
        /**
         * A plain HashMap with boxed int keys. A null entry value is allowed.
         */
        public final Map<Integer, PluginEntry> entries = new HashMap<>();
    }
}
