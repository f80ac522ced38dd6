package com.fenbenex.video_harbor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import calls.MethodCall;
import messenger.BinaryMessenger;
import messenger.MethodCodec;

/** Plays the Dart UI: calls the activity's channels through the stand-in engine and collects stream events. */
public final class DartSide {
    public static final Object NOT_IMPLEMENTED = "<not implemented>";
    public static final Object END_OF_STREAM = "<end of stream>";
    private static final MethodCodec CODEC = MethodCodec.INSTANCE;

    private final BinaryMessenger messenger;

    public DartSide(MainActivity activity) {
        this.messenger = activity.getFlutterEngine().getBinaryMessenger();
    }

    /** Calls a method and waits for the reply: its value, NOT_IMPLEMENTED, or a thrown MethodCodec.ChannelError. */
    public Object call(String channel, String method, Object arguments) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        // The reply is wrapped in an array so that a null reply still sets the reference and ends
        // the wait.
        messenger.sendFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, arguments)),
            bytes -> reply.set(new Object[] {bytes}));
        // Waits up to 60 s, idling the main looper between checks.
        idleUntil(() -> reply.get() != null, 60_000);
        ByteBuffer bytes = (ByteBuffer) reply.get()[0];
        // A null reply becomes NOT_IMPLEMENTED. An error envelope makes decodeEnvelope throw
        // ChannelError to the caller.
        return bytes == null ? NOT_IMPLEMENTED : CODEC.decodeEnvelope(bytes);
    }

    /** Starts listening on an event channel; events (errors as ChannelError, the end as END_OF_STREAM) collect in the list. */
    public List<Object> listen(String channel, java.util.function.Consumer<Object> onEvent) {
        // Synchronized because the list may be read while events are still being added.
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        // The handler is set before the listen call, so events sent while listen is handled still
        // land in the list.
        messenger.setDartHandler(channel, (bytes, reply) -> {
            Object event;
            if (bytes == null) {
                event = END_OF_STREAM;
            } else {
                try {
                    event = CODEC.decodeEnvelope(bytes);
                } catch (MethodCodec.ChannelError e) {
                    event = e;
                }
            }
            events.add(event);
            if (onEvent != null) onEvent.accept(event);
            // Every event is acknowledged with an empty reply.
            reply.onResult(null);
        });
        // Returns once listen is answered; later events keep arriving in the same list as the
        // looper runs.
        call(channel, "listen", null);
        return events;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper is idled before the first check, so pending work runs once even when the
            // condition is already true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so even a timeout of 0 tests the
            // condition once.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
