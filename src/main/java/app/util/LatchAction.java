package app.util;

import java.util.concurrent.CountDownLatch;

/**
 * A runnable whose work is chosen by kind. Kind 24 holds a pool thread for
 * DownloadManager.pauseAllAndPersist: it counts down the first latch (this thread is now idle)
 * and then waits on the second until the snapshot is written.
 */
public final class LatchAction implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public LatchAction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 24: {
                CountDownLatch settled = (CountDownLatch) this.first;
                CountDownLatch release = (CountDownLatch) this.second;
                // Must come before await: the caller waits on settled before releasing, so waiting
                // first would block both sides.
                settled.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the flag is restored so the pool can still
                    // see it.
                    Thread.currentThread().interrupt();
                }
                return;
            }
            default:
                // Any other kind is a programming error and fails at once.
                throw new IllegalArgumentException("Unknown LatchAction kind " + this.kind);
        }
    }
}
