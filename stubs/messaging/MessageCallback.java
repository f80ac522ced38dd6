// Stand-in for the Flutter engine's BasicMessageChannel.Reply on the sending side: receives Dart's decoded reply.
package messaging;

public interface MessageCallback {
    void onMessage(Object reply);
}
