/*
 * Delivers a stored payload to a ReplyChannel when run, with kind choosing how. The single-payload
 * constructor always selects kind 1, which checks for a Kotlin Result.Failure and, if it finds
 * one, answers with the DIAGNOSTICS_UNAVAILABLE error code instead of the value. Kind 0 and any
 * other kind reply with the payload as a success.
 */
package app.download2;

import com.fenbenex.video_harbor.MainActivity;

import app.channel2.ReplyChannel;
import java.io.Serializable;
import java.util.Set;
import kotlin.Result;

public final class DiagnosticsTask implements Runnable {
    public final int kind;
    public final ReplyChannel callback;
    public final Object payload;

    /**
     * Always uses kind 1, the path that checks for a failed Result.
     */
    public DiagnosticsTask(Serializable payload, ReplyChannel callback) {
        this.kind = 1;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object payload = this.payload;
        ReplyChannel channel = this.callback;
        switch (kind) {
            case 0:
                channel.replySuccess(payload);
                return;
            case 1: {
                Set channels = MainActivity.allowedCommands;
                boolean failed = payload instanceof Result.Failure;
                if (!failed) {
                    channel.replySuccess(failed ? null : payload);
                } else {
                    channel.respond("DIAGNOSTICS_UNAVAILABLE", "\u8bca\u65ad\u6682\u4e0d\u53ef\u7528", null);
                }
                return;
            }
            default: {
                Set channels = MainActivity.allowedCommands;
                channel.replySuccess(payload);
                return;
            }
        }
    }

    public DiagnosticsTask(ReplyChannel replyChannel, Object payload, int kind) {
        this.kind = kind;
        this.callback = replyChannel;
        this.payload = payload;
    }
}
