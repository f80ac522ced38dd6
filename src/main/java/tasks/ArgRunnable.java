// An R8-merged Runnable of the app (the main-thread Result wrapper's success post): kind 11 hands the value
// to the ReplyChannel that the wrapper in arg0 wraps.
package tasks;

import app.channel2.ReplyChannel;

public final class ArgRunnable implements Runnable {
    public final int kind;
    public final Object arg0;
    public final Object arg1;

    public ArgRunnable(int kind, Object arg0, Object arg1) {
        this.kind = kind;
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    @Override
    public void run() {
        // Only kind 11 runs. arg0 must be a ReplyChannel whose callback is itself a ReplyChannel,
        // and arg1 is the value passed on.
        if (this.kind != 11) throw new IllegalArgumentException("ArgRunnable kind " + this.kind);
        ((ReplyChannel) ((ReplyChannel) this.arg0).callback).replySuccess(this.arg1);
    }
}
