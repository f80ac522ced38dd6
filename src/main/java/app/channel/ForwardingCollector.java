package app.channel;

import flow.ValueCollector;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import receivers.Receiver;

import resume.Resumable;

/**
 * Kind 0 hands each collected value to the receiver; the result is Unit, or the suspension marker
 * while the receiver is suspended.
 */
public final class ForwardingCollector implements ValueCollector {
    public final int kind;
    public final Receiver receiver;

    public ForwardingCollector(int kind, Receiver receiver) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public Object emit(Object value, Resumable continuation) {
        Object outcome = receiver.send(value, continuation);
        // Only the suspension marker is passed up. Any other result of send becomes Unit, so
        // callers see just those two.
        return outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? outcome : Unit.INSTANCE;
    }
}
