package app.download2;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Checks a task's control inside long media steps (kind 0 merge, 1 seek repair, 2 HLS): throws
 * DownloadPausedException or DownloadCancelledException when the task must stop.
 */
public final class ControlCheck implements Function0 {
    public final AtomicReference control;
    public final int kind;

    public ControlCheck(AtomicReference control, int kind) {
        this.control = control;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Returns Unit only when the task may go on. Otherwise checkCancelled throws out of the
        // media step.
        DownloadManager.checkCancelled(this.control);
        return Unit.INSTANCE;
    }
}
