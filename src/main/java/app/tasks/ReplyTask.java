package app.tasks;

import app.channel2.ReplyChannel;
import app.download2.UpdateManager;

/**
 * Sends an error reply; it is posted to the main thread. Kind 23 reports a failed update operation
 * with the manager's message, 25 a Python error and 26 any other failure of a parse or runtime call.
 */
public final class ReplyTask implements Runnable {
    public final int kind;
    public final ReplyChannel reply;
    public final Object arg;

    public ReplyTask(int kind, ReplyChannel reply, Object arg) {
        this.kind = kind;
        this.reply = reply;
        this.arg = arg;
    }

    @Override
    public void run() {
        // The type of arg depends on kind: an UpdateManager for 23 and a Throwable otherwise. A
        // mismatch throws ClassCastException.
        switch (this.kind) {
            case 23:
                this.reply.respond("UPDATE_ERROR", ((UpdateManager) this.arg).message, null);
                return;
            case 25: {
                String message = ((Throwable) this.arg).getMessage();
                // A Python error without a message falls back to a fixed user-facing text.
                this.reply.respond("PYTHON_ERROR", message == null ? "解析失败，请稍后重试。" : message, null);
                return;
            }
            default: {
                Throwable error = (Throwable) this.arg;
                String message = error.getMessage();
                // Without a message the class name is sent, so this reply never carries a null
                // message.
                this.reply.respond("NATIVE_ERROR", message == null ? error.getClass().getName() : message, null);
            }
        }
    }
}
