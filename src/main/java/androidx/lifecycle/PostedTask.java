// An R8-merged Runnable of the app, placed in androidx.lifecycle: kind 8 answers "not implemented" on the wrapped
// ReplyChannel, kind 15 tells an audio track's release listener,
// kind 17 emits the updater's state to its event sink.
package androidx.lifecycle;

import app.channel2.ReplyChannel;
import app.download2.UpdateManager;

import events.EventSink;

import playback.tracking.AudioTrackReleaser;

/**
 * Runs one of three jobs chosen by kind. target must have the type that kind casts to, or run
 * throws ClassCastException.
 */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;

    public PostedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 8:
                ((ReplyChannel) this.target).replyEmpty();
                return;
            case 15:
                ((AudioTrackReleaser) this.target).onReleased();
                return;
            case 17: {
                UpdateManager manager = (UpdateManager) this.target;
                EventSink sink = manager.eventSink;
                // With no sink attached, the status is dropped, not kept for later.
                if (sink != null) sink.success(manager.getStatus());
                return;
            }
            default:
                // A bad kind fails only when the task runs, not when it is built or posted.
                throw new IllegalArgumentException("PostedTask kind " + this.kind);
        }
    }
}
