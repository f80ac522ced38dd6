package app.plugin;

/**
 * A named plugin state with its controller.
 */
public class PluginState {
    public final PluginController controller;
    /**
     * Mutable and null until set. The controller is fixed.
     */
    public String name;

    public PluginState(PluginController controller) {
        this.controller = controller;
    }
}
