// Stand-in for the Flutter engine's MessageCodec: turns a message into bytes for the messenger and back.
package messagechannel;

import java.nio.ByteBuffer;

public interface MessageCodec {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
