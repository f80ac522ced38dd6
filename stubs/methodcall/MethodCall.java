// Stand-in for the Flutter engine's incoming-call handler of a MethodChannel: decodes each call, hands it to the
// channel's handler with a reply in ReplyChannel's engine mode, and answers a handler's exception as an error.
// The field `arguments` is the channel, whose codec the reply encodes with.
package methodcall;

import java.nio.ByteBuffer;

import app.channel2.ReplyChannel;

import messaging.MethodHandler;

import messenger.BinaryMessageHandler;
import messenger.CodecHolder;

import reply.ResultCallback;

public final class MethodCall implements BinaryMessageHandler {
    public final CodecHolder arguments;
    private final MethodHandler handler;

    public MethodCall(CodecHolder channel, MethodHandler handler) {
        this.arguments = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(ByteBuffer message, ResultCallback reply) {
        calls.MethodCall call = arguments.codec.decodeMethodCall(message);
        try {
            handler.onMethodCall(call, new ReplyChannel(2, this, reply));
        } catch (RuntimeException e) {
            // Flutter also sends the stack trace with this error; this stub does not.
            reply.onResult(arguments.codec.encodeError("error", e.getMessage(), null));
        }
    }
}
