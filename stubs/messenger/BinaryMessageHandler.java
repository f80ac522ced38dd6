// Stand-in for the Flutter engine's BinaryMessenger.BinaryMessageHandler.
package messenger;

import java.nio.ByteBuffer;

import reply.ResultCallback;

public interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, ResultCallback reply);
}
