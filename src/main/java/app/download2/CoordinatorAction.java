package app.download2;

import android.os.Process;

/**
 * DownloadManager jobs chosen by kind. Kinds 0 and 1 run once on each of the two download pool
 * threads at start: they name the thread and lower its priority, then return. Kind 2 reconciles
 * the tasks on the main thread. Kind 3 is the thumbnail scan on the scan executor.
 */
public final class CoordinatorAction implements Runnable {
    public final DownloadManager manager;
    public final int kind;

    public CoordinatorAction(DownloadManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
            case 1:
                // One-shot: the pool has only two threads and task workers and latch actions need
                // them, so this must not keep running.
                Thread.currentThread().setName("FenbeNexDownload-" + (this.kind + 1));
                // Background priority keeps download threads from competing with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                return;
            case 2:
                manager.reconcileTasks();
                return;
            case 3:
                // Runs while requests keep coming, then frees the slot. A request that arrives
                // after the last check but before the slot is freed is picked up by scheduling
                // again.
                try {
                    // getAndSet clears the flag before each pass, so a request made during a pass
                    // causes one more pass. Once released is set, the loop stops even with
                    // requests pending.
                    while (!manager.released && manager.scanRequested.getAndSet(false)) {
                        manager.backfillThumbnails();
                    }
                } finally {
                    // Cleared in finally, so a scan that throws still frees the slot.
                    manager.scanRunning.set(false);
                    if (manager.scanRequested.get()) {
                        manager.scheduleScan();
                    }
                }
                return;
            default:
                // A bad kind fails only when the job runs.
                throw new IllegalArgumentException("Unknown CoordinatorAction kind " + this.kind);
        }
    }
}
