/*
 * Runs eight different suspending two-argument lambdas through one class. The immutable kind field
 * picks the body, owner keeps the captured state and data keeps the per-call argument. invoke uses
 * create to copy the captured state into a fresh worker bound to the given completion, then drives
 * invokeSuspend with Unit. When a called function suspends, the same worker is later resumed
 * through invokeSuspend with the result, and label records how far it got. Kinds 0 to 6 each make
 * one suspending call. Kind 7 keeps receiving from a message actor's queue and hands each element
 * to the actor's consumer until the actor's counter reaches zero.
 */
package app.channel

import checks.Checks
import collecting.ChannelSource
import collecting.FlowWrapper
import common.Failures
import counters.CounterHolder
import flow.UpdateManager
import flow.ValueCollector
import jobs.ContinuationFactory
import jobs.JobKeys
import jobs.Scope
import jobs.ScopeJob
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import migrations.Migrations
import queues.ChannelConstants
import queues.ProducingScope
import queues.QueueChannel
import queues.QueueSegment
import receivers.Receiver
import recovery.Recovery
import app.result.FailureWrapper
import resume.Resumable
import store.InitScope
import store.SingleStore
import store.StoreData
import store.StoreMessage
import support.MessageActor
import suspending.SuspendBlock
import java.util.concurrent.atomic.AtomicInteger

/**
 * Instances built by the constructors act as templates holding captured state. Each invocation
 * runs on a copy made by create, so label and data from one run never carry over into another.
 */
class ChannelWorker : SuspendBlock, Function2<Any?, Any?, Any?> {
    /**
     * Resume state: 0 before the first step and 1 after suspending in the first call. Kind 7 also
     * uses 2 after suspending inside the consumer. Any other value raises on resume.
     */
    @JvmField
    var label: Int = 0

    /**
     * Selects the body in create, invokeSuspend and invoke. It is set once by a constructor and
     * copied unchanged by create.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the block for kind 5 and the flow for kind 0. For kinds 1 to 4 and 6, create stores
     * the invocation argument here. Kind 7 keeps its consumer here only while it is suspended in a
     * receive.
     */
    @JvmField
    var data: Any? = null

    /**
     * Captured state that create passes to every copy. Depending on kind, it is a receiver,
     * source, wrapper, collector, migration list, store data, store or message actor.
     */
    @JvmField
    val owner: Any?

    constructor(function: Function2<*, *, *>?, storeData: StoreData?, completion: Resumable?) : super(2, completion) {
        // Kind 5 keeps the block in data and the store data in owner, so create rebuilds it from
        // both and ignores the invocation argument.
        kind = 5
        data = function as SuspendBlock?
        owner = storeData
    }

    /**
     * Used for kinds 1 to 4, 6 and 7. data stays null here, and create fills it with the
     * invocation argument afterwards.
     */
    constructor(owner: Any?, completion: Resumable?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.owner = owner
    }

    /**
     * Kind 0 captures both the flow and the receiver, so its copies also ignore the invocation
     * argument.
     */
    constructor(flow: UpdateManager?, receiver: Receiver?, completion: Resumable?) : super(2, completion) {
        kind = 0
        data = flow
        owner = receiver
    }

    /**
     * Each branch casts owner to the type its kind expects, so a template whose owner does not
     * match its kind fails here with a ClassCastException. For kind 7 the value is dropped,
     * because its body reads everything from the actor.
     */
    override fun create(value: Any?, completion: Resumable?): Resumable {
        when (kind) {
            0 -> return ChannelWorker(data as UpdateManager?, owner as Receiver?, completion)
            1 -> {
                val worker = ChannelWorker(owner as ChannelSource?, completion, 1)
                worker.data = value
                return worker
            }
            2 -> {
                val worker = ChannelWorker(owner as FlowWrapper?, completion, 2)
                worker.data = value
                return worker
            }
            3 -> {
                val worker = ChannelWorker(owner as ValueCollector?, completion, 3)
                worker.data = value
                return worker
            }
            4 -> {
                val worker = ChannelWorker(owner as List<*>?, completion, 4)
                worker.data = value
                return worker
            }
            5 -> return ChannelWorker(data as SuspendBlock? as Function2<*, *, *>?, owner as StoreData?, completion)
            6 -> {
                val worker = ChannelWorker(owner as SingleStore?, completion, 6)
                worker.data = value
                return worker
            }
            else -> return ChannelWorker(owner as MessageActor?, completion, 7)
        }
    }

