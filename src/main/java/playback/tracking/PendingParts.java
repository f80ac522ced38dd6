package playback.tracking;

import java.util.function.Consumer;

/** A count of pending parts and what to do when they are all done. Used on one thread. */
public final class PendingParts {
    public int count;
    public final Consumer<Object> onComplete;

    public PendingParts(int count, Consumer<Object> onComplete) {
        this.count = count;
        this.onComplete = onComplete;
    }

    /**
     * Runs onComplete with the value; count is neither checked nor lowered here.
     */
    public void complete(Object value) {
        onComplete.accept(value);
    }
}
