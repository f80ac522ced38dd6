package app.download;

/**
 * A scratch period object the queue lookups fill in; only passed through here.
 */
public class Slot {
}
