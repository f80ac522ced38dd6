package app.plugin;

/**
 * One entry kept in a plugin registry.
 */
public class PluginEntry {
}
