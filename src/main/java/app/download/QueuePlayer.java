package app.download;

/**
 * The player the queue session reads from.
 */
public interface QueuePlayer {
}
