/*
 * Routes error, empty and success replies one of three ways, fixed by mode at construction. Mode 0
 * wraps another ReplyChannel and re-posts each reply to the main looper, where it reaches the
 * wrapped channel. Mode 1 logs errors and stores bytes into a ByteHolder. Other modes encode
 * replies with the call's codec and pass them to a ResultCallback.
 */
package app.channel2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.PostedTask;

import tasks.ArgRunnable;

import methodcall.MethodCall;

import reply.ResultCallback;

import restoration.ByteHolder;

import java.util.Objects;

/**
 * Mode 0 re-posts replies to the main thread, mode 1 serves the restoration channel,
 * any other mode encodes replies and hands them to the callback.
 */
public final class ReplyChannel {
    public final int mode;
    public final Object handler;
    public final Object callback;

    /**
     * Builds a mode-0 channel whose handler posts to the main looper.
     */
    public ReplyChannel(ReplyChannel replyChannel) {
        this.mode = 0;
        this.handler = new Handler(Looper.getMainLooper());
        this.callback = replyChannel;
    }

    public final void respond(String str, String str2, Object obj) {
        switch (this.mode) {
            case 0:
                ((Handler) this.handler).post(new CallbackRunnable(this, str, str2, obj, 0));
                return;
            case 1:
                Log.e("RestorationChannel", "Error " + str + " while sending restoration data to framework: " + str2);
                return;
            default:
                ((ResultCallback) this.callback).onResult(((MethodCall) this.handler).arguments.codec.encodeError(str, str2, obj));
        }
    }

    public final void replyEmpty() {
        switch (this.mode) {
            case 0:
                ReplyChannel replyChannel = (ReplyChannel) this.callback;
                // Fails at call time rather than later on the main thread.
                Objects.requireNonNull(replyChannel);
                ((Handler) this.handler).post(new PostedTask(8, replyChannel));
                return;
            case 1:
                return;
            default:
                ((ResultCallback) this.callback).onResult(null);
        }
    }

    public final void replySuccess(Object obj) {
        switch (this.mode) {
            case 0:
                ((Handler) this.handler).post(new ArgRunnable(11, this, obj));
                return;
            case 1:
                ((ByteHolder) this.handler).data = (byte[]) this.callback;
                return;
            default:
                ((ResultCallback) this.callback).onResult(((MethodCall) this.handler).arguments.codec.encodeSuccess(obj));
        }
    }

    /**
     * In mode 1 handler must be a ByteHolder and callback a byte[]; in other non-zero modes, a
     * MethodCall and a ResultCallback.
     */
    public ReplyChannel(int mode, Object obj, Object obj2) {
        this.mode = mode;
        this.handler = obj;
        this.callback = obj2;
    }
}
