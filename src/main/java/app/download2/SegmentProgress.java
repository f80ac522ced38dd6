package app.download2;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Progress sink of the HLS downloader: (bytes written, completed segments, total segments) for
 * one source of a task.
 */
public final class SegmentProgress implements Function3 {
    public final DownloadManager manager;
    public final NativeDownloadTask task;
    public final int sourceIndex;

    public SegmentProgress(DownloadManager manager, NativeDownloadTask task, int sourceIndex) {
        this.manager = manager;
        this.task = task;
        this.sourceIndex = sourceIndex;
    }

    @Override
    public final Object invoke(Object bytes, Object completedUnits, Object totalUnits) {
        // The time is taken when the progress is reported. The counts must be Integer, and bytes
        // any Number.
        manager.updateProgress(task, sourceIndex, ((Number) bytes).longValue(), System.currentTimeMillis(),
                (Integer) completedUnits, (Integer) totalUnits);
        return Unit.INSTANCE;
    }
}
