package app.download2;

/** Does nothing: submitted to a single-thread executor, its completion means all earlier work has finished. */
public final class ExecutorDrainTask implements Runnable {
    @Override
    public void run() {
    }
}
