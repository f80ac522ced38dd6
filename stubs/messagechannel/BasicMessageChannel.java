// Stand-in for the Flutter engine's BasicMessageChannel: sends a message on a named channel through the binary
// messenger, encoded with the channel's codec, and hands Dart's decoded reply to the callback (null when no
// handler answered). On the receiving side it decodes Dart's message for the handler and encodes its reply; a handler
// that throws is logged and answered with null, so Dart sees a channel error.
package messagechannel;

import android.util.Log;

import app.messaging.ChannelHandler;
import messaging.MessageCallback;
import messenger.BinaryMessenger;

public final class BasicMessageChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final MessageCodec codec;

    /**
     * taskQueue is ignored, so handlers run on the sender's thread; Flutter would run them on that
     * queue.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(Object message, MessageCallback callback) {
        messenger.send(name, codec.encodeMessage(message),
                callback == null ? null : reply -> callback.onMessage(codec.decodeMessage(reply)));
    }

    public void setMessageHandler(ChannelHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, callback) -> {
            try {
                handler.onMessage(codec.decodeMessage(message), reply -> callback.onResult(codec.encodeMessage(reply)));
            } catch (RuntimeException e) {
                Log.e("BasicMessageChannel#" + name, "Failed to handle message", e);
                callback.onResult(null);
            }
        });
    }
}
