package playback.tracking;

/**
 * Tells its listener, with the released track's config, that an audio track has been released;
 * posted to the player's handler once the track is released on the shared executor.
 */
public final class AudioTrackReleaser {
    public final Listener listener;
    public final Object trackConfig;

    public AudioTrackReleaser(Listener listener, Object trackConfig) {
        this.listener = listener;
        this.trackConfig = trackConfig;
    }

    /**
     * Only forwards the config; the release itself has already happened.
     */
    public void onReleased() {
        // Runs on whatever thread calls onReleased, which is the player's handler when it is
        // posted as described above.
        listener.onAudioTrackReleased(trackConfig);
    }

    /** Told when an audio track has been released. */
    public interface Listener {
        void onAudioTrackReleased(Object trackConfig);
    }
}
