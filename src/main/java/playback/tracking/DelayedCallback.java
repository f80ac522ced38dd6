/*
 * A Runnable that completes its PendingParts owner with the stored value once the owner's count is
 * zero.
 */
package playback.tracking;

/** 计数归零时完成回调；非 0 类型会先递减计数。 */
public final class DelayedCallback implements Runnable {
    public final int kind;
    public final PendingParts owner;
    public final Object value;

    public DelayedCallback(PendingParts owner, Object value, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void run() {
        // Kind 0 only checks the count. Any other kind decrements first, so a count of 1 becomes 0
        // and completes, while 2 becomes 1 and waits.
        switch (kind) {
            case 0: {
                PendingParts owner = this.owner;
                if (owner.count == 0) owner.complete(value);
                break;
            }
            default: {
                PendingParts owner = this.owner;
                --owner.count;
                if (owner.count == 0) owner.complete(value);
                break;
            }
        }
    }
}
