// Stand-in for the Flutter engine's BasicMessageChannel.MessageHandler: handles a decoded message from Dart and
// answers it once through the reply.
package app.messaging;

import app.calls.MethodCall;

public interface ChannelHandler {
    void onMessage(Object message, MethodCall reply);
}
