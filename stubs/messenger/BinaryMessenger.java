// Stand-in for the Flutter engine's BinaryMessenger. It has two sides: the platform registers handlers by channel name
// and sends to Dart; the Dart side (played by the example and the tests) registers its own handlers and sends to the
// platform. A message for a channel with no handler is answered with null, as the engine does.
package messenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import reply.ResultCallback;

public class BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    /** Platform side: handle messages Dart sends on this channel; null removes the handler. */
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    /** Platform side: send to Dart. */
    public void send(String channel, ByteBuffer message, ResultCallback callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    /** Dart side: handle messages the platform sends on this channel. */
    public void setDartHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    /** Dart side: send to the platform. */
    public void sendFromDart(String channel, ByteBuffer message, ResultCallback callback) {
        deliver(platformHandlers.get(channel), message, callback);
    }

    /**
     * The handler runs on the caller's thread before send returns; the engine delivers across
     * threads, so replies come later.
     */
    private static void deliver(BinaryMessageHandler handler, ByteBuffer message, ResultCallback callback) {
        ResultCallback reply = callback != null ? callback : ignored -> { };
        if (handler == null) {
            reply.onResult(null);
            return;
        }
        if (message != null) message.rewind();
        handler.onMessage(message, reply);
    }
}
