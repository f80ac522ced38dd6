package app.plugin;

/**
 * Owns the registry; dirty marks that it changed since the last refresh.
 */
public class PluginController {
    public final Registry registry = new Registry();
    public boolean dirty;

    public void refresh() {
        throw new UnsupportedOperationException("Engine pieces, insets, biometric callback and read-only lists");
    }
}
