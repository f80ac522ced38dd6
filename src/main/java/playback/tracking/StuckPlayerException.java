package playback.tracking;

/** Why playback is reported stuck: 2 no progress, 3 not ending at the end, 4 suppressed; and for how long. */
public final class StuckPlayerException extends IllegalStateException {
    public final int stuckType;
    public final int timeoutMs;

    public StuckPlayerException(int stuckType, int timeoutMs) {
        // The message carries both numbers: type 2 for 4000 ms reads "Player stuck (type 2) for
        // 4000 ms".
        super("Player stuck (type " + stuckType + ") for " + timeoutMs + " ms");
        this.stuckType = stuckType;
        this.timeoutMs = timeoutMs;
    }
}
