// Stand-in for a media-library analytics listener: one callback per load/track event type.
package events;

import java.util.List;

import tasks.TaskEvent;

public interface DownloadVisitor {
    void visitRequest(RequestEvent event);

    void visitProgress(ProgressEvent event);

    void visitTask(TaskEvent event);

    void visitError(ErrorEvent event);

    void visitBatch(List events);
}
