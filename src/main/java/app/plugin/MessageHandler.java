package app.plugin;

/**
 * Supplies the entry to store (null for none) and the key to store it under.
 */
public interface MessageHandler {
    /**
     * Null means nothing is stored under getKey().
     */
    PluginEntry getEntry();

    int getKey();
}
