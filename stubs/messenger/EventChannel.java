// Stand-in for the Flutter engine's EventChannel: Dart's "listen" and "cancel" calls reach the stream handler, and
// the sink sends each event to Dart as a success envelope (an error as an error envelope, the end as null).
package messenger;

import java.nio.ByteBuffer;

import app.bridge.Host;

import calls.MethodCall;

import events.EventSink;

import reply.ResultCallback;

public final class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;
    private final MethodCodec codec = MethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(Host handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStream(handler));
    }

    private final class IncomingStream implements BinaryMessageHandler {
        private final Host handler;
        private volatile Sink active;

        IncomingStream(Host handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, ResultCallback reply) {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                if (active != null) {
                    active.closed = true;
                    handler.onCancel();
                }
                active = new Sink();
                // An exception thrown by onListen propagates out of this handler. The engine
                // catches it, clears the active sink and replies with an "error" envelope instead.
                handler.onListen(active);
                reply.onResult(codec.encodeSuccess(null));
            } else if (call.method.equals("cancel")) {
                if (active == null) {
                    reply.onResult(codec.encodeError("error", "No active stream to cancel", null));
                    return;
                }
                active.closed = true;
                active = null;
                handler.onCancel();
                reply.onResult(codec.encodeSuccess(null));
            } else {
                reply.onResult(null);
            }
        }
    }

    private final class Sink implements EventSink {
        volatile boolean closed;

        @Override
        public void success(Object event) {
            if (!closed) messenger.send(name, codec.encodeSuccess(event), null);
        }

        @Override
        public void error(String code, String message, Object details) {
            if (!closed) messenger.send(name, codec.encodeError(code, message, details), null);
        }

        @Override
        public void endOfStream() {
            // Ending the stream leaves the sink open here, so events sent afterwards still reach
            // Dart. The engine's sink drops everything after endOfStream.
            if (!closed) messenger.send(name, null, null);
        }
    }
}
