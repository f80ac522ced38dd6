package app.plugin;

/**
 * Holds the current plugin state in a mutable cell.
 */
public class ChannelHost {
    /**
     * The holder is fixed. Only its value changes.
     */
    public final Holder holder = new Holder();

    public static class Holder {
        public Object value;
    }
}
