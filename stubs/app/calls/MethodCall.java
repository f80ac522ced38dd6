// Stand-in for the Flutter engine's BasicMessageChannel.Reply on the handling side: the answer to one message from Dart.
package app.calls;

public interface MethodCall {
    void reply(Object reply);
}