    /**
     * Kinds 0 to 6 share one shape. On label 0 a branch rethrows a failed result, then sets label
     * before the suspending call so a later resume lands in the right state. It returns
     * COROUTINE_SUSPENDED if that call suspended. On resume with label 1 it only rethrows a failed
     * result and finishes, since the called function has already done the work. Every kind except
     * 5 returns Unit.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Any?): Any? {
        val done = Unit
        val suspended = COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.raise("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Checks.throwOnFailure(result)
                } else {
                    Checks.throwOnFailure(result)
                    val flow = data as UpdateManager
                    val forwarder = ForwardingCollector(0, owner as Receiver?)
                    label = 1
                    // ForwardingCollector(0, receiver) wraps the captured receiver as the
                    // collector the flow runs with.
                    if (flow.runSuspend(forwarder, this) == suspended) {
                        return suspended
                    }
                }
                return done
            }
            1 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.raise("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Checks.throwOnFailure(result)
                } else {
                    Checks.throwOnFailure(result)
                    val scope = data as ProducingScope?
                    val source = owner as ChannelSource
                    label = 1
                    if (source.collectTo(scope, this) == suspended) {
                        return suspended
                    }
                }
                return done
            }
            2 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.raise("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Checks.throwOnFailure(result)
                } else {
                    Checks.throwOnFailure(result)
                    val collector = data as ValueCollector?
                    val wrapper = owner as FlowWrapper
                    label = 1
                    val emitted = wrapper.upstream.runSuspend(collector, this)
                    // Any non-suspended return value of the upstream collection is discarded and
                    // replaced by Unit.
                    if ((if (emitted != suspended) done else emitted) == suspended) {
                        return suspended
                    }
                }
                return done
            }
            3 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.raise("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Checks.throwOnFailure(result)
                } else {
                    Checks.throwOnFailure(result)
                    val value = data
                    val collector = owner as ValueCollector
                    label = 1
                    // Emits the value given at invocation into the captured collector, so each
                    // kind 3 run performs exactly one emit.
                    if (collector.emit(value, this) == suspended) {
                        return suspended
                    }
                }
                return done
            }
            4 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.raise("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Checks.throwOnFailure(result)
                } else {
                    Checks.throwOnFailure(result)
                    val api = data as InitScope?
                    val migrations = owner as List<*>?
                    label = 1
                    if (Migrations.run(migrations, api, this) == suspended) {
                        return suspended
                    }
                }
                return done
            }
            5 -> {
                val state = label
                var outcome: Any?
                if (state != 0) {
                    // Unlike the other kinds, the value delivered on resume is the block's result
                    // and is returned as it is.
                    if (state == 1) {
                        Checks.throwOnFailure(result)
                        outcome = result
                    } else {
                        Failures.raise("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    Checks.throwOnFailure(result)
                    val block = data as SuspendBlock?
                    val current = (owner as StoreData).value
                    label = 1
                    // The block receives the store data's current value as its first argument and
                    // this worker as its continuation. Whatever it returns directly, including
                    // COROUTINE_SUSPENDED, becomes this call's result.
                    outcome = (block as Function2<Any?, Any?, Any?>).invoke(current, this)
                    if (outcome == suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            6 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        Failures.raise("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Checks.throwOnFailure(result)
                } else {
                    Checks.throwOnFailure(result)
                    val message = data as StoreMessage?
                    val store = owner as SingleStore?
                    label = 1
                    // Delegates to the store's static handler with the message passed at
                    // invocation.
                    if (SingleStore.handle(store, message, this) == suspended) {
                        return suspended
                    }
                }
                return done
            }
            else -> {
                // Kind 7 uses two resume states. Label 1 means it was suspended while receiving,
                // with the consumer saved in data. Label 2 means it was suspended inside the
                // consumer.
                val actor = owner as MessageActor
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        if (state != 2) {
                            Failures.raise("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        Checks.throwOnFailure(result)
                    } else {
                        // The received element arrives as result. data is cleared before calling
                        // the consumer because resuming from label 2 never reads it.
                        val consumer: Function2<Any?, Any?, Any?> = data as ChannelWorker
                        Checks.throwOnFailure(result)
                        data = null
                        label = 2
                        if (consumer.invoke(result, this) == suspended) {
                            return suspended
                        }
                    }
                    // Each delivered element decrements the actor's counter once. Reaching zero
                    // ends the run; otherwise the loop below receives again. For example, a
                    // counter of 3 lets this run hand over three elements and then return.
                    if (((actor.counter as CounterHolder).value as AtomicInteger).decrementAndGet() == 0) {
                        return done
                    }
                } else {
                    Checks.throwOnFailure(result)
                    // A run may only start while at least one element is pending, so a counter of
                    // zero or less raises.
                    if (((actor.counter as CounterHolder).value as AtomicInteger).get() <= 0) {
                        Failures.raise("Check failed.")
                        return null
                    }
                }
                // Receive queued messages and hand each to the consumer until the pending count reaches zero.
                messages@ while (true) {
                    // Checked before each receive, so a cancelled scope stops the loop with its
                    // cancellation exception instead of taking another element.
                    val job = (actor.scope as Scope).context().get(JobKeys.JOB) as ScopeJob?
                    if (job != null && !job.isActive()) {
                        throw job.cancellationException()
                    }
                    val consumer: Function2<Any?, Any?, Any?> = actor.consumer as ChannelWorker
                    val queue = actor.queue as QueueChannel
                    // The consumer is saved and label set to 1 before any receive. The receive
                    // below can suspend, and the resume path for label 1 reads the consumer from
                    // data.
                    data = consumer
                    label = 1
                    val senders = QueueChannel.SENDERS
                    val receivers = QueueChannel.RECEIVERS
                    val receiveSegment = QueueChannel.RECEIVE_SEGMENT
                    // Reads the channel's receive segment once. Later positions move forward from
                    // this segment through findSegment.
                    var segment = receiveSegment.get(queue) as QueueSegment
                    // Once isClosed reports the channel closed for the current sender counter, the
                    // loop exits and the channel's receive exception is thrown.
                    while (!queue.isClosed(senders.get(queue), true)) {
                        // Atomically claims a unique receive position. Every retry claims a fresh
                        // one, so a failed cell is skipped rather than read twice.
                        val position = receivers.getAndIncrement(queue)
                        val segmentSize: Long = ChannelConstants.SEGMENT_SIZE
                        // A position splits into a segment id and a cell index within it. For
                        // example, were SEGMENT_SIZE 32, position 70 would give segment 2 and cell
                        // 6.
                        val segmentId = position / segmentSize
                        val index = (position % segmentSize).toInt()
                        if (segment.id != segmentId) {
                            // When no segment for that id is returned, this position is abandoned
                            // and the next one is claimed.
                            val found = queue.findSegment(segmentId, segment) ?: continue
                            segment = found
                        }
                        // The first attempt passes no waiter. FAILED and SUSPEND_NO_WAITER are
                        // handled below, and any other result apart from SUSPEND is taken as the
                        // element. SUSPEND leads to the raise at the end of this loop.
                        var cell: Any? = queue.updateCell(segment, index, position, null)
                        val suspendMarker = ChannelConstants.SUSPEND
                        if (cell != suspendMarker) {
                            val failedMarker = ChannelConstants.FAILED
                            if (cell == failedMarker) {
                                // cleanPrevious runs for a FAILED cell only when its position lies
                                // below bufferEnd.
                                if (position < queue.bufferEnd()) {
                                    segment.cleanPrevious()
                                }
                                continue
                            }
                            if (cell == ChannelConstants.SUSPEND_NO_WAITER) {
                                // No element was ready, so a waiter bound to the intercepted
                                // continuation is created and the same cell is retried with it.
                                val waiter = ContinuationFactory.obtain(Checks.intercepted(this))
                                try {
                                    val retried = queue.updateCell(segment, index, position, waiter)
                                    if (retried == suspendMarker) {
                                        // The waiter now sits in the cell, and attachSegment
                                        // records where. The element is later delivered by
                                        // resuming this worker.
                                        waiter.attachSegment(segment, index)
                                    } else if (retried == failedMarker) {
                                        if (position < queue.bufferEnd()) {
                                            segment.cleanPrevious()
                                        }
                                        // The cell could not take the waiter, so positions are
                                        // claimed one by one with the same waiter. This continues
                                        // until the waiter is parked, handed an element, or failed
                                        // because the channel closed.
                                        var current = receiveSegment.get(queue) as QueueSegment
                                        while (true) {
                                            if (queue.isClosed(senders.get(queue), true)) {
                                                val e = queue.receiveException()
                                                waiter.resumeWith(FailureWrapper(e))
                                                break
                                            }
                                            val nextPosition = receivers.getAndIncrement(queue)
                                            val nextSegmentSize: Long = ChannelConstants.SEGMENT_SIZE
                                            val nextSegmentId = nextPosition / nextSegmentSize
                                            val nextIndex = (nextPosition % nextSegmentSize).toInt()
                                            val target: QueueSegment
                                            if (current.id != nextSegmentId) {
                                                target = queue.findSegment(nextSegmentId, current) ?: continue
                                            } else {
                                                target = current
                                            }
                                            val nextCell = queue.updateCell(target, nextIndex, nextPosition, waiter)
                                            if (nextCell == ChannelConstants.SUSPEND) {
                                                waiter.attachSegment(target, nextIndex)
                                                break
                                            }
                                            if (nextCell == ChannelConstants.FAILED) {
                                                if (nextPosition < queue.bufferEnd()) {
                                                    target.cleanPrevious()
                                                }
                                                current = target
                                                continue
                                            }
                                            if (nextCell == ChannelConstants.SUSPEND_NO_WAITER) {
                                                // A waiter was supplied, so a no-waiter result
                                                // cannot occur legitimately here and is rejected.
                                                throw IllegalStateException("unexpected")
                                            }
                                            target.cleanPrevious()
                                            waiter.resumeValue(nextCell, null)
                                            break
                                        }
                                    } else {
                                        segment.cleanPrevious()
                                        // The element arrived during the retry and is handed to
                                        // the waiter directly.
                                        waiter.resumeValue(retried, null)
                                    }
                                } catch (e: Throwable) {
                                    // A failure while registering releases the waiter before the
                                    // exception propagates.
                                    waiter.release()
                                    throw e
                                }
                                // The waiter's result is either an element it already received or
                                // COROUTINE_SUSPENDED while it is still parked. In the latter case
                                // the element later arrives through the label 1 resume path.
                                cell = waiter.result()
                            } else {
                                segment.cleanPrevious()
                            }
                            if (cell == suspended) {
                                return suspended
                            }
                            data = null
                            label = 2
                            // label is 2 here, so if the consumer suspends, the resume goes
                            // straight to the counter decrement without receiving again.
                            if (consumer.invoke(cell, this) == suspended) {
                                return suspended
                            }
                            if (((actor.counter as CounterHolder).value as AtomicInteger).decrementAndGet() == 0) {
                                return done
                            }
                            continue@messages
                        }
                        // Reached only when the first, waiter-less updateCell returned SUSPEND.
                        Failures.raise("unexpected")
                        return null
                    }
                    val e = queue.receiveException()
                    val recoveryMode = Recovery.MODE
                    throw e
                }
            }
        }
    }

    /**
     * Builds a fresh copy with p1 as the argument and p2 as completion, then starts it with Unit.
     * Kinds 0, 5 and 7 ignore p1 in create, and kind 3 accepts a p1 of any type.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> (create(p1 as Scope?, p2 as Resumable?) as ChannelWorker).invokeSuspend(Unit)
            1 -> (create(p1 as ProducingScope?, p2 as Resumable?) as ChannelWorker).invokeSuspend(Unit)
            2 -> (create(p1 as ValueCollector?, p2 as Resumable?) as ChannelWorker).invokeSuspend(Unit)
            3 -> (create(p1, p2 as Resumable?) as ChannelWorker).invokeSuspend(Unit)
            4 -> (create(p1 as InitScope?, p2 as Resumable?) as ChannelWorker).invokeSuspend(Unit)
            5 -> (create(p1 as Scope?, p2 as Resumable?) as ChannelWorker).invokeSuspend(Unit)
            6 -> (create(p1 as StoreMessage?, p2 as Resumable?) as ChannelWorker).invokeSuspend(Unit)
            else -> (create(p1 as Scope?, p2 as Resumable?) as ChannelWorker).invokeSuspend(Unit)
        }
    }
}
