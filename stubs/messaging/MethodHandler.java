// Stand-in for the Flutter engine's MethodChannel.MethodCallHandler.
package messaging;

import app.channel2.ReplyChannel;

import calls.MethodCall;

public interface MethodHandler {
    void onMethodCall(MethodCall call, ReplyChannel result);
}
