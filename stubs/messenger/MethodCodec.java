// Stand-in for the Flutter engine's standard method codec: method calls and their success or error envelopes, with
// the values inside encoded by StandardMessageCodec.
package messenger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import calls.MethodCall;

public final class MethodCodec {
    public static final MethodCodec INSTANCE = new MethodCodec(StandardMessageCodec.INSTANCE);

    private final StandardMessageCodec values;

    public MethodCodec(StandardMessageCodec values) {
        this.values = values;
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        values.writeValue(out, call.method);
        values.writeValue(out, call.arguments);
        return StandardMessageCodec.wrap(out);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = values.readValue(message);
        Object arguments = values.readValue(message);
        if (!(method instanceof String) || message.hasRemaining()) throw new IllegalArgumentException("Method call corrupted");
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccess(Object result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        values.writeValue(out, result);
        return StandardMessageCodec.wrap(out);
    }

    public ByteBuffer encodeError(String code, String message, Object details) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        values.writeValue(out, code);
        values.writeValue(out, message);
        values.writeValue(out, details);
        return StandardMessageCodec.wrap(out);
    }

    /** A success envelope gives its value; an error envelope throws ChannelError with code, message and details. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = values.readValue(envelope);
            if (!envelope.hasRemaining()) return result;
        } else if (flag == 1) {
            Object code = values.readValue(envelope);
            Object message = values.readValue(envelope);
            Object details = values.readValue(envelope);
            // Unlike the engine's codec, the message is not checked to be a String or null, so a
            // non-String message fails with a ClassCastException rather than "Envelope corrupted".
            if (code instanceof String && !envelope.hasRemaining()) {
                throw new ChannelError((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    /** An error envelope, as the Dart side sees it. */
    public static final class ChannelError extends RuntimeException {
        public final String code;
        public final Object details;

        public ChannelError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }

        public List<Object> asList() {
            return java.util.Arrays.asList(code, getMessage(), details);
        }
    }
}
