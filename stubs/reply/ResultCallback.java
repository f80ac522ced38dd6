// Stand-in for the Flutter engine's BinaryMessenger.BinaryReply: receives an encoded reply (null = no handler / not implemented).
package reply;

import java.nio.ByteBuffer;

public interface ResultCallback {
    void onResult(ByteBuffer reply);
}
