package app.audio;

import java.util.concurrent.ExecutorService;

/**
 * The shared executor that releases audio tracks, with the count of releases still pending on
 * it. Both are guarded by lock.
 */
public final class AudioTrackPool {
    /**
     * Static and final, so every user of the pool synchronizes on the same monitor.
     */
    public static final Object lock = new Object();
    public static int refCount;
    public static ExecutorService executor;

    private AudioTrackPool() {
    }
}
