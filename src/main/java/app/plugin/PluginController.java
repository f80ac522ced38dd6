package app.plugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns the registry; dirty marks that it changed since the last refresh. A refresh publishes the
 * registry's entries as they are then (a copy readers may hold) and clears the mark.
 */
public class PluginController {
    public final Registry registry = new Registry();
    public boolean dirty;
    public Map<Integer, PluginEntry> published = Collections.emptyMap();

    public void refresh() {
        // Registry changes made without setting dirty are not published.
        if (dirty) {
            // A copy: later registry changes reach readers only after dirty is set again and
            // refresh runs.
            published = Collections.unmodifiableMap(new HashMap<>(registry.store.entries));
            dirty = false;
        }
    }
}
