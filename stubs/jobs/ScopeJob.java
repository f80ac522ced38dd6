// Stand-in for kotlinx.coroutines.Job (coroutine library piece).
package jobs;

public interface ScopeJob {
    boolean isActive();

    Throwable cancellationException();
}
